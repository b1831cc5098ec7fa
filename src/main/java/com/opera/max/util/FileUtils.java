package com.opera.max.util;

import android.content.Context;

import java.io.File;

/**
 * Files that the app keeps in its private storage.
 */
public class FileUtils {

    /**
     * The directory that holds the app's downloaded files: the private files directory, where
     * Context.openFileOutput writes them.
     */
    public static String getCacheDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** A file name made from a whole URL: every character but letters, digits, '.' and '-' becomes '_'. */
    public static String toFileName(String url) {
        return url.replaceAll("[^A-Za-z0-9.\\-]", "_");
    }

    public static boolean fileExists(String path) {
        return new File(path).isFile();
    }

    /** Renames the file, replacing any file already at the target; false if that fails. */
    public static boolean moveFile(String fromPath, String toPath) {
        File target = new File(toPath);
        if (target.exists() && !target.delete()) {
            return false;
        }
        return new File(fromPath).renameTo(target);
    }
}
