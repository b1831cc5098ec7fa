package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

/**
 * A named set of the app's shared preferences. Values set with setString and setBoolean are
 * written at once; setLong can instead hold its value back until commitEdits.
 */
public class PrefsStore {
    private final SharedPreferences prefs;
    /**
     * Created by the first held setLong and dropped by commitEdits; guarded by this object's lock.
     */
    private SharedPreferences.Editor pendingEdits;

    public PrefsStore(String name) {
        prefs = BoostApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setString(String key, String value) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putString(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * With async the value is written at once in the background; otherwise it waits, with any
     * other held edits, for commitEdits.
     */
    public synchronized void setLong(String key, long value, boolean async) {
        if (async) {
            prefs.edit().putLong(key, value).apply();
        } else {
            // One editor collects every held value, so commitEdits writes them together.
            if (pendingEdits == null) {
                pendingEdits = prefs.edit();
            }
            pendingEdits.putLong(key, value);
        }
    }

    /** Writes the held edits, synchronously. */
    public synchronized void commitEdits() {
        if (pendingEdits != null) {
            // commit() blocks the calling thread until the disk write ends.
            pendingEdits.commit();
            // The next held setLong starts a fresh editor.
            pendingEdits = null;
        }
    }
}
