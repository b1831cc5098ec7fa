/*
 * Reports whether the app has usage-statistics access and makes a best-effort guess at the
 * foreground package. The singleton builds a UsageStatsChecker only on API 22 and later, and only
 * when no running process visible to ActivityManager has a uid other than this app's. Without a
 * checker, the app reports unsupported, no permission needed and no foreground app. The checker
 * reads the hidden mLastEvent field of UsageStats by reflection and queries today's stats at most
 * once a second, widening the range when today's result is empty. It then picks the most recently
 * used package whose last event is a foreground type.
 */
package com.opera.max.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.opera.max.BoostApplication;
import com.opera.max.ForegroundTracker;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.SysPrivilegeEvent;
import com.opera.max.util.MainHandler;
import com.opera.max.util.SystemUtil;
import com.drarino.safedata.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsageAccess {
    private static UsageAccess instance;

    /**
     * Null when unsupported; every public method checks it before delegating.
     */
    private final UsageStatsChecker checker;

    public static synchronized UsageAccess getInstance() {
        if (instance == null) {
            instance = new UsageAccess();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static class UsageStatsChecker {
        private final Context context;
        private final String packageName;
        private final int uid;
        private final AppOpsManager appOps;
        private final UsageStatsManager usageStats;
        /**
         * Null when the reflective lookup failed or a later read threw; getForegroundPackage then
         * returns null from then on.
         */
        private Field lastEventField;
        private String currentPackage;
        /**
         * Elapsed-realtime of the last real query; -1 forces a query on the first call.
         */
        private long lastQueryMs = -1;
        /**
         * Day start of the last query that came back empty, or -1, so a repeated empty result on
         * the same day can reuse currentPackage.
         */
        private long lastDayStart = -1;

        public UsageStatsChecker() {
            context = BoostApplication.getAppContext();
            uid = Process.myUid();
            packageName = context.getPackageName();
            appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            try {
                lastEventField = UsageStats.class.getDeclaredField("mLastEvent");
                lastEventField.setAccessible(true);
            } catch (Throwable ex) {
                lastEventField = null;
            }
        }

        public boolean needsPermission() {
            // MODE_DEFAULT defers to the manifest permission check, MODE_ALLOWED counts as
            // granted, and any other mode means the permission is still needed.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName);
            if (mode == AppOpsManager.MODE_DEFAULT) {
                if (context.checkCallingOrSelfPermission(
                        Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else if (mode == AppOpsManager.MODE_ALLOWED) {
                return false;
            }
            return true;
        }

        public void requestAccess(boolean showHint) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // NEW_TASK is required to start an activity from the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            boolean success = false;
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                    success = true;

                    // One-shot listener: on the next return to the foreground it unregisters
                    // itself and records the statistics event only if access is now granted.
                    ForegroundTracker.getInstance().addListener(new ForegroundTracker.ForegroundListener() {
                        @Override
                        public void onForeground() {
                            ForegroundTracker.getInstance().removeListener(this);
                            if (!UsageAccess.getInstance().isPermissionRequired()) {
                                SysPrivilegeEvent event = new SysPrivilegeEvent(
                                        SysPrivilegeEvent.PrivilegeType.REQUEST_PRIVILEGE_APP_USAGE);
                                DrarinoStatsReporter.getInstance().recordEvent(event);
                            }

                        }

                        @Override
                        public void onBackground() {

                        }
                    });
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // A missing settings screen or a failed start shows an error toast; on success, the
            // optional hint toast appears one second later via the main handler.
            if (!success) {
                Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
            } else if (showHint) {
                MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.v2_usage_access_hint, Toast.LENGTH_LONG).show();
                    }
                }, 1000);
            }
        }

        public synchronized String getForegroundPackage() {
            if (lastEventField == null) {
                return null;
            }

            long currentTime = SystemClock.elapsedRealtime();
            long now = System.currentTimeMillis();

            // Calls within 1000 ms of the last query return the cached package without querying
            // again.
            if (lastQueryMs < 0 || (currentTime >= lastQueryMs + 1000)) {
                lastQueryMs = currentTime;
                // Wall-clock time of boot, e.g. a now of 1,000,000,000 ms and 400,000 ms since
                // boot give 999,600,000.
                long bootTime = now - currentTime;

                final long dayMs = 24 * 60 * 60 * 1000;
                // UTC midnight of today; the end of the range is the next UTC midnight, or now
                // plus 5 s if that is later, e.g. 2 s before midnight gives an end 3 s past it.
                long dayStart = now - (now % dayMs);
                long end = Math.max(now + 5000, dayStart + dayMs);
                List<UsageStats> stats = usageStats.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, dayStart, end);

                // An empty result for the same day returns the cached package
                if (SystemUtil.isEmptyCollection(stats)) {
                    // The first empty result of a day falls through to the wider queries and
                    // remembers the day; later empty results that same day return the cached
                    // package.
                    if (this.lastDayStart == dayStart) {
                        return this.currentPackage;
                    }
                    this.lastDayStart = dayStart;
                } else {
                    this.lastDayStart = -1;
                }

                // Each fallback runs only if the device has been up since before its range starts:
                // first a weekly query from yesterday's start, then the best interval from boot.
                if (SystemUtil.isEmptyCollection(stats) && bootTime < dayStart) {
                    long yesterdayStart = dayStart - dayMs;
                    stats = usageStats.queryUsageStats(UsageStatsManager.INTERVAL_WEEKLY, yesterdayStart, end);

                    if (SystemUtil.isEmptyCollection(stats) && bootTime < yesterdayStart) {
                        stats = usageStats.queryUsageStats(UsageStatsManager.INTERVAL_BEST, bootTime, end);
                    }
                }

                // May be null when nothing matched, and that null is cached as well.
                this.currentPackage = findForeground(stats);
            }
            return currentPackage;
        }

        private String findForeground(List<UsageStats> stats) {
            String foreground = null;

            if (!SystemUtil.isEmptyCollection(stats)) {
                // Sorts the returned list in place, newest first, so the first entry with a
                // foreground-type event wins.
                Collections.sort(stats, byLastUsed);
                for (UsageStats s : stats) {
                    int event = getLastEvent(s);
                    if (isForegroundEvent(event)) {
                        foreground = s.getPackageName();
                        break;
                    }
                }
            }
            return foreground;
        }

        private int getLastEvent(UsageStats stats) {
            if (lastEventField != null) {
                try {
                    // A failed read disables the field for all later calls and returns -1, which
                    // never counts as a foreground event.
                    return lastEventField.getInt(stats);
                } catch (Throwable ex) {
                    lastEventField = null;
                }
            }
            return -1;
        }

        private static boolean isForegroundEvent(int eventType) {
            // Accepts MOVE_TO_FOREGROUND plus the raw event types 4 and 7.
            switch (eventType) {
                case UsageEvents.Event.MOVE_TO_FOREGROUND:
                case 4:
                case 7:
                    return true;
            }
            return false;
        }

        private final Comparator byLastUsed = new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareLastUsed((UsageStats) lhs, (UsageStats) rhs);
            }

            public int compareLastUsed(UsageStats a, UsageStats b) {
                // Negated so that larger last-used times sort first.
                return -SystemUtil.compareLongs(a.getLastTimeUsed(), b.getLastTimeUsed());
            }
        };
    }

    private UsageAccess() {
        UsageStatsChecker checker = null;
        // Decided once, when the singleton is first created; the result is not re-evaluated later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && isOnlyAppRunning()) {
            checker = new UsageStatsChecker();
        }
        this.checker = checker;
    }

    private static boolean isOnlyAppRunning() {
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        try {
            ActivityManager am = (ActivityManager) BoostApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            processes = am.getRunningAppProcesses();
        } catch (Throwable ex) {
            // ignore
        }

        // A failed or empty process list counts as only this app running; any process with another
        // uid returns false.
        if (!SystemUtil.isEmptyCollection(processes)) {
            int myUid = Process.myUid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.uid != myUid) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isSupported() {
        return checker != null;
    }

    public boolean needsPermission() {
        return checker != null && checker.needsPermission();
    }

    /**
     * Both this and isPermissionGranted are false when unsupported, so neither alone tells whether
     * a checker exists.
     */
    public boolean isPermissionRequired() {
        return isSupported() && needsPermission();
    }

    public boolean isPermissionGranted() {
        return isSupported() && !needsPermission();
    }

    public void requestPermission(boolean showHint) {
        if (checker != null) {
            checker.requestAccess(showHint);
        }
    }

    public String getForegroundApp() {
        return checker != null ? checker.getForegroundPackage() : null;
    }
}
