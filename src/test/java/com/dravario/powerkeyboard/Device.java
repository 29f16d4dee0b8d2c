package com.dravario.powerkeyboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.dravario.powerkeyboard.keyboardmain.Hkb_OnlineSimpleIMEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

/** The device around the app in tests: the system's keyboard settings and the main thread. */
public class Device {
    /** Enables this keyboard and makes it the default, as a user does in the system settings. */
    public static void enableKeyboard() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ComponentName ime = new ComponentName(context, Hkb_OnlineSimpleIMEService.class);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime.flattenToShortString());
        InputMethodManager manager = context.getSystemService(InputMethodManager.class);
        Shadows.shadowOf(manager).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(ime.getPackageName(), ime.getClassName(), "Power Keyboard", null)));
    }

    /** Runs the main thread, background tasks and the screens' delayed updates until all are done. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0, quiet = 0; quiet < 40 && i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Thread.sleep(25);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for, as the system does. */
    public static Activity startNext(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName(), true,
                Device.class.getClassLoader()).asSubclass(Activity.class), next).setup().get();
        settle();
        return activity;
    }
}
