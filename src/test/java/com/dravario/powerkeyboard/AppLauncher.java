package com.dravario.powerkeyboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The README's start command, not a test: starts an activity (-Dactivity, default
 * StartMain_Activity) as the launcher does, optionally clicks views in turn (-Dclick=id names, comma
 * separated), following each to the screen it opens, and writes the visible texts of the window in
 * front to target/screen.txt and a picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Device.enableKeyboard();
        String name = System.getProperty("activity", "StartMain_Activity");
        Class<? extends Activity> screen = Class.forName("com.dravario.powerkeyboard.mykeyboard." + name).asSubclass(Activity.class);
        // "flg" is the orientation extra the chooser hands the crop screen; no other screen reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("flg", false);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Device.settle();
        for (String click : System.getProperty("click", "").split(",")) {
            if (!click.isEmpty()) {
                activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
                Device.settle();
                if (Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
                    activity = Device.startNext(activity);
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter("target/screen.txt")) {
            texts.println(activity.getClass().getSimpleName());
            writeTexts(root, texts);
        }
        System.out.println("Wrote target/screen.txt and target/screen.png for " + activity.getClass().getSimpleName());
    }

    private static void writeTexts(View view, PrintWriter texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
