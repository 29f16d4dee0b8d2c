/*
 * Runs the keyboard: on creation it loads the saved settings, and its view shows word suggestions
 * from KeyboardSettings.wordList. Each time input starts or the cursor moves, it takes the word
 * just before the cursor and filters the word list by it, showing the matches in the grid and the
 * first three in the strip. Tapping a strip item replaces the typed word through commitSuggestion,
 * and three buttons open other screens in a new task. The strip and grid exist only after
 * onCreateInputView, so the update and hide methods depend on that order.
 */
package com.dravario.powerkeyboard.keyboardmain;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.mykeyboard.OnlineThemeActivity;
import com.dravario.powerkeyboard.mykeyboard.SearchGoogleActivity;
import com.dravario.powerkeyboard.mykeyboard.Settings_Activity;

import java.util.ArrayList;

import app.keyboard.ui.StringListAdapter;
import app.keyboard.ui.SuggestionAdapter;

/**
 * The input method. Its view suggests the words of KeyboardSettings.wordList that start with the
 * word before the cursor: all of them in the grid, the first three in the strip.
 */
public class Hkb_OnlineSimpleIMEService extends InputMethodService {
    /**
     * Set in onCreate; commitSuggestion is static and reaches the input connection through it, so
     * it needs the service to have been created.
     */
    public static InputMethodService instance;
    SuggestionAdapter suggestionAdapter;
    GridView suggestionGrid;
    GridView suggestionStrip;

    /** Replaces the word being typed with the suggestion. */
    public static void commitSuggestion(String word) {
        InputConnection connection = instance.getCurrentInputConnection();
        if (connection != null) {
            // Deletes as many characters before the cursor as currentQuery holds, then inserts the
            // word with the cursor after it; with currentQuery "hel", committing "hello" removes 3
            // characters and types "hello".
            connection.deleteSurroundingText(KeyboardSettings.currentQuery.length(), 0);
            connection.commitText(word, 1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Loaded before any view is made, so wordList, paths and colours are ready when
        // onCreateInputView builds the adapter.
        KeyboardSettings.loadPreferences(this);
    }

    @Override
    public View onCreateInputView() {
        View view = getLayoutInflater().inflate(R.layout.keyboard_view, null);
        suggestionGrid = view.findViewById(R.id.suggestionGrid);
        suggestionStrip = view.findViewById(R.id.suggestionStrip);
        // The adapter wraps the shared wordList, and the grid shows whatever the adapter's filter
        // leaves in it.
        suggestionAdapter = new SuggestionAdapter(this, KeyboardSettings.wordList);
        suggestionGrid.setAdapter(suggestionAdapter);
        suggestionStrip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                commitSuggestion((String) parent.getItemAtPosition(position));
            }
        });
        view.findViewById(R.id.keyboardSettings).setOnClickListener(v -> open(Settings_Activity.class));
        view.findViewById(R.id.keyboardThemes).setOnClickListener(v -> open(OnlineThemeActivity.class));
        view.findViewById(R.id.keyboardSearch).setOnClickListener(v -> open(SearchGoogleActivity.class));
        // The suggestion views start hidden until a word matches.
        onNoSuggestions();
        return view;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // Refreshing here fills the suggestions for the text already in the field when the
        // keyboard opens.
        updateSuggestions();
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // Called on every cursor or selection change, which includes each typed character, so the
        // suggestions follow the current word.
        updateSuggestions();
    }

    /** Filters the word list by the word before the cursor. */
    void updateSuggestions() {
        InputConnection connection = getCurrentInputConnection();
        // The adapter is null until onCreateInputView has run, and the service may get calls
        // before that.
        if (connection == null || suggestionAdapter == null) {
            return;
        }
        // Only the last 50 characters are read, which limits how long a word can be matched.
        CharSequence before = connection.getTextBeforeCursor(50, 0);
        String text = before == null ? "" : before.toString();
        // Drops everything up to and including the last whitespace; (?s) lets the dot cross
        // newlines. For "good mor", the word is "mor"; for "good " it is empty and the suggestions
        // hide.
        String word = text.replaceAll("(?s).*\\s", "");
        if (word.isEmpty()) {
            onNoSuggestions();
            return;
        }
        // The filter runs asynchronously, so the strip is built in its callback once count and the
        // filtered items are known.
        suggestionAdapter.getFilter().filter(word, count -> {
            if (count > 0) {
                ArrayList<String> firstThree = new ArrayList<>();
                // Takes at most three items, so with 2 matches the strip gets 2.
                for (int i = 0; i < Math.min(3, count); i++) {
                    firstThree.add(suggestionAdapter.getItem(i));
                }
                // A new strip adapter is built on each update from the strip's current width and a
                // count of 3.
                suggestionStrip.setAdapter(new StringListAdapter(this, firstThree, 3, suggestionStrip.getWidth()));
                suggestionStrip.setVisibility(View.VISIBLE);
                suggestionGrid.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Hides the suggestions while nothing matches. */
    public void onNoSuggestions() {
        // Requires the views found in onCreateInputView, which calls this only after finding them.
        suggestionStrip.setVisibility(View.GONE);
        suggestionGrid.setVisibility(View.GONE);
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        // Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK; the extra tells the
        // screen it was opened from the keyboard.
        intent.putExtra("isfromkeyboard", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
