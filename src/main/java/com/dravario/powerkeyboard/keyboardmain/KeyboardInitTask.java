package com.dravario.powerkeyboard.keyboardmain;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Readies the keyboard's data: makes the theme and key sound folders (the chooser has loaded the
 * settings and paths) and stores the language change flag so the keyboard rebuilds its word list.
 */
public class KeyboardInitTask extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final int langChangeFlag;

    public KeyboardInitTask(Context context, int langChangeFlag) {
        this.context = context.getApplicationContext();
        this.langChangeFlag = langChangeFlag;
    }

    @Override
    protected Void doInBackground(String... params) {
        new File(KeyboardSettings.themeRootDir + KeyboardSettings.themesSubDir).mkdirs();
        new File(KeyboardSettings.musicPath).mkdirs();
        KeyboardSettings.langChangeFlag = langChangeFlag;
        context.getSharedPreferences(KeyboardSettings.prefsName, Context.MODE_PRIVATE).edit()
                .putInt("flg_lang_change", langChangeFlag).apply();
        return null;
    }
}
