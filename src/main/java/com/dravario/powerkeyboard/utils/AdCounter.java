package com.dravario.powerkeyboard.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

/** Ad pacing counters, the picked image handed to the crop screen, and small helpers. */
public class AdCounter {
    /** Screen switches, cycling 1..maxCount. */
    public static int count = 1;
    public static int maxCount = 3;
    /** Tab switches; every adInterval-th one shows an interstitial. */
    public static int clickCount = 1;
    public static int adInterval = 3;
    /** The image picked or taken for ImageCropActivity. */
    public static Uri imageUri;

    public enum NameFormat {
        NameWithOutExtensions
    }

    /** The last path segment, without its extension: "keypressmusic/click.mp3" gives "click". */
    public static String getFileName(String path, NameFormat format) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Milliseconds as m:ss, e.g. 65000 gives "1:05". */
    public static String formatDuration(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
