/*
 * Lets the user crop a chosen photo at a fixed 10:7 ratio and saves it as the keyboard background.
 * onCreate sets the default keyboard heights, loads the image named by AdCounter.imageUri into the
 * crop view and wires the buttons. The crop button hands the cropped bitmap to
 * SaveCroppedImageTask. That task writes a portrait PNG and a landscape PNG into app storage on a
 * worker thread. Back on the main thread it records the photo flags in shared preferences,
 * schedules the daily photo notification, returns RESULT_OK and closes. The preferences editor
 * made in onCreate is shared by the task and the alarm method.
 */
package com.dravario.powerkeyboard.mykeyboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.edmodo.cropper.CropImageView;
import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.Hkb_ShowPhotoNotification;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.utils.ActivityHelper;
import com.dravario.powerkeyboard.utils.AdCounter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import app.bitmap.BitmapRotator;

@TargetApi(9)
public class ImageCropActivity extends Activity implements View.OnClickListener {
    /**
     * Created in onCreate from the app's private preferences; the save task and the alarm method
     * both write through it, so onCreate must run before either.
     */
    SharedPreferences.Editor prefsEditor;
    private Bitmap bitmap;
    CropImageView cropView;
    boolean flag = true;
    private Uri imageUri;

    /**
     * Registers a daily repeating RTC_WAKEUP alarm that starts the photo notification service.
     * Cancelling first removes any alarm already set for an equal PendingIntent, so repeated saves
     * leave one alarm rather than several.
     */
    private void scheduleNotificationAlarm() {
        Intent intent = new Intent(getApplicationContext(), Hkb_ShowPhotoNotification.class);
        // Newer Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE on every PendingIntent.
        PendingIntent service = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(service);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + KeyboardSettings.notificationDelay);
        // onPostExecute has already committed the editor, so this value is committed here.
        this.prefsEditor.putLong("CurrentMiliSeconds", System.currentTimeMillis());
        this.prefsEditor.commit();
        // The hour and minute are set on the day reached after adding the delay. If that moment is
        // already past, AlarmManager fires at once.
        calendar.set(Calendar.HOUR_OF_DAY, KeyboardSettings.notificationHour);
        calendar.set(Calendar.MINUTE, KeyboardSettings.notificationMinute);
        calendar.set(Calendar.MINUTE, KeyboardSettings.notificationMinuteOverride);
        // The first trigger is the computed calendar time, and the alarm then repeats every
        // AlarmManager.INTERVAL_DAY.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, service);
    }

    /**
     * Scales and saves the cropped bitmap off the main thread, then records the result and closes
     * the activity. The bitmap field starts as the crop and is replaced by its scaled copy.
     */
    class SaveCroppedImageTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        Bitmap bitmap;

        public SaveCroppedImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap landscapeBitmap;
            DisplayMetrics displayMetrics = ImageCropActivity.this.getResources().getDisplayMetrics();
            // Screen size is read again here because the saved images are sized from it: the
            // portrait image to the screen width, and the landscape one to the screen height,
            // which in portrait is the long side.
            KeyboardSettings.screenWidth = displayMetrics.widthPixels;
            KeyboardSettings.screenHeight = displayMetrics.heightPixels;
            File portraitFile = new File(ImageCropActivity.this.getFilesDir().getAbsolutePath() + "/keyboard_image.png");
            File landscapeFile = new File(ImageCropActivity.this.getFilesDir().getAbsolutePath() + "/keyboard_image_land.png");
            try {
                // Scaled to screenWidth by keyboardHeight with filtering off; for example, a 1080
                // by 1920 screen with keyboardHeight at its default of 1920 / 3 gives 1080 by 640.
                this.bitmap = Bitmap.createScaledBitmap(this.bitmap, KeyboardSettings.screenWidth, KeyboardSettings.keyboardHeight, false);
            } catch (Exception e) {
                // keep the unscaled bitmap
            }
            try {
                // If the portrait file cannot be opened or written, the task returns and the
                // landscape file is not written either.
                FileOutputStream outputStream = new FileOutputStream(portraitFile);
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                // The landscape image is the bottom half of the portrait one: for a 640 pixel tall
                // bitmap it starts at row 320 and is 320 rows tall. With an odd height the last
                // row is dropped.
                landscapeBitmap = Bitmap.createBitmap(this.bitmap, 0, this.bitmap.getHeight() / 2, this.bitmap.getWidth(), this.bitmap.getHeight() / 2);
            } catch (IOException e) {
                return null;
            }
            try {
                // Stretched to screenHeight wide by keyboardHeightLand tall, so the bottom half
                // fills the landscape keyboard width.
                landscapeBitmap = Bitmap.createScaledBitmap(landscapeBitmap, KeyboardSettings.screenHeight, KeyboardSettings.keyboardHeightLand, false);
            } catch (Exception e) {
                // keep the unscaled bitmap
            }
            try {
                FileOutputStream outputStream = new FileOutputStream(landscapeFile);
                landscapeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            } catch (IOException e) {
                // landscape image is optional
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The temporary photo from the chooser screen is no longer needed once this task ends.
            if (ChooseKeypadImage_Activity.tempPhotoFile.exists()) {
                ChooseKeypadImage_Activity.tempPhotoFile.delete();
            }
            // Each flag is set both in KeyboardSettings and in the editor, so the running process
            // and later reads of the preferences agree: a photo is marked for both orientations
            // and the background color choices are cleared.
            KeyboardSettings.isPhotoSet = true;
            ImageCropActivity.this.prefsEditor.putBoolean("isPhotoSet", true);
            KeyboardSettings.isPortraitBgColorChanged = false;
            ImageCropActivity.this.prefsEditor.putBoolean("ispotraitbgcolorchange", false);
            KeyboardSettings.isLandscapePhotoSet = true;
            ImageCropActivity.this.prefsEditor.putBoolean("isLandScapePhotoSet", true);
            KeyboardSettings.isLandscapeBgColorChanged = false;
            ImageCropActivity.this.prefsEditor.putBoolean("islandscapebgcolorchange", false);
            if (KeyboardSettings.applyAsync) {
                ImageCropActivity.this.prefsEditor.apply();
            } else {
                ImageCropActivity.this.prefsEditor.commit();
            }
            this.progressDialog.dismiss();
            ImageCropActivity.this.scheduleNotificationAlarm();
            // setResult comes before finish so the caller receives RESULT_OK.
            ImageCropActivity.this.setResult(RESULT_OK);
            ImageCropActivity.this.finish();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by the user; only onPostExecute dismisses it.
            this.progressDialog = new ProgressDialog(ImageCropActivity.this);
            this.progressDialog.setMessage("Saving...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            super.onPreExecute();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the crop button starts a save; the back button has its own listener.
        if (view.getId() != R.id.btnCrop) {
            return;
        }
        // The crop is taken from the current selection at click time, and each click starts a new
        // task.
        SaveCroppedImageTask saveCroppedImageTask = new SaveCroppedImageTask(this.cropView.getCroppedImage());
        // With applyAsync the task runs on the shared thread pool; otherwise execute queues it on
        // AsyncTask's serial executor.
        if (KeyboardSettings.applyAsync) {
            saveCroppedImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveCroppedImageTask.execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_crop_image);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        this.prefsEditor = getSharedPreferences(KeyboardSettings.prefsName, MODE_PRIVATE).edit();
        Display defaultDisplay = ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        DisplayMetrics resourceMetrics = getResources().getDisplayMetrics();
        KeyboardSettings.screenWidth = resourceMetrics.widthPixels;
        KeyboardSettings.screenHeight = resourceMetrics.heightPixels;
        // Default keyboard heights are a third of the display height for portrait and half the
        // display width for landscape, e.g. 1920 / 3 = 640 and 1080 / 2 = 540 on a 1080 by 1920
        // portrait display. They are used only while the stored heights are still -1.
        int defaultHeight = displayMetrics.heightPixels / 3;
        int defaultHeightLand = displayMetrics.widthPixels / 2;
        if (KeyboardSettings.keyboardHeight == -1) {
            KeyboardSettings.keyboardHeight = defaultHeight;
        }
        if (KeyboardSettings.keyboardHeightLand == -1) {
            KeyboardSettings.keyboardHeightLand = defaultHeightLand;
        }
        // The image to crop comes from the static AdCounter.imageUri, not from the intent. When it
        // is null no bitmap is loaded and the crop view is given null.
        Uri uri = AdCounter.imageUri;
        if (uri != null) {
            this.imageUri = uri;
            try {
                this.bitmap = BitmapRotator.loadRotatedBitmap(getContentResolver(), this.imageUri);
                // The crop view gets a mutable ARGB_8888 copy. If loading fails, the screen closes
                // with nothing to crop.
                this.bitmap = this.bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Could not load the image", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageCropActivity.this.onBackPressed();
            }
        });
        // The launching intent must carry extras; a true "flg" extra sets flag to false, and
        // otherwise it is true.
        if (getIntent().getExtras().getBoolean("flg")) {
            this.flag = false;
        } else {
            this.flag = true;
        }
        this.cropView = findViewById(R.id.CropImageView);
        this.cropView.setFixedAspectRatio(true);
        // The crop frame is locked to 10:7, width to height.
        this.cropView.setAspectRatio(10, 7);
        this.cropView.setImageBitmap(this.bitmap);
        findViewById(R.id.btnCrop).setOnClickListener(this);
        ((TextView) findViewById(R.id.heading)).setTypeface(ResourcesCompat.getFont(this, R.font.eventus_dots_regular));
        ActivityHelper.setupLayout(this, (RelativeLayout) findViewById(R.id.mainLayout));
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }
}
