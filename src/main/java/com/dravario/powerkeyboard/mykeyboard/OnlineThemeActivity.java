/*
 * Shows a one-column list of themes built from paired asset images. A tap saves the choice to
 * shared preferences and static KeyboardSettings, then either refreshes the keyboard at once when
 * the theme's folder already exists, or fetches a zip for it. DownloadThemeTask writes the zip to
 * downloadPath and, on success, calls applyTheme. applyTheme starts UnzipThemeTask, which expands
 * the zip into extractDir, runs ThemeInstaller, records the theme name and refreshes the keyboard.
 * All three share the downloadPath, extractDir, themeName and progressDialog fields, which
 * onItemAction sets before starting a download, so they must not change while a theme is in
 * flight.
 */
package com.dravario.powerkeyboard.mykeyboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.keyboardmain.KeyboardStateHelper;
import com.dravario.powerkeyboard.keyboardmain.ThemeNameRegistry;
import com.dravario.powerkeyboard.utils.ActivityHelper;
import com.dravario.powerkeyboard.utils.AdCounter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.keyboard.ui.ItemClickListener;
import app.keyboard.ui.ThemeListAdapter;

import files.FileUtils;

import themes.ThemeInstaller;
import themes.ThemeItem;

public class OnlineThemeActivity extends AppCompatActivity implements ItemClickListener {
    /**
     * Assigned in onCreate to the most recently created instance of this activity.
     */
    public static OnlineThemeActivity instance;


    /**
     * Position of the theme whose download was last started from onItemAction.
     */
    int selectedIndex = 0;
    /**
     * Starts as the theme root and is replaced in onItemAction by the full zip path, e.g. position
     * 4 gives root + "temp/theme4.zip". Both tasks read this field directly.
     */
    String downloadPath = KeyboardSettings.themeRootDir;
    /**
     * Replaced in onItemAction by the online theme package directory plus "/", and used as the
     * destination for every extracted zip entry.
     */
    String extractDir = KeyboardSettings.themeRootDir;
    int screenHeight, screenWidth;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    ThemeListAdapter themeAdapter;
    TextView titleView;
    ImageView backButton;
    /**
     * Raw list of ThemeItem objects, filled on a background thread in loadThemes and indexed by
     * the adapter position.
     */
    ArrayList themeItems = new ArrayList();
    String themeName = "";
    private ProgressDialog progressDialog;
    private String prefsName = KeyboardSettings.prefsName;
    int currentThemeIndex = 0;
    RecyclerView themeRecyclerView;
    /**
     * Parallel to themeItems, one Boolean per theme: false marks the applied theme and true every
     * other one.
     */
    private List selectedStates = new ArrayList();
    /**
     * Read from the "isfromkeyboard" intent extra; when false, back navigation opens
     * ChooseKeypadImage_Activity before finishing.
     */
    private boolean fromKeyboard = false;

