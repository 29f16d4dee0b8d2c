/*
 * Holds settings in static fields that the keyboard service and the setup screens share.
 * loadPreferences fills them from the preferences file named prefsName and works out the storage
 * paths, and the screens write changes back under the same keys. The theme methods then draw the
 * chosen background from assets into PNG files sized to the keyboard, and the word list is marked
 * for rebuild through langChangeFlag. Since nothing in the fields is synchronized, readers see
 * whatever the last writer left.
 */
package com.dravario.powerkeyboard.keyboardmain;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Settings shared by every screen and the keyboard. The screens write them to the preferences
 * named prefsName, and loadPreferences reads them back.
 */
public class KeyboardSettings {
    public static String prefsName = "PowerKeyboardPrefs";
    /**
     * Saved as one comma-joined string of font file paths, which loadPreferences splits into
     * fontPaths.
     */
    public static String fontsPrefKey = "DownloadedFonts";

    // Paths; loadPreferences sets them from the app's folders.
    public static String filesDirPath;
    public static String sdFolderName = "/PowerKeyboard";
    public static String sdPath;
    /** Always ends with a separator, since the theme paths are joined onto it directly. */
    public static String themeRootDir;
    public static String themesSubDir = "themes";
    public static String fallbackDirSuffix = "/PowerKeyboard/";
    public static String musicPath;

    // true once the first setup has run: preference writes use apply() and tasks the thread pool.
    public static boolean applyAsync = false;
    public static boolean fontsFromAssets = true;
    public static boolean useAssetThemes = true;
    public static boolean useAssetMusic = true;
    public static boolean emojiSupport = false;

    public static int screenWidth;
    public static int screenHeight;
    /** -1 = no height chosen yet. */
    public static int keyboardHeight = -1;
    public static int keyboardHeightLand = -1;
    public static int progressDefault = 1;
    public static int progressDefaultLand = 2;
    public static int suggestionTextSize = 15;

    // Colours, font and transparency (255 = opaque).
    public static int textColorCode = -1;
    public static int hintColorCode = 0xFF9E9E9E;
    public static boolean isColorCodeChanged = false;
    public static int defaultBgColor = 0xFF000000;
    public static boolean isPortraitBgColorChanged = false;
    public static boolean isLandscapeBgColorChanged = false;
    public static int backgroundColorSetId = 0;
    public static int backgroundColorSetIdLand = 0;
    /**
     * -1 means no colour position is selected.
     */
    public static int selectedBgColorPosition = -1;
    public static int selectedFontColorPosition = -1;
    /**
     * Stays empty until loadPreferences finds a saved font list; an empty saved list keeps the
     * array as it was.
     */
    public static String[] fontPaths = new String[0];
    public static int currentFontStyle = 0;
    /** 0 = the fonts of fontPaths, otherwise the system font. */
    public static int fontType = 0;
    public static int keyTransparency = 255;
    public static int topBgTransparency = 255;
    public static int langChangeFlag = 0;

    // Photo and theme state.
    public static boolean isPhotoSet = false;
    public static boolean isLandscapePhotoSet = false;
    public static boolean onlineThemeSelected = false;
    public static String onlineThemePackageName = "";
    public static int onlineThemeNo = 0;
    public static boolean themeChanged = false;
    public static int pendingThemeIndex = -1;
    public static int selectedThemeNo = 0;
    public static int selectedKeyNo = 0;

    // Daily photo reminder: the day after, at notificationHour:notificationMinute.
    public static long notificationDelay = 86400000L;
    public static int notificationHour = 20;
    public static int notificationMinute = 0;
    public static int notificationMinuteOverride = 0;
    public static int notificationSecond = 0;

    public static String keyMusicName = "";

    // Words and languages.
    public static ArrayList<String> wordList = new ArrayList<>();
    public static boolean wordListLoaded = false;
    public static boolean isDictionaryLoaded = false;
    public static String currentLanguage = "English";
    public static String selectedLanguage = "English";
    /**
     * commitSuggestion deletes this many characters before inserting a suggestion.
     */
    public static String currentQuery = "";
    public static boolean searchOpen = false;

