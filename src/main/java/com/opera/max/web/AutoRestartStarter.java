/*
 * Counts launches that happen less than a minute after the previous one and, while that count
 * stays below 3, starts the native auto-restart process on a new thread. start8 does this at most
 * once per process, guarded by the static instance.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Build;

import com.opera.max.core.UserSettings;
import com.opera.max.vpn.NativeVPN;

public class AutoRestartStarter {
    private static AutoRestartStarter instance = null;

    public static void start8(Context context) {
        if (instance == null) {
            instance = new AutoRestartStarter();
            instance.ensureRestart(context);
        }
    }

    public void ensureRestart(Context context) {
        long time = System.currentTimeMillis();
        long lastLaunchTime = UserSettings.getInstance().getLastLaunchTime();
        // Example: a launch 30 s after the last increments the count; after 90 s, or if the clock
        // went backwards so the difference is not positive, the count is reset.
        if ((time - lastLaunchTime) > 0 && (time - lastLaunchTime) < 60 * 1000) {
            UserSettings.getInstance().incrementAutoRestartTimes();
        } else {
            UserSettings.getInstance().resetAutoRestartTimes();
        }
        if (UserSettings.getInstance().getAutoRestartTimes() < 3) {
            startRestartProcess(context);
        }
        UserSettings.getInstance().setLastLaunchTime(time);
    }

    private void startRestartProcess(Context context) {
        final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                NativeVPN.tryStartAutoRestartProcess(nativeLibraryDir, packageName,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
            }
        }).start();
    }

}
