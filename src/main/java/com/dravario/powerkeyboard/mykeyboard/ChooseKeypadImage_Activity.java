package com.dravario.powerkeyboard.mykeyboard;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.UserDictionary;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.startapp.sdk.adsbase.StartAppSDK;
import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.color.ColorPickerDialog;
import com.dravario.powerkeyboard.keyboardmain.Hkb_OnlineSimpleIMEService;
import com.dravario.powerkeyboard.keyboardmain.Hkb_ShowPhotoNotification;
import com.dravario.powerkeyboard.keyboardmain.KeyboardInitTask;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.utils.ActivityHelper;
import com.dravario.powerkeyboard.utils.AdCounter;
import com.dravario.powerkeyboard.utils.ColorSetProvider;
import com.dravario.powerkeyboard.utils.ImagePickerHelper;
import adapter.ColorListAdapter;
import adapter.FontListAdapter;
import app.keyboard.ui.ItemClickListener;
import ninepatch.NinePatchDrawableFactory;
import app.wordlist.WordListLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Keeps the preview's view references, the chosen drawables and one SharedPreferences editor as
 * instance fields, which the click handlers, delayed runnables and the three AsyncTask subclasses
 * read and write from the main thread and from worker threads.
 */
public class ChooseKeypadImage_Activity extends AppCompatActivity {

    /**
     * Where the camera writes its photo on the startActivityForResult path (request code 99).
     * onCreate first points it at the public Pictures directory when external storage is mounted,
     * or at the internal files directory otherwise. The setup steps then reassign it to the
     * external storage root, so the value in use depends on which of those ran last.
     */
    public static File tempPhotoFile;
    /**
     * Static reference to this activity, assigned only in the setup steps: directly in onCreate
     * when the Fonts folder exists, or later in FontDownloadTask.onPostExecute. It stays null
     * until one of them runs.
     */
    public static Activity instance;
    private RecyclerView bgColorListView;
    private RecyclerView textColorListView;
    private RecyclerView fontListView;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    ArrayList listItems = new ArrayList<>();
    RelativeLayout backgroundPanel;
    RelativeLayout themePanel;
    RelativeLayout colorPanel;
    RelativeLayout fontPanel;
    RelativeLayout settingsPanel;
    LinearLayout bottomPanel;

    ImageView keyboardPreview;
    TextView percentLabel;
    SeekBar transparencySeekBar;

    RelativeLayout keyColorPanel;
    ImageView backButton;
    ImageView settingsButton;
    ImageView colorTabIcon;
    ImageView backgroundTabIcon;
    ImageView keyColorTabIcon;
    ImageView photoToolIcon;
    ImageView resetToolIcon;
    ImageView deviceTabIcon;
    ImageView musicTabIcon;
    ImageView onlineTabIcon;
    ImageView pickImageButton;
    ImageView resetThemeButton;
    ImageView bgColorPickButton;
    ImageView textColorPickButton;

    ImageView deleteIconView;
    ImageView spaceIconView;
    ImageView enterIconView;
    ImageView shiftIconView;

    TextView textLabelL0;
    TextView textLabelM0;
    TextView textLabelN0;
    TextView textLabelO0;
    TextView textLabelP0;
    TextView textLabelQ0;
    TextView textLabelR0;
    TextView textLabelS0;
    TextView textLabelT0;
    TextView textLabelU0;
    TextView textLabelV0;
    TextView textLabelW0;
    TextView textLabelX0;
    TextView textLabelY0;
    TextView textLabelZ0;
    TextView textLabelA1;
    TextView textLabelB1;
    TextView textLabelC1;
    TextView textLabelD1;
    TextView textLabelE1;
    TextView textLabelF1;
    TextView textLabelG1;
    TextView textLabelH1;
    TextView textLabelI1;
    TextView textLabelJ1;
    TextView textLabelK1;
    TextView textLabelL1;
    TextView textLabelM1;
    TextView textLabelN1;

    Drawable voiceIcon;
    Drawable clipboardIcon;
    Drawable themeIcon;
    Drawable settingsIcon;
    Drawable emojiIcon;
    Drawable shiftIcon;
    Drawable deleteIcon;
    Drawable spaceIcon;
    Drawable enterIcon;
    Drawable searchIcon;
    Drawable hideIcon;

    LinearLayout.LayoutParams rowLayoutParams;
    TextView portraitTab;
    TextView landscapeTab;
    RelativeLayout portraitRow;
    RelativeLayout landscapeRow;
    LinearLayout landscapePanel;
    LinearLayout portraitPanel;
    LinearLayout keyboardLayout;

    LinearLayout takePhotoOption;
    LinearLayout pickGalleryOption;
    LinearLayout colorTabLayout;
    LinearLayout backgroundTabLayout;
    LinearLayout keyColorTabLayout;
    LinearLayout deviceTabLayout;
    LinearLayout musicTabLayout;
    LinearLayout onlineThemeTabLayout;

    Typeface keyTypeface;
    /**
     * Orientation being edited. It selects the preference keys, the preview image file, the layout
     * weights and the theme method that ThemeApplyTask calls. It is written by the orientation tab
     * handlers and by setLayoutWeights.
     */
    boolean isLandscape = false;
    /**
     * MediaStore row created just before the camera is launched through cameraLauncher. The camera
     * writes the picture into it, and the launcher callback proceeds only when it is non-null.
     */
    private Uri cameraImageUri;
    /**
     * One Drawable instance shared as the background of key buttons 01 to 33 in setKeyBackgrounds,
     * so the setAlpha call in applyTypefaceAndColors changes the transparency of all those keys at
     * once.
     */
    Drawable keyDrawable;
    /**
     * Background of the top bar layout. For an online theme it comes from Drawable.createFromPath,
     * which gives null when the file is missing or cannot be decoded, so applyTypefaceAndColors
     * checks for null before setting its alpha.
     */
    Drawable topBackgroundDrawable;
    Drawable onlineKeyDrawable;
    ImageButton keyButton01;
    ImageButton keyButton02;
    ImageButton keyButton03;
    ImageButton keyButton04;
    ImageButton keyButton05;
    ImageButton keyButton06;
    ImageButton keyButton07;
    ImageButton keyButton08;
    ImageButton keyButton09;
    ImageButton keyButton10;
    ImageButton keyButton11;
    ImageButton keyButton12;
    ImageButton keyButton13;
    ImageButton keyButton14;
    ImageButton keyButton15;
    ImageButton keyButton16;
    ImageButton keyButton17;
    ImageButton keyButton18;
    ImageButton keyButton19;
    ImageButton keyButton20;
    ImageButton keyButton21;
    ImageButton keyButton22;
    ImageButton keyButton23;
    ImageButton keyButton24;
    ImageButton keyButton25;
    ImageButton keyButton26;
    ImageButton keyButton27;
    ImageButton keyButton28;
    ImageButton keyButton29;
    ImageButton keyButton30;
    ImageButton keyButton31;
    ImageButton keyButton32;
    ImageButton keyButton33;
    ImageButton keyButton34;
    ImageButton keyButton35;
    ImageButton keyButton36;
    ImageButton keyButton37;
    ImageButton keyButton38;
    ImageButton keyButton39;
    ImageButton keyButton40;

    /**
     * Index passed to the built-in theme methods in ThemeApplyTask. onCreate first derives it from
     * folderPosition and theme_no and then replaces it with the tmpPos preference; the reset
     * handler sets it to 0.
     */
    int themePosition = 0;
    /**
     * Path of the portrait preview image, set during setup. DictionaryLoadTask saves a default
     * image when this file does not exist yet, so it has to be assigned before that task starts.
     */
    private File keyboardImageFile;
    boolean hasInputMethodEnabled;
    boolean isDefaultInputMethod;
    /**
     * Request code for EnableKeyboard_Activity. onActivityResult finishes this screen when that
     * activity returns anything but RESULT_OK, and a RESULT_OK under this code also runs the
     * general preview refresh branch there.
     */
    private int enableKeyboardRequestCode = 123;
    private String webServiceUrl = "http://fonts.example/webservice/webservice.php";
    private String responseFormat = "json";
    private String requestBody = "{\"name\":\"fonts\"}";
    /**
     * Dialog created by showLoadingDialog, which replaces the reference on each call.
     * dismissProgress closes whichever instance it holds and re-enables the orientation tabs.
     */
    private ProgressDialog bgProgressDialog;
    /**
     * Progress dialog of FontDownloadTask, created on first use in onPreExecute with a maximum of
     * 100 and reused if the task runs again.
     */
    private ProgressDialog downloadProgressDialog;
    /**
     * Running total of the content lengths read in the first loop of
     * FontDownloadTask.doInBackground, which runs only when fonts are not taken from assets. A
     * server that reports no length adds -1.
     */
    int downloadedBytes = 0;

