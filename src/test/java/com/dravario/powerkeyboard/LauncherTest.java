/*
 * Checks the first launch path. With the keyboard enabled as default, tapping the launcher's start
 * button asks for the chooser, which Device.startNext builds from that intent and settles. The
 * chooser must then have written Fonts/style1.ttf into the app's files directory.
 */
package com.dravario.powerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dravario.powerkeyboard.mykeyboard.ChooseKeypadImage_Activity;
import com.dravario.powerkeyboard.mykeyboard.StartMain_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherButtonOpensTheChooserWhichSetsUpOnFirstStart() throws Exception {
        Device.enableKeyboard();
        Activity launcher = Robolectric.buildActivity(StartMain_Activity.class).setup().get();
        launcher.findViewById(R.id.btnStart).performClick();
        Activity chooser = Device.startNext(launcher);
        assertEquals(ChooseKeypadImage_Activity.class, chooser.getClass());
        assertTrue(new File(chooser.getFilesDir(), "Fonts/style1.ttf").exists());
    }
}
