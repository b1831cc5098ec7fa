/*
 * Treats the device as rooted when an executable su file exists in one of a fixed set of
 * directories or a package from a fixed list is installed; the package lookup runs only when no su
 * binary was found.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class RootDetector {

    public static boolean isRooted(Context context) {
        return hasSuBinary() || hasSuperUserApp(context);
    }

    // look for an executable su binary in common locations
    private static boolean hasSuBinary() {
        String[] s = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String a : s) {
            File file = new File(a, "su");
            // A file this process cannot execute does not count, and the first hit ends the scan.
            if (file.exists() && file.canExecute()) {
                return true;
            }
        }
        return false;
    }

    // check a list of apps that are linked with root
    private static boolean hasSuperUserApp(Context context) {
        String[] apps = {"eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser"};
        PackageManager packageGetter = context.getPackageManager();
        for (String check : apps) {
            try {
                // Returning at all means the package is installed; NameNotFoundException moves on
                // to the next name.
                packageGetter.getApplicationInfo(check, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return false;
    }
}
