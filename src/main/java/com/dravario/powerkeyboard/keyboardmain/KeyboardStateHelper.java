/*
 * Reports whether any input method from this app's package is among the enabled input methods. It
 * does not check whether it is the default one.
 */
package com.dravario.powerkeyboard.keyboardmain;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

/** Tells whether this keyboard is enabled among the system's input methods. */
public class KeyboardStateHelper {
    private static KeyboardStateHelper instance;

    /**
     * Created lazily on first call and shared after that; synchronized so two threads cannot
     * create two instances.
     */
    public static synchronized KeyboardStateHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KeyboardStateHelper();
        }
        return instance;
    }

    public boolean isActive(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : manager.getEnabledInputMethodList()) {
            // Matching by package name means any input method declared in this package counts as
            // enabled.
            if (info.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
