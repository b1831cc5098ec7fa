/*
 * Deletes a file, or a directory together with its contents depth first, given a path string. An
 * empty path or a path that does not exist counts as success.
 */
package com.drarino.ad.client;

import android.text.TextUtils;

import java.io.File;

final class FileUtils {

    /**
     * Only the final delete decides a directory's result. A child that could not be deleted shows
     * up as false only because the directory is then not empty.
     */
    static boolean deleteRecursively(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }

        File file = new File(path);
        if (file.exists()) {
            if (file.isFile()) {
                return file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File subFile : files) {
                    if (subFile.isFile()) {
                        subFile.delete();
                    } else if (subFile.isDirectory()) {
                        deleteRecursively(subFile.getAbsolutePath());
                    }
                }
                return file.delete();
            } else {
                // The path exists but is neither a regular file nor a directory.
                return false;
            }
        }

        return true;
    }

}