    public static int dpToPx(Context context, int dp) {
        // Uses the display density, then truncates; at density 2.75, 100 dp gives 275 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads back the saved keyboard heights and their steps. A height under minDp counts as none
     * (-1), so the screens fall back to their default heights.
     */
    public static void ensureHeightDefault(Context context, int minDp) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The threshold is converted to pixels because the heights are saved in pixels.
        int min = dpToPx(context, minDp);
        // When a key is absent, the current field value is kept instead of a fixed default.
        keyboardHeight = prefs.getInt("keyboardHeight", keyboardHeight);
        keyboardHeightLand = prefs.getInt("keyboardHeightLand", keyboardHeightLand);
        // With minDp 150 at density 2, a saved height of 250 px is below 300 px and becomes -1.
        if (keyboardHeight < min) {
            keyboardHeight = -1;
        }
        if (keyboardHeightLand < min) {
            keyboardHeightLand = -1;
        }
        progressDefault = prefs.getInt("progressDefault", progressDefault);
        progressDefaultLand = prefs.getInt("progressDefaultLand", progressDefaultLand);
    }

    /** Reads back every setting the screens store, and sets the paths. */
    public static void loadPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        filesDirPath = context.getFilesDir().getAbsolutePath();
        File external = context.getExternalFilesDir(null);
        // When no path was saved, it defaults to the external files folder plus "/PowerKeyboard",
        // or the internal files folder when external storage is unavailable.
        sdPath = prefs.getString("sdpath", (external != null ? external.getAbsolutePath() : filesDirPath) + sdFolderName);
        // Built here so it always ends with a separator, as the field's comment requires.
        themeRootDir = sdPath + File.separator;
        musicPath = prefs.getString("keymusicpath", filesDirPath + "/Notifications");

        isPortraitBgColorChanged = prefs.getBoolean("ispotraitbgcolorchange", false);
        isLandscapeBgColorChanged = prefs.getBoolean("islandscapebgcolorchange", false);
        backgroundColorSetId = prefs.getInt("backgroundColorsetid", 0);
        backgroundColorSetIdLand = prefs.getInt("backgroundColorsetidLand", 0);
        defaultBgColor = prefs.getInt("defaultBgColor", defaultBgColor);
        textColorCode = prefs.getInt("textColorCode", -1);
        hintColorCode = prefs.getInt("hintColorCode", hintColorCode);
        isColorCodeChanged = prefs.getBoolean("isColorCodeChange", false);
        currentFontStyle = prefs.getInt("CurrFontStyle", 0);
        selectedFontColorPosition = prefs.getInt("CurrFontColor", -1);
        String fonts = prefs.getString(fontsPrefKey, "");
        // An empty or missing value leaves fontPaths unchanged instead of clearing it.
        if (fonts.length() > 0) {
            fontPaths = fonts.split(",");
        }
        keyTransparency = prefs.getInt("KeyTrans", 255);
        topBgTransparency = prefs.getInt("transparentTopbg", 255);
        langChangeFlag = prefs.getInt("flg_lang_change", 0);
        emojiSupport = prefs.getBoolean("emojisupport", false);

        isPhotoSet = prefs.getBoolean("isPhotoSet", false);
        isLandscapePhotoSet = prefs.getBoolean("isLandScapePhotoSet", false);
        onlineThemeSelected = prefs.getBoolean("onlineThemeSelected", false);
        onlineThemePackageName = prefs.getString("onlineSelectedThemePackageName", "");
        onlineThemeNo = prefs.getInt("selectedThemeNoOnline", 0);
        selectedThemeNo = prefs.getInt("selectedThemeNo", 0);
        selectedKeyNo = prefs.getInt("selectedkeyNo", 0);
        // Cleared first so the registry mirrors the saved set exactly; the order comes from the
        // set and is not fixed.
        ThemeNameRegistry.allThemeNames.clear();
        ThemeNameRegistry.allThemeNames.addAll(prefs.getStringSet("allthemeName", new HashSet<String>()));

