/*
 * Lazily creates one shared instance, choosing a StrictModeHelper on Gingerbread and later and
 * this base class otherwise.
 */
package com.opera.max.util;

import android.os.Build;

public class PlatformCompat {

    private static PlatformCompat instance = null;

    public static PlatformCompat getInstance() {
        if (instance == null) {
            instance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    ? new StrictModeHelper()
                    : new PlatformCompat();
        }
        return instance;
    }

    /**
     * The base version ignores the flag.
     */
    public void setEnabled(boolean enable) {
    }

}
