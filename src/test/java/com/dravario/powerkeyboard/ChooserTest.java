/*
 * Drives the customisation screen under Robolectric and checks what it shows, what it stores in
 * shared preferences and which screens it starts next. The Before method puts the static
 * KeyboardSettings and AdCounter fields the screen reads and writes back to fixed values, so each
 * test starts alike. open() goes through the launcher's start button, then waits for the screen's
 * setup. Small helpers find views, click list rows once they are laid out, drive the colour
 * picker's sliders, and read back the preview's image, colours and label font.
 */
package com.dravario.powerkeyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.keyboardmain.Hkb_ShowPhotoNotification;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.*;
import com.dravario.powerkeyboard.utils.AdCounter;
import com.startapp.sdk.adsbase.StartAppAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The keyboard customisation screen, opened from the launcher. Legacy graphics unless a test draws:
 * native BitmapFactory.decodeFile leaves an empty file at a missing path, which hides the images.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opened under the screen's own preferences name, so assertions read what the screen wrote.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(KeyboardSettings.prefsName, Context.MODE_PRIVATE);
    private ChooseKeypadImage_Activity c;

    @Before
    public void freshProcess() {
        KeyboardSettings.wordList.clear();
        KeyboardSettings.isDictionaryLoaded = KeyboardSettings.applyAsync = KeyboardSettings.isPhotoSet = false;
        KeyboardSettings.keyTransparency = 255;
        KeyboardSettings.textColorCode = -1;
        KeyboardSettings.selectedBgColorPosition = KeyboardSettings.selectedFontColorPosition = -1;
        AdCounter.clickCount = 1;
        AdCounter.adInterval = 3;
        // Interstitial requests are counted from zero, which is what the tab test compares
        // against.
        StartAppAd.requests = 0;
        // Each test starts with the keyboard enabled; the enable-screen test undoes this itself.
        Device.enableKeyboard();
    }

    @Test
    public void firstStartCopiesFontsAndDictionaryAndWritesFirstRunPrefs() throws Exception {
        // The same query-ignoring provider is registered under both authorities, so contacts and
        // the user dictionary both return its one row.
        Robolectric.buildContentProvider(Words.class).create("com.android.contacts");
        Robolectric.buildContentProvider(Words.class).create("user_dictionary");
        open();
        String[] fonts = app.getAssets().list("font");
        String saved = prefs.getString(KeyboardSettings.fontsPrefKey, "");
        for (String font : fonts) {
            File copy = new File(app.getFilesDir(), "Fonts/" + font);
            // Each font copy must be non-empty, and its absolute path must be followed by a comma
            // in the saved list, the format the later-start test seeds as "a.ttf,b.ttf,".
            assertTrue(copy.length() > 0 && saved.contains(copy.getAbsolutePath() + ","));
        }
        assertEquals(fonts.length, itemCount(R.id.font_list));
        // Fourteen is the number of preset colours in ColorSetProvider.
        assertEquals(14, itemCount(R.id.text_color_list));
        assertEquals(14, itemCount(R.id.bg_color_list));
        // A progress dialog was shown during setup, and the next line expects none still showing
        // afterwards.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
        assertArrayEquals(app.getAssets().open("english.txt").readAllBytes(),
                Files.readAllBytes(new File(app.getFilesDir(), "dictionaries/English.txt").toPath()));
        // "Zelda" and "Quorn" both appear, so the contact's display name "Zelda Quorn" is split
        // into separate words.
        assertTrue(KeyboardSettings.wordList.containsAll(Arrays.asList("the", "be", "Zelda", "Quorn", "xylophonic")));
        assertFalse(prefs.getBoolean("isFirst", true));
        assertTrue(prefs.getBoolean("isFirstTime", false));
        assertEquals(app.getPackageName(), prefs.getString("packName", ""));
        assertTrue(prefs.contains("emojisupport") && prefs.contains("sdpath"));
    }

    @Test
    public void failedDictionaryCopySaysSo() throws Exception {
        // A plain file at the folder's path keeps the dictionaries folder from being made, so the
        // copy fails.
        assertTrue(new File(app.getFilesDir(), "dictionaries").createNewFile());
        Robolectric.buildActivity(ChooseKeypadImage_Activity.class).setup();
        Device.settle();
        assertEquals("Failed to copy english dictionary", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterStartReadsSavedSettingsBack() throws Exception {
        new File(app.getFilesDir(), "Fonts").mkdirs();
        prefs.edit().putBoolean("isFirst", false).putBoolean("isFirstTime", true).putInt("textColorCode", 0xFF00FF00)
                .putInt("KeyTrans", 128).putString(KeyboardSettings.fontsPrefKey, "a.ttf,b.ttf,").commit();
        open();
        // With isFirst false, no fonts are copied, so the folder made above stays empty.
        assertEquals(0, new File(app.getFilesDir(), "Fonts").list().length);
        // The saved list "a.ttf,b.ttf," gives two rows, not three; the trailing comma adds no
        // entry.
        assertEquals(2, itemCount(R.id.font_list));
        assertEquals(0xFF00FF00, label().getCurrentTextColor());
        // The saved KeyTrans of 128 comes back as the key background's alpha.
        assertEquals(128, v(R.id.key_q).getBackground().getAlpha());
    }

    @Test
    public void enableKeyboardScreenOpensUntilKeyboardIsEnabledAndDefault() throws Exception {
        // Another default input method and an empty enabled list together make the screen ask for
        // the enable-keyboard screen.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.other/.Ime");
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.emptyList());
        open();
        ShadowActivity.IntentForResult request = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(EnableKeyboard_Activity.class.getName(), request.intent.getComponent().getClassName());
        // The screen waits for this result under request code 123.
        assertEquals(123, request.requestCode);
        ActivityController<EnableKeyboard_Activity> enable = Robolectric.buildActivity(EnableKeyboard_Activity.class, request.intent).setup();
        enable.get().findViewById(R.id.btnEnable).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(enable.get()).getNextStartedActivity().getAction());
        enable.windowFocusChanged(true);
        // Regaining focus while the keyboard is still not enabled keeps the enable screen open.
        assertFalse(enable.get().isFinishing());

        Device.enableKeyboard();
        // Losing and regaining focus, as after a return from the system settings, now finds the
        // keyboard enabled.
        enable.windowFocusChanged(false).windowFocusChanged(true);
        assertTrue(enable.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enable.get()).getResultCode());
        // RESULT_OK leaves the chooser running, while RESULT_CANCELED makes it finish.
        shadowOf(c).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(c.isFinishing());
        shadowOf(c).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(c.isFinishing());
    }

    @Test
    public void backgroundColourFromListAndPicker() throws Exception {
        open();
        v(R.id.tab_background).performClick();
        // Position 2 of the preset list is 0xFFF44336, the third entry in ColorSetProvider.
        clickItem(R.id.bg_color_list, 2);
        assertEquals(0xFFF44336, ((ColorDrawable) v(R.id.keyboard_preview).getBackground()).getColor());
        // A background colour replaces the preview's image, so no drawable is left.
        assertNull(shownImage());
        assertEquals(2, prefs.getInt("backgroundColorsetid", -1));
        // A list colour is marked as changed for both orientations.
        assertTrue(prefs.getBoolean("ispotraitbgcolorchange", false) && prefs.getBoolean("islandscapebgcolorchange", false));

        v(R.id.text_color_pick).performClick();
        // The text picker opens with its sliders at the label's current colour.
        assertPickerAt(label().getCurrentTextColor());
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.landscape_tab);
        v(R.id.bg_color_pick).performClick();
        // The landscape background picker starts at the colour chosen from the list while the
        // portrait tab was in view, because that choice covered both orientations.
        assertPickerAt(0xFFF44336);
        pick(0xFF123456);
        assertEquals(0xFF123456, ((ColorDrawable) v(R.id.keyboard_preview).getBackground()).getColor());
        assertEquals(0xFF123456, prefs.getInt("defaultBgColor", 0));
        // A custom colour sets both list positions to 0 in place of the earlier 2.
        assertEquals(0, prefs.getInt("backgroundColorsetid", -1));
        assertEquals(0, prefs.getInt("backgroundColorsetidLand", -1));
    }

    @Test
    public void textColourFromListAndPicker() throws Exception {
        open();
        clickItem(R.id.text_color_list, 2);
        assertTextColour(0xFFF44336);
        // The list position and a change flag are saved alongside the colour code that
        // assertTextColour checks.
        assertEquals(2, prefs.getInt("CurrFontColor", -1));
        assertTrue(prefs.getBoolean("isColorCodeChange", false));
        v(R.id.text_color_pick).performClick();
        pick(0xFF00AA55);
        assertTextColour(0xFF00AA55);
    }

    @Test
    public void fontFromListDrawsKeyLabels() throws Exception {
        open();
        // Before any choice, labels use the bundled asset font; after row 1, they use a font file
        // copied under files/Fonts.
        assertEquals("font/style1.ttf", fontOfLabel());
        clickItem(R.id.font_list, 1);
        assertEquals(1, prefs.getInt("CurrFontStyle", 0));
        File font = new File(KeyboardSettings.fontPaths[1]);
        assertEquals(new File(app.getFilesDir(), "Fonts"), font.getParentFile());
        assertEquals(font.getName(), fontOfLabel());
    }

    @Test
    public void transparencySeekBarSetsAlphaAndSavesOnRelease() throws Exception {
        open();
        v(R.id.tab_key_color).performClick();
        SeekBar bar = (SeekBar) v(R.id.transparency_seekbar);
        bar.setProgress(100);
        // The percentage tracks the bar as it moves: 100 out of 255 is 39.2%, shown as "39%".
        assertEquals("39%", ((TextView) v(R.id.transparency_percent)).getText().toString());
        // Moving the bar alone saves nothing; saving waits for the touch to end.
        assertFalse(prefs.contains("KeyTrans"));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(100, v(R.id.key_q).getBackground().getAlpha());
        // With key alpha 100, the test expects the top bar at 200 and both values saved.
        assertEquals(200, v(R.id.keyboard_top_bar).getBackground().getAlpha());
        assertEquals(100, prefs.getInt("KeyTrans", 0));
        assertEquals(200, prefs.getInt("transparentTopbg", 0));
    }

    @Test
    public void orientationTabsSwitchPreviewAndRowWeights() throws Exception {
        open();
        click(R.id.landscape_tab);
        // In landscape view the portrait row's weight drops to 5.0 and the preview shows the
        // landscape image file; the landscape row stays at 5.5 in both views.
        assertRows(5.0f, "keyboard_image_land.png");
        assertEquals(View.INVISIBLE, v(R.id.portrait_indicator).getVisibility());
        click(R.id.portrait_tab);
        assertRows(5.5f, "keyboard_image.png");
        assertEquals(View.VISIBLE, v(R.id.portrait_indicator).getVisibility());
    }

    @Test
    public void resetThemeRewritesImageOfOrientationInViewAndCancelsReminder() throws Exception {
        // Seeds the landscape photo and colour flags so the reset has something to clear.
        prefs.edit().putBoolean("isLandScapePhotoSet", true).putBoolean("islandscapebgcolorchange", true).commit();
        open();
        PendingIntent reminder = PendingIntent.getService(app, 0, new Intent(app, Hkb_ShowPhotoNotification.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // A daily repeating alarm on the same reminder intent, which the reset is expected to
        // cancel.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, 86400000L, reminder);
        click(R.id.landscape_tab);
        File landscape = new File(app.getFilesDir(), "keyboard_image_land.png");
        // Deleting the landscape image lets the test see the reset write it again.
        assertTrue(landscape.delete());
        File portraitPhoto = new File(app.getFilesDir(), "keyboard_image.png");
        // A 7×5 PNG of known size stands in for the portrait photo, so any rewrite of it would
        // change its length.
        try (FileOutputStream out = new FileOutputStream(portraitPhoto)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long portraitPhotoSize = portraitPhoto.length();

        click(R.id.reset_theme);
        assertEquals("the other orientation keeps its image", portraitPhotoSize, portraitPhoto.length());
        // The preview shows the rewritten landscape file.
        assertTrue(shownImage().sameAs(BitmapFactory.decodeFile(landscape.getPath())));
        assertFalse(prefs.getBoolean("isLandScapePhotoSet", true) || prefs.getBoolean("islandscapebgcolorchange", true));
        assertFalse(KeyboardSettings.isLandscapePhotoSet);
        // Once the reset is done, the image picker is hidden.
        assertEquals(View.GONE, v(R.id.pick_image).getVisibility());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bundledThemeDrawsKeysFromNinePatchAndTopBarFromTopBg() throws Exception {
        // Loading preferences sets the theme root paths used just below.
        KeyboardSettings.loadPreferences(app);
        File themes = new File(KeyboardSettings.themeRootDir + KeyboardSettings.themesSubDir);
        // Unpacks the bundled aqua theme zip into the themes folder, creating parent folders for
        // nested entries.
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("buttons/aqua.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(themes, entry.getName());
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    zip.transferTo(out);
                }
            }
        }
        // Selects the unpacked folder as the online theme, at index 0, so the screen reads theme0
        // from it.
        prefs.edit().putBoolean("onlineThemeSelected", true).putString("onlineSelectedThemePackageName", themes.getPath())
                .putInt("selectedThemeNoOnline", 0).commit();
        open();
        Bitmap raw = BitmapFactory.decodeFile(themes + "/theme0/mdpi/key_unpresed.9.png");
        Drawable key = v(R.id.key_q).getBackground();
        assertTrue(key instanceof NinePatchDrawable);
        // The decoded .9.png still carries its one-pixel border, so the drawable is two pixels
        // smaller in each direction. Content pixel (w/2, h/2) is raw pixel (w/2+1, h/2+1).
        int w = raw.getWidth() - 2, h = raw.getHeight() - 2;
        assertEquals(w + "x" + h, key.getIntrinsicWidth() + "x" + key.getIntrinsicHeight());
        Bitmap drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        key.setBounds(0, 0, w, h);
        key.draw(new Canvas(drawn));
        assertEquals(raw.getPixel(w / 2 + 1, h / 2 + 1), drawn.getPixel(w / 2, h / 2));
        Bitmap top = ((BitmapDrawable) v(R.id.keyboard_top_bar).getBackground()).getBitmap();
        // The top bar must show theme0/top_bg.png exactly.
        assertTrue(top.sameAs(BitmapFactory.decodeFile(themes + "/theme0/top_bg.png")));
    }

    @Test
    public void tabsOpenScreensWithAdEveryIntervalAndBackReturnsToLauncher() throws Exception {
        open();
        v(R.id.tab_background).performClick();
        v(R.id.tab_key_color).performClick();
        // With clickCount at 1 and an interval of 3, two tab clicks ask for no ad and the third
        // asks for one.
        assertEquals(0, StartAppAd.requests);
        v(R.id.tab_background).performClick();
        assertEquals(1, StartAppAd.requests);
        // The background panel still opens after the ad.
        assertEquals(View.VISIBLE, v(R.id.background_panel).getVisibility());

        // Both down and up are sent, so the back key returns to the launcher and finishes this
        // screen.
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNextScreen(StartMain_Activity.class);
        assertTrue(c.isFinishing());
        // The music, online and settings controls each start their own screen.
        v(R.id.tab_music).performClick();
        assertNextScreen(Music_Activity.class);
        v(R.id.tab_online).performClick();
        assertNextScreen(OnlineThemeActivity.class);
        v(R.id.settings_button).performClick();
        assertNextScreen(Settings_Activity.class);
    }

    private void open() throws Exception {
        // Starts from the launcher, as a user does, and follows its start button to the next
        // screen.
        Activity launcher = Robolectric.buildActivity(StartMain_Activity.class).setup().get();
        launcher.findViewById(R.id.btnStart).performClick();
        c = (ChooseKeypadImage_Activity) Device.startNext(launcher);
        // Settles at most ten times, so a setup that never fills the word list ends the wait
        // rather than hanging.
        for (int i = 0; i < 10 && KeyboardSettings.wordList.isEmpty(); i++) {
            Device.settle(); // a busy machine: the setup tasks end with the word list
        }
    }

    /**
     * Every lookup goes through the activity that open() stored.
     */
    private View v(int id) {
        return c.findViewById(id);
    }

    private void click(int id) throws Exception {
        // Settling after the click lets posted work, such as image writes, finish before
        // assertions.
        v(id).performClick();
        Device.settle();
    }

    private TextView label() {
        return (TextView) v(R.id.label_q);
    }

    private int itemCount(int list) {
        return ((RecyclerView) v(list)).getAdapter().getItemCount();
    }

    private void clickItem(int list, int position) throws Exception {
        // Idling first lets the RecyclerView lay out its rows; findViewHolderForAdapterPosition
        // returns null for a position with no laid-out row.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) v(list)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Device.settle();
    }

    /** Sets the picker's sliders to the colour and presses OK. */
    private static void pick(int color) throws Exception {
        // The androidx AlertDialog type is needed for getButton.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.pickerRed)).setProgress(Color.red(color));
        ((SeekBar) dialog.findViewById(R.id.pickerGreen)).setProgress(Color.green(color));
        ((SeekBar) dialog.findViewById(R.id.pickerBlue)).setProgress(Color.blue(color));
        // Pressing OK applies the colour; settling lets the screen update and save it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
    }

    /**
     * Compares only the red, green and blue sliders, since the picker has no alpha slider.
     */
    private static void assertPickerAt(int color) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Color.red(color), ((SeekBar) dialog.findViewById(R.id.pickerRed)).getProgress());
        assertEquals(Color.green(color), ((SeekBar) dialog.findViewById(R.id.pickerGreen)).getProgress());
        assertEquals(Color.blue(color), ((SeekBar) dialog.findViewById(R.id.pickerBlue)).getProgress());
    }

    private void assertTextColour(int color) {
        // A text colour must reach the labels, the shift icon's SRC_IN tint and the textColorCode
        // preference.
        assertEquals(color, label().getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), v(R.id.icon_shift).getBackground().getColorFilter());
        assertEquals(color, prefs.getInt("textColorCode", 0));
    }

    private void assertRows(float portraitWeight, String image) {
        assertEquals(portraitWeight, ((LinearLayout.LayoutParams) v(R.id.portrait_row).getLayoutParams()).weight, 0f);
        assertEquals(5.5f, ((LinearLayout.LayoutParams) v(R.id.landscape_row).getLayoutParams()).weight, 0f);
        assertTrue(shownImage().sameAs(BitmapFactory.decodeFile(new File(app.getFilesDir(), image).getPath())));
    }

    /**
     * Gives null when the preview has no drawable, as after a background colour is picked.
     */
    private Bitmap shownImage() {
        Drawable shown = ((ImageView) v(R.id.keyboard_preview)).getDrawable();
        return shown == null ? null : ((BitmapDrawable) shown).getBitmap();
    }

    private String fontOfLabel() {
        // Robolectric's typeface shadow records the family name it was made from: an asset path
        // for the default font, a file name for a copied one.
        return ((ShadowTypeface) Shadow.extract(label().getTypeface())).getFontDescription().getFamilyName();
    }

    private void assertNextScreen(Class<?> screen) {
        // Reads the next started intent, so consecutive calls check screens in the order they were
        // started.
        assertEquals(screen.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    /** Contacts and user dictionary: one contact "Zelda Quorn", one word "xylophonic". */
    public static class Words extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // One row fills both columns, so a contacts name query and a user-dictionary word
            // query each find their value in it.
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "word"});
            cursor.addRow(new Object[]{"Zelda Quorn", "xylophonic"});
            return cursor;
        }
    }
}
