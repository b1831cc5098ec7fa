/*
 * Remembers when each named task last ran, in private shared preferences, so work can be limited
 * to once per chosen duration.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

public class RunInterval {

    private enum Key {
        LAST_RUN_TIMESTAMP
    }

    private static RunInterval instance = null;

    public static synchronized RunInterval getInstance() {
        if (instance == null) {
            instance = new RunInterval();
        }
        return instance;
    }

    private final SharedPreferences prefs;

    protected RunInterval() {
        prefs = BoostApplication.getAppContext().getSharedPreferences(getClass().getName(),
                Context.MODE_PRIVATE);
    }

    public boolean isIntervalElapsed(String name, long durationMillis) {
        boolean result = false;
        long millis = System.currentTimeMillis();
        // Each name maps to its own key, prefixed by the enum constant's name.
        String key = Key.LAST_RUN_TIMESTAMP.name() + name;

        // An absent key reads as 0, so the first check for a name passes; a failed check leaves
        // the old stamp, so the interval counts from the last pass.
        if (millis - prefs.getLong(key, 0) >= durationMillis) {
            prefs.edit().putLong(key, millis).apply();
            result = true;
        }

        return result;
    }
}
