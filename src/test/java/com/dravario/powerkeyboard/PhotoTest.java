/*
 * Follows a photo from the chooser to the keyboard background: permission prompt, gallery or
 * camera, crop screen, saved portrait and landscape images, and the daily reminder with its
 * notification. Native graphics mode gives bitmaps real pixels, and the DecodingMedia shadow makes
 * MediaStore's getBitmap decode the actual image. The chooser and the crop screen share the chosen
 * image through the static AdCounter.imageUri, which setUp clears along with the photo flags.
 * Helpers take each request the chooser recorded with startActivityForResult and answer it as the
 * system or a picker would.
 */
package com.dravario.powerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.dravario.powerkeyboard.keyboardmain.Hkb_ShowPhotoNotification;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.ChooseKeypadImage_Activity;
import com.dravario.powerkeyboard.mykeyboard.ImageCropActivity;
import com.dravario.powerkeyboard.utils.AdCounter;
import com.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.DecodingMedia.class)
public class PhotoTest {
    /**
     * The only permission the gallery asks for; answerPermission checks that the request names it.
     */
    private static final String PERMISSION = Manifest.permission.READ_MEDIA_IMAGES;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        KeyboardSettings.isPhotoSet = false;
        KeyboardSettings.isLandscapePhotoSet = false;
        KeyboardSettings.isPortraitBgColorChanged = false;
        KeyboardSettings.isLandscapeBgColorChanged = false;
        KeyboardSettings.keyboardHeight = -1;
        KeyboardSettings.keyboardHeightLand = -1;
        AdCounter.imageUri = null;
        new File(app.getFilesDir(), "Fonts").mkdirs();
        // Each test starts with this keyboard enabled as default before any chooser is built.
        Device.enableKeyboard();
    }

    @Test
    public void galleryAsksPermissionAndHandsPickedImageToCropScreen() throws Exception {
        ChooseKeypadImage_Activity chooser = chooser();
        chooser.findViewById(R.id.tab_gallery).performClick();
        // With the permission not granted and no rationale, the gallery asks straight away, and a
        // denied answer brings a "Permission denied" dialog.
        answerPermission(chooser, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied", dialogTitle());

        // With a rationale flagged, the gallery shows "Permission needed" first. Its positive
        // button starts the request, which is answered granted this time.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        chooser.findViewById(R.id.tab_gallery).performClick();
        assertEquals("Permission needed", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(PERMISSION);
        answerPermission(chooser, PackageManager.PERMISSION_GRANTED);
        // Once granted, the gallery picker follows and its answer leads to the crop screen.
        pickImage(chooser, Uri.fromFile(photo(ExifInterface.ORIENTATION_NORMAL)));
    }

    @Test
    public void cameraPhotoOpensCropScreen() throws Exception {
        shadowOf(app).grantPermissions(PERMISSION);
        ChooseKeypadImage_Activity chooser = chooser();
        chooser.findViewById(R.id.tab_camera).performClick();
        // peek leaves the request queued. Its output URI points into MediaStore's external images.
        Intent camera = shadowOf(chooser).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        // The camera returns no data, so the crop screen must receive the output URI that the
        // chooser handed out.
        shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);
        assertCropScreen(chooser, output);
    }

    @Test
    public void imageButtonDialogGalleryAndCameraPick() throws Exception {
        // With a photo already set, the chooser shows pick_image, which opens a dialog offering
        // gallery or camera.
        KeyboardSettings.isPhotoSet = true;
        ChooseKeypadImage_Activity chooser = chooser();
        assertTrue(chooser.findViewById(R.id.pick_image).isShown());
        chooser.findViewById(R.id.pick_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_gallery).performClick();
        assertFalse(dialog.isShowing());
        pickImage(chooser, Uri.fromFile(photo(ExifInterface.ORIENTATION_NORMAL)));

        // pickImage only peeked at the crop screen request, so it is removed here and the next
        // request read is the camera's.
        shadowOf(chooser).getNextStartedActivityForResult();
        chooser.findViewById(R.id.pick_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_camera).performClick();
        IntentForResult camera = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // From this dialog the camera writes to tempPhotoFile through a file URI, unlike the tab's
        // MediaStore URI.
        assertEquals(Uri.fromFile(ChooseKeypadImage_Activity.tempPhotoFile), output);
        shadowOf(chooser).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertCropScreen(chooser, output);
    }

    @Test
    public void cropScreenClosesWhenImageCannotLoad() {
        // This file is never written, so loading fails and the crop screen finishes during setup.
        AdCounter.imageUri = Uri.fromFile(new File(app.getCacheDir(), "deleted.jpg"));
        Intent cropIntent = new Intent(app, ImageCropActivity.class).putExtra("flg", false);
        assertTrue(Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get().isFinishing());
    }

    @Test
    public void cropSavesUprightPhotoAndSchedulesReminder() throws Exception {
        shadowOf(app).grantPermissions(PERMISSION);
        ChooseKeypadImage_Activity chooser = chooser();
        chooser.findViewById(R.id.tab_gallery).performClick();
        // ROTATE_90 means the stored 200x100 image is 100x200 when upright, so saving must apply
        // the EXIF tag. The crop intent is kept so it can be answered later.
        Intent cropIntent = pickImage(chooser, Uri.fromFile(photo(ExifInterface.ORIENTATION_ROTATE_90)));
        Activity crop = Device.startNext(chooser);
        Bitmap box = ((CropImageView) crop.findViewById(R.id.CropImageView)).getCroppedImage();
        // The crop box must be within 0.05 of a 10:7 width-to-height ratio.
        assertEquals(10 / 7f, box.getWidth() / (float) box.getHeight(), 0.05f);
        crop.findViewById(R.id.btnCrop).performClick();
        // Waits for saving to finish before the files are read.
        Device.settle();

        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        Bitmap portrait = BitmapFactory.decodeFile(app.getFilesDir() + "/keyboard_image.png");
        // Portrait is screen width by a third of screen height; landscape is screen height by half
        // the screen width, using integer division. A 320x470 screen gives 320x156 and 470x160.
        assertEquals(screen.widthPixels, portrait.getWidth());
        assertEquals(screen.heightPixels / 3, portrait.getHeight());
        assertUpright(portrait);
        Bitmap land = BitmapFactory.decodeFile(app.getFilesDir() + "/keyboard_image_land.png");
        assertEquals(screen.heightPixels, land.getWidth());
        assertEquals(screen.widthPixels / 2, land.getHeight());
        SharedPreferences prefs = app.getSharedPreferences(KeyboardSettings.prefsName, 0);
        assertTrue(KeyboardSettings.isPhotoSet && KeyboardSettings.isLandscapePhotoSet);
        assertTrue(prefs.getBoolean("isPhotoSet", false) && prefs.getBoolean("isLandScapePhotoSet", false));
        // The reminder repeats daily, and a positive CurrentMiliSeconds value must be stored.
        assertEquals(AlarmManager.INTERVAL_DAY, reminder().interval);
        assertTrue(prefs.getLong("CurrentMiliSeconds", 0) > 0);
        // The crop screen returns RESULT_OK and closes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());

        // Answering the chooser's crop request with OK makes it load the saved image into the
        // preview, which must be upright too.
        shadowOf(chooser).receiveResult(cropIntent, Activity.RESULT_OK, null);
        Device.settle();
        assertUpright(((BitmapDrawable) ((ImageView) chooser.findViewById(R.id.keyboard_preview)).getDrawable()).getBitmap());
    }

    @Test
    public void dailyReminderNotifiesOpensChooserAndResetCancels() throws Exception {
        // Starts the crop screen directly with the image URI already set, skipping the chooser.
        AdCounter.imageUri = Uri.fromFile(photo(ExifInterface.ORIENTATION_NORMAL));
        Intent cropIntent = new Intent(app, ImageCropActivity.class).putExtra("flg", false);
        Activity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        // Lets the image load before crop is pressed.
        Device.settle();
        crop.findViewById(R.id.btnCrop).performClick();
        Device.settle();
        ShadowAlarmManager.ScheduledAlarm alarm = reminder();

        // The alarm's saved intent starts the notification service, as the alarm firing would.
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(Hkb_ShowPhotoNotification.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Tapping the notification must open the chooser.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChooseKeypadImage_Activity.class.getName(), open.getComponent().getClassName());

        ActivityController<ChooseKeypadImage_Activity> chooser = Robolectric.buildActivity(ChooseKeypadImage_Activity.class, open).setup();
        Device.settle();
        chooser.get().findViewById(R.id.reset_theme).performClick();
        Device.settle();
        // Reset on the chooser opened from the notification cancels the reminder.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        // notificationSecond is 30 only while the chooser is torn down, so the reminder scheduled
        // then must fire at notificationHour:notificationMinute:30. The setting is put back to 0
        // afterwards.
        KeyboardSettings.notificationSecond = 30;
        chooser.pause().stop().destroy();
        KeyboardSettings.notificationSecond = 0;
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder().triggerAtTime);
        // The fields are joined without padding, so an hour of 9 and a minute of 5 read "9:5:30"
        // on both sides.
        assertEquals(KeyboardSettings.notificationHour + ":" + KeyboardSettings.notificationMinute + ":30",
                at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + ":" + at.get(Calendar.SECOND));
    }

    private ChooseKeypadImage_Activity chooser() throws InterruptedException {
        ChooseKeypadImage_Activity chooser = Robolectric.buildActivity(ChooseKeypadImage_Activity.class).setup().get();
        // Waits for the chooser's startup work before the test touches it.
        Device.settle();
        return chooser;
    }

    /** Answers the gallery picker (98) with the image; returns the crop screen's intent. */
    private Intent pickImage(ChooseKeypadImage_Activity chooser, Uri image) {
        // Takes and removes the picker request, then answers it with the image as the result's
        // data URI.
        IntentForResult picker = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(98, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(chooser).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        return assertCropScreen(chooser, image);
    }

    /** Answers the system's permission screen (request 2100) as the system does. */
    private void answerPermission(Activity activity, int result) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2100, request.requestCode);
        // The permission request and its answer carry these platform extras. The result lists the
        // names with matching grant codes, which the activity reads as its permission result.
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        assertEquals(PERMISSION, request.intent.getStringArrayExtra(names)[0]);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(names, new String[]{PERMISSION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private Intent assertCropScreen(ChooseKeypadImage_Activity chooser, Uri image) {
        // Peeks, so the crop request stays queued for the caller. It requires request code 7 and
        // an AdCounter.imageUri equal to the picked image.
        IntentForResult crop = shadowOf(chooser).peekNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(7, crop.requestCode);
        assertEquals(image, AdCounter.imageUri);
        return crop.intent;
    }

    private ShadowAlarmManager.ScheduledAlarm reminder() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exactly one alarm may be scheduled, and its PendingIntent must target the notification
        // service.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(Hkb_ShowPhotoNotification.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view is appcompat's alertTitle inside the shown AlertDialog.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** A 200x100 JPEG, left half red, right half blue, tagged with the given EXIF orientation. */
    private File photo(int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(100, 0, 200, 100, blue);
        File file = new File(app.getCacheDir(), "photo.jpg");
        // Each call overwrites the same cache file, and quality 100 keeps the colours close to
        // pure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Bitmap.compress writes no orientation, so the tag is added to the saved file afterwards.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Upright, the photo's red half is on top. */
    private static void assertUpright(Bitmap bitmap) {
        // Turned clockwise, the red left half goes to the top, making the top-right corner red and
        // the bottom-left blue. An unrotated image has those corners blue and red, and a
        // counterclockwise turn puts blue on top, so both fail.
        assertEquals(Color.RED, closest(bitmap.getPixel(bitmap.getWidth() - 1, 0)));
        assertEquals(Color.BLUE, closest(bitmap.getPixel(0, bitmap.getHeight() - 1)));
    }

    private static int closest(int color) {
        // JPEG shifts colours, so a pixel counts as whichever of red or blue is stronger.
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }

    /** Decodes the image as the device does (Robolectric's MediaStore gives a blank 100x100). */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Decodes the real stream and closes it afterwards.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
