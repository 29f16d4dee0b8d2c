/*
 * Opens the system input method settings and the input method picker from two buttons. Each time
 * the window regains focus, for example after leaving either system screen, it checks whether this
 * keyboard is both enabled and the default, and if so it finishes with RESULT_OK.
 */
package com.dravario.powerkeyboard.mykeyboard;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.Hkb_OnlineSimpleIMEService;
import com.dravario.powerkeyboard.keyboardmain.KeyboardStateHelper;

/**
 * Leads the user to enable this keyboard and choose it as the default. Returns RESULT_OK once both
 * hold; leaving it otherwise returns RESULT_CANCELED.
 */
public class EnableKeyboard_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_keyboard);
        findViewById(R.id.btnEnable).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        findViewById(R.id.btnChoose).setOnClickListener(v ->
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The setting holds the default input method as a flattened component name, or null when
        // none is set.
        String defaultId = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Compares whole component names, so only this service as the default counts, not another
        // component of the same app.
        boolean isDefault = defaultId != null && new ComponentName(this, Hkb_OnlineSimpleIMEService.class)
                .equals(ComponentName.unflattenFromString(defaultId));
        // Checked only on gaining focus, so the result is read after the user returns from a
        // system screen.
        if (hasFocus && isDefault && KeyboardStateHelper.getInstance(this).isActive(this)) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