        // Unlike ensureHeightDefault, this reads fixed defaults and applies no minimum, so a small
        // saved height is kept.
        keyboardHeight = prefs.getInt("keyboardHeight", -1);
        keyboardHeightLand = prefs.getInt("keyboardHeightLand", -1);
        progressDefault = prefs.getInt("progressDefault", 1);
        progressDefaultLand = prefs.getInt("progressDefaultLand", 2);
        suggestionTextSize = prefs.getInt("suggetiontextsize", suggestionTextSize);
        keyMusicName = prefs.getString("KeyMusicName", "");
    }

    /** Writes the built-in theme's keyboard image for each orientation that has none yet. */
    public static void saveDefaultKeyboardImage(Context context, int themePosition) {
        // Only a missing file is written, so images already saved are never overwritten here.
        if (!new File(context.getFilesDir(), "keyboard_image.png").exists()) {
            applyPortraitTheme(context, themePosition);
        }
        if (!new File(context.getFilesDir(), "keyboard_image_land.png").exists()) {
            applyLandscapeTheme(context, themePosition);
        }
    }

    public static void applyPortraitTheme(Context context, int themePosition) {
        writeKeyboardImage(context, "background/keyboard_bg10.png", false);
    }

    public static void applyLandscapeTheme(Context context, int themePosition) {
        writeKeyboardImage(context, "background/keyboard_bg10.png", true);
    }

    public static void applyOnlinePortraitTheme(Context context) {
        writeKeyboardImage(context, onlineThemeBackground(context), false);
    }

    public static void applyOnlineLandscapeTheme(Context context) {
        writeKeyboardImage(context, onlineThemeBackground(context), true);
    }

    /** Reloads the applied theme and writes its keyboard images. */
    public static void refreshKeyboardTheme(Context context) {
        // Reloading first makes onlineThemeSelected, onlineThemeNo and the heights current before
        // any image is drawn.
        loadPreferences(context);
        if (onlineThemeSelected) {
            // Online themes always overwrite both images, unlike the built-in path, which writes
            // only missing files.
            applyOnlinePortraitTheme(context);
            applyOnlineLandscapeTheme(context);
        } else {
            saveDefaultKeyboardImage(context, 0);
        }
    }

    /** A pending language change means the word list must be rebuilt. */
    public static boolean shouldReloadWordList() {
        // The flag is an int; 1 means rebuild, and any other value means no rebuild.
        return langChangeFlag == 1;
    }

    public static void reloadWordList(Context context) {
        // Clears the flag and marks the list unloaded, so the next load rebuilds it.
        langChangeFlag = 0;
        wordListLoaded = false;
        // Also cleared in the saved preferences, so a later loadPreferences does not bring the
        // flag back as 1; apply writes in the background.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt("flg_lang_change", 0).apply();
    }

    private static String onlineThemeBackground(Context context) {
        try {
            // Picks the onlineThemeNo-th entry in the asset folder's listing; an index past the
            // end throws ArrayIndexOutOfBoundsException and falls back to the built-in background.
            return "backgrounds/" + context.getAssets().list("backgrounds")[onlineThemeNo];
        } catch (IOException | RuntimeException e) {
            return "background/keyboard_bg10.png";
        }
    }

    /**
     * Scales the asset image to the keyboard's size (a third of the screen height, or half its
     * width in landscape, when no height is chosen) and saves it as files/keyboard_image.png or
     * keyboard_image_land.png.
     */
    private static void writeKeyboardImage(Context context, String assetPath, boolean landscape) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The landscape width is taken from heightPixels, which is the long side while the metrics
        // are portrait.
        int width = landscape ? metrics.heightPixels : metrics.widthPixels;
        int height = landscape ? keyboardHeightLand : keyboardHeight;
        if (height <= 0) {
            // On a 1080x2340 screen with no height chosen, the portrait image is 1080x780 and the
            // landscape image 2340x540.
            height = landscape ? metrics.widthPixels / 2 : metrics.heightPixels / 3;
        }
        File file = new File(context.getFilesDir(), landscape ? "keyboard_image_land.png" : "keyboard_image.png");
        // The output file is opened before decoding, and both streams are closed when the block
        // exits.
        try (InputStream in = context.getAssets().open(assetPath); FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // PNG is lossless, so the quality value 100 has no effect.
            Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
