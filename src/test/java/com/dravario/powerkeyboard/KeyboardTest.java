/*
 * Drives the keyboard input service against a real EditText. setUp seeds the static word list,
 * builds the service and its input view, and starts input on the field's own connection. The
 * typing test commits text through that connection and reports the selection change to the
 * service. It then reads the suggestion adapters and the field's text after taps. Other tests
 * click the keyboard's buttons and read the activities the application was asked to start, and one
 * test loads a dictionary file through the chooser.
 */
package com.dravario.powerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.GridView;

import com.dravario.powerkeyboard.keyboardmain.Hkb_OnlineSimpleIMEService;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.ChooseKeypadImage_Activity;
import com.dravario.powerkeyboard.mykeyboard.OnlineThemeActivity;
import com.dravario.powerkeyboard.mykeyboard.SearchGoogleActivity;
import com.dravario.powerkeyboard.mykeyboard.Settings_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Hkb_OnlineSimpleIMEService service;
    private View keyboard;
    private EditText field;
    private InputConnection connection;

    @Before
    public void setUp() {
        // Only these six words are candidates. The mixed case shows that matching ignores case.
        // "shell" contains "hel" but does not start with it, so it must be left out, as must
        // "hero". Shown matches keep this list's order.
        KeyboardSettings.wordList.clear();
        KeyboardSettings.wordList.addAll(Arrays.asList("Hello", "shell", "help", "HELIUM", "hero", "Helmet"));
        KeyboardSettings.searchOpen = false;
        service = Robolectric.buildService(Hkb_OnlineSimpleIMEService.class).create().get();
        keyboard = service.onCreateInputView();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        EditorInfo info = new EditorInfo();
        connection = field.onCreateInputConnection(info);
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(connection, info);
        assertSame(connection, service.getCurrentInputConnection());
    }

    @After
    public void tearDown() {
        // The chooser test switches to French, and putting English back keeps that from reaching
        // tests that run afterwards.
        KeyboardSettings.currentLanguage = "English";
    }

    @Test
    public void typedWordShowsMatchesAndTapReplacesIt() throws Exception {
        GridView grid = keyboard.findViewById(R.id.suggestionGrid);
        GridView strip = keyboard.findViewById(R.id.suggestionStrip);
        type("hel");
        // For "hel", the matches in list order are Hello, help, HELIUM and Helmet. The grid shows
        // all four and the strip only the first three.
        assertEquals(Arrays.asList("Hello", "help", "HELIUM", "Helmet"), items(grid));
        assertEquals(Arrays.asList("Hello", "help", "HELIUM"), items(strip));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, strip.getVisibility());
        // Cell 3 is Helmet, and its button replaces the typed "hel" with the whole word.
        grid.getChildAt(3).findViewById(R.id.btnSuggestion_Box).performClick();
        assertEquals("Helmet", field.getText().toString());

        // Uppercase " HEL" still matches. Strip item 1 is "help", which is inserted in the list's
        // own spelling after the earlier word.
        type(" HEL");
        strip.performItemClick(strip.getChildAt(1), 1, 1);
        assertEquals("Helmet help", field.getText().toString());

        // After a newline only the new "hel" counts, so the strip holds the same three words again
        // and item 2 puts HELIUM on the new line.
        type("\nhel");
        assertEquals(Arrays.asList("Hello", "help", "HELIUM"), items(strip));
        strip.performItemClick(strip.getChildAt(2), 2, 2);
        assertEquals("Helmet help\nHELIUM", field.getText().toString());

        type(" xyz");
        // With no match for "xyz", both views are GONE rather than just empty.
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void keyboardButtonsOpenSettingsThemesAndSearch() {
        int[] buttons = {R.id.keyboardSettings, R.id.keyboardThemes, R.id.keyboardSearch};
        Class<?>[] screens = {Settings_Activity.class, OnlineThemeActivity.class, SearchGoogleActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            keyboard.findViewById(buttons[i]).performClick();
            // Each click must record a started intent that names the matching screen and carries
            // isfromkeyboard set to true.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("isfromkeyboard", false));
        }
    }

    @Test
    public void searchWindowShowsOnTopUntilClosed() {
        SearchGoogleActivity search = openSearch().get();
        WindowManager.LayoutParams window = search.getWindow().getAttributes();
        assertTrue(KeyboardSettings.searchOpen);
        assertEquals(Gravity.TOP, window.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.width);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
                window.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        // Each of the three ways out (close button, back, losing window focus) must finish the
        // screen and clear searchOpen.
        search.findViewById(R.id.closebtn).performClick();
        assertTrue(search.isFinishing());
        assertFalse(KeyboardSettings.searchOpen);

        search = openSearch().get();
        search.onBackPressed();
        assertTrue(search.isFinishing());
        assertFalse(KeyboardSettings.searchOpen);

        ActivityController<SearchGoogleActivity> controller = openSearch();
        // Losing focus finishes the screen at once, but searchOpen is only checked after pause has
        // run.
        controller.windowFocusChanged(false);
        assertTrue(controller.get().isFinishing());
        controller.pause();
        assertFalse(KeyboardSettings.searchOpen);
    }

    @Test
    public void chooserLoadsWordsOfCurrentLanguage() throws Exception {
        new File(app.getFilesDir(), "Fonts").mkdirs();
        File dictionary = new File(app.getFilesDir(), "dictionaries/French.txt");
        dictionary.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(dictionary)) {
            // Four lines with bonjour twice. The expected three distinct words show that
            // duplicates are dropped.
            out.write("bonjour\nmerci\nbonjour\nsalut\n");
        }
        KeyboardSettings.currentLanguage = "French";
        KeyboardSettings.wordList.clear();
        // The list is emptied while the loaded flag reads true, yet the chooser is still expected
        // to fill it with the French words.
        KeyboardSettings.isDictionaryLoaded = true;
        Device.enableKeyboard();
        Robolectric.buildActivity(ChooseKeypadImage_Activity.class).setup();
        // The words arrive through background work, so the test waits for the task pool and the
        // main thread to go quiet.
        Device.settle();
        assertEquals(3, KeyboardSettings.wordList.size());
        assertEquals(new HashSet<>(Arrays.asList("bonjour", "merci", "salut")), new HashSet<>(KeyboardSettings.wordList));
    }

    private ActivityController<SearchGoogleActivity> openSearch() {
        keyboard.findViewById(R.id.keyboardSearch).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SearchGoogleActivity.class, next).setup();
    }

    /** Types text into the field as the user does, then lets the filter finish and lays the keyboard out. */
    private void type(String text) throws InterruptedException {
        // onUpdateSelection receives the old cursor (start, start) and the new one (end, end).
        // Typing "hel" into an empty field gives 0,0 then 3,3. Passing -1 for both candidate
        // bounds means there is no composing region.
        int start = field.getSelectionEnd();
        connection.commitText(text, 1);
        int end = field.getSelectionEnd();
        service.onUpdateSelection(start, start, end, end, -1, -1);
        // The filter's results reach the main thread, so it is idled 20 times with 20 ms sleeps,
        // about 0.4 s in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Measuring at an exact 480 px width with free height, then laying out, makes the
        // GridViews create the cell views that getChildAt returns.
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        keyboard.layout(0, 0, 480, keyboard.getMeasuredHeight());
    }

    private static List<String> items(GridView view) {
        List<String> items = new ArrayList<>();
        // Reads the adapter's items rather than its views, so cells that were never laid out still
        // count.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            items.add((String) view.getAdapter().getItem(i));
        }
        return items;
    }
}
