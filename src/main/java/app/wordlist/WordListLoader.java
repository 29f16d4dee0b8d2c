/*
 * Background task that fills the shared KeyboardSettings.wordList from a text file, one entry per
 * line. onPreExecute clears the list on the UI thread. doInBackground hands the first file to
 * runLoad and loadWords, which record "failed" in loadStatus on any exception. onPostExecute
 * removes duplicates and sets KeyboardSettings.wordListLoaded from that status. The raw AsyncTask
 * type means parameters and results pass as Object and are cast back.
 */
package app.wordlist;

import android.content.Context;
import android.os.AsyncTask;

import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractCollection;
import java.util.HashSet;

public class WordListLoader extends AsyncTask {

    Context context;

    /**
     * Starts as "load" and becomes "failed" only when reading throws; runLoad returns it as the
     * task result.
     */
    private String loadStatus = "load";

    public WordListLoader(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        KeyboardSettings.wordList.clear();
    }

    public void loadWords(File path) {
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(path);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    inputStream));
            String text;
            // The list is cleared again on the worker thread; reloadWordList may then run before
            // the file's lines are appended after whatever it leaves.
            KeyboardSettings.wordList.clear();
            if (KeyboardSettings.shouldReloadWordList()) {
                KeyboardSettings.reloadWordList(context);
            }
            while ((text = bufferedReader.readLine()) != null) {
                // Each line is added unchanged, including empty lines.
                KeyboardSettings.wordList.add(text);
            }
            bufferedReader.close();
            inputStream.close();
        } catch (Exception e) {
            // Lines added before the exception stay in the list; only the status records the
            // failure.
            loadStatus = "failed";
        }
    }

    protected String runLoad(File... path) {
        // Only the first file is read; an empty array makes this index throw.
        loadWords(path[0]);
        return loadStatus;
    }

    protected void deduplicateWords(String status) {
        try {
            // HashSet drops duplicates but not insertion order, so the list afterwards follows the
            // set's iteration order.
            AbstractCollection<String> set = new HashSet<>();
            set.addAll(KeyboardSettings.wordList);
            KeyboardSettings.wordList.clear();
            KeyboardSettings.wordList.addAll(set);
        } catch (Exception ignored) {
        }
        // Set even when deduplication threw, so the flag does not guarantee a deduplicated list.
        // A file that could not be read leaves it unset.
        KeyboardSettings.wordListLoaded = "load".equals(status);
    }

    protected void reportProgress(String... values) {
    }

    protected Object doInBackground(Object[] params) {
        // The cast needs the caller to pass a File[] itself to execute. Separate File arguments
        // arrive packed in an Object[], which this cast rejects.
        return this.runLoad((File[]) params);
    }

    protected void onPostExecute(Object result) {
        this.deduplicateWords((String) result);
    }

    protected void onProgressUpdate(Object[] values) {
        this.reportProgress((String[]) values);
    }

}