    /**
     * Must run after setContentView because it looks up views in the inflated layout. A
     * GridLayoutManager with a span of 1 lays the themes out as a single column.
     */
    private void initViews() {
        titleView = findViewById(R.id.title);
        backButton = findViewById(R.id.back);

        Typeface typeface = ResourcesCompat.getFont(this, R.font.orbitron);
        titleView.setTypeface(typeface);

        themeRecyclerView = findViewById(R.id.theme_recycler_view);
        themeRecyclerView.setNestedScrollingEnabled(true);
        themeRecyclerView.setLayoutManager(new GridLayoutManager(this,  1));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Has an empty body, so the calls to it after a theme is applied have no effect.
     */
    private void refreshThemeState() {
    }

    /**
     * Lists the "backgrounds" and "buttons" asset folders on a single-thread executor and pairs
     * the i-th background with the i-th button by list order. It names each theme after the
     * background file without its extension. prefs must already be set, because the worker thread
     * reads the stored selection index. Example: with three backgrounds, onlineThemeSelected true
     * and a stored index of 2, selectedStates becomes [true, true, false].
     */
    private void loadThemes() {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            try {
                String[] backgroundFiles = getAssets().list("backgrounds");
                String[] buttonFiles = getAssets().list("buttons");

                // If either folder is missing or empty, no adapter is ever attached and the list
                // stays blank.
                if (backgroundFiles != null && backgroundFiles.length > 0 &&
                        buttonFiles != null && buttonFiles.length > 0) {

                    for (int i = 0; i < backgroundFiles.length; i++) {
                        String bgPath = "backgrounds/" + backgroundFiles[i];
                        // The button image is taken from the same index as the background, so the
                        // pairing depends only on the order of the two listings.
                        String buttonPath = "buttons/" + buttonFiles[i];

                        ThemeItem themeItem = new ThemeItem(
                                AdCounter.getFileName(backgroundFiles[i],
                                        AdCounter.NameFormat.NameWithOutExtensions),
                                bgPath,
                                buttonPath
                        );

                        themeItems.add(themeItem);
                        // When no online theme has been chosen yet, every entry is marked true, so
                        // nothing shows as applied.
                        if (KeyboardSettings.onlineThemeSelected) {
                            if (i == prefs.getInt("selectedThemeNoOnline", 0)) {
                                selectedStates.add(false);
                            } else {
                                selectedStates.add(true);
                            }
                        } else {
                            selectedStates.add(true);
                        }
                    }

                    // The adapter is created and attached on the UI thread, because RecyclerView
                    // may only be touched there.
                    runOnUiThread(() -> {
                        themeAdapter = new ThemeListAdapter(this, themeItems, selectedStates);
                        themeAdapter.setListener(this);
                        themeRecyclerView.setAdapter(themeAdapter);
                        themeRecyclerView.setEnabled(true);
                    });
                }

            } catch (IOException e) {
                // When an asset listing fails, the stack trace is printed and the list stays
                // empty.
                e.printStackTrace();
                runOnUiThread(() -> {
                });
            }
        });
        // shutdown lets the already queued task finish, then stops the thread instead of keeping
        // it alive.
        executor.shutdown();
    }

    /**
     * Shows a non-cancelable spinner, then starts UnzipThemeTask. unzipTheme reads the
     * downloadPath and extractDir fields, not the arrays passed here, so onItemAction must have
     * set both paths already. It is called from onDownloadFinished once the zip has been written.
     */
    public void applyTheme(int index) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Applying Theme...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();


        if (KeyboardSettings.applyAsync) {
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks; plain execute
            // queues it on the default serial executor.
            new UnzipThemeTask(index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            new UnzipThemeTask(index).execute(new String[]{downloadPath, extractDir});
        }

    }

    /**
     * Acts only on taps on the theme_overlay view. It stores the selection and resets the color,
     * photo and transparency preferences to defaults, then reloads the matching static
     * KeyboardSettings fields from prefs. Both commit and apply update the in-memory preferences
     * at once, so the reads that follow see the new values either way.
     */
    @Override
    public void onItemAction(int position, View view, String itemName, boolean isSelected) {
        if (view.getId() == R.id.theme_overlay) {

            KeyboardSettings.themeChanged = true;
            prefsEditor.putBoolean("onlineThemeSelected", true);
            prefsEditor.putInt("selectedThemeNoOnline", position);
            prefsEditor.putString("onlineSelectedThemePackageName", KeyboardSettings.themeRootDir + KeyboardSettings.themesSubDir);
            prefsEditor.putBoolean("isColorCodeChange", false);
            prefsEditor.putBoolean("isSelectedAll", false);
            prefsEditor.putInt("KeyTrans", 255);
            prefsEditor.putInt("transparentTopbg", 255);
            prefsEditor.putBoolean("isPhotoSet", false);
            prefsEditor.putBoolean("isLandScapePhotoSet", false);
            prefsEditor.putBoolean("ispotraitbgcolorchange", false);
            prefsEditor.putBoolean("islandscapebgcolorchange", false);
            if (KeyboardSettings.applyAsync) {
                prefsEditor.apply();
            } else {
                prefsEditor.commit();
            }

            KeyboardSettings.isPhotoSet = false;
            KeyboardSettings.isLandscapePhotoSet = false;
            // Reads back the value just stored, so isColorCodeChanged ends up false and
            // onlineThemeNo equals position.
            KeyboardSettings.isColorCodeChanged = prefs.getBoolean("isColorCodeChange", false);
            KeyboardSettings.keyTransparency = 255;
            KeyboardSettings.topBgTransparency = 255;
            KeyboardSettings.onlineThemePackageName = prefs.getString("onlineSelectedThemePackageName", "");
            KeyboardSettings.onlineThemeNo = prefs.getInt("selectedThemeNoOnline", 0);
            KeyboardSettings.onlineThemeSelected = prefs.getBoolean("onlineThemeSelected", false);


            // Flips the first false entry (the previously applied theme) back to true before
            // marking the tapped one. If the tapped theme was already applied, it goes true and
            // then false again.
            for (int i = 0; i < selectedStates.size(); i++) {
                if (!(boolean) selectedStates.get(i)) {
                    selectedStates.set(i, true); // Deselect
                    break;
                }
            }

            // Now select the clicked item
            selectedStates.set(position, false);

            themeAdapter.refreshList();





            // Whether this folder exists decides the path: a missing folder triggers a download,
            // and an existing one is applied at once.
            File themeDir = new File(KeyboardSettings.themeRootDir + KeyboardSettings.themesSubDir + "/" + ((ThemeItem) themeItems.get(position)).name);


            if (!themeDir.exists()) {
                // If creating the root directory throws, the root falls back to the app's internal
                // files directory plus fallbackDirSuffix, and creation is retried there.
                try {
                    File rootDir = new File(KeyboardSettings.themeRootDir);
                    if (!rootDir.exists()) {
                        rootDir.mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    KeyboardSettings.themeRootDir = getFilesDir().getAbsolutePath() + KeyboardSettings.fallbackDirSuffix;
                    File rootDir = new File(KeyboardSettings.themeRootDir);
                    if (!rootDir.exists()) {
                        rootDir.mkdirs();
                    }
                }

                // Example: tapping position 4 sets downloadPath to root + "temp/theme4.zip" and
                // extractDir to onlineThemePackageName + "/".
                downloadPath = KeyboardSettings.themeRootDir;
                extractDir = KeyboardSettings.onlineThemePackageName + "/";
                themeName = ((ThemeItem) themeItems.get(position)).name;
                String themeUrl = ((ThemeItem) themeItems.get(position)).sourcePath;
                downloadPath += "temp/theme" + position + ".zip";
                File f1 = new File(downloadPath + "temp");
                if (!f1.exists()) {
                    f1.mkdirs();
                }

                // The theme folder is created before the download. Both failure paths delete it
                // again with File.delete, which removes only an empty directory, so the next tap
                // downloads the theme again.
                File f = new File(extractDir + themeName);
                if (!f.exists()) {
                    f.mkdirs();
                }

                selectedIndex = position;
                DownloadThemeTask downloadTheme = new DownloadThemeTask(themeUrl, position);
                // The task's field values (url, index) are fixed at construction; the shared path
                // fields set above are read when it runs.
                if (KeyboardSettings.applyAsync) {
                    downloadTheme.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    downloadTheme.execute(new String[0]);
                }
            } else {
                // The theme is already on disk, so the keyboard refreshes right away.
                // AdCounter.count wraps back to 1 once it reaches maxCount; with maxCount 3 it
                // goes 1, 2, 3, 1.
                KeyboardSettings.refreshKeyboardTheme(this);

                KeyboardSettings.pendingThemeIndex = -1;
                Toast.makeText(this, "Theme Applied!", Toast.LENGTH_SHORT).show();
                if (AdCounter.count >= AdCounter.maxCount) {
                    refreshThemeState();
                    AdCounter.count = 1;
                } else {
                    AdCounter.count++;
                }
            }
        }
    }

    /**
     * Opens ChooseKeypadImage_Activity first unless the screen was launched from the keyboard. In
     * both cases it advances AdCounter with the same wrap rule and finishes.
     */
    @Override
    public void onBackPressed() {

        if (!fromKeyboard) {
                Intent i = new Intent(getApplicationContext(), ChooseKeypadImage_Activity.class);
                startActivity(i);
        }
        if (AdCounter.count >= AdCounter.maxCount) {
            AdCounter.count = 1;
        } else {
            AdCounter.count++;
        }
        finish();
    }

    /**
     * The order matters. setContentView runs before initViews so the views exist. prefs and
     * onlineThemeSelected are set before loadThemes, because its worker thread reads both to build
     * selectedStates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.onlinethemelistactivity);
        getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        if (getIntent().getExtras() != null) {
            fromKeyboard = getIntent().getBooleanExtra("isfromkeyboard", false);
        }

        instance = this;


        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        KeyboardSettings.onlineThemeSelected = prefs.getBoolean("onlineThemeSelected", false);
        initViews();
        loadThemes();
        ActivityHelper.loadBanner(this, (RelativeLayout) findViewById(R.id.banner_container));

    }

    /**
     * Copies a theme zip from an asset or a URL into downloadPath and shows a horizontal progress
     * dialog. The outcome is kept in the status field, because downloadTheme always returns null.
     * onPostExecute runs on the UI thread and either applies the theme or cleans up.
     */
    class DownloadThemeTask extends AsyncTask {
        String status = "";
        String url;
        private int themeIndex;

        public DownloadThemeTask(String url, int index) {
            Log.e("url==>", "" + url);
            this.url = url;
            this.themeIndex = index;
        }

        /**
         * When useAssetThemes is set, url is opened as an asset path and fileLength stays 0, so no
         * progress is published. Otherwise the length comes from the connection, and a value of -1
         * for an unknown length also suppresses progress.
         */
        protected String downloadTheme(String... params) {
            try {
                InputStream inputStream;
                int fileLength = 0;

                Log.e("URL For Download=>", "" + url);
                if (KeyboardSettings.useAssetThemes) {
                    inputStream = getAssets().open(url);
                } else {
                    URL url = new URL(this.url);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // getting file length
                    fileLength = connection.getContentLength();

                    // The bytes are read through url.openStream(); the earlier connection only
                    // supplies the content length.
                    inputStream = new BufferedInputStream(url.openStream());

                }
                OutputStream fileOutputStream = new FileOutputStream(downloadPath);
                byte[] buffer = new byte[1024];
                long total = 0;
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    total += read;
                    if (fileLength > 0) {
                        // The product is computed as a long before dividing. Example: 512 bytes of
                        // 2048 gives 100 * 512 / 2048 = 25.
                        publishProgress(new String[]{"" + (int) ((100 * total) / fileLength)});
                    }
                    fileOutputStream.write(buffer, 0, read);


                    // If the keyboard is no longer active, the dialog is dismissed, the partial zip
                    // is deleted and the download stops as failed.
                    boolean isActive = KeyboardStateHelper.getInstance(OnlineThemeActivity.this).isActive(OnlineThemeActivity.this);
                    if (!isActive) {
                        progressDialog.dismiss();
                        try {
                            File partialZip = new File(downloadPath);
                            if (partialZip.exists()) {
                                partialZip.delete();
                            }

                        } catch (Exception e) {

                        }
                        fileOutputStream.close();
                        inputStream.close();
                        status = "false";
                        return null;
                    }
                }
                fileOutputStream.close();
                inputStream.close();
                // Set only after both streams close. A stopped download or any exception sets
                // "false" instead.
                status = "true";
            } catch (Exception e) {
                e.printStackTrace();
                status = "false";
                return null;
            }

            return null;
        }

        protected void onDownloadFinished(String result) {
            try {
                // A failure to dismiss the dialog is ignored, so the status check below still
                // runs.
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            // On success applyTheme shows a new spinner and unpacks the zip. On failure the temp
            // zip and the theme's folder are removed.
            if (status.equalsIgnoreCase("true")) {
                applyTheme(themeIndex);

            } else {
            try {
                File theme = new File(downloadPath);
                if (theme.exists()) {
                    theme.delete();
                }
                // File.delete removes the theme directory only if it is empty.
                new File(extractDir + themeName).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            }

        }

        /**
         * values[0] is the percentage string built in downloadTheme.
         */
        protected void updateProgress(String... values) {
            Log.d("ANDRO_ASYNC", values[0]);
            // values[0] must parse as an integer, which holds for the percentages built in
            // downloadTheme.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Callers pass a String[] as the varargs array, so the cast to String[] holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return downloadTheme((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadFinished((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(OnlineThemeActivity.this);
            progressDialog.setMessage("Downloading " + themeName + " Theme...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress receives a String[], so the cast holds.
            updateProgress((String[]) values);
        }
    }

    /**
     * Expands the zip at downloadPath into extractDir entry by entry, then runs ThemeInstaller. A
     * Boolean result reports success to onUnzipFinished on the UI thread.
     */
    private class UnzipThemeTask extends AsyncTask {
        private int themeIndex;

        public UnzipThemeTask(int index) {
            themeIndex = index;
        }

        /**
         * Does nothing if the directory exists. If mkdirs fails it throws a RuntimeException,
         * which unzipTheme's catch turns into a false result.
         */
        private void ensureDirectory(File file) {
            if (file.exists()) {
                return;
            }
            if (!file.mkdirs()) {
                throw new RuntimeException("Can not create dir " + file);
            }
        }

        /**
         * Resolves canonical paths and rejects any entry that would land outside destinationDir,
         * such as "../x". The trailing separator stops a base of "/a/b" from accepting
         * "/a/bc/file". The returned File keeps the non-canonical form.
         */
        private File entryFile(String destinationDir, String entryName) throws IOException {
            File base = new File(destinationDir).getCanonicalFile();
            File target = new File(base, entryName).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
                throw new IOException("Zip entry outside target dir: " + entryName);
            }
            return new File(destinationDir, entryName);
        }

        /**
         * Directory entries only get their folder created. For file entries, the parent folder is
         * created first when missing; both go through entryFile's containment check, whose
         * IOException aborts the whole unzip.
         */
        private void extractEntry(ZipFile zipFile, ZipEntry zipEntry, String destinationDir) throws IOException {
            if (zipEntry.isDirectory()) {
                ensureDirectory(entryFile(destinationDir, zipEntry.getName()));
                return;
            }

            File file = entryFile(destinationDir, zipEntry.getName());
            if (!file.getParentFile().exists()) {
                ensureDirectory(file.getParentFile());
            }
            InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        }

        /**
         * The params are ignored; the zip path and destination come from the activity fields. Any
         * exception, including a rejected entry, returns false. try-with-resources closes the
         * ZipFile on both outcomes.
         */
        protected Boolean unzipTheme(String... params) {
            File zipFile = new File(downloadPath);


            try (ZipFile zip = new ZipFile(zipFile)) {

                Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
                while (zipFileEntries.hasMoreElements()) {
                    ZipEntry entry = zipFileEntries.nextElement();
                    extractEntry(zip, entry, extractDir);
                }
                Log.e("unzipLocation=>", "" + extractDir);
                // ThemeInstaller runs only after every entry has been processed, and receives the
                // same zip path and extraction directory.
                new ThemeInstaller(downloadPath, extractDir).install();

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * A false result dismisses the dialog and removes the theme's folder, so the next tap
         * downloads it again.
         */
        protected void onUnzipFinished(Boolean success) {
            // Success deletes the zip's parent temp folder, refreshes the keyboard, adds themeName
            // to the registry and saves the whole registry under "allthemeName".
            if (success) {
                try {
                    // Delete temp zip file
                    File tempZip = new File(downloadPath);
                    if (tempZip.exists()) {
                        FileUtils.deleteRecursively(new File(tempZip.getParent())); // deletes the entire /temp/ directory
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                KeyboardSettings.pendingThemeIndex = -1;
                KeyboardSettings.refreshKeyboardTheme(OnlineThemeActivity.this);
                // The contains check keeps a theme name from being listed twice in the registry.
                if (!ThemeNameRegistry.allThemeNames.contains(themeName)) {
                    ThemeNameRegistry.allThemeNames.add(themeName);
                }
                refreshThemeState();
                Toast.makeText(OnlineThemeActivity.this, "Downloaded Successfully ", Toast.LENGTH_SHORT).show();
                // The registry is copied into a new HashSet and that set is what gets stored.
                Set<String> setThemes = new HashSet<>();
                setThemes.addAll(ThemeNameRegistry.allThemeNames);
                prefsEditor.putStringSet("allthemeName", setThemes);
                if (KeyboardSettings.applyAsync)
                    prefsEditor.apply();
                else
                    prefsEditor.commit();

                // The Handler is bound to the UI thread's looper, where onPostExecute runs. It
                // dismisses the spinner after 1000 ms so it stays up briefly after the toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                    }
                }, 1000);


            } else {
                progressDialog.dismiss();
                new File(extractDir + themeName).delete();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // applyTheme passes a String[], so the cast to String[] holds.
            return unzipTheme((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUnzipFinished((Boolean) result);
        }
    }


}
