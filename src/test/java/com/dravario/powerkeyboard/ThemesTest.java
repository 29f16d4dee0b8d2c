/*
 * Robolectric tests drive the online theme list with native graphics, so drawn pixels of
 * thumbnails, keys and the saved keyboard image can be read back. Three themes come from assets,
 * and their colours sit in COLORS in card order. Each test starts the screen with start, taps a
 * card's overlay through apply, and settles background work with Device.settle. It then checks
 * toasts, the progress dialog, files unpacked under themes, preferences and the check mark. Two
 * tests swap a card's item by reflection for a local zip file, to cover an entry whose path leaves
 * its folder and a file that is not a zip.
 */
package com.dravario.powerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.ChooseKeypadImage_Activity;
import com.dravario.powerkeyboard.mykeyboard.OnlineThemeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import themes.ThemeItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesTest {
    /**
     * Index i is the colour of the theme at card position i; it is compared with thumbnail centres
     * and with the saved keyboard image.
     */
    private static final int[] COLORS = {0xFF26A6B4, 0xFF3D8B4A, 0xFFE87A3C}; // aqua, forest, sunset
    private Application app;
    private SharedPreferences prefs;
    private String themes;
    /**
     * Set by the default uncaught-exception handler while the screen starts, so a failure on a
     * background thread still fails the test through assertNull.
     */
    private Throwable crash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.enableKeyboard();
        KeyboardSettings.applyAsync = false;
        KeyboardSettings.useAssetThemes = true;
        // Preferences are loaded after the two flags are set, so the static settings the screen
        // reads reflect this test's stored values.
        KeyboardSettings.loadPreferences(app);
        prefs = app.getSharedPreferences(KeyboardSettings.prefsName, Context.MODE_PRIVATE);
        // Folder that themes are unpacked into; the theme at card position i is expected in the
        // theme<i> subfolder, for example theme1 for position 1.
        themes = KeyboardSettings.themeRootDir + KeyboardSettings.themesSubDir + "/";
    }

    /**
     * Builds the screen with or without the isfromkeyboard extra. It records any uncaught
     * exception until the screen has settled, then restores the default handler so later tests are
     * not affected.
     */
    private OnlineThemeActivity start(boolean fromKeyboard) throws Exception {
        Intent intent = new Intent(app, OnlineThemeActivity.class);
        if (fromKeyboard) {
            intent.putExtra("isfromkeyboard", true);
        }
        OnlineThemeActivity activity;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        synchronized (app.getAssets()) { // assets listed only once the screen shows, as on a slow device
            activity = Robolectric.buildActivity(OnlineThemeActivity.class, intent).setup().get();
        }
        Device.settle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash);
        return activity;
    }

    /**
     * Measuring and laying out the whole window at 480x1600 px makes the RecyclerView bind its
     * rows, so the holder for the given position can be found.
     */
    private View card(Activity activity, int position) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView list = activity.findViewById(R.id.theme_recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void apply(Activity activity, int position) {
        card(activity, position).findViewById(R.id.theme_overlay).performClick();
    }

    private boolean checked(Activity activity, int position) {
        return card(activity, position).findViewById(R.id.theme_selectedTheme).getVisibility() == View.VISIBLE;
    }

    /**
     * Draws the drawable into a 40x40 bitmap and returns the pixel at (20, 20). This works for
     * plain bitmaps and for nine-patches, whose stretched centre lands there.
     */
    private static int center(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 40, 40);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(20, 20);
    }

    /**
     * Returns the pixel at (5, 5) of the saved keyboard image, or 0 when the file is missing or
     * cannot be decoded; no opaque theme colour equals 0.
     */
    private int keyboardImage() {
        Bitmap image = BitmapFactory.decodeFile(new File(app.getFilesDir(), "keyboard_image.png").getPath());
        return image == null ? 0 : image.getPixel(5, 5);
    }

    /**
     * The preferences mark card 2 as the applied theme before the screen opens. Each of the three
     * cards must show a bitmap thumbnail in its theme's colour, and only card 2 may show the
     * check.
     */
    @Test
    public void listShowsACardPerThemeWithThumbnailAndCheckOnApplied() throws Exception {
        prefs.edit().putBoolean("onlineThemeSelected", true).putInt("selectedThemeNoOnline", 2).commit();
        OnlineThemeActivity activity = start(false);
        RecyclerView list = activity.findViewById(R.id.theme_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            Drawable thumb = ((ImageView) card(activity, i).findViewById(R.id.theme_thumbTheme)).getDrawable();
            assertTrue(thumb instanceof BitmapDrawable);
            assertEquals(COLORS[i], center(thumb));
            assertEquals(i == 2, checked(activity, i));
        }
    }

    @Test
    public void applyingANewThemeUnpacksSavesAndRefreshesTheKeyboard() throws Exception {
        OnlineThemeActivity activity = start(false);
        apply(activity, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Device.settle();
        assertEquals("Downloaded Successfully ", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (String d : new String[]{"mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"}) {
            assertTrue(d, new File(themes + "theme1/" + d + "/key_unpresed.9.png").length() > 100);
        }
        assertTrue(new File(themes + "theme1/top_bg.png").length() > 0);
        assertFalse(new File(KeyboardSettings.themeRootDir + "temp").exists());
        assertTrue(prefs.getBoolean("onlineThemeSelected", false));
        assertEquals(1, prefs.getInt("selectedThemeNoOnline", -1));
        assertEquals(KeyboardSettings.themeRootDir + "themes", prefs.getString("onlineSelectedThemePackageName", ""));
        assertFalse(prefs.getBoolean("isColorCodeChange", true));
        assertFalse(prefs.getBoolean("isPhotoSet", true));
        assertEquals(255, prefs.getInt("KeyTrans", 0));
        assertEquals(255, prefs.getInt("transparentTopbg", 0));
        assertTrue(prefs.getStringSet("allthemeName", null).contains("forest"));
        assertEquals(COLORS[1], keyboardImage());
    }

    @Test
    public void applyingAnUnpackedThemeAppliesAtOnce() throws Exception {
        OnlineThemeActivity activity = start(false);
        apply(activity, 0);
        Device.settle();
        new File(app.getFilesDir(), "keyboard_image.png").delete();
        Dialog last = ShadowDialog.getLatestDialog();
        apply(activity, 0);
        assertEquals("Theme Applied!", ShadowToast.getTextOfLatestToast());
        assertEquals(last, ShadowDialog.getLatestDialog());
        assertEquals(COLORS[0], keyboardImage());
    }

    @Test
    public void checkMarkMovesToTheAppliedCard() throws Exception {
        prefs.edit().putBoolean("onlineThemeSelected", true).putInt("selectedThemeNoOnline", 0).commit();
        OnlineThemeActivity activity = start(false);
        apply(activity, 2);
        Device.settle();
        assertFalse(checked(activity, 0));
        assertFalse(checked(activity, 1));
        assertTrue(checked(activity, 2));
    }

    @Test
    public void backOpensTheChooserDrawingTheThemeOrOnlyClosesFromKeyboard() throws Exception {
        OnlineThemeActivity activity = start(false);
        apply(activity, 2);
        Device.settle();
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        Activity chooser = Device.startNext(activity);
        assertTrue(chooser instanceof ChooseKeypadImage_Activity);
        Drawable key = chooser.findViewById(R.id.key_q).getBackground();
        assertTrue(key instanceof NinePatchDrawable);
        assertEquals(0xFF8C3C14, center(key)); // sunset's key face, darker than its background

        OnlineThemeActivity fromKeyboard = start(true);
        fromKeyboard.findViewById(R.id.back).performClick();
        assertTrue(fromKeyboard.isFinishing());
        assertNull(shadowOf(fromKeyboard).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void zipEntryLeavingTheFolderStopsUnpackingAndAppliesNothing() throws Exception {
        File zip = new File(app.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../../evil.png"));
            out.write(new byte[]{1, 2, 3});
            out.putNextEntry(new ZipEntry("theme0/top_bg.png"));
            out.write(new byte[]{1, 2, 3});
        }
        OnlineThemeActivity activity = start(false);
        Field items = OnlineThemeActivity.class.getDeclaredField("themeItems");
        items.setAccessible(true);
        ((List<Object>) items.get(activity)).set(0, new ThemeItem("aqua", "backgrounds/aqua.png", zip.toURI().toString()));
        KeyboardSettings.useAssetThemes = false;
        apply(activity, 0);
        Device.settle();
        assertFalse(new File(new File(KeyboardSettings.themeRootDir).getParentFile(), "evil.png").exists());
        assertFalse(new File(themes + "theme0/top_bg.png").exists());
        assertFalse("Downloaded Successfully ".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(prefs.getStringSet("allthemeName", null));
        assertFalse(new File(app.getFilesDir(), "keyboard_image.png").exists());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aStoppedDownloadOrFailedUnpackClosesItsDialogAndTheNextTapUnpacksAgain() throws Exception {
        File zip = new File(app.getCacheDir(), "broken.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(new byte[]{1, 2, 3}); // not a zip
        }
        OnlineThemeActivity activity = start(false);
        Field items = OnlineThemeActivity.class.getDeclaredField("themeItems");
        items.setAccessible(true);
        List<Object> list = (List<Object>) items.get(activity);
        // set returns the item it replaced, kept so card 0 can be given back its asset theme
        // later.
        Object aqua = list.set(0, new ThemeItem("aqua", "backgrounds/aqua.png", zip.toURI().toString()));
        KeyboardSettings.useAssetThemes = false;
        apply(activity, 0);
        Device.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        list.set(0, aqua);
        KeyboardSettings.useAssetThemes = true;
        // With no enabled input methods, applying must stop before unpacking, as the unchanged
        // dialog message below shows.
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.emptyList());
        apply(activity, 1);
        Device.settle();
        ProgressDialog last = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading forest Theme...", shadowOf(last).getMessage().toString()); // nothing unpacked
        assertFalse(last.isShowing());

        Device.enableKeyboard();
        for (int i = 0; i < 2; i++) {
            apply(activity, i);
            Device.settle();
            assertEquals("Downloaded Successfully ", ShadowToast.getTextOfLatestToast());
            assertTrue(new File(themes + "theme" + i + "/mdpi/key_unpresed.9.png").length() > 100);
        }
    }
}
