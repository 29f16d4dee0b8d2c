package files;

import java.io.File;

public class FileUtils {
    /** Deletes a file, or a folder with everything under it. */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