    /**
     * Registered in a field initializer because the activity result API needs registration before
     * the activity reaches STARTED. Only the permission-granted camera option launches it. On
     * RESULT_OK it stores the photo URI in AdCounter.imageUri and opens ImageCropActivity with the
     * orientation under request code 7, which onActivityResult handles like any other successful
     * code, in its last branch.
     */
    ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK && cameraImageUri != null) {
                AdCounter.imageUri = cameraImageUri;
                Intent cropIntent = new Intent(ChooseKeypadImage_Activity.this, ImageCropActivity.class);
                cropIntent.putExtra("flg", isLandscape);
                ChooseKeypadImage_Activity.this.startActivityForResult(cropIntent, 7);
            }
        }
    });

    /**
     * Asset-relative font paths such as font/style1.ttf, filled by loadFontList on its executor
     * thread and handed to FontDownloadTask as an array. The list is not cleared between calls, so
     * a second call adds the same paths again.
     */
    ArrayList<String> fontAssetPaths = new ArrayList<>();
    /**
     * Absolute paths of the files FontDownloadTask writes into the Fonts folder. onPostExecute
     * turns a non-empty list into KeyboardSettings.fontPaths and the saved comma list; an empty
     * list shows the font error toast instead.
     */
    ArrayList<String> downloadedFontPaths = new ArrayList<>();
    /**
     * Color that the text color picker starts from and the value applyTextColor stores.
     * bindKeyButtons overwrites the yellow default with KeyboardSettings.textColorCode, and a tap
     * in the text color list sets it from the tapped entry.
     */
    int pickedColor = Color.YELLOW;
    /**
     * Starting color of the background color picker, updated by a pick there or by a tap in the
     * background color list.
     */
    int bgPickedColor = Color.BLACK;
    /**
     * Key face resources indexed by the tmpPos preference. There are 30 entries, so positions 0 to
     * 29 are valid, and every entry names the same resource.
     */
    int[] keyDrawableIds = {R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face,
            R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face,
            R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face,
            R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face, R.drawable.key_face};
    /**
     * Top bar backgrounds, indexed by tmpPos in the same way and with the same 30 entries.
     */
    int[] topBgDrawableIds = {R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg,
            R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg,
            R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg,
            R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg, R.drawable.keyboard_top_bg};

    /**
     * Restores the built-in theme for the orientation in view. It clears that orientation's
     * background color flag and color set id, and stores tmpPos 0, text color -1 (opaque white as
     * an ARGB int), font style 0 and online theme off. It then reloads keyDrawable for position 0
     * and starts ThemeApplyTask, whose onPostExecute redraws the preview.
     */
    View.OnClickListener resetThemeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!ChooseKeypadImage_Activity.this.isLandscape) {
                KeyboardSettings.isPortraitBgColorChanged = false;
                ChooseKeypadImage_Activity.this.editor.putBoolean("ispotraitbgcolorchange", false);
            } else {
                KeyboardSettings.isLandscapeBgColorChanged = false;
                ChooseKeypadImage_Activity.this.editor.putBoolean("islandscapebgcolorchange", false);
            }
            if (!ChooseKeypadImage_Activity.this.isLandscape) {
                KeyboardSettings.backgroundColorSetId = 0;
                ChooseKeypadImage_Activity.this.editor.putInt("backgroundColorsetid", 0);
            } else {
                KeyboardSettings.backgroundColorSetIdLand = 0;
                ChooseKeypadImage_Activity.this.editor.putInt("backgroundColorsetidLand", 0);
            }
            // The online theme flag has no orientation, so switching it off here affects portrait
            // and landscape alike.
            ChooseKeypadImage_Activity.this.editor.putBoolean("onlineThemeSelected", false);
            ChooseKeypadImage_Activity.this.editor.putInt("tmpPos", 0);
            ChooseKeypadImage_Activity.this.editor.putInt("textColorCode", -1);
            ChooseKeypadImage_Activity.this.editor.putInt("flg_lang_change", 1);
            ChooseKeypadImage_Activity.this.editor.putInt("CurrFontStyle", 0);
            // applyAsync picks between apply, which updates memory at once and writes to disk in
            // the background, and commit, which writes before returning. The same flag chooses
            // between the thread pool and the default serial executor when tasks are started.
            if (KeyboardSettings.applyAsync) {
                ChooseKeypadImage_Activity.this.editor.apply();
            } else {
                ChooseKeypadImage_Activity.this.editor.commit();
            }
            KeyboardSettings.onlineThemeSelected = false;
            // Called with 0 to match the tmpPos just stored.
            KeyboardSettings.saveDefaultKeyboardImage(ChooseKeypadImage_Activity.this, 0);
            KeyboardSettings.currentFontStyle = 0;
            ChooseKeypadImage_Activity.this.themePosition = 0;
            // prefs already returns the tmpPos of 0 put above, because apply and commit both
            // update the in-memory map before this line runs. The cast throws ClassCastException
            // when the resource is not a nine-patch, and the catch then keeps the plain drawable.
            try {
                ChooseKeypadImage_Activity.this.keyDrawable = (NinePatchDrawable) ContextCompat.getDrawable(ChooseKeypadImage_Activity.this.getApplicationContext(), ChooseKeypadImage_Activity.this.keyDrawableIds[ChooseKeypadImage_Activity.this.prefs.getInt("tmpPos", 0)]);
            } catch (Exception e) {
                ChooseKeypadImage_Activity.this.keyDrawable = ContextCompat.getDrawable(ChooseKeypadImage_Activity.this.getApplicationContext(), ChooseKeypadImage_Activity.this.keyDrawableIds[ChooseKeypadImage_Activity.this.prefs.getInt("tmpPos", 0)]);
            }

            // ThemeApplyTask shows its own progress dialog and disables the tabs in onPreExecute,
            // which is why showLoadingDialog is not called here.
            if (KeyboardSettings.applyAsync) {
                new ThemeApplyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ThemeApplyTask().execute();
            }
            // The photo button is hidden right away; ThemeApplyTask.onPostExecute sets these four
            // views again once the theme is applied.
            ChooseKeypadImage_Activity.this.pickImageButton.setVisibility(View.GONE);
            ChooseKeypadImage_Activity.this.resetThemeButton.setVisibility(View.VISIBLE);
            ChooseKeypadImage_Activity.this.resetToolIcon.setVisibility(View.VISIBLE);
            ChooseKeypadImage_Activity.this.photoToolIcon.setVisibility(View.VISIBLE);
        }
    };

    String[] menuItems = {"Tell Your Friend", "Rate Us"};

    /**
     * Opens the picker at bgPickedColor with alpha off. A picked color applies to both
     * orientations: both changed flags become true and both color set ids go back to 0. A tap in
     * the background color list, by contrast, stores the set id only for the orientation in view.
     */
    private void showBgColorPicker() {
        new ColorPickerDialog(this, bgPickedColor, false, new ColorPickerDialog.ColorPickListener() {
            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }

            @Override
            public void onOk(ColorPickerDialog dialog, int color) {
                bgPickedColor = color;
                KeyboardSettings.defaultBgColor = color;
                KeyboardSettings.isPortraitBgColorChanged = true;
                editor.putBoolean("ispotraitbgcolorchange", true);
                KeyboardSettings.isLandscapeBgColorChanged = true;
                editor.putBoolean("islandscapebgcolorchange", true);
                editor.putInt("defaultBgColor", KeyboardSettings.defaultBgColor);
                KeyboardSettings.backgroundColorSetId = 0;
                editor.putInt("backgroundColorsetid", 0);
                KeyboardSettings.backgroundColorSetIdLand = 0;
                editor.putInt("backgroundColorsetidLand", 0);
                if (KeyboardSettings.applyAsync) {
                    editor.apply();
                } else {
                    editor.commit();
                }
                updateKeyVisibility();
                showLoadingDialog();
                // Handler() binds to the calling thread's looper, the UI thread here. The redraw
                // runs at 2000 ms while the dialog still covers the screen, and the dialog closes
                // at 3000 ms. Both delays count from the same moment, so the redraw always comes
                // first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // setLayoutWeights is called with the current orientation to reapply the
                        // row weights and reload the preview. The preview now shows the plain new
                        // color, because both changed flags are true.
                        setLayoutWeights(isLandscape);
                        applyTypefaceAndColors();
                        clearKeyBackgrounds();
                        setKeyBackgrounds();
                    }
                }, 2000L);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        Toast.makeText(getApplicationContext(), "Keyboard Background Color Successfully Set", Toast.LENGTH_SHORT).show();
                    }
                }, 3000L);
            }
        }).show();
    }

    /**
     * Rebuilds the parts of the preview that depend on the font, the text color and the
     * transparency values. It does not set the 33 key backgrounds, which is why callers follow it
     * with clearKeyBackgrounds and setKeyBackgrounds.
     */
    private void applyTypefaceAndColors() {
        // Style 0 is the bundled asset font, falling back to bold default if that cannot be
        // loaded. Any other style is a file path from KeyboardSettings.fontPaths, so
        // currentFontStyle has to stay below that array's length.
        if (KeyboardSettings.currentFontStyle == 0) {
            try {
                keyTypeface = Typeface.createFromAsset(getAssets(), "font/style1.ttf");
            } catch (Exception e) {
                keyTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            }
        } else {
            keyTypeface = Typeface.createFromFile(KeyboardSettings.fontPaths[KeyboardSettings.currentFontStyle]);
        }

        // Icons are fetched again on each call and then tinted with the current text color, so a
        // color change reaches them the next time this method runs.
        voiceIcon = getResources().getDrawable(R.drawable.bar_icon_voice);
        clipboardIcon = getResources().getDrawable(R.drawable.bar_icon_clipboard);
        themeIcon = getResources().getDrawable(R.drawable.bar_icon_theme);
        settingsIcon = getResources().getDrawable(R.drawable.bar_icon_settings);
        emojiIcon = getResources().getDrawable(R.drawable.bar_icon_emoji);
        searchIcon = getResources().getDrawable(R.drawable.bar_icon_search);
        hideIcon = getResources().getDrawable(R.drawable.bar_icon_hide);
        shiftIcon = getResources().getDrawable(R.drawable.key_icon_shift);
        deleteIcon = getResources().getDrawable(R.drawable.key_icon_delete);
        enterIcon = getResources().getDrawable(R.drawable.key_icon_enter);
        spaceIcon = getResources().getDrawable(R.drawable.key_icon_space);

        // Apply typeface and colors
        textLabelL0.setTypeface(keyTypeface);
        textLabelM0.setTypeface(keyTypeface);
        textLabelN0.setTypeface(keyTypeface);
        textLabelO0.setTypeface(keyTypeface);
        textLabelP0.setTypeface(keyTypeface);
        textLabelQ0.setTypeface(keyTypeface);
        textLabelR0.setTypeface(keyTypeface);
        textLabelS0.setTypeface(keyTypeface);
        textLabelT0.setTypeface(keyTypeface);
        textLabelU0.setTypeface(keyTypeface);
        textLabelV0.setTypeface(keyTypeface);
        textLabelW0.setTypeface(keyTypeface);
        textLabelX0.setTypeface(keyTypeface);
        textLabelY0.setTypeface(keyTypeface);
        textLabelZ0.setTypeface(keyTypeface);
        textLabelA1.setTypeface(keyTypeface);
        textLabelB1.setTypeface(keyTypeface);
        textLabelC1.setTypeface(keyTypeface);
        textLabelD1.setTypeface(keyTypeface);
        textLabelE1.setTypeface(keyTypeface);
        textLabelF1.setTypeface(keyTypeface);
        textLabelG1.setTypeface(keyTypeface);
        textLabelH1.setTypeface(keyTypeface);
        textLabelI1.setTypeface(keyTypeface);
        textLabelJ1.setTypeface(keyTypeface);
        textLabelK1.setTypeface(keyTypeface);
        textLabelL1.setTypeface(keyTypeface);
        textLabelM1.setTypeface(keyTypeface);
        textLabelN1.setTypeface(keyTypeface);

        textLabelL0.setTextColor(KeyboardSettings.textColorCode);
        textLabelM0.setTextColor(KeyboardSettings.textColorCode);
        textLabelN0.setTextColor(KeyboardSettings.textColorCode);
        textLabelO0.setTextColor(KeyboardSettings.textColorCode);
        textLabelP0.setTextColor(KeyboardSettings.textColorCode);
        textLabelQ0.setTextColor(KeyboardSettings.textColorCode);
        textLabelR0.setTextColor(KeyboardSettings.textColorCode);
        textLabelS0.setTextColor(KeyboardSettings.textColorCode);
        textLabelT0.setTextColor(KeyboardSettings.textColorCode);
        textLabelU0.setTextColor(KeyboardSettings.textColorCode);
        textLabelV0.setTextColor(KeyboardSettings.textColorCode);
        textLabelW0.setTextColor(KeyboardSettings.textColorCode);
        textLabelX0.setTextColor(KeyboardSettings.textColorCode);
        textLabelY0.setTextColor(KeyboardSettings.textColorCode);
        textLabelZ0.setTextColor(KeyboardSettings.textColorCode);
        textLabelA1.setTextColor(KeyboardSettings.textColorCode);
        textLabelB1.setTextColor(KeyboardSettings.textColorCode);
        textLabelC1.setTextColor(KeyboardSettings.textColorCode);
        textLabelD1.setTextColor(KeyboardSettings.textColorCode);
        textLabelE1.setTextColor(KeyboardSettings.textColorCode);
        textLabelF1.setTextColor(KeyboardSettings.textColorCode);
        textLabelG1.setTextColor(KeyboardSettings.textColorCode);
        textLabelH1.setTextColor(KeyboardSettings.textColorCode);
        textLabelI1.setTextColor(KeyboardSettings.textColorCode);
        textLabelJ1.setTextColor(KeyboardSettings.textColorCode);
        textLabelK1.setTextColor(KeyboardSettings.textColorCode);
        textLabelL1.setTextColor(KeyboardSettings.textColorCode);
        textLabelM1.setTextColor(KeyboardSettings.textColorCode);
        textLabelN1.setTextColor(KeyboardSettings.textColorCode);

        // SRC_IN keeps each icon's alpha shape and replaces its pixels with the text color. With
        // textColorCode -1 the icons turn opaque white.
        voiceIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        clipboardIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        themeIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        settingsIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        emojiIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        searchIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        hideIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        shiftIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        deleteIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        enterIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));
        spaceIcon.setColorFilter(new PorterDuffColorFilter(KeyboardSettings.textColorCode, PorterDuff.Mode.SRC_IN));

        // The glyphs of the special keys sit in separate ImageViews above the shared key face, so
        // they take the tinted icons while the key buttons keep keyDrawable.
        deleteIconView.setBackground(deleteIcon);
        spaceIconView.setBackground(spaceIcon);
        shiftIconView.setBackground(shiftIcon);
        enterIconView.setBackground(enterIcon);
        // Buttons 34 to 40 are the top bar buttons (emoji, search, hide, voice, clipboard, theme,
        // settings). They take the tinted icons as their whole background, and setKeyBackgrounds
        // never touches them.
        keyButton34.setBackground(emojiIcon);
        keyButton39.setBackground(searchIcon);
        keyButton40.setBackground(hideIcon);
        keyButton35.setBackground(voiceIcon);
        keyButton36.setBackground(clipboardIcon);
        keyButton37.setBackground(themeIcon);
        keyButton38.setBackground(settingsIcon);

        // Apply transparency
        keyboardLayout.setBackground(topBackgroundDrawable);
        // Drawable alpha runs from 0 to 255, the same scale the seek bar stores in
        // keyTransparency, and it applies to every key sharing keyDrawable.
        keyDrawable.setAlpha(KeyboardSettings.keyTransparency);

        if (topBackgroundDrawable != null) {
            topBackgroundDrawable.setAlpha(KeyboardSettings.topBgTransparency);
        }
    }

    /**
     * Copies an asset to a file in 1024-byte chunks, reading until read returns -1. It runs on
     * CopyDictionaryTask's worker thread, which is why the failure toast is posted through
     * runOnUiThread.
     */
    private void copyAssetToFile(String assetPath, File destinationFile) {
        AssetManager assetManager = getAssets();
        try {
            InputStream inputStream = assetManager.open(assetPath);
            OutputStream outputStream = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            // This runs on the copy task's worker thread, and a toast needs the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Failed to copy english dictionary", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Makes both orientation tabs unclickable while a dialog or task is changing the preview.
     * enableTabs undoes this and is reached through dismissProgress, the image dialog's dismiss
     * listener and ThemeApplyTask.onPostExecute.
     */
    private void disableTabs() {
        portraitTab.setClickable(false);
        landscapeTab.setClickable(false);
    }

    /**
     * Called from loadFontList's executor thread, not from the UI thread; FontDownloadTask copes
     * with that by posting its onPreExecute work through runOnUiThread.
     */
    private void startFontDownload(String[] fontUrls) {
        new FontDownloadTask().execute(fontUrls);
    }

    /**
     * The try block cannot throw, so emojiSupport always ends up true. The value is only put into
     * the shared editor here, and both callers apply the editor right afterwards.
     */
    private void setEmojiSupport() {
        new TextView(getApplicationContext());
        try {
            KeyboardSettings.emojiSupport = true;
        } catch (Exception e) {
            KeyboardSettings.emojiSupport = false;
        }

        this.editor.putBoolean("emojisupport", KeyboardSettings.emojiSupport);
    }

    /**
     * Makes both tabs clickable again, including the tab already selected, which the tab handlers
     * had set unclickable.
     */
    private void enableTabs() {
        portraitTab.setClickable(true);
        landscapeTab.setClickable(true);
    }

    /**
     * Lists the files in the assets font folder on a new single-thread executor and starts
     * FontDownloadTask with their paths. An empty folder gives the task an empty array, so it
     * writes nothing, shows the font error toast and skips the setup steps in its onPostExecute.
     * An IOException from listing is only printed, and then no task starts at all.
     */
    private void loadFontList() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Load font list from assets
                    for (String fontFile : getAssets().list("font")) {
                        fontAssetPaths.add("font/" + fontFile);
                    }

                    // toArray into a presized array returns that same array when it fits, so
                    // fontPathsArray holds every collected path in list order.
                    String[] fontPathsArray = new String[fontAssetPaths.size()];
                    fontPathsArray = fontAssetPaths.toArray(fontPathsArray);
                    startFontDownload(fontPathsArray);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Closes the loading dialog and re-enables the tabs only when the dialog is showing; if
     * bgProgressDialog is null or hidden, the tabs stay as they are. Any exception from dismissing
     * is ignored.
     */
    private void dismissProgress() {
        try {
            if (bgProgressDialog != null && bgProgressDialog.isShowing()) {
                enableTabs();
                bgProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets up the background color panel, the color tab and the two color picker buttons. It
     * assigns fontPanel, which the tab handlers show or hide; backgroundPanel and colorPanel are
     * assigned in initThemeLists.
     */
    private void initFontAndColorViews() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/style1.ttf");
        ((TextView) findViewById(R.id.bg_panel_title)).setTypeface(typeface);
        ((TextView) this.findViewById(R.id.font_panel_title)).setTypeface(typeface);
        ((TextView) this.findViewById(R.id.key_panel_title)).setTypeface(typeface);

        settingsPanel = findViewById(R.id.settings_panel);
        bottomPanel = findViewById(R.id.bottom_panel);

        fontPanel = findViewById(R.id.font_panel);
        bgColorListView = findViewById(R.id.bg_color_list);
        bgColorListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bgColorListView.setNestedScrollingEnabled(true);

        // All entries start true. Each tap that gets through the check below turns the first false
        // entry back to true and marks the tapped one false, so at most one entry is false at any
        // time.
        final List<Boolean> selectionStates = new ArrayList<>();
        final List<Integer> colorCodes = ColorSetProvider.getColors();

        for (int i = 0; i < colorCodes.size(); i++) {
            selectionStates.add(i, true);
        }

        final ColorListAdapter bgColorAdapter = new ColorListAdapter(getApplicationContext(), colorCodes, selectionStates);
        bgColorAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemAction(int position, View view, String action, boolean isHighlighted) {
                // A tap on the entry already recorded in selectedBgColorPosition does nothing.
                // Example: with entry 2 marked, a tap on 5 returns entry 2 to true in the loop,
                // sets entry 5 false, stores 5 and uses the color at index 5.
                if (position != KeyboardSettings.selectedBgColorPosition) {

                    // Only one entry is marked as selected at a time
                    for (int i = 0; i < selectionStates.size(); i++) {
                        boolean flag = selectionStates.get(i);
                        if (!flag) {
                            selectionStates.set(i, true);
                            break;
                        }
                    }

                    selectionStates.set(position, false);
                    KeyboardSettings.selectedBgColorPosition = position;

                    int selectedColor = colorCodes.get(position);
                    KeyboardSettings.defaultBgColor = selectedColor;

                    ChooseKeypadImage_Activity.this.bgPickedColor = selectedColor;

                    // Only the set id is stored per orientation; defaultBgColor and both changed
                    // flags below apply to portrait and landscape alike.
                    if (!ChooseKeypadImage_Activity.this.isLandscape) {
                        KeyboardSettings.backgroundColorSetId = position;
                        ChooseKeypadImage_Activity.this.editor.putInt("backgroundColorsetid", position);
                    } else {
                        KeyboardSettings.backgroundColorSetIdLand = position;
                        ChooseKeypadImage_Activity.this.editor.putInt("backgroundColorsetidLand", position);
                    }

                    KeyboardSettings.isPortraitBgColorChanged = true;
                    ChooseKeypadImage_Activity.this.editor.putBoolean("ispotraitbgcolorchange", true);

                    KeyboardSettings.isLandscapeBgColorChanged = true;
                    ChooseKeypadImage_Activity.this.editor.putBoolean("islandscapebgcolorchange", true);
                    ChooseKeypadImage_Activity.this.editor.putInt("defaultBgColor", KeyboardSettings.defaultBgColor);

                    if (KeyboardSettings.applyAsync) {
                        editor.apply();
                    } else {
                        editor.commit();
                    }

                    // notifyDataSetChanged makes the adapter redraw from selectionStates, the same
                    // list object that was just changed and that the adapter was given.
                    bgColorAdapter.notifyDataSetChanged();
                    updateKeyVisibility();
                    showLoadingDialog();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setLayoutWeights(isLandscape);
                            applyTypefaceAndColors();
                            clearKeyBackgrounds();
                            setKeyBackgrounds();
                        }
                    }, 2000L);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            Toast.makeText(getApplicationContext(), "Background Color Successfully Set", Toast.LENGTH_SHORT).show();
                        }
                    }, 3000L);
                }
            }
        });

        bgColorListView.setAdapter(bgColorAdapter);
        // Marks the color tab as the active tab and gives the other two their idle icons.
        backgroundTabIcon.setImageResource(R.drawable.ic_tab_background_idle);
        colorTabIcon.setImageResource(R.drawable.ic_tab_color_on);
        keyColorTabIcon.setImageResource(R.drawable.ic_tab_keys_idle);

        // The color tab shows fontPanel and hides the background and key color panels, after
        // resetTabIcons has returned every tab icon to idle.
        colorTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseKeypadImage_Activity.this.resetTabIcons();
                ChooseKeypadImage_Activity.this.colorTabIcon.setImageResource(R.drawable.ic_tab_color_on);
                ChooseKeypadImage_Activity.this.backgroundPanel.setVisibility(View.GONE);
                ChooseKeypadImage_Activity.this.fontPanel.setVisibility(View.VISIBLE);
                ChooseKeypadImage_Activity.this.keyColorPanel.setVisibility(View.GONE);
            }
        });

        bgColorPickButton = findViewById(R.id.bg_color_pick);
        textColorPickButton = findViewById(R.id.text_color_pick);

        bgColorPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBgColorPicker();
            }
        });

        textColorPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text color picker opens without alpha, and the chosen color is applied to
                // the preview at once.
                showTextColorPicker(false, true);
            }
        });
    }

    /**
     * Starts a WordListLoader on the dictionary file for KeyboardSettings.currentLanguage if that
     * file exists in the dictionaries folder. Examples: Hindi(IN) becomes Hindi, and English.txt
     * becomes English, which gives English.txt in that folder. The extension test uses lastIndexOf
     * but the cut uses indexOf, so a.b.txt becomes a.
     */
    private void loadDictionary() {
        try {
            String languageName = KeyboardSettings.currentLanguage;
            // Strip a "(...)" suffix or the file extension
            if (languageName.contains("(")) {
                languageName = languageName.substring(0, languageName.indexOf("(", 0));
            } else if (languageName.lastIndexOf(".") >= 0) {
                languageName = languageName.substring(0, languageName.indexOf(".", 0));
            }

            File dictionaryFile = new File(KeyboardSettings.filesDirPath + "/dictionaries/" + languageName + ".txt");

            // A missing file is not an error here; the English word list is loaded separately by
            // DictionaryLoadTask.
            if (dictionaryFile.exists()) {
                if (KeyboardSettings.applyAsync) {
                    new WordListLoader(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{dictionaryFile});
                } else {
                    new WordListLoader(getApplicationContext()).execute(new File[]{dictionaryFile});
                }
            }

        } catch (NumberFormatException e) {
        }
    }

    /**
     * Opens the color picker at pickedColor and hands supportsAlpha to the dialog. On OK the color
     * is stored in pickedColor before applyTextColor reads it.
     */
    private void showTextColorPicker(boolean supportsAlpha, boolean applyChangesImmediately) {
        new ColorPickerDialog(this, pickedColor, supportsAlpha, new ColorPickerDialog.ColorPickListener() {
            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }

            @Override
            public void onOk(ColorPickerDialog dialog, int color) {
                pickedColor = color;
                applyTextColor(applyChangesImmediately);
            }
        }).show();
    }

    /**
     * Disables the tabs before opening the camera or gallery dialog; that dialog's dismiss
     * listener enables them again.
     */
    private void pickKeyboardImage() {
        disableTabs();
        showCameraGalleryDialog();
    }

    /**
     * Every branch that acts sets the reset, pick and both tool views to VISIBLE, so the photo and
     * landscape flags only decide whether anything changes at all. Nothing changes when the
     * orientation in view has no color marked as changed, for example portrait with
     * isPortraitBgColorChanged false; the visibility set by the caller then stays.
     */
    private void updateKeyVisibility() {
        if (KeyboardSettings.isPortraitBgColorChanged && KeyboardSettings.isLandscapeBgColorChanged) {
            resetThemeButton.setVisibility(View.VISIBLE);
            pickImageButton.setVisibility(View.VISIBLE);
            resetToolIcon.setVisibility(View.VISIBLE);
            photoToolIcon.setVisibility(View.VISIBLE);
        } else if (!KeyboardSettings.isPortraitBgColorChanged || isLandscape) {
            if (KeyboardSettings.isLandscapeBgColorChanged && isLandscape) {
                if (KeyboardSettings.isLandscapePhotoSet) {
                    resetThemeButton.setVisibility(View.VISIBLE);
                    pickImageButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                } else {
                    resetThemeButton.setVisibility(View.VISIBLE);
                    pickImageButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (KeyboardSettings.isPhotoSet) {
            resetThemeButton.setVisibility(View.VISIBLE);
            pickImageButton.setVisibility(View.VISIBLE);
            resetToolIcon.setVisibility(View.VISIBLE);
            photoToolIcon.setVisibility(View.VISIBLE);
        } else {
            resetThemeButton.setVisibility(View.VISIBLE);
            pickImageButton.setVisibility(View.VISIBLE);
            resetToolIcon.setVisibility(View.VISIBLE);
            photoToolIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the preview keys and labels and sets up the transparency seek bar. percentLabel must
     * already be found, and onCreate looks it up before calling this.
     */
    private void bindKeyButtons() {
        // pickedColor starts from the saved text color, so the picker opens on it.
        pickedColor = KeyboardSettings.textColorCode;
        keyButton01 = findViewById(R.id.key_q);
        keyButton02 = findViewById(R.id.key_w);
        keyButton03 = findViewById(R.id.key_e);
        keyButton04 = findViewById(R.id.key_r);
        keyButton05 = findViewById(R.id.key_t);
        keyButton06 = findViewById(R.id.key_y);
        keyButton07 = findViewById(R.id.key_u);
        keyButton08 = findViewById(R.id.key_i);
        keyButton09 = findViewById(R.id.key_o);
        keyButton10 = findViewById(R.id.key_p);
        keyButton11 = findViewById(R.id.key_a);
        keyButton12 = findViewById(R.id.key_s);
        keyButton13 = findViewById(R.id.key_d);
        keyButton14 = findViewById(R.id.key_f);
        keyButton15 = findViewById(R.id.key_g);
        keyButton16 = findViewById(R.id.key_h);
        keyButton17 = findViewById(R.id.key_j);
        keyButton18 = findViewById(R.id.key_k);
        keyButton19 = findViewById(R.id.key_l);
        keyButton20 = findViewById(R.id.key_z);
        keyButton21 = findViewById(R.id.key_x);
        keyButton22 = findViewById(R.id.key_c);
        keyButton23 = findViewById(R.id.key_v);
        keyButton24 = findViewById(R.id.key_b);
        keyButton25 = findViewById(R.id.key_n);
        keyButton26 = findViewById(R.id.key_m);
        keyButton27 = findViewById(R.id.key_shift);
        keyButton28 = findViewById(R.id.key_delete);
        keyButton29 = findViewById(R.id.key_symbols);
        keyButton30 = findViewById(R.id.key_comma);
        keyButton32 = findViewById(R.id.key_period);
        keyButton33 = findViewById(R.id.key_enter);
        keyButton34 = findViewById(R.id.bar_emoji);
        keyButton35 = findViewById(R.id.bar_voice);
        keyButton36 = findViewById(R.id.bar_clipboard);
        keyButton37 = findViewById(R.id.bar_theme);
        keyButton38 = findViewById(R.id.bar_settings);
        keyButton39 = findViewById(R.id.bar_search);
        keyButton40 = findViewById(R.id.bar_hide);
        keyButton31 = findViewById(R.id.key_space);

        textLabelL0 = findViewById(R.id.label_q);
        textLabelM0 = findViewById(R.id.label_w);
        textLabelN0 = findViewById(R.id.label_e);
        textLabelO0 = findViewById(R.id.label_r);
        textLabelP0 = findViewById(R.id.label_t);
        textLabelQ0 = findViewById(R.id.label_y);
        textLabelR0 = findViewById(R.id.label_u);
        textLabelS0 = findViewById(R.id.label_i);
        textLabelT0 = findViewById(R.id.label_o);
        textLabelU0 = findViewById(R.id.label_p);
        textLabelV0 = findViewById(R.id.label_a);
        textLabelW0 = findViewById(R.id.label_s);
        textLabelX0 = findViewById(R.id.label_d);
        textLabelY0 = findViewById(R.id.label_f);
        textLabelZ0 = findViewById(R.id.label_g);
        textLabelA1 = findViewById(R.id.label_h);
        textLabelB1 = findViewById(R.id.label_j);
        textLabelC1 = findViewById(R.id.label_k);
        textLabelD1 = findViewById(R.id.label_l);
        textLabelE1 = findViewById(R.id.label_z);
        textLabelF1 = findViewById(R.id.label_x);
        textLabelG1 = findViewById(R.id.label_c);
        textLabelH1 = findViewById(R.id.label_v);
        textLabelI1 = findViewById(R.id.label_b);
        textLabelJ1 = findViewById(R.id.label_n);
        textLabelK1 = findViewById(R.id.label_m);
        textLabelL1 = findViewById(R.id.label_symbols);
        textLabelM1 = findViewById(R.id.label_comma);
        textLabelN1 = findViewById(R.id.label_period);

        deleteIconView = findViewById(R.id.icon_delete);
        shiftIconView = findViewById(R.id.icon_shift);
        enterIconView = findViewById(R.id.icon_enter);
        spaceIconView = findViewById(R.id.icon_space);

        transparencySeekBar = findViewById(R.id.transparency_seekbar);
        // Integer division turns the 0 to 255 alpha into a whole percent. Example: keyTransparency
        // 200 gives 200*100/255 = 78%, and 255 gives 100%.
        int percentage = (KeyboardSettings.keyTransparency * 100) / 255;
        percentLabel.setText(percentage + "%");
        // setProgress runs before the listener is attached, so the initial value does not rewrite
        // topBgTransparency.
        transparencySeekBar.setProgress(KeyboardSettings.keyTransparency);
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the state and the label; the redraw and the save to
                // preferences happen once, in onStopTrackingTouch. Example: progress 100 shows 39%
                // and gives the top bar an alpha of 200.
                KeyboardSettings.keyTransparency = progress;
                int alphaPercentage = (progress * 100) / 255;
                percentLabel.setText(alphaPercentage + "%");

                // The top bar follows at double strength, capped at fully opaque. At 40 and below
                // it stays at 82, what 41 gives.
                if (KeyboardSettings.keyTransparency <= 127) {
                    if (KeyboardSettings.keyTransparency > 40) {
                        KeyboardSettings.topBgTransparency = KeyboardSettings.keyTransparency * 2;
                    } else {
                        KeyboardSettings.topBgTransparency = 82;
                    }
                } else {
                    KeyboardSettings.topBgTransparency = 255;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Redraws with the new alphas and saves both values. The keys pick up their alpha
            // through keyDrawable.setAlpha in applyTypefaceAndColors.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyTypefaceAndColors();
                clearKeyBackgrounds();
                setKeyBackgrounds();

                editor.putInt("transparentTopbg", KeyboardSettings.topBgTransparency);
                editor.putInt("KeyTrans", KeyboardSettings.keyTransparency);

                if (KeyboardSettings.applyAsync) {
                    editor.apply();
                } else {
                    editor.commit();
                }
            }
        });
    }

    /**
     * Returns every tab and tool icon to its idle image. The color, background and key color tab
     * handlers then set their own icon to the on image.
     */
    private void resetTabIcons() {
        resetToolIcon.setImageResource(R.drawable.ic_tool_reset);
        photoToolIcon.setImageResource(R.drawable.ic_tool_photo);
        colorTabIcon.setImageResource(R.drawable.ic_tab_color);
        backgroundTabIcon.setImageResource(R.drawable.ic_tab_background);
        keyColorTabIcon.setImageResource(R.drawable.ic_tab_keys);
    }

    /**
     * Sets up the text color list and the font list and assigns the theme, background and key
     * color panels. The font list is built from KeyboardSettings.fontPaths, which is first
     * replaced by the comma list saved in preferences when that list is non-empty.
     */
    private void initThemeLists() {
        themePanel = findViewById(R.id.theme_panel);
        backgroundPanel = findViewById(R.id.background_panel);
        colorPanel = findViewById(R.id.key_color_panel);

        textColorListView = findViewById(R.id.text_color_list);
        textColorListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        textColorListView.setNestedScrollingEnabled(true);

        fontListView = findViewById(R.id.font_list);
        fontListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        fontListView.setNestedScrollingEnabled(true);

        // Uses the same one-false marking scheme as the background color list, tracked separately
        // through selectedFontColorPosition.
        final List<Boolean> selectionStates = new ArrayList<>();
        final List<Integer> colorList = ColorSetProvider.getColors();

        for (int i = 0; i < colorList.size(); i++) {
            selectionStates.add(i, true);
        }

        final ColorListAdapter colorAdapter = new ColorListAdapter(this.getApplicationContext(), colorList, selectionStates);
        colorAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemAction(int position, View view, String action, boolean isSelected) {
                if (position != KeyboardSettings.selectedFontColorPosition) {
                    for (int i = 0; i < selectionStates.size(); i++) {
                        boolean flag = selectionStates.get(i);
                        if (!flag) {
                            selectionStates.set(i, true);
                            break;
                        }
                    }
                    selectionStates.set(position, false);
                    // langChangeFlag and flg_lang_change are both set to 1, as the font handler
                    // does; the reset handler stores flg_lang_change 1 as well.
                    KeyboardSettings.langChangeFlag = 1;
                    ChooseKeypadImage_Activity.this.editor.putInt("flg_lang_change", 1);
                    ChooseKeypadImage_Activity.this.editor.putInt("CurrFontColor", position);

                    if (KeyboardSettings.applyAsync) {
                        ChooseKeypadImage_Activity.this.editor.apply();
                    } else {
                        ChooseKeypadImage_Activity.this.editor.commit();
                    }
                    KeyboardSettings.selectedFontColorPosition = position;
                    colorAdapter.notifyDataSetChanged();
                    // The preset color goes through pickedColor, the same path the color picker
                    // uses, so applyTextColor stores, saves and redraws it.
                    ChooseKeypadImage_Activity.this.pickedColor = colorList.get(position);
                    applyTextColor(true);
                }
            }
        });

        textColorListView.setAdapter(colorAdapter);
        // The saved string ends with a comma, the way FontDownloadTask builds it, and String.split
        // drops trailing empty strings: a.ttf,b.ttf, gives two paths, not three.
        String downloadedFontsString = prefs.getString(KeyboardSettings.fontsPrefKey, "");
        if (downloadedFontsString != null && downloadedFontsString.length() > 0) {
            KeyboardSettings.fontPaths = downloadedFontsString.split(",");
        }

        final FontListAdapter fontAdapter = new FontListAdapter(getApplicationContext(), KeyboardSettings.fontPaths);
        fontAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemAction(int position, View view, String action, boolean isSelected) {
                // Positions index KeyboardSettings.fontPaths, but applyTypefaceAndColors draws
                // position 0 with the bundled asset font rather than fontPaths[0].
                if (position != KeyboardSettings.currentFontStyle) {
                    KeyboardSettings.langChangeFlag = 1;
                    editor.putInt("flg_lang_change", 1);
                    editor.putInt("CurrFontStyle", position);

                    if (KeyboardSettings.applyAsync) {
                        editor.apply();
                    } else {
                        editor.commit();
                    }
                    KeyboardSettings.currentFontStyle = position;
                    fontAdapter.notifyDataSetChanged();
                    applyFontStyle(true);
                }
            }
        });

        fontListView.setAdapter(fontAdapter);
    }

    /**
     * Puts the shared keyDrawable behind key buttons 01 to 33 and the top bar background behind
     * the top bar layout.
     */
    private void setKeyBackgrounds() {
        keyButton01.setBackground(keyDrawable);
        keyButton02.setBackground(keyDrawable);
        keyButton03.setBackground(keyDrawable);
        keyButton04.setBackground(keyDrawable);
        keyButton05.setBackground(keyDrawable);
        keyButton06.setBackground(keyDrawable);
        keyButton07.setBackground(keyDrawable);
        keyButton08.setBackground(keyDrawable);
        keyButton09.setBackground(keyDrawable);
        keyButton10.setBackground(keyDrawable);
        keyButton11.setBackground(keyDrawable);
        keyButton12.setBackground(keyDrawable);
        keyButton13.setBackground(keyDrawable);
        keyButton14.setBackground(keyDrawable);
        keyButton15.setBackground(keyDrawable);
        keyButton16.setBackground(keyDrawable);
        keyButton17.setBackground(keyDrawable);
        keyButton18.setBackground(keyDrawable);
        keyButton19.setBackground(keyDrawable);
        keyButton20.setBackground(keyDrawable);
        keyButton21.setBackground(keyDrawable);
        keyButton22.setBackground(keyDrawable);
        keyButton23.setBackground(keyDrawable);
        keyButton24.setBackground(keyDrawable);
        keyButton25.setBackground(keyDrawable);
        keyButton26.setBackground(keyDrawable);
        keyButton27.setBackground(keyDrawable);
        keyButton28.setBackground(keyDrawable);
        keyButton29.setBackground(keyDrawable);
        keyButton30.setBackground(keyDrawable);
        keyButton31.setBackground(keyDrawable);
        keyButton32.setBackground(keyDrawable);
        keyButton33.setBackground(keyDrawable);

        keyboardLayout.setBackground(topBackgroundDrawable);
    }

    /**
     * Checks enablement with a substring test on the text form of the enabled input method list,
     * so it returns true when any entry's text includes this app's package name.
     */
    private boolean isKeyboardEnabled() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        String enabledMethodList = inputMethodManager.getEnabledInputMethodList().toString();
        return enabledMethodList.contains(getApplicationContext().getPackageName());
    }

    /**
     * View.setBackground ignores a call that passes the Drawable the view already holds. Clearing
     * the 33 keys first therefore makes the following setKeyBackgrounds a real change for each
     * key, so each one is attached and redrawn.
     */
    private void clearKeyBackgrounds() {
        keyButton01.setBackground(null);
        keyButton02.setBackground(null);
        keyButton03.setBackground(null);
        keyButton04.setBackground(null);
        keyButton05.setBackground(null);
        keyButton06.setBackground(null);
        keyButton07.setBackground(null);
        keyButton08.setBackground(null);
        keyButton09.setBackground(null);
        keyButton10.setBackground(null);
        keyButton11.setBackground(null);
        keyButton12.setBackground(null);
        keyButton13.setBackground(null);
        keyButton14.setBackground(null);
        keyButton15.setBackground(null);
        keyButton16.setBackground(null);
        keyButton17.setBackground(null);
        keyButton18.setBackground(null);
        keyButton19.setBackground(null);
        keyButton20.setBackground(null);
        keyButton21.setBackground(null);
        keyButton22.setBackground(null);
        keyButton23.setBackground(null);
        keyButton24.setBackground(null);
        keyButton25.setBackground(null);
        keyButton26.setBackground(null);
        keyButton27.setBackground(null);
        keyButton28.setBackground(null);
        keyButton29.setBackground(null);
        keyButton30.setBackground(null);
        keyButton31.setBackground(null);
        keyButton32.setBackground(null);
        keyButton33.setBackground(null);
    }

    /**
     * Compares the system's default input method, which secure settings store as a flattened
     * component name, with this app's service component. unflattenFromString gives null for a
     * string without a slash, and equals(null) is false.
     */
    private boolean isDefaultKeyboard() {
        String defaultInputMethod = Settings.Secure.getString(getApplicationContext().getContentResolver(), "default_input_method");
        ComponentName currentInputMethod = ComponentName.unflattenFromString(defaultInputMethod);
        ComponentName ourInputMethod = new ComponentName(getApplicationContext(), Hkb_OnlineSimpleIMEService.class);
        return ourInputMethod.equals(currentInputMethod);
    }

    /**
     * Shows the interstitial unconditionally; the callers decide when, using AdCounter. Example:
     * with an adInterval of 3 the counter goes 1, 2, 3, and the tap that finds 3 shows the ad and
     * resets the counter to 1.
     */
    private void showAdIfDue() {
        ActivityHelper.showInterstitial(this);
    }

    /**
     * Height 0 lets the weight decide each row's height. Portrait
     * uses 5.5 and 5.5, landscape 5.0 and 5.5. The method also sets isLandscape and refreshes the
     * preview, so callers need not do either.
     */
    private void setLayoutWeights(boolean isLandscape) {
        if (!isLandscape) {
            rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            rowLayoutParams.weight = 5.5F;
            portraitRow.setLayoutParams(rowLayoutParams);
            rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            rowLayoutParams.weight = 5.5F;
            landscapeRow.setLayoutParams(rowLayoutParams);
            this.isLandscape = false;
            updateKeyboardPreview();
        } else {
            rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            rowLayoutParams.weight = 5.0F;
            portraitRow.setLayoutParams(rowLayoutParams);
            rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            rowLayoutParams.weight = 5.5F;
            landscapeRow.setLayoutParams(rowLayoutParams);
            this.isLandscape = true;
            updateKeyboardPreview();
        }
    }

    /**
     * Shows a custom dialog with camera and gallery options. The dialog is shown before
     * findViewById because an AlertDialog builds its content view during show; the second show
     * call finds the dialog already showing. Clearing FLAG_DIM_BEHIND keeps the screen behind it
     * undimmed.
     */
    private void showCameraGalleryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_pick_image);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.windowAnimations = R.style.DialogFade;
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attributes);
        View cameraOption = dialog.findViewById(R.id.dialog_camera);
        View galleryOption = dialog.findViewById(R.id.dialog_gallery);
        dialog.show();

        cameraOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Results from this path come back under code 99, and onActivityResult hands
                // tempPhotoFile to the crop screen.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
                startActivityForResult(takePictureIntent, 99);
                dialog.dismiss();
            }
        });

        // Gallery results come back under request code 98, and onActivityResult passes their data
        // URI to the crop screen.
        galleryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPhoto.setType("image/*");
                startActivityForResult(pickPhoto, 98);
                dialog.dismiss();
            }
        });

        // This listener runs however the dialog closes, through an option or by cancelling, and
        // re-enables the tabs that pickKeyboardImage disabled.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                enableTabs();
            }
        });
    }

    /**
     * Shows a fresh non-cancellable dialog and disables the tabs. Callers pair it with a 3000 ms
     * runnable that calls dismissProgress.
     */
    private void showLoadingDialog() {
        bgProgressDialog = new ProgressDialog(this);
        bgProgressDialog.setMessage("Please Wait...");
        bgProgressDialog.setCancelable(false);
        bgProgressDialog.show();
        disableTabs();
    }

    /**
     * Stores pickedColor as the text color and saves it, then redraws after 2000 ms under a
     * loading dialog and closes the dialog after 3000 ms with a toast.
     */
    void applyTextColor(boolean applyToKeyboard) {
        KeyboardSettings.textColorCode = pickedColor;
        KeyboardSettings.isColorCodeChanged = true;

        editor.putBoolean("isColorCodeChange", true);
        editor.putInt("textColorCode", KeyboardSettings.textColorCode);

        if (KeyboardSettings.applyAsync) {
            editor.apply();
        } else {
            editor.commit();
        }
        // Reading isColorCodeChange back gives true here, since apply and commit have both updated
        // the in-memory preferences.
        KeyboardSettings.isColorCodeChanged = prefs.getBoolean("isColorCodeChange", false);

        showLoadingDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applyTypefaceAndColors();
                clearKeyBackgrounds();
                setKeyBackgrounds();
            }
        }, 2000L);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                Toast.makeText(getApplicationContext(), "Color Successfully Set", Toast.LENGTH_SHORT).show();
            }
        }, 3000L);
    }

    /**
     * Returns null when the asset cannot be opened or decoded; ImageView.setImageBitmap(null) then
     * clears the preview image.
     */
    public Bitmap loadBitmapFromAsset(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(assetManager.open(path));
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Adds words from contact display names and from the user dictionary to
     * KeyboardSettings.wordList, splitting on single spaces and skipping words already present.
     * Each source has its own try block, so a failure in one, such as a SecurityException when
     * contact access is not granted, is logged and the other source is still read.
     */
    public void loadContactWords() {
        try {
            Cursor contacts = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (contacts.getCount() > 0) {
                while (contacts.moveToNext()) {
                    String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Example: a display name of three space-separated words adds each word that
                    // is not in the list yet.
                    if (name.contains(" ")) {
                        String[] tokens = name.split(" ");
                        for (String token : tokens) {
                            if (!KeyboardSettings.wordList.contains(token)) {
                                KeyboardSettings.wordList.add(token);
                            }
                        }
                    } else {
                        if (!KeyboardSettings.wordList.contains(name)) {
                            KeyboardSettings.wordList.add(name);
                        }
                    }
                }
            } else {
                Log.d("main", "cursor getcount 0");
            }
            contacts.close();
        } catch (Exception e) {
            Log.d("main", "getmobiledata exception " + e);
        }
        try {
            Cursor userDictionaryCursor = getContentResolver().query(
                    UserDictionary.Words.CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );
            // Iterate through the cursor and retrieve the dictionary entries
            while (userDictionaryCursor.moveToNext()) {
                String newWord = userDictionaryCursor.getString(userDictionaryCursor.getColumnIndex(UserDictionary.Words.WORD));
                if (newWord.contains(" ")) {
                    String[] parts = newWord.split(" ");
                    for (int k = 0; k < parts.length; k++) {
                        if (!KeyboardSettings.wordList.contains(parts[k])) {
                            KeyboardSettings.wordList.add(parts[k]);
                        }
                    }

                } else {
                    if (!KeyboardSettings.wordList.contains(newWord)) {
                        KeyboardSettings.wordList.add(newWord);
                    }
                }
            }
            userDictionaryCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Copies the English dictionary from assets once and loads its words
    public void loadEnglishDictionary() {
        // Runs on DictionaryLoadTask's worker thread. The words are read from the asset, not from
        // the copied file; the copy only makes sure the file exists in the dictionaries folder.
        try {
            InputStream inputStream = getAssets().open("english.txt");
            File dictionaryFile = new File(KeyboardSettings.filesDirPath + "/dictionaries/English.txt");
            // Creates the dictionaries folder if needed, so the FileOutputStream below can create
            // the file.
            if (!dictionaryFile.getParentFile().exists()) {
                dictionaryFile.getParentFile().mkdirs();
            }
            if (!dictionaryFile.exists()) {
                FileOutputStream outputStream = new FileOutputStream(dictionaryFile);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
                outputStream.close();
            }
            // The first stream was consumed by the copy, or left unread when the file already
            // existed, so it is closed and a fresh stream is opened for reading the words.
            inputStream.close();
            inputStream = getAssets().open("english.txt");
            // The loaded flag is set before reading starts, and the task's onPostExecute sets it
            // again.
            KeyboardSettings.isDictionaryLoaded = true;

            // After clearing, the contact and user dictionary words go in first, deduplicated
            // among themselves. Every asset line is then appended without a check, so a word found
            // in both sources appears twice.
            KeyboardSettings.wordList.clear();
            loadContactWords();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while ((line = reader.readLine()) != null) {
                KeyboardSettings.wordList.add(line);
            }
            reader.close();
            inputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Redraws the preview with the current font after 2000 ms under a loading dialog and closes it
     * after 3000 ms, showing a toast only when showToast is true. onCreate and FontDownloadTask
     * call it with false to draw the first preview without a toast.
     */
    public void applyFontStyle(boolean showToast) {
        showLoadingDialog();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyTypefaceAndColors();
                clearKeyBackgrounds();
                setKeyBackgrounds();
            }
        }, 2000L);

        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showToast) {
                    Toast.makeText(ChooseKeypadImage_Activity.this, "Font style applied!", Toast.LENGTH_SHORT).show();
                }
                dismissProgress();
            }
        }, 3000L);
    }

    /**
     * Clears the image, then shows one of two things for the orientation in view: the chosen
     * background color alone when that orientation's color is marked as changed, or the default
     * preview color with the saved image file. decodeFile gives null for a missing file, which
     * leaves only the color.
     */
    void updateKeyboardPreview() {
        keyboardPreview.setImageBitmap(null);

        if (!isLandscape) {
            if (KeyboardSettings.isPortraitBgColorChanged) {
                keyboardPreview.setBackgroundColor(KeyboardSettings.defaultBgColor);
            } else {
                keyboardPreview.setBackgroundColor(ContextCompat.getColor(this, R.color.preview_background));
                keyboardPreview.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/keyboard_image.png"));
            }
        } else if (KeyboardSettings.isLandscapeBgColorChanged) {
            keyboardPreview.setBackgroundColor(KeyboardSettings.defaultBgColor);
        } else {
            keyboardPreview.setBackgroundColor(ContextCompat.getColor(this, R.color.preview_background));
            keyboardPreview.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/keyboard_image_land.png"));
        }
    }

    /**
     * Cancels the alarm that onDestroy sets. The PendingIntent is built from the same service
     * intent, request code 0 and flags, so AlarmManager matches it.
     */
    public void cancelNotification() {
        Intent intent = new Intent(getApplicationContext(),
                Hkb_ShowPhotoNotification.class);
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        Log.v("StopAlaram", "cancelling notification");

    }

    /**
     * Routes results by request code when the result is RESULT_OK. Codes 98 from the gallery and
     * 99 from the camera go on to ImageCropActivity under code 7, code 100 only redraws, and any
     * other code, including 7 from cropping, reloads the saved preview image and redraws. The
     * enable-keyboard check below runs for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("msg", "onActivityResult resultCode : " + (resultCode == RESULT_OK));
        Log.d("msg", "onActivityResult cameraImageUri: " + cameraImageUri);
        if (resultCode == RESULT_OK) {
            // For code 98 the picked image's URI is handed on through AdCounter.imageUri, together
            // with the orientation flag.
            if (requestCode == 98) {
                AdCounter.imageUri = data.getData();
                Intent cropIntent = new Intent(this, ImageCropActivity.class);
                cropIntent.putExtra("flg", isLandscape);
                startActivityForResult(cropIntent, 7);

            } else if (requestCode == 99) {
                // The camera wrote the photo to tempPhotoFile.
                AdCounter.imageUri = Uri.fromFile(tempPhotoFile);
                Intent cropIntent = new Intent(this, ImageCropActivity.class);
                cropIntent.putExtra("flg", isLandscape);
                startActivityForResult(cropIntent, 7);
            } else if (requestCode == 100) {
                try {
                    showLoadingDialog();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearKeyBackgrounds();
                            setKeyBackgrounds();
                            applyTypefaceAndColors();
                        }
                    }, 2000L);

                    final Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    }, 3000L);

                } catch (Exception e) {
                }

            } else {
                // Reloads the image saved for the orientation in view, then sets the four views
                // from that orientation's photo flag before updateKeyVisibility may change them
                // again.
                try {
                    if (!isLandscape) {
                        keyboardPreview.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/keyboard_image.png"));
                    } else {
                        keyboardPreview.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/keyboard_image_land.png"));
                    }

                    if (isLandscape) {
                        if (!KeyboardSettings.isLandscapePhotoSet) {
                            pickImageButton.setVisibility(View.GONE);
                            resetThemeButton.setVisibility(View.VISIBLE);
                            resetToolIcon.setVisibility(View.VISIBLE);
                            photoToolIcon.setVisibility(View.VISIBLE);
                        } else {
                            resetThemeButton.setVisibility(View.VISIBLE);
                            pickImageButton.setVisibility(View.VISIBLE);
                            resetToolIcon.setVisibility(View.VISIBLE);
                            photoToolIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!KeyboardSettings.isPhotoSet) {
                            pickImageButton.setVisibility(View.GONE);
                            resetThemeButton.setVisibility(View.VISIBLE);
                            resetToolIcon.setVisibility(View.VISIBLE);
                            photoToolIcon.setVisibility(View.VISIBLE);
                        } else {
                            resetThemeButton.setVisibility(View.VISIBLE);
                            pickImageButton.setVisibility(View.VISIBLE);
                            resetToolIcon.setVisibility(View.VISIBLE);
                            photoToolIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    updateKeyVisibility();
                    showLoadingDialog();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearKeyBackgrounds();
                            setKeyBackgrounds();
                            applyTypefaceAndColors();
                        }
                    }, 2000L);

                    final Handler handler3 = new Handler();
                    handler3.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    }, 3000L);

                } catch (Exception e) {
                }
            }
        }

        // Returning from EnableKeyboard_Activity with anything but RESULT_OK finishes this screen.
        if (requestCode == enableKeyboardRequestCode) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }


    /**
     * Back always goes to StartMain_Activity in a new, cleared task instead of popping this
     * activity. It advances the ad counter the same way the tabs do but never shows the
     * interstitial.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(),
                StartMain_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        if (AdCounter.clickCount >= AdCounter.adInterval) {
            AdCounter.clickCount = 1;
        } else {
            AdCounter.clickCount++;
        }

        finish();
    }

    /**
     * Builds the screen in a fixed order: preferences and editor first, then view lookups and
     * listeners, bindKeyButtons, the preview, the key drawable from the built-in arrays or the
     * online theme files, and the orientation tabs. Last come the setup steps, run either inline
     * or through loadFontList and FontDownloadTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Starts the ad SDK with the app id from string resources before the layout is set.
        StartAppSDK.init(this, getResources().getString(R.string.startapp_app_id), true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_choose_keypad);
        // An empty VmPolicy turns off the VM checks. That includes the one that throws
        // FileUriExposedException when a file URI goes out in an intent, which the camera option
        // in showCameraGalleryDialog does with tempPhotoFile.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
        String sdStatus = Environment.getExternalStorageState();

        // prefs and the single editor serve the whole activity. Every handler puts into this
        // editor and then applies or commits, which writes all the puts pending on it so far,
        // including ones from other handlers.
        prefs = getSharedPreferences(KeyboardSettings.prefsName, MODE_PRIVATE);

        editor = prefs.edit();

        // Read before the key drawable is chosen further down, because that choice depends on it.
        KeyboardSettings.onlineThemeSelected = prefs.getBoolean("onlineThemeSelected", false);

        ActivityHelper.loadBanner(this, (RelativeLayout) findViewById(R.id.banner_container));

        // First camera file location; the setup steps replace it later.
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            tempPhotoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp_photo.jpeg");

        } else {
            tempPhotoFile = new File(getFilesDir(), "temp_photo.jpeg");
        }

        landscapePanel = findViewById(R.id.landscape_indicator);
        portraitPanel = findViewById(R.id.portrait_indicator);

        portraitRow = findViewById(R.id.portrait_row);
        landscapeRow = findViewById(R.id.landscape_row);

        // percentLabel is looked up here because bindKeyButtons writes to it.
        percentLabel = findViewById(R.id.transparency_percent);
        keyboardLayout = findViewById(R.id.keyboard_top_bar);
        keyColorPanel = findViewById(R.id.key_color_panel);
        backButton = findViewById(R.id.back);
        settingsButton = findViewById(R.id.settings_button);
        colorTabIcon = findViewById(R.id.tab_color_icon);
        backgroundTabIcon = findViewById(R.id.tab_background_icon);

        photoToolIcon = findViewById(R.id.tool_icon_photo);
        resetToolIcon = findViewById(R.id.tool_icon_reset);
        pickImageButton = findViewById(R.id.pick_image);
        resetThemeButton = findViewById(R.id.reset_theme);

        keyColorTabIcon = findViewById(R.id.tab_keys_icon);

        deviceTabIcon = findViewById(R.id.device_icon);
        musicTabIcon = findViewById(R.id.music_icon);
        onlineTabIcon = findViewById(R.id.online_icon);

        takePhotoOption = findViewById(R.id.tab_camera);
        pickGalleryOption = findViewById(R.id.tab_gallery);
        colorTabLayout = findViewById(R.id.tab_color);
        backgroundTabLayout = findViewById(R.id.tab_background);
        keyColorTabLayout = findViewById(R.id.tab_key_color);
        deviceTabLayout = findViewById(R.id.tab_device);
        musicTabLayout = findViewById(R.id.tab_music);
        onlineThemeTabLayout = findViewById(R.id.tab_online);

        TextView headerText = findViewById(R.id.title);
        Typeface mycustfont;

        mycustfont = ResourcesCompat.getFont(this, R.font.eventus_dots_regular);
        headerText.setTypeface(mycustfont);

        // All tab icons start idle.
        resetTabIcons();
        deviceTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        musicTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabIcons();
                Intent intent = new Intent(ChooseKeypadImage_Activity.this, Music_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // Counter rule shared by the tab handlers: at or above adInterval an interstitial
                // is shown and the count restarts at 1; otherwise it goes up by one.
                if (AdCounter.clickCount >= AdCounter.adInterval) {
                    showAdIfDue();
                    AdCounter.clickCount = 1;
                } else {
                    AdCounter.clickCount++;
                }
            }
        });

        onlineThemeTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabIcons();
                Intent intent = new Intent(ChooseKeypadImage_Activity.this, OnlineThemeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                if (AdCounter.clickCount >= AdCounter.adInterval) {
                    showAdIfDue();
                    AdCounter.clickCount = 1;
                } else {
                    AdCounter.clickCount++;
                }
            }
        });

        backgroundTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabIcons();
                ChooseKeypadImage_Activity.this.backgroundPanel.setVisibility(View.VISIBLE);
                ChooseKeypadImage_Activity.this.fontPanel.setVisibility(View.GONE);
                ChooseKeypadImage_Activity.this.keyColorPanel.setVisibility(View.GONE);
                ChooseKeypadImage_Activity.this.backgroundTabIcon.setImageResource(R.drawable.ic_tab_background_on);
                if (AdCounter.clickCount >= AdCounter.adInterval) {
                    showAdIfDue();
                    AdCounter.clickCount = 1;
                } else {
                    AdCounter.clickCount++;
                }
            }
        });

        keyColorTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabIcons();
                ChooseKeypadImage_Activity.this.backgroundPanel.setVisibility(View.GONE);
                ChooseKeypadImage_Activity.this.fontPanel.setVisibility(View.GONE);
                ChooseKeypadImage_Activity.this.keyColorPanel.setVisibility(View.VISIBLE);
                ChooseKeypadImage_Activity.this.keyColorTabIcon.setImageResource(R.drawable.ic_tab_keys_on);
                if (AdCounter.clickCount >= AdCounter.adInterval) {
                    showAdIfDue();
                    AdCounter.clickCount = 1;
                } else {
                    AdCounter.clickCount++;
                }

            }
        });

        // The gallery option asks for image permissions through ImagePickerHelper with request
        // code 2100. The system result comes back through onRequestPermissionsResult, which
        // forwards it to the helper, and a grant starts the same gallery pick as the dialog, under
        // code 98.
        pickGalleryOption.setOnClickListener(new View.OnClickListener() {
            private void showRationale(ImagePickerHelper.PermissionRequest.Rationale rationale) {
                ImagePickerHelper.showRationaleDialog(ChooseKeypadImage_Activity.this, rationale);
            }

            private void onPermissionResult(boolean granted) {
                Log.w("TAG", "onCreate: " + granted);
                if (granted) {
                    try {
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickPhoto.setType("image/*");
                        startActivityForResult(pickPhoto, 98);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ImagePickerHelper.showPermissionDeniedDialog(ChooseKeypadImage_Activity.this);
                }

            }

            @Override
            public void onClick(View view) {
                ImagePickerHelper.builder()
                        .setRequestCode(2100)
                        .setPermissions(ImagePickerHelper.getImagePermissions())
                        .setShowRationale(true)
                        .onRationale(rationale -> showRationale(rationale))
                        .onResult(granted -> onPermissionResult(granted))
                        .request(ChooseKeypadImage_Activity.this);
            }
        });

        // The camera option asks for the same permissions. On a grant it creates an empty
        // MediaStore image entry for the camera to write into and launches the camera through
        // cameraLauncher, so the result reaches that callback rather than onActivityResult.
        takePhotoOption.setOnClickListener(new View.OnClickListener() {
            private void showRationale(ImagePickerHelper.PermissionRequest.Rationale rationale) {
                ImagePickerHelper.showRationaleDialog(ChooseKeypadImage_Activity.this, rationale);
            }

            private void onPermissionResult(boolean granted) {
                Log.w("TAG", "onCreate: " + granted);
                if (granted) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "New Picture");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");

                        // insert can return null, and the launcher callback then skips cropping
                        // because cameraImageUri is null.
                        cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        cameraLauncher.launch(takePictureIntent);
                    } catch (Exception e) {
                        Log.w("msg", "llGallery onClick: " + e.getMessage());
                    }
                } else {
                    ImagePickerHelper.showPermissionDeniedDialog(ChooseKeypadImage_Activity.this);
                }
            }

            @Override
            public void onClick(View view) {
                ImagePickerHelper.builder()
                        .setRequestCode(2100)
                        .setPermissions(ImagePickerHelper.getImagePermissions())
                        .setShowRationale(true)
                        .onRationale(rationale -> showRationale(rationale))
                        .onResult(granted -> onPermissionResult(granted))
                        .request(ChooseKeypadImage_Activity.this);
            }
        });

        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickKeyboardImage();
            }
        });

        this.resetThemeButton.setOnClickListener(this.resetThemeClickListener);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseKeypadImage_Activity.this.onBackPressed();
            }
        });
        // Settings opens in a new, cleared task and this screen finishes, which leads to onDestroy
        // scheduling the notification alarm.
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseKeypadImage_Activity.this.resetTabIcons();
                Intent settingsIntent = new Intent(ChooseKeypadImage_Activity.this, Settings_Activity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ChooseKeypadImage_Activity.this.startActivity(settingsIntent);
                ChooseKeypadImage_Activity.this.finish();
            }
        });

        // Binds the key views now. The key drawable is only chosen below, and nothing draws the
        // keys until a later applyFontStyle, onRestart or another redraw.
        bindKeyButtons();

        // The screen opens in portrait, so the portrait photo flag decides the photo button.
        if (!KeyboardSettings.isPhotoSet) {
            pickImageButton.setVisibility(View.GONE);
            resetThemeButton.setVisibility(View.VISIBLE);
            resetToolIcon.setVisibility(View.VISIBLE);
            photoToolIcon.setVisibility(View.VISIBLE);
        } else {
            resetThemeButton.setVisibility(View.VISIBLE);
            pickImageButton.setVisibility(View.VISIBLE);
            resetToolIcon.setVisibility(View.VISIBLE);
            photoToolIcon.setVisibility(View.VISIBLE);
        }

        updateKeyVisibility();

        // keyboardPreview is bound only here, after bindKeyButtons and updateKeyVisibility and
        // before updateKeyboardPreview, which needs it.
        keyboardPreview = findViewById(R.id.keyboard_preview);
        updateKeyboardPreview();

        try {
            int themeNo = prefs.getInt("theme_no", 0);
            // themeIndex joins folderPosition+1 and theme_no as decimal digits. Examples: folder 0
            // with theme 3 gives 13 and position 3, folder 1 with theme 2 gives 22 and position 9,
            // and folder 2 with theme 5 gives 35 and position 19. A theme_no of 10 or more gives
            // 40 or more and leaves the position unchanged. A negative theme_no such as -3 gives
            // 1-3, whose NumberFormatException sets 0.
            int themeIndex = Integer.parseInt("" + (prefs.getInt("folderPosition", 0) + 1) + themeNo);

            if (themeIndex < 17) {
                themePosition = (themeIndex - 10);
            } else if (themeIndex < 30) {
                themePosition = (themeIndex - 13);
            } else if (themeIndex < 40) {
                themePosition = (themeIndex - 16);
            }
        } catch (Exception e) {
            themePosition = 0;
        }
        // The derived value is replaced here by tmpPos, so after onCreate themePosition always
        // equals the tmpPos preference.
        themePosition = prefs.getInt("tmpPos", 0);

        // Built-in theme: both drawables come from the resource arrays at tmpPos, with the same
        // nine-patch cast fallback as the reset handler.
        if (!KeyboardSettings.onlineThemeSelected) {
            try {
                keyDrawable = (NinePatchDrawable) ContextCompat.getDrawable(getApplicationContext(), this.keyDrawableIds[prefs.getInt("tmpPos", 0)]);
            } catch (Exception e) {
                keyDrawable = ContextCompat.getDrawable(getApplicationContext(), this.keyDrawableIds[prefs.getInt("tmpPos", 0)]);
            }

            topBackgroundDrawable = ContextCompat.getDrawable(getApplicationContext(), this.topBgDrawableIds[prefs.getInt("tmpPos", 0)]);
        } else {
            // Online theme: the value saved as onlineSelectedThemePackageName is used as a
            // directory prefix, and the files are read from theme followed by the saved number
            // under it. Any exception here is printed and leaves keyDrawable and
            // topBackgroundDrawable as they were.
            try {
                KeyboardSettings.onlineThemePackageName = this.prefs.getString("onlineSelectedThemePackageName", "");
                Log.e("Package Name:- ", "" + KeyboardSettings.onlineThemePackageName);

                BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                factoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                KeyboardSettings.onlineThemeNo = this.prefs.getInt("selectedThemeNoOnline", 0);
                Log.e("Theme No:=", "" + KeyboardSettings.onlineThemeNo);
                String keyPath = KeyboardSettings.onlineThemePackageName + "/theme" + KeyboardSettings.onlineThemeNo + "/";
                int density = getResources().getDisplayMetrics().densityDpi;
                Bitmap myBitmap;
                // Pick the key image folder matching the screen density
                switch (density) {
                    case DisplayMetrics.DENSITY_LOW:
                        myBitmap = BitmapFactory.decodeFile(keyPath + "mdpi/key_unpresed.9.png", factoryOptions);
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        myBitmap = BitmapFactory.decodeFile(keyPath + "mdpi/key_unpresed.9.png", factoryOptions);
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        myBitmap = BitmapFactory.decodeFile(keyPath + "hdpi/key_unpresed.9.png", factoryOptions);
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        myBitmap = BitmapFactory.decodeFile(keyPath + "xhdpi/key_unpresed.9.png", factoryOptions);
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        myBitmap = BitmapFactory.decodeFile(keyPath + "xxhdpi/key_unpresed.9.png", factoryOptions);
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        myBitmap = BitmapFactory.decodeFile(keyPath + "xxxhdpi/key_unpresed.9.png", factoryOptions);
                        break;
                    // Densities outside the listed constants, such as 420 dpi, fall back to the
                    // xhdpi image. Low density uses the mdpi image, since no ldpi folder is read.
                    default:
                        myBitmap = BitmapFactory.decodeFile(keyPath + "xhdpi/key_unpresed.9.png", factoryOptions);
                }
                // createFromPath gives null when top_bg.png is missing or cannot be decoded.
                topBackgroundDrawable = Drawable.createFromPath(KeyboardSettings.onlineThemePackageName + "/theme" + KeyboardSettings.onlineThemeNo + "/top_bg.png");

                // When NinePatchDrawableFactory.create throws, the same bitmap is wrapped in a
                // plain BitmapDrawable instead.
                try {
                    onlineKeyDrawable = NinePatchDrawableFactory.create(getResources(), myBitmap, null);
                    keyDrawable = onlineKeyDrawable;
                } catch (Exception e) {
                    e.printStackTrace();
                    onlineKeyDrawable = new BitmapDrawable(getResources(), myBitmap);
                    keyDrawable = onlineKeyDrawable;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Portrait is the starting orientation, so its indicator panel is shown.
        portraitTab = findViewById(R.id.portrait_tab);
        portraitTab.setTypeface(mycustfont);
        portraitPanel.setVisibility(View.VISIBLE);

        landscapeTab = findViewById(R.id.landscape_tab);
        landscapeTab.setTypeface(mycustfont);

        // Switches to portrait. setLayoutWeights applies the portrait weights and reloads the
        // preview, the selected tab becomes unclickable and the other clickable, and the photo
        // button follows isPhotoSet and updateKeyVisibility. The keys are then redrawn under the
        // loading dialog, which disables both tabs until dismissProgress enables them after 3000
        // ms.
        portraitTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLandscape = false;
                setLayoutWeights(false);
                portraitTab.setTextColor(ContextCompat.getColor(ChooseKeypadImage_Activity.this, R.color.tab_text_selected));
                landscapeTab.setTextColor(ContextCompat.getColor(ChooseKeypadImage_Activity.this, R.color.tab_text_normal));
                portraitPanel.setVisibility(View.VISIBLE);
                landscapePanel.setVisibility(View.INVISIBLE);
                portraitTab.setClickable(false);
                landscapeTab.setClickable(true);
                if (!KeyboardSettings.isPhotoSet) {
                    pickImageButton.setVisibility(View.GONE);
                    resetThemeButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                } else {
                    resetThemeButton.setVisibility(View.VISIBLE);
                    pickImageButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                }
                ChooseKeypadImage_Activity.this.updateKeyVisibility();
                ChooseKeypadImage_Activity.this.showLoadingDialog();
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyTypefaceAndColors();
                        clearKeyBackgrounds();
                        setKeyBackgrounds();
                        isLandscape = false;
                    }
                }, 2000L);

                final Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        isLandscape = false;
                    }
                }, 3000L);

                isLandscape = false;
            }
        });

        // Landscape counterpart of the portrait handler, using isLandscapePhotoSet and the
        // landscape weights.
        landscapeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLandscape = true;
                setLayoutWeights(true);
                portraitTab.setTextColor(ContextCompat.getColor(ChooseKeypadImage_Activity.this, R.color.tab_text_normal));
                landscapeTab.setTextColor(ContextCompat.getColor(ChooseKeypadImage_Activity.this, R.color.tab_text_selected));
                portraitPanel.setVisibility(View.INVISIBLE);
                landscapePanel.setVisibility(View.VISIBLE);
                portraitTab.setClickable(true);
                landscapeTab.setClickable(false);

                if (!KeyboardSettings.isLandscapePhotoSet) {
                    pickImageButton.setVisibility(View.GONE);
                    resetThemeButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                } else {
                    resetThemeButton.setVisibility(View.VISIBLE);
                    pickImageButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                }

                ChooseKeypadImage_Activity.this.updateKeyVisibility();
                ChooseKeypadImage_Activity.this.showLoadingDialog();
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyTypefaceAndColors();
                        clearKeyBackgrounds();
                        setKeyBackgrounds();
                        isLandscape = true;
                    }
                }, 2000L);

                final Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        isLandscape = true;
                    }
                }, 3000L);

                isLandscape = true;
            }
        });


        // The Fonts folder in internal storage decides the path. When it is missing, the fonts are
        // copied first and the setup steps run in FontDownloadTask.onPostExecute; when it exists,
        // they run here at once.
        if (!new File(getFilesDir().getAbsolutePath() + "/Fonts").exists()) {
            Log.e("Load 1=>", "Yes");
            loadFontList();

        } else {
            Log.e("Load =>", "Yes");
            instance = this;
            KeyboardSettings.loadPreferences(this);
            initFontAndColorViews();
            initThemeLists();
            applyFontStyle(false);
            // wordList is static, so it survives across activity instances in the same process,
            // and the dictionary is loaded only when the list is still empty.
            if (KeyboardSettings.wordList.isEmpty()) {
                loadDictionary();
            }
            // From here on applyAsync is true, so the writes and tasks below take apply and the
            // thread pool.
            KeyboardSettings.applyAsync = true;

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // tempPhotoFile moves to the external storage root, replacing the Pictures path
                // chosen earlier in onCreate.
                tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpeg");

                try {
                    // getExternalFilesDir returns null when shared storage is not available; the
                    // NullPointerException that follows is caught, and sdPath falls back to
                    // internal storage.
                    KeyboardSettings.sdPath = getExternalFilesDir(null).getAbsolutePath() + KeyboardSettings.sdFolderName;
                } catch (Exception e) {
                    KeyboardSettings.sdPath = getFilesDir().getAbsolutePath() + KeyboardSettings.sdFolderName;
                }
            } else {
                tempPhotoFile = new File(getFilesDir(), "temp_photo.jpeg");

                KeyboardSettings.sdPath = getFilesDir().getAbsolutePath() + KeyboardSettings.sdFolderName;

            }
            // getSharedPreferences gives the same object for the same name within one process; a
            // new editor replaces the earlier one.
            prefs = getSharedPreferences(KeyboardSettings.prefsName, MODE_PRIVATE);

            editor = prefs.edit();

            DisplayMetrics displaymetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            KeyboardSettings.screenWidth = displaymetrics.widthPixels;

            KeyboardSettings.screenHeight = displaymetrics.heightPixels;

            KeyboardSettings.filesDirPath = getFilesDir().getAbsolutePath();

            // Assigned before DictionaryLoadTask starts below, because its doInBackground checks
            // this file.
            keyboardImageFile = new File(KeyboardSettings.filesDirPath + "/keyboard_image.png");

            File dictsDir = new File(KeyboardSettings.filesDirPath + "/dictionaries");
            if (!dictsDir.exists()) {
                dictsDir.mkdirs();
            }


            // Copies the English dictionary asset into the dictionaries folder on a worker thread
            // when the file is not there. CopyDictionaryTask is a local class and captures the
            // final destinationFile.
            final File destinationFile = new File(dictsDir.getAbsolutePath() + "/English.txt");

            // Copy the asset to the file system if it doesn't exist
            if (!destinationFile.exists()) {
                class CopyDictionaryTask extends AsyncTask<Void, Void, Void> {
                    @Override
                    protected Void doInBackground(Void... params) {
                        copyAssetToFile("english.txt", destinationFile);
                        return null;
                    }
                }
                // applyAsync was set to true above, so the thread pool branch is taken.
                if (KeyboardSettings.applyAsync) {
                    new CopyDictionaryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CopyDictionaryTask().execute();
                }
            }

            // DictionaryLoadTask is only queued here, so the check below reads whatever the worker
            // has done by then. When the flag is still false, KeyboardInitTask with argument 1 is
            // also started, and the flag is set to true on the UI thread.
            if (!KeyboardSettings.isDictionaryLoaded) {

                AsyncTask dictionaryTask = new DictionaryLoadTask();
                if (KeyboardSettings.applyAsync) {
                    dictionaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"load"});
                } else {
                    dictionaryTask.execute(new String[]{"load"});
                }
                if (!KeyboardSettings.isDictionaryLoaded) {
                    AsyncTask initTask = new KeyboardInitTask(this, 1);

                    if (KeyboardSettings.applyAsync) {
                        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else {
                        initTask.execute(new String[0]);
                    }

                    KeyboardSettings.isDictionaryLoaded = true;
                }
            }

            // If this app's input method is not enabled or is not the default,
            // EnableKeyboard_Activity opens with request code 123.
            hasInputMethodEnabled = isKeyboardEnabled();
            isDefaultInputMethod = isDefaultKeyboard();
            if ((!hasInputMethodEnabled) || (!isDefaultInputMethod)) {

                startActivityForResult(new Intent(
                        getApplicationContext(), EnableKeyboard_Activity.class),
                        enableKeyboardRequestCode);
            }

            // isFirst defaults to true, so these defaults are put once, with isFirst set to false
            // in the same batch; setEmojiSupport adds its flag to that batch before apply.
            if (prefs.getBoolean("isFirst", true)) {

                editor.putInt("theme_no", 0);
                editor.putBoolean("isSelectedAll", false);
                editor.putBoolean("staticTheme", false);
                editor.putString("selectedTheme", "0clouds/clouds 1.png");
                editor.putString("folderName", "0clouds");
                editor.putInt("folderPosition", 0);
                editor.putString("packName", getPackageName());
                editor.putBoolean("isFirst", false);
                editor.putInt("textColorCode", -1);
                editor.putInt("tmpPos", 0);
                setEmojiSupport();
                KeyboardSettings.applyAsync = true;
                editor.apply();
            }
            // isFirstTime uses the opposite default, false, so this block also runs once. It
            // resets the selected theme and key numbers in preferences and in KeyboardSettings,
            // and shows a bundled background image in the preview.
            if (!prefs.getBoolean("isFirstTime", false)) {
                editor.putBoolean("isFirstTime", true);

                editor.putInt("selectedThemeNo", 0);
                editor.putInt("selectedkeyNo", 0);
                if (KeyboardSettings.applyAsync) {
                    editor.apply();
                } else {
                    editor.commit();
                }
                KeyboardSettings.selectedThemeNo = 0;
                KeyboardSettings.selectedKeyNo = 0;
                keyboardPreview.setImageBitmap(loadBitmapFromAsset(this, "background/keyboard_bg10.png"));
            }
        }
    }

    /**
     * Replaces the daily photo notification alarm. It cancels the matching PendingIntent, records
     * the current time, commits, and schedules a new repeating RTC_WAKEUP alarm at the configured
     * hour, minute and second.
     */
    @Override
    protected void onDestroy() {
        // This put is written by the commit below, together with CurrentMiliSeconds.
        editor.putBoolean("fiveMinNoti", false);

        Intent intent = new Intent(getApplicationContext(), Hkb_ShowPhotoNotification.class);

        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        Calendar calendar = Calendar.getInstance();
        // Starts from now plus notificationDelay. Of that, only the day carries over, because the
        // hour, minute and second fields are set below.
        calendar.setTimeInMillis(System.currentTimeMillis() + KeyboardSettings.notificationDelay);

        editor.putLong("CurrentMiliSeconds", System.currentTimeMillis());

        // commit, not apply, so the values are written before onDestroy returns.
        editor.commit();

        // Example: at 22:00 with a notificationDelay of one day and notificationHour 10, minute 0
        // and second 0, the first trigger is 10:00 the next day; the millisecond field is not
        // reset and keeps its value from now. INTERVAL_DAY repeats every 24 hours, and since API
        // 19 repeating alarms are inexact, so delivery may come later.
        calendar.set(Calendar.HOUR_OF_DAY, KeyboardSettings.notificationHour);
        calendar.set(Calendar.MINUTE, KeyboardSettings.notificationMinute);
        calendar.set(Calendar.SECOND, KeyboardSettings.notificationSecond);

        // A start time already in the past fires at once.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // System.gc only requests a collection.
        System.gc();
        super.onDestroy();
    }

    /**
     * Forwards every permission result to ImagePickerHelper, which the gallery and camera options
     * used to request their permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImagePickerHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Redraws the keys when the activity returns after being stopped; clearing first makes each
     * key take keyDrawable again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        clearKeyBackgrounds();
        setKeyBackgrounds();
    }

    /**
     * Loads the English word list off the UI thread, first saving a default keyboard image if
     * keyboard_image.png is missing. onPostExecute then marks the dictionary as loaded on the UI
     * thread.
     */
    private class DictionaryLoadTask extends AsyncTask<String, String, String> {
        private String result = "load";

        @Override
        protected String doInBackground(String... params) {
            // keyboardImageFile is assigned in the setup steps before either call site starts this
            // task, so it is not null here.
            if (!keyboardImageFile.exists()) {
                KeyboardSettings.saveDefaultKeyboardImage(getApplicationContext(), 0);
            }
            loadEnglishDictionary();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            KeyboardSettings.isDictionaryLoaded = true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Copies or downloads each font path into the Fonts folder and, when at least one path was
     * recorded, runs the screen's setup steps. The paths are asset paths when
     * KeyboardSettings.fontsFromAssets is true and URLs otherwise.
     */
    class FontDownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the thread that called execute, here loadFontList's executor
            // thread, so the dialog work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (downloadProgressDialog == null) {
                        downloadProgressDialog = new ProgressDialog(ChooseKeypadImage_Activity.this);
                        downloadProgressDialog.setMessage("Downloading Data. Please wait...");
                        downloadProgressDialog.setIndeterminate(false);
                        downloadProgressDialog.setMax(100);
                        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        downloadProgressDialog.setCancelable(false);
                        downloadProgressDialog.setCanceledOnTouchOutside(false);
                    }
                    downloadProgressDialog.show();
                }
            });
        }

        @Override
        protected String doInBackground(String... fontPaths) {
            try {
                // In URL mode a first pass opens each URL only to add its content length to
                // downloadedBytes. A failure there is printed and the loop moves on.
                if (!KeyboardSettings.fontsFromAssets) {
                    for (int i = 0; i < fontPaths.length; i++) {
                        try {
                            URLConnection connection = new URL(fontPaths[i]).openConnection();
                            connection.connect();
                            downloadedBytes = connection.getContentLength() + downloadedBytes;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The Fonts folder is created here, and its existence is what makes later onCreate
                // calls skip this task.
                File fontsDir = new File(getFilesDir().getAbsolutePath() + "/Fonts");

                if (!fontsDir.exists()) {
                    fontsDir.mkdirs();
                }

                for (String fontPath : fontPaths) {
                    File fontFile;
                    InputStream inputStream;
                    // Asset fonts keep their file name: font/style1.ttf becomes Fonts/style1.ttf.
                    if (KeyboardSettings.fontsFromAssets) {
                        fontFile = new File(fontsDir.getAbsolutePath(), new File(fontPath).getName());
                        inputStream = getAssets().open(fontPath);

                    } else {
                        // URL mode connects once, then opens a second stream through openStream
                        // for the data and buffers it with 8192 bytes.
                        URL url = new URL(fontPath);
                        url.openConnection().connect();
                        inputStream = new BufferedInputStream(url.openStream(), 8192);
                        fontFile = new File(fontsDir.getAbsolutePath(), fileNameFromUrl(url));
                    }
                    OutputStream outputStream = new FileOutputStream(fontFile.getAbsolutePath());
                    // The path is recorded before its bytes are copied. Any exception in this loop
                    // ends it through the outer catch, so paths handled before the failure stay in
                    // the list and later ones are not copied.
                    downloadedFontPaths.add(fontFile.getAbsolutePath());
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                }

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        /**
         * Takes the last path segment of the URL's file part and drops any query or fragment.
         * Example: a file part of /a/Bold.ttf?v=2 gives Bold.ttf.
         */
        public String fileNameFromUrl(URL url) {
            Log.e("url==>", "" + url);
            String urlFile = url.getFile();
            return urlFile.substring(urlFile.lastIndexOf('/') + 1).split("\\?")[0].split("#")[0];
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            downloadProgressDialog.setProgress(values[0]);
        }

        /**
         * Runs on the UI thread, so runOnUiThread executes its body at once. With at least one
         * font path recorded, it saves the paths and runs the same setup steps as onCreate's
         * direct branch, and additionally creates the sdPath folder and saves it as sdpath on
         * first use. With none, it shows only the error toast.
         */
        @Override
        protected void onPostExecute(final String result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadProgressDialog.dismiss();

                    if (!downloadedFontPaths.isEmpty()) {
                        KeyboardSettings.fontPaths = new String[downloadedFontPaths.size()];
                        KeyboardSettings.fontPaths = downloadedFontPaths.toArray(KeyboardSettings.fontPaths);
                        // Each path is followed by a comma, including the last, and the split in
                        // initThemeLists drops the trailing empty entry.
                        StringBuilder downloadedFontsBuilder = new StringBuilder();

                        for (int i = 0; i < KeyboardSettings.fontPaths.length; i++) {
                            downloadedFontsBuilder.append(KeyboardSettings.fontPaths[i]);
                            downloadedFontsBuilder.append(",");
                        }
                        editor.putString(KeyboardSettings.fontsPrefKey, downloadedFontsBuilder.toString());
                        if (KeyboardSettings.applyAsync) {
                            editor.apply();
                        } else {
                            editor.commit();
                        }
                        // These panels are built before prefs and editor are fetched again below,
                        // so they use the editor made in onCreate.
                        initFontAndColorViews();
                        initThemeLists();
                        applyFontStyle(false);
                        if (KeyboardSettings.wordList.size() < 1) {
                            loadDictionary();
                        }
                        KeyboardSettings.applyAsync = true;
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpeg");

                            try {
                                KeyboardSettings.sdPath = getExternalFilesDir(null).getAbsolutePath() + KeyboardSettings.sdFolderName;
                            } catch (Exception e) {
                                KeyboardSettings.sdPath = getFilesDir().getAbsolutePath() + KeyboardSettings.sdFolderName;
                            }
                        } else {
                            tempPhotoFile = new File(getFilesDir(), "temp_photo.jpeg");

                            KeyboardSettings.sdPath = getFilesDir().getAbsolutePath() + KeyboardSettings.sdFolderName;
                        }
                        prefs = getSharedPreferences(KeyboardSettings.prefsName, MODE_PRIVATE);

                        editor = prefs.edit();

                        // If creating the sdPath folder throws, sdPath falls back to the internal
                        // files directory, and that folder is created instead.
                        try {
                            File sdDir = new File(KeyboardSettings.sdPath);

                            if (!sdDir.exists()) {
                                sdDir.mkdirs();
                            }

                        } catch (Exception e) {
                            KeyboardSettings.sdPath = getFilesDir().getAbsolutePath() + KeyboardSettings.sdFolderName;
                            File sdDir = new File(KeyboardSettings.sdPath);
                            if (!sdDir.exists()) {
                                sdDir.mkdirs();
                            }
                        }

                        // sdpath is put only while isFirst is still true, before the first-use
                        // block below sets isFirst to false in the same editor.
                        if (prefs.getBoolean("isFirst", true)) {
                            editor.putString("sdpath", KeyboardSettings.sdPath);
                        }

                        instance = ChooseKeypadImage_Activity.this;
                        if (KeyboardSettings.applyAsync) {
                            editor.apply();
                        } else {
                            editor.commit();
                        }
                        KeyboardSettings.loadPreferences(ChooseKeypadImage_Activity.this);
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        KeyboardSettings.screenWidth = displaymetrics.widthPixels;
                        KeyboardSettings.screenHeight = displaymetrics.heightPixels;
                        KeyboardSettings.filesDirPath = getFilesDir().getAbsolutePath();
                        keyboardImageFile = new File(KeyboardSettings.filesDirPath + "/keyboard_image.png");
                        File dictsDir = new File(KeyboardSettings.filesDirPath + "/dictionaries");

                        if (!dictsDir.exists()) {
                            dictsDir.mkdirs();
                        }
                        final File destinationFile = new File(dictsDir.getAbsolutePath() + "/English.txt");

                        // Same dictionary copy, load and init sequence as in onCreate. applyAsync
                        // was set to true above, so the thread pool branches are taken.
                        if (!destinationFile.exists()) {
                            class CopyDictionaryTask extends AsyncTask<Void, Void, Void> {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    copyAssetToFile("english.txt", destinationFile);
                                    return null;
                                }
                            }

                            if (KeyboardSettings.applyAsync) {
                                new CopyDictionaryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new CopyDictionaryTask().execute();
                            }
                        }
                        if (!KeyboardSettings.isDictionaryLoaded) {
                            AsyncTask dictionaryTask = new DictionaryLoadTask();

                            if (KeyboardSettings.applyAsync) {
                                dictionaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"load"});
                            } else {
                                dictionaryTask.execute(new String[]{"load"});
                            }
                            if (!KeyboardSettings.isDictionaryLoaded) {
                                AsyncTask initTask = new KeyboardInitTask(ChooseKeypadImage_Activity.this, 1);

                                if (KeyboardSettings.applyAsync) {
                                    initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                                } else {
                                    initTask.execute(new String[0]);
                                }

                                KeyboardSettings.isDictionaryLoaded = true;
                            }
                        }

                        hasInputMethodEnabled = isKeyboardEnabled();
                        isDefaultInputMethod = isDefaultKeyboard();
                        if ((!hasInputMethodEnabled) || (!isDefaultInputMethod)) {
                            startActivityForResult(new Intent(
                                    getApplicationContext(), EnableKeyboard_Activity.class),
                                    enableKeyboardRequestCode);
                        }
                        if (prefs.getBoolean("isFirst", true)) {
                            editor.putInt("theme_no", 0);
                            editor.putBoolean("isSelectedAll", false);
                            editor.putBoolean("staticTheme", false);
                            editor.putString("selectedTheme", "0clouds/clouds 1.png");
                            editor.putString("folderName", "0clouds");
                            editor.putInt("folderPosition", 0);
                            editor.putString("packName", getPackageName());
                            editor.putBoolean("isFirst", false);
                            editor.putInt("textColorCode", -1);
                            editor.putInt("tmpPos", 0);
                            setEmojiSupport();
                            KeyboardSettings.applyAsync = true;
                            editor.apply();
                        }
                        if (!prefs.getBoolean("isFirstTime", false)) {
                            editor.putBoolean("isFirstTime", true);

                            editor.putInt("selectedThemeNo", 0);
                            editor.putInt("selectedkeyNo", 0);
                            if (KeyboardSettings.applyAsync) {
                                editor.apply();
                            } else {
                                editor.commit();
                            }
                            KeyboardSettings.selectedThemeNo = 0;
                            KeyboardSettings.selectedKeyNo = 0;
                            keyboardPreview.setImageBitmap(loadBitmapFromAsset(ChooseKeypadImage_Activity.this, "background/keyboard_bg10.png"));
                        }
                        // return skips the error toast at the end, which is reached only when no
                        // font path was recorded.
                        return;
                    }
                    Toast.makeText(ChooseKeypadImage_Activity.this, "Error Loading Fonts", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Applies the built-in or online theme for the orientation in view off the UI thread and
     * clears that orientation's photo flag, then resets the text color and redraws the preview.
     * onPreExecute shows the task's own dialog and disables the tabs; onPostExecute closes that
     * dialog and enables them.
     */
    class ThemeApplyTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        public ThemeApplyTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Built-in themes are applied at themePosition; online themes are applied without a
            // position argument.
            if (!KeyboardSettings.onlineThemeSelected) {
                if (!isLandscape) {
                    KeyboardSettings.applyPortraitTheme(getApplicationContext(), themePosition);
                } else {
                    KeyboardSettings.applyLandscapeTheme(getApplicationContext(), themePosition);
                }
            } else {
                if (!isLandscape) {
                    KeyboardSettings.applyOnlinePortraitTheme(getApplicationContext());
                } else {
                    KeyboardSettings.applyOnlineLandscapeTheme(getApplicationContext());
                }
            }

            // The photo flag is cleared only for the orientation in view; the other orientation
            // keeps its photo.
            if (!isLandscape) {
                KeyboardSettings.isPhotoSet = false;
                editor.putBoolean("isPhotoSet", false);
            } else {
                KeyboardSettings.isLandscapePhotoSet = false;
                editor.putBoolean("isLandScapePhotoSet", false);
            }
            if (KeyboardSettings.applyAsync) {
                editor.apply();
            } else {
                editor.commit();
            }

            return null;
        }

        /**
         * Shows the saved image for the orientation on a white background; decodeFile gives null
         * if that image was not written.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!ChooseKeypadImage_Activity.this.isLandscape) {
                keyboardPreview.setBackgroundColor(Color.WHITE);
                keyboardPreview.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/keyboard_image.png"));
            } else {
                keyboardPreview.setBackgroundColor(Color.WHITE);
                keyboardPreview.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/keyboard_image_land.png"));
            }
            // doInBackground has just cleared the photo flag for this orientation, so the nested
            // check below also takes its first branch and hides the photo button.
            pickImageButton.setVisibility(View.GONE);
            resetThemeButton.setVisibility(View.VISIBLE);
            resetToolIcon.setVisibility(View.VISIBLE);
            photoToolIcon.setVisibility(View.VISIBLE);

            if (!isLandscape) {
                if (!KeyboardSettings.isPhotoSet) {
                    pickImageButton.setVisibility(View.GONE);
                    resetThemeButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                } else {
                    resetThemeButton.setVisibility(View.VISIBLE);
                    pickImageButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (!KeyboardSettings.isLandscapePhotoSet) {
                    pickImageButton.setVisibility(View.GONE);
                    resetThemeButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                } else {
                    resetThemeButton.setVisibility(View.VISIBLE);
                    pickImageButton.setVisibility(View.VISIBLE);
                    resetToolIcon.setVisibility(View.VISIBLE);
                    photoToolIcon.setVisibility(View.VISIBLE);
                }
            }

            // The photo alarm is cancelled when either orientation has no photo, which is known once
            // doInBackground has cleared the flag of the orientation in view.
            if (!KeyboardSettings.isPhotoSet || !KeyboardSettings.isLandscapePhotoSet) {
                ChooseKeypadImage_Activity.this.cancelNotification();
            }
            // -1 is opaque white as an ARGB int. It matches the textColorCode that the reset
            // handler saves, and applyTypefaceAndColors below uses it.
            KeyboardSettings.textColorCode = -1;
            ChooseKeypadImage_Activity.this.updateKeyVisibility();
            ChooseKeypadImage_Activity.this.applyTypefaceAndColors();
            ChooseKeypadImage_Activity.this.clearKeyBackgrounds();
            ChooseKeypadImage_Activity.this.setKeyBackgrounds();
            ChooseKeypadImage_Activity.this.enableTabs();
            // Closes the dialog created in onPreExecute; bgProgressDialog is not involved.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ChooseKeypadImage_Activity.this);
            progressDialog.setMessage("Please Wait..");
            progressDialog.setCancelable(false);
            // With the tabs unclickable, a tab click cannot change isLandscape, which
            // doInBackground and onPostExecute both read.
            ChooseKeypadImage_Activity.this.disableTabs();
            progressDialog.show();
            super.onPreExecute();
        }
    }

}
