/*
 * Resolves and creates the app's data directory once per process and offers small file helpers.
 * resolveDataDir() uses internal files storage when asked or when external storage is not mounted.
 * Otherwise it uses a folder named after the package under the external root. It caches the path
 * and makes sure a directory exists there.
 */
package com.opera.max.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    private static String cachedDataDir;

    public static synchronized String getDataDir(Context context) {
        return resolveDataDir(context, true);
    }

    public static synchronized String resolveDataDir(Context context, boolean internal) {
        String externalPath;
        File externalDir;
        // Once cached, the path is returned whatever internal says, so the first call decides
        // between internal and external storage.
        if (cachedDataDir != null) {
            return cachedDataDir;
        }
        if (internal || !isExternalMounted()) {
            externalPath = context.getFilesDir().getAbsolutePath();
        } else {
            externalPath = getExternalRoot() + "/" + context.getPackageName();
        }
        cachedDataDir = externalPath;
        externalDir = new File(cachedDataDir);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        } else if (!externalDir.isDirectory()) {
            externalDir.delete();
            externalDir.mkdirs();
        }
        return cachedDataDir;
    }

    public static boolean isExternalMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public static String getExternalRoot() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static boolean renameFile(String fullFromPath, String fullToPath) {
        return new File(fullFromPath).renameTo(new File(fullToPath));
    }

    public static String getFileNameFromPath(String path) {
        // Without a slash, lastIndexOf gives -1, so the whole path is returned.
        return path.substring(path.lastIndexOf("/") + 1);
    }
}
