/*
 * Exercises the key press sound screen, which lists bundled sounds, copies a chosen one to a
 * folder, plays it and saves its name. setUp resets the static KeyboardSettings the screen reads
 * and opens the preferences file it writes. open fakes the network as up or down, starts the
 * activity and waits for rows or a toast. Tests then click row buttons, wait, and check which of a
 * row's play and stop buttons shows, the player state read by reflection, copied bytes against the
 * asset, and the stored name.
 */
package com.dravario.powerkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.ChooseKeypadImage_Activity;
import com.dravario.powerkeyboard.mykeyboard.Music_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        KeyboardSettings.useAssetMusic = true;
        // Static settings persist between tests, so the asset source, the apply mode and an empty
        // key music name are set each time.
        KeyboardSettings.applyAsync = false;
        KeyboardSettings.keyMusicName = "";
        prefs = app.getSharedPreferences(KeyboardSettings.prefsName, 0);
    }

    private Music_Activity open(boolean online) throws Exception {
        // Both fakes are Wi-Fi and only the connected state differs. That state decides whether
        // the screen shows the bundled list or the saved files.
        NetworkInfo info = online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        ActivityController<Music_Activity> controller = Robolectric.buildActivity(Music_Activity.class);
        // Taking the activity before setup lets its AssetManager be locked for the whole lifecycle
        // start below.
        Music_Activity activity = controller.get();
        // AssetManager.list locks the AssetManager: the bundled list is read once the window is up.
        synchronized (activity.getAssets()) {
            controller.setup();
        }
        // Online, rows appear. Offline with nothing saved, only a toast does. Either one ends the
        // wait.
        waitFor(() -> list(activity).getChildCount() > 0 || ShadowToast.getLatestToast() != null);
        return activity;
    }

    private static RecyclerView list(Music_Activity activity) {
        return activity.findViewById(R.id.rv);
    }

    /** Idles the main thread without moving its clock, until done or 6 s of real time. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before every idle, so one that is already true returns at once.
        // The closing idle still runs main-thread work posted after the last check.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only laid-out children by their title text. A missing row fails the test with
     * AssertionError instead of returning null.
     */
    private static View row(Music_Activity activity, String name) {
        RecyclerView rv = list(activity);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.app_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean shows(View row, int button) {
        return row.findViewById(button).getVisibility() == View.VISIBLE;
    }

    private static State player(Music_Activity activity) throws Exception {
        // mediaPlayer is a private field and is read by reflection. Its shadow reports the player
        // state, such as STARTED or IDLE.
        java.lang.reflect.Field field = Music_Activity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return shadowOf((android.media.MediaPlayer) field.get(activity)).getState();
    }

    private byte[] asset(String name) throws Exception {
        // Bytes of the bundled sound under keypressmusic, used as the reference for checking
        // copies.
        try (InputStream in = app.getAssets().open("keypressmusic/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void listShowsOneRowPerBundledSoundWithoutExtension() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads would not fail the test, so a default handler
        // collects them during open and the collected list must stay empty. The previous handler
        // is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Music_Activity activity;
        try {
            activity = open(true);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
        RecyclerView rv = list(activity);
        // Three bundled sounds give three rows, each titled without its .mp3 and offering play.
        assertEquals(3, rv.getAdapter().getItemCount());
        for (String name : new String[] {"click", "pop", "tick"}) {
            assertTrue(shows(row(activity, name), R.id.app_add));
        }
    }

    @Test
    public void playCopiesToStoredMusicPathPlaysAndStopsAtTrackEnd() throws Exception {
        File dir = new File(app.getFilesDir(), "sounds");
        // The stored music path points at a sounds folder that does not exist yet, so the copy has
        // to create it.
        prefs.edit().putString("keymusicpath", dir.getPath()).commit();
        File copy = new File(dir, "pop.mp3");
        // A 400 ms duration with no preparation delay is registered for the copy's path, so the
        // player can prepare it and reaches the track end quickly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(400, 0));
        Music_Activity activity = open(true);

        row(activity, "pop").findViewById(R.id.app_add).performClick();
        // Copying shows a progress dialog, which is closed once the row switches to its stop
        // button.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> shows(row(activity, "pop"), R.id.app_btnRemove));
        assertFalse(dialog.isShowing());
        assertArrayEquals(asset("pop.mp3"), Files.readAllBytes(copy.toPath()));
        assertEquals(State.STARTED, player(activity));
        // Only the playing row swaps play for stop; the click row still shows play.
        assertFalse(shows(row(activity, "pop"), R.id.app_add));
        assertTrue(shows(row(activity, "click"), R.id.app_add));

        // Waits for the 400 ms track to finish, after which the row shows play again and the
        // player is back to IDLE.
        waitFor(() -> shows(row(activity, "pop"), R.id.app_add));
        assertEquals(State.IDLE, player(activity));
        assertFalse(shows(row(activity, "pop"), R.id.app_btnRemove));
    }

    @Test
    public void stopEndsPlaybackOfASavedSoundAndShowsPlayAgain() throws Exception {
        File saved = new File(app.getFilesDir(), "Notifications/tick.mp3");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), asset("tick.mp3"));
        // A 60 000 ms duration keeps the sound playing when stop is pressed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Music_Activity activity = open(true);

        row(activity, "tick").findViewById(R.id.app_add).performClick();
        waitFor(() -> shows(row(activity, "tick"), R.id.app_btnRemove));
        assertEquals(State.STARTED, player(activity));
        row(activity, "tick").findViewById(R.id.app_btnRemove).performClick();
        waitFor(() -> shows(row(activity, "tick"), R.id.app_add));
        assertEquals(State.IDLE, player(activity));
        assertFalse(shows(row(activity, "tick"), R.id.app_btnRemove));
    }

    @Test
    public void saveStoresTheKeyMusicName() throws Exception {
        Music_Activity activity = open(true);
        // A copy that cannot be written saves no name and plays nothing.
        File blocked = new File(app.getFilesDir(), "blocked");
        // blocked is a plain one-byte file, so using it as the music folder makes the write fail.
        Files.write(blocked.toPath(), new byte[1]);
        KeyboardSettings.musicPath = blocked.getPath();
        // A row selection and a play are both tried against the blocked path. Neither stores a
        // name or starts the player.
        row(activity, "click").findViewById(R.id.app_row).performClick();
        row(activity, "pop").findViewById(R.id.app_add).performClick();
        // The latest dialog must exist, so the play did open one, and the wait ends when it
        // closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, prefs.getString("KeyMusicName", null));
        assertEquals(State.IDLE, player(activity));
        assertFalse(shows(row(activity, "pop"), R.id.app_btnRemove));

        KeyboardSettings.musicPath = new File(app.getFilesDir(), "Notifications").getPath();
        // Clearing toasts lets the wait below end only on the toast that this selection shows.
        ShadowToast.reset();
        row(activity, "click").findViewById(R.id.app_row).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Set Successfully", ShadowToast.getTextOfLatestToast());
        // The name is saved both in preferences and in the static setting, and the folder gets an
        // exact copy of click.mp3.
        assertEquals("click", prefs.getString("KeyMusicName", null));
        assertEquals("click", KeyboardSettings.keyMusicName);
        assertArrayEquals(asset("click.mp3"), Files.readAllBytes(new File(app.getFilesDir(), "Notifications/click.mp3").toPath()));
    }

    @Test
    public void offlineListsSavedMp3sWithDurationsOrSaysNoConnection() throws Exception {
        Music_Activity empty = open(false);
        assertEquals("No Internet Conection", ShadowToast.getTextOfLatestToast());
        // Offline with no saved files, the screen shows a toast and no rows.
        assertEquals(0, list(empty).getChildCount());

        File dir = new File(app.getFilesDir(), "Notifications");
        dir.mkdirs();
        File beep = new File(dir, "beep.mp3");
        Files.write(beep.toPath(), asset("click.mp3"));
        // notes.txt is not an mp3 and must not be listed, which leaves two rows.
        Files.write(new File(dir, "notes.txt").toPath(), new byte[1]);
        // Metadata key 9 is the retriever's duration key. 65000 ms is 65 s, shown as 1:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(beep)), 9, "65000");
        // A saved file without a duration is listed with 0:00.
        Files.write(new File(dir, "boop.mp3").toPath(), asset("pop.mp3"));
        // Without this reset, the wait in open would end at once on the earlier toast.
        ShadowToast.reset();
        Music_Activity activity = open(false);
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("1:05", ((TextView) row(activity, "beep").findViewById(R.id.app_info)).getText().toString());
        assertEquals("0:00", ((TextView) row(activity, "boop").findViewById(R.id.app_info)).getText().toString());

        row(activity, "beep").findViewById(R.id.app_row).performClick();
        // Selecting a saved row offline reports success without any waiting and stores the name
        // without its extension.
        assertEquals("Set Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("beep", prefs.getString("KeyMusicName", null));
    }

    @Test
    public void backReturnsToTheChooser() throws Exception {
        Music_Activity activity = open(true);
        activity.findViewById(R.id.btn_back).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseKeypadImage_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
