// Stand-in for com.opera.eternity.ProcessGuard of the keep-alive library (not served by any
// registry). The library's native watchdog cannot be had, so this plain stand-in guards nothing.
package com.opera.eternity;

import android.content.Context;

public class ProcessGuard {
    private static ProcessGuard sInstance;

    public static synchronized ProcessGuard getInstance() {
        if (sInstance == null) {
            sInstance = new ProcessGuard();
        }
        return sInstance;
    }

    /** Takes the guard's configuration; without the native watchdog there is nothing to start. */
    public void init(Context context, AppConfig config) {
    }
}
