/*
 * Robolectric tests drive the settings screen on a 360x640 dp xxhdpi display, checking what each
 * control writes to preferences and to the static fields of KeyboardSettings. Each test opens the
 * screen through open, which runs the activity to resumed and then settles the main looper and
 * framework fragment transactions. Seek bars are moved with release, which also fires the
 * stop-tracking callback by hand. Colours are chosen through pickRed on the picker dialog. Every
 * test starts from the fixed values set in resetSettings, because the settings live in static
 * fields.
 */
package com.dravario.powerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.ChooseKeypadImage_Activity;
import com.dravario.powerkeyboard.mykeyboard.OnlineThemeActivity;
import com.dravario.powerkeyboard.mykeyboard.Settings_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.settings.ui.ColorSettingsFragment;
import app.settings.ui.FontFragment;
import app.settings.ui.KeyboardHeightFragment;
import app.settings.ui.ThemeFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsTest {
    /**
     * Static fields keep their values outside any one activity, so each test resets them to known
     * values. The portrait and landscape steps (1 and 2) and the suggestion size of 15 are what
     * the bars must show when no preference is saved.
     */
    @Before
    public void resetSettings() {
        KeyboardSettings.keyboardHeight = KeyboardSettings.keyboardHeightLand = -1;
        KeyboardSettings.progressDefault = 1;
        KeyboardSettings.progressDefaultLand = 2;
        KeyboardSettings.suggestionTextSize = 15;
        KeyboardSettings.textColorCode = 0xFF102030;
        KeyboardSettings.hintColorCode = 0xFF405060;
        KeyboardSettings.currentFontStyle = 0;
        KeyboardSettings.fontPaths = new String[0];
    }

    /**
     * setup() runs create, start and resume; the settle afterwards lets posted work and fragment
     * commits finish before the test reads any views.
     */
    private static Activity open(Intent intent) {
        Activity a = Robolectric.buildActivity(Settings_Activity.class, intent).setup().get();
        settle(a);
        return a;
    }

    /**
     * Idling twice is needed: a fragment transaction run here can post more work to the main
     * looper, and the second idle runs that work.
     */
    private static void settle(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        a.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences(KeyboardSettings.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * setProgress from code does not count as a touch, so the test calls the listener's
     * onStopTrackingTouch as if a finger had been lifted; saving is expected to happen in that
     * callback.
     */
    private static void release(Activity a, int id, int step) {
        SeekBar bar = a.findViewById(id);
        bar.setProgress(step);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Reads the step a bar shows now, used to check both seeded defaults and values restored on
     * reopening.
     */
    private static int step(Activity a, int id) {
        return ((SeekBar) a.findViewById(id)).getProgress();
    }

    /**
     * The four sections are checked by their container ids, then each icon in turn must swap the
     * matching fragment class into contentFrame.
     */
    @Test
    public void opensWithFourSectionsAndEachIconShowsItsSection() {
        Activity a = open(null);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.theme) instanceof ThemeFragment);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.bg) instanceof KeyboardHeightFragment);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.buttonid) instanceof ColorSettingsFragment);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.font) instanceof FontFragment);
        int[] icons = {R.id.themeIcon, R.id.bgIcon, R.id.buttonIcon, R.id.fontIcon};
        Class<?>[] sections = {ThemeFragment.class, KeyboardHeightFragment.class, ColorSettingsFragment.class, FontFragment.class};
        for (int i = 0; i < icons.length; i++) {
            a.findViewById(icons[i]).performClick();
            settle(a);
            assertEquals(sections[i], a.getFragmentManager().findFragmentById(R.id.contentFrame).getClass());
        }
    }

    @Test
    public void heightBarsSaveHeightsAndStepsAndReopenOnThem() {
        Activity a = open(null);
        assertEquals(1, step(a, R.id.mySeekBar));
        assertEquals(2, step(a, R.id.LandscapeSeekBar));
        release(a, R.id.mySeekBar, 3);
        release(a, R.id.LandscapeSeekBar, 0);
        // 360x640 dp at density 3: portrait base 1920/3 + 110 dp, landscape base 1080/2 - 20 dp
        assertEquals(640 + 330, prefs(a).getInt("keyboardHeight", 0));
        assertEquals(3, prefs(a).getInt("progressDefault", 0));
        assertEquals(540 - 60, prefs(a).getInt("keyboardHeightLand", 0));
        assertEquals(0, prefs(a).getInt("progressDefaultLand", -1));
        // The static fields must hold the same 970 and 480 just written to preferences, so the
        // keyboard can use the new heights without reading preferences again.
        assertEquals(970, KeyboardSettings.keyboardHeight);
        assertEquals(480, KeyboardSettings.keyboardHeightLand);

        // Resetting puts the statics back to steps 1 and 2, so seeing 3 and 0 on the reopened
        // screen shows the bars were restored from the saved preferences.
        resetSettings();
        Activity again = open(null);
        assertEquals(3, step(again, R.id.mySeekBar));
        assertEquals(0, step(again, R.id.LandscapeSeekBar));
    }

    /**
     * Stored size is 10 plus the step: the default of 15 shows as step 5, and step 3 saves 13.
     */
    @Test
    public void suggestionSizeBarSavesTenPlusStepAndReopensOnIt() {
        Activity a = open(null);
        assertEquals(5, step(a, R.id.SuggestionTextSizeSeekBar));
        release(a, R.id.SuggestionTextSizeSeekBar, 3);
        assertEquals(13, prefs(a).getInt("suggetiontextsize", 0));
        assertEquals(13, KeyboardSettings.suggestionTextSize);
        // Reopening without a reset must land the bar on step 3 again, which matches the saved
        // size of 13.
        assertEquals(3, step(open(null), R.id.SuggestionTextSizeSeekBar));
    }

    /**
     * Both swatches start in the seeded colours. Each colour button opens a picker seeded with its
     * own colour, and OK saves the new colour and repaints only that swatch.
     */
    @Test
    public void colourButtonsOpenSeededPickerAndOkSavesAndColoursSwatch() {
        Activity a = open(null);
        assertEquals(0xFF102030, swatch(a, R.id.color_view));
        assertEquals(0xFF405060, swatch(a, R.id.HintColorTxt));
        // Only red moves, from 0x10 to 200, so green 0x20 and blue 0x30 carry over into the
        // expected Color.rgb(200, 0x20, 0x30).
        pickRed(a, R.id.TextColor_MoreColor, 0xFF102030, 200);
        int text = Color.rgb(200, 0x20, 0x30);
        assertEquals(text, prefs(a).getInt("textColorCode", 0));
        assertEquals(text, KeyboardSettings.textColorCode);
        assertEquals(text, swatch(a, R.id.color_view));

        pickRed(a, R.id.More_Color, 0xFF405060, 7);
        int hint = Color.rgb(7, 0x50, 0x60);
        assertEquals(hint, prefs(a).getInt("hintColorCode", 0));
        assertEquals(hint, KeyboardSettings.hintColorCode);
        assertEquals(hint, swatch(a, R.id.HintColorTxt));
        // Picking the hint colour must leave the text swatch as it was.
        assertEquals(text, swatch(a, R.id.color_view));
    }

    /**
     * Opens the picker through the given button and checks that its red, green and blue bars start
     * at the channels of seed. It then sets only red, presses the positive button and idles so the
     * result is applied before the caller checks it.
     */
    private static void pickRed(Activity a, int button, int seed, int red) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar r = d.findViewById(R.id.pickerRed);
        assertEquals(Color.red(seed), r.getProgress());
        assertEquals(Color.green(seed), ((SeekBar) d.findViewById(R.id.pickerGreen)).getProgress());
        assertEquals(Color.blue(seed), ((SeekBar) d.findViewById(R.id.pickerBlue)).getProgress());
        r.setProgress(red);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The swatch background is expected to be a GradientDrawable; the default colour of its
     * ColorStateList is its solid fill.
     */
    private static int swatch(Activity a, int id) {
        return ((GradientDrawable) a.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    /**
     * The font list holds file paths, so the three bundled fonts are first copied from assets into
     * the files dir. Tapping the third row (position 2) must store 2 as the current style and in
     * CurrFontStyle. It must also turn that row's text white and leave row 0 black.
     */
    @Test
    public void fontClickMakesItTheKeyboardFont() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            File f = new File(app.getFilesDir(), "style" + (i + 1) + ".ttf");
            try (InputStream in = app.getAssets().open("font/style" + (i + 1) + ".ttf");
                 FileOutputStream out = new FileOutputStream(f)) {
                in.transferTo(out);
            }
            paths[i] = f.getPath();
        }
        KeyboardSettings.fontPaths = paths;
        Activity a = open(null);
        RecyclerView list = a.findViewById(R.id.fontList);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle(a);
        assertEquals(2, KeyboardSettings.currentFontStyle);
        assertEquals(2, prefs(a).getInt("CurrFontStyle", 0));
        assertEquals(Color.WHITE, ((TextView) list.findViewHolderForAdapterPosition(2).itemView).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getCurrentTextColor());
    }

    /**
     * The theme section's button only has to start OnlineThemeActivity; no result is checked.
     */
    @Test
    public void themeSectionLeadsToThemesScreen() {
        Activity a = open(null);
        a.findViewById(R.id.openThemes).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OnlineThemeActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Opened normally, the back button starts the keypad image chooser and finishes. When the
     * intent carries isfromkeyboard, a back press only finishes and starts nothing.
     */
    @Test
    public void backReturnsToChooserButOnlyClosesWhenOpenedFromKeyboard() {
        Activity a = open(null);
        a.findViewById(R.id.back).performClick();
        assertEquals(ChooseKeypadImage_Activity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // The second screen gets its own intent with the extra; the first activity serves only as
        // the Context for building it.
        Activity fromKeyboard = open(new Intent(a, Settings_Activity.class).putExtra("isfromkeyboard", true));
        fromKeyboard.onBackPressed();
        assertNull(shadowOf(fromKeyboard).getNextStartedActivity());
        assertTrue(fromKeyboard.isFinishing());
    }
}
