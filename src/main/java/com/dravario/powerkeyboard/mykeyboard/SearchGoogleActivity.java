/*
 * Runs a full-width search screen anchored at the top that keeps the soft keyboard showing. While
 * it is up, KeyboardSettings.searchOpen is true, and it is cleared on back, close, pause and
 * destroy. The screen finishes itself whenever its window loses focus.
 */
package com.dravario.powerkeyboard.mykeyboard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;

public class SearchGoogleActivity extends Activity {
    public static Activity instance;
    EditText searchField;

    @Override
    public void onBackPressed() {
        KeyboardSettings.searchOpen = false;
        instance = null;
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        finish();
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_search_main);
        getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        KeyboardSettings.searchOpen = true;
        instance = this;

        searchField = findViewById(R.id.googleSearch);
        ((Button) findViewById(R.id.closebtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button clears the flag, finishes, and toggles the soft input with
                // SHOW_FORCED.
                KeyboardSettings.searchOpen = false;
                finish();
                ((InputMethodManager) SearchGoogleActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        KeyboardSettings.searchOpen = false;
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        KeyboardSettings.searchOpen = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("FINISH", "FOCUS = " + hasFocus);
        // Any loss of window focus, such as another window coming to the front, finishes the
        // screen.
        if (!hasFocus) {
            finish();
        }
    }
}
