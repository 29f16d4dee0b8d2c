/*
 * Lists key-press sounds, plays previews and stores the chosen one as the keyboard's key music.
 * With a network, onCreate builds the list from the keypressmusic assets on a background thread;
 * without one, LoadLocalMusicTask lists the mp3 files already in KeyboardSettings.musicPath. Row
 * actions go through onItemAction: a play request first copies a track to its local path with
 * DownloadMusicTask when it is absent and then plays it, while a row tap copies it and saves its
 * name under "KeyMusicName". One MediaPlayer and one Timer are shared, and adapter positions index
 * musicList.
 */
package com.dravario.powerkeyboard.mykeyboard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.model.MusicDataModel;
import com.dravario.powerkeyboard.utils.ActivityHelper;
import com.dravario.powerkeyboard.utils.AdCounter;
import com.dravario.powerkeyboard.utils.LanguageItem;

import app.keyboard.ui.ItemClickListener;
import app.keyboard.ui.LanguageListAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public class Music_Activity extends AppCompatActivity implements ItemClickListener {
    ItemClickListener listener;
    private ImageView backButton;
    /**
     * Holds LanguageItem rows, and adapter positions index into it. LoadLocalMusicTask replaces it
     * with a new list before the adapter is built.
     */
    private ArrayList musicList = new ArrayList<>();
    /**
     * Booleans, one per row, added only by LoadLocalMusicTask and handed to the adapter together
     * with musicList.
     */
    List downloadedFlags = new ArrayList<>();
    SharedPreferences.Editor prefsEditor;
    private RecyclerView recyclerView;
    private LanguageListAdapter adapter;
    SharedPreferences prefs;
    private ProgressDialog progressDialog;
    /**
     * Fixed in onCreate from the connectivity check; applyOrDownload reads it to decide whether
     * tracks are copied at all.
     */
    boolean noInternet = false;
    /**
     * Filled with one MusicDataModel per asset, alongside musicList.
     */
    private final ArrayList assetMusicList = new ArrayList<>();
    /**
     * Pending stop for the current preview; at most one is scheduled, since startPlaybackTimer
     * cancels the previous timer and stopTimer clears it.
     */
    Timer timer;
    Music_Activity.PlaybackTimerTask playbackTask;
    /**
     * One player for all previews; it is reset before each new source and released only in
     * onDestroy.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();

    @Override
    public void onBackPressed() {
        // Playback and the pending stop are ended before leaving.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
            this.stopTimer();
        }
        Intent intent = new Intent(this, ChooseKeypadImage_Activity.class);
        // An existing chooser is brought back instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        // AdCounter.count cycles from 1 up to maxCount: with maxCount 3, a count of 2 becomes 3
        // and a count of 3 wraps to 1.
        if (AdCounter.count >= AdCounter.maxCount) {
            AdCounter.count = 1;
        } else {
            ++AdCounter.count;
        }

        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_music);
        this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        ((TextView) this.findViewById(R.id.heading)).setTypeface(ResourcesCompat.getFont(this, R.font.eventus_dots_regular));
        this.backButton = this.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Music_Activity.this.onBackPressed();
            }
        });
        this.prefs = this.getSharedPreferences(KeyboardSettings.prefsName, MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();

        this.recyclerView = this.findViewById(R.id.rv);
        this.recyclerView.setNestedScrollingEnabled(true);
        this.listener = this;
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);
        // Tracks are stored under the saved "keymusicpath", or under the Notifications folder in
        // app storage when none is saved.
        KeyboardSettings.musicPath = this.prefs.getString("keymusicpath", this.getFilesDir().getAbsolutePath() + "/Notifications");
        KeyboardSettings.keyMusicName = this.prefs.getString("KeyMusicName", "");
        // The connectivity result picks the list source once: assets when online, local files when
        // offline.
        if (this.isNetworkAvailable()) {
            this.noInternet = false;
            this.loadAssetMusic();
        } else {
            this.noInternet = true;
            (new Music_Activity.LoadLocalMusicTask()).execute();
        }

        ActivityHelper.setupLayout(this, (RelativeLayout) this.findViewById(R.id.mainLayout));
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.stopTimer();
        }
    }

    private void loadAssetMusic() {
        // Asset names are read and the rows built on a new single-thread executor; only the
        // adapter work is posted back to the UI thread. A missing or empty keypressmusic folder
        // leaves the list empty and sets no adapter.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] names = Music_Activity.this.getAssets().list("keypressmusic");
                    if (names != null && names.length > 0) {
                        for (String name : names) {
                            String fullPath = "keypressmusic/" + name;
                            // Names drop the extension, and paths stay relative to the assets
                            // root, which is how DownloadMusicTask opens them when useAssetMusic
                            // is set.
                            Music_Activity.this.assetMusicList.add(new MusicDataModel(AdCounter.getFileName(fullPath, AdCounter.NameFormat.NameWithOutExtensions), fullPath));
                            LanguageItem item = new LanguageItem();
                            item.setPath(fullPath);
                            item.setName(AdCounter.getFileName(fullPath, AdCounter.NameFormat.NameWithOutExtensions));
                            // Asset rows show a duration of "0" because no metadata is read for
                            // them.
                            item.setDuration("0");
                            item.setPlaying(false);
                            Music_Activity.this.musicList.add(item);
                        }

                        Music_Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        // The adapter is created once; on later calls the existing one is set
                        // again.
                        if (Music_Activity.this.adapter == null) {
                            Music_Activity.this.adapter = new LanguageListAdapter(Music_Activity.this, Music_Activity.this.musicList, Music_Activity.this.downloadedFlags);
                            Music_Activity.this.adapter.setListener(Music_Activity.this.listener);
                            Music_Activity.this.recyclerView.setAdapter(Music_Activity.this.adapter);
                        } else {
                            Music_Activity.this.recyclerView.setAdapter(Music_Activity.this.adapter);
                        }
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Offline, nothing is fetched: apply only stores the name and callback is never run. Online,
     * the track is copied to its local path first, and callback runs once the copy has succeeded.
     */
    private void applyOrDownload(int position, boolean apply, Music_Activity.OnMusicSelectedListener callback) {
        // A playing preview is paused before any copy or apply.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
        if (this.noInternet) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            if (apply) {
                this.prefsEditor.putString("KeyMusicName", ((LanguageItem) this.musicList.get(position)).getName());
                if (KeyboardSettings.applyAsync) {
                    this.prefsEditor.apply();
                } else {
                    this.prefsEditor.commit();
                }
                // The static copy is read back from the preferences so it matches what was stored.
                KeyboardSettings.keyMusicName = this.prefs.getString("KeyMusicName", "");
                this.adapter.notifyDataSetChanged();
                Toast.makeText(this.getApplicationContext(), "Set Successfully", Toast.LENGTH_SHORT).show();
            }
        } else if (AdCounter.isInternetAvailable(this)) {
            (new Music_Activity.DownloadMusicTask(position, apply, callback)).execute();
        } else {
            // Online mode checks connectivity again, since it may have dropped after onCreate;
            // without it nothing is copied.
            Toast.makeText(this, "No Internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Marks only the row at position as playing, then loads the source synchronously with prepare
     * and starts it. The stop timer is set from the prepared duration.
     */
    private void playMusic(String path, int position) {
        for (int i = 0; i < this.musicList.size(); i++) {
            ((LanguageItem) this.musicList.get(i)).setPlaying(false);
        }
        ((LanguageItem) this.musicList.get(position)).setPlaying(true);
        this.adapter.notifyDataSetChanged();
        try {
            // reset returns the shared player to its idle state so a new data source can be set,
            // whatever it was doing before.
            this.mediaPlayer.reset();
            this.mediaPlayer.setDataSource(path);
            ((LanguageItem) this.musicList.get(position)).setPlaying(true);
            this.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // A track that cannot be prepared is not started, and its row no longer shows playing.
            ((LanguageItem) this.musicList.get(position)).setPlaying(false);
            this.adapter.notifyDataSetChanged();
            return;
        }

        this.mediaPlayer.setVolume(1.0F, 1.0F);
        this.mediaPlayer.start();
        // Scheduled after prepare and start, so getDuration reflects the loaded track.
        this.startPlaybackTimer();
    }

    /**
     * Cancels the pending stop, if any; with no timer it does nothing.
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

    }

    /**
     * A cancelled Timer cannot schedule again, so a new one is made each time. The stop fires once
     * after the track's duration in milliseconds: a 2500 ms sound is stopped 2.5 seconds after it
     * starts.
     */
    public void startPlaybackTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.timer = new Timer();
        this.playbackTask = new Music_Activity.PlaybackTimerTask();
        this.timer.schedule(this.playbackTask, this.mediaPlayer.getDuration());
    }

    /**
     * Maps a row to musicPath/name.mp3 and creates the folder if needed. Because ".mp3" is removed
     * from the name first, "click" and "click.mp3" both give musicPath/click.mp3.
     */
    public String getLocalMusicPath(int position) {
        File dir = new File(KeyboardSettings.musicPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String name = ((LanguageItem) this.musicList.get(position)).getName().replace(".mp3", "");
        Log.e("Music Path", ">> " + KeyboardSettings.musicPath + "/" + name + ".mp3");
        return KeyboardSettings.musicPath + "/" + name + ".mp3";
    }

    @Override
    public void onItemAction(final int position, View view, String text, boolean checked) {
        // Dispatches on the id of the tapped view; position must be a valid index into musicList.
        switch (view.getId()) {
            // Stop button: ends playback, clears the row's playing mark and cancels the pending
            // stop.
            case R.id.app_btnRemove:
                this.mediaPlayer.stop();
                this.mediaPlayer.reset();
                ((LanguageItem) this.musicList.get(position)).setPlaying(false);
                this.stopTimer();
                this.adapter.notifyDataSetChanged();
                break;
            // Play button: a track with no local copy is copied first and played only from the
            // callback, after the copy has succeeded; an existing copy plays at once.
            case R.id.app_add:
                final File file = new File(this.getLocalMusicPath(position));
                if (!file.exists()) {
                    this.applyOrDownload(position, false, new Music_Activity.OnMusicSelectedListener() {
                        @Override
                        public void onFinished() {
                            Music_Activity.this.playMusic(file.getAbsolutePath(), position);
                        }
                    });
                } else {
                    this.playMusic(file.getAbsolutePath(), position);
                }
                break;
            case R.id.ll1:
                this.adapter.notifyDataSetChanged();
                break;
            // Row tap: copies and applies the track; the empty callback means nothing is played
            // afterwards.
            case R.id.app_row:
                this.applyOrDownload(position, true, new Music_Activity.OnMusicSelectedListener() {
                    @Override
                    public void onFinished() {
                    }
                });
        }

    }

    /**
     * Runs on the Timer thread when a preview's time is up, so the player and the views are
     * touched only from the runnable posted to the UI thread.
     */
    class PlaybackTimerTask extends TimerTask {
        @Override
        public void run() {
            Music_Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Music_Activity.this.mediaPlayer.stop();
                    Music_Activity.this.mediaPlayer.reset();
                    for (int i = 0; i < Music_Activity.this.musicList.size(); ++i) {
                        ((LanguageItem) Music_Activity.this.musicList.get(i)).setPlaying(false);
                    }

                    Music_Activity.this.adapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Called on the UI thread after a successful copy, once any apply step has run.
     */
    public interface OnMusicSelectedListener {
        void onFinished();
    }

    /**
     * Offline list source: reads each mp3 in musicPath and takes its duration from the file's
     * metadata.
     */
    class LoadLocalMusicTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            String path = KeyboardSettings.musicPath;
            // A new list replaces the old one here, on the worker thread, before onPostExecute
            // builds the adapter from it.
            Music_Activity.this.musicList = new ArrayList<>();
            File dir = new File(path);
            if (dir.exists()) {
                // Only names ending in "mp3" become rows; other files are skipped.
                for (String fileName : dir.list()) {
                    File musicFile = new File(dir.getPath() + "/" + fileName);
                    if (musicFile.getName().endsWith("mp3")) {
                        LanguageItem item = new LanguageItem();
                        item.setPath(musicFile.getPath());
                        item.setName(musicFile.getName().replace(".mp3", ""));
                        Uri uri = Uri.fromFile(musicFile);
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(Music_Activity.this, uri);
                        // The duration is in milliseconds. A file without it shows 0:00.
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        item.setDuration(AdCounter.formatDuration(duration == null ? 0 : Integer.parseInt(duration)));
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        item.setPlaying(false);
                        // For a file named x.mp3 this rebuilds its own path, so the flag is true;
                        // a name ending in mp3 without the dot, such as xmp3, looks for xmp3.mp3
                        // and gets false.
                        String localPath = KeyboardSettings.musicPath + "/" + item.getName() + ".mp3";
                        if ((new File(localPath)).exists()) {
                            Music_Activity.this.downloadedFlags.add(true);
                        } else {
                            Music_Activity.this.downloadedFlags.add(false);
                        }

                        Music_Activity.this.musicList.add(item);
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // An empty list, including one from a missing folder, shows a message instead of
            // setting an adapter.
            if (!Music_Activity.this.musicList.isEmpty()) {
                if (Music_Activity.this.adapter == null) {
                    Music_Activity.this.adapter = new LanguageListAdapter(Music_Activity.this, Music_Activity.this.musicList, Music_Activity.this.downloadedFlags);
                    Music_Activity.this.adapter.setListener(Music_Activity.this.listener);
                    Music_Activity.this.recyclerView.setAdapter(Music_Activity.this.adapter);
                } else {
                    Music_Activity.this.recyclerView.setAdapter(Music_Activity.this.adapter);
                }
            } else {
                Toast.makeText(Music_Activity.this, "No Internet Conection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies one track to getLocalMusicPath(position), from assets or from a URL, behind a
     * non-cancelable dialog. The result is null on success or the exception that stopped the copy.
     */
    private class DownloadMusicTask extends AsyncTask<Object, Integer, Object> {
        private ProgressDialog progressDialog;
        private final int position;
        private final boolean applyAfter;
        private final OnMusicSelectedListener callback;

        public DownloadMusicTask(int position, boolean applyAfter, OnMusicSelectedListener callback) {
            this.position = position;
            this.callback = callback;
            this.applyAfter = applyAfter;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            int contentLength = 0;

            InputStream input = null;
            OutputStream output = null;
            String outputPath = null;

            try {
                // With useAssetMusic the row's path is read as an asset name; otherwise it is a
                // URL, and one connection reads the length before the stream is opened.
                if (KeyboardSettings.useAssetMusic) {
                    input = Music_Activity.this.getAssets().open(((LanguageItem) Music_Activity.this.musicList.get(this.position)).getPath());
                } else {
                    URL url = new URL(((LanguageItem) Music_Activity.this.musicList.get(this.position)).getPath());
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    contentLength = connection.getContentLength();
                    Log.e("lenghtOfFile ", " " + contentLength);
                    input = new BufferedInputStream(url.openStream());
                }

                outputPath = Music_Activity.this.getLocalMusicPath(this.position);
                output = new FileOutputStream(outputPath);
                byte[] buffer = new byte[1024];
                long total = 0L;

                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Progress is published only when the length is known: for 512000 bytes,
                    // 256000 copied gives 50. Asset copies leave the length at 0 and publish none.
                    if (contentLength > 0) {
                        this.publishProgress((int) (100L * total / contentLength));
                    }

                    output.write(buffer, 0, read);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The streams are closed and a partial copy is removed, so it is not played or
                // listed later.
                try {
                    if (input != null) {
                        input.close();
                    }
                    // The file is deleted only if it was opened, which also means outputPath was
                    // set.
                    if (output != null) {
                        output.close();
                        new File(outputPath).delete();
                    }
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            // A failed copy (doInBackground returns its exception) applies and plays nothing.
            if (o != null) {
                Toast.makeText(Music_Activity.this, "Download failed", Toast.LENGTH_SHORT).show();
                return;
            }

            // Applying follows the offline branch of applyOrDownload: the name is stored, read
            // back into KeyboardSettings, and the rows are refreshed.
            if (this.applyAfter) {
                Music_Activity.this.prefsEditor.putString("KeyMusicName", ((LanguageItem) Music_Activity.this.musicList.get(this.position)).getName());
                Log.e("NAmes:-", "" + ((LanguageItem) Music_Activity.this.musicList.get(this.position)).getName());
                if (KeyboardSettings.applyAsync) {
                    Music_Activity.this.prefsEditor.apply();
                } else {
                    Music_Activity.this.prefsEditor.commit();
                }
                KeyboardSettings.keyMusicName = Music_Activity.this.prefs.getString("KeyMusicName", "");
                Music_Activity.this.adapter.notifyDataSetChanged();
                Toast.makeText(Music_Activity.this.getApplicationContext(), "Set Successfully", Toast.LENGTH_SHORT).show();
            }

            // The callback runs after every successful copy, whether or not it was applied.
            this.callback.onFinished();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(Music_Activity.this);
            // The message tells an apply apart from a preview copy.
            if (this.applyAfter) {
                this.progressDialog.setMessage("Applying Key Music!!");
            } else {
                this.progressDialog.setMessage("Loading music...");
            }

            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }
    }
}
