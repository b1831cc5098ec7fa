package com.opera.max.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Facts about the app's own processes.
 */
public class ProcessUtils {

    /** The name of the process this runs in, or null if the system does not list it. */
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null; a missing service is treated the same way and
        // gives null.
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matched by pid, since the list can hold other processes too.
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
