/*
 * Keeps a boot count in SharedPreferences and caches it in a static field, which holds -1 until it
 * is first loaded from storage.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

public class BootCounter {

    private static int bootNumber = -1;

    public static int getBootNumber(Context context) {
        if (bootNumber == -1)
            loadBootNumber(context);
        return bootNumber;
    }

    public static void incrementBootNumber(Context context) {
        if (bootNumber == -1)
            loadBootNumber(context);
        SharedPreferences prefs = context.getSharedPreferences("com.opera.boost.bootinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The pre-increment stores the new value. On a fresh install, the load writes 0 and this
        // line writes 1, and commit writes synchronously.
        editor.putInt("bootnumber", ++bootNumber);
        editor.commit();
    }

    private static void loadBootNumber(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.opera.boost.bootinfo", Context.MODE_PRIVATE);
        bootNumber = prefs.getInt("bootnumber", -1);
        // A missing value becomes 0 and is written back, so the stored count exists after the
        // first read.
        if (bootNumber == -1) {
            bootNumber = 0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("bootnumber", bootNumber);
            editor.commit();
        }
    }

}
