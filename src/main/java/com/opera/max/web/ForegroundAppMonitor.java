/*
 * Reports which app uid is in the foreground, using one detection method fixed at construction:
 * the usage-access helper, the running-process list filtered by importance and two reflected
 * fields, or the top running task. getForegroundUidNow does the lookup under the instance lock and
 * caches its result for pollIntervalMs. While any listener is registered and the screen is on, a
 * Timer polls it every pollDelayMs, and notifyListeners posts the results to each listener's
 * Looper through ListenerHandler. Screen on/off broadcasts resume and pause the polling, and
 * adding the first listener or removing the last one starts or stops it. The static helpers answer
 * package-level questions apart from the singleton and pick the method afresh on each call.
 */
package com.opera.max.web;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.PhoneCallMonitor;
import com.opera.max.util.ProcessList;
import com.opera.max.util.ProcessList.ProcessEntry;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ForegroundAppMonitor {
    public interface OnForegroundChangedListener {
        void onForegroundChanged(int oldForegroundUid, int newForegroundUid);
    }

    private int lastResult = -3; // non-uid; used before monitoring
    private int lastReportedState = -3; // non-uid; used before monitoring
    /**
     * These listeners get every poll tick, even when the uid did not change.
     */
    private final List<ListenerHandler> pollingListeners = new ArrayList<ListenerHandler>();
    /**
     * These listeners get a callback only when the foreground uid differs from the last one
     * reported.
     */
    private final List<ListenerHandler> immediateListeners = new ArrayList<ListenerHandler>();
    private Timer pollTimer;
    private PollState pollState = PollState.POLL_STOPPED;
    private static ForegroundAppMonitor instance = null;
    private Context appContext;
    private final ActivityManager activityManager;
    private final ApplicationManager appManager;
    private final int pollDelayMs;
    private final int pollIntervalMs;
    /**
     * Set only when a real lookup runs; compared against TimeRange.now().
     */
    private long lastPollTime; // system clock
    private boolean screenOn;

    /**
     * Fixed for the instance's lifetime, unlike the static helpers, which call select each time.
     */
    private final ForegroundDetectMethod detectMethod;

    /**
     * Cached reflection handle; it is null when the lookup failed or was dropped after a read
     * error, and then the flags test passes for every process.
     */
    private Field flagsField;
    private static final boolean useFlagsField = Settings2.isApi17OrLater;
    private Field processStateField;
    private static final boolean useProcessStateField = Settings2.isApi21OrLater;

    private enum PollState {
        POLL_STOPPED, POLL_STARTED, POLL_PAUSED
    }

    private ForegroundAppMonitor(Context context) {
        appContext = context.getApplicationContext();
        activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        appManager = ApplicationManager.getInstance(context);
        // Polling timings can be overridden through these flags.
        com.opera.max.web.PreinstallHandler.OemFlags oemFlags = PreinstallHandler.getInstance(context).getOemFlags();

        pollDelayMs = oemFlags.getIntOrDefault("oem_default_fg_polling_interval", 5000);
        // Reads the same key as pollDelayMs, so the poll period and the cache lifetime in
        // getForegroundUidNow are always equal, 5000 ms by default.
        pollIntervalMs = oemFlags.getIntOrDefault("oem_default_fg_polling_interval", 5000);

        detectMethod = ForegroundDetectMethod.select();

        // Only the running-processes path uses the reflected fields, so the other methods skip the
        // lookup.
        if (detectMethod.isRunningProcesses()) {
            if (useFlagsField) {
                try {
                    flagsField = android.app.ActivityManager.RunningAppProcessInfo.class.getDeclaredField("flags");
                    flagsField.setAccessible(true);
                }
                catch (Exception e) {
                }
            }

            if (useProcessStateField) {
                try {
                    processStateField = android.app.ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                    processStateField.setAccessible(true);
                }
                catch (Exception e) {
                }
            }
        }

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcastIntent) {
                // Updates screenOn under the instance lock, then switches polling; pausePolling
                // and resumePolling take the lock themselves.
                if (broadcastIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    synchronized (ForegroundAppMonitor.this) {
                        screenOn = true;
                    }
                    resumePolling();
                } else if (broadcastIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    synchronized (ForegroundAppMonitor.this) {
                        screenOn = false;
                    }
                    pausePolling();
                }
            }
        };

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Seeds the state before the receiver is registered; later changes come only from the
        // broadcasts.
        screenOn = powerManager.isScreenOn();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context, matching the process-wide singleton; this class
        // never unregisters it.
        context.getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * The first caller's context fixes the application context for all later calls.
     */
    public synchronized static ForegroundAppMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ForegroundAppMonitor(context);
        }
        return instance;
    }

    /**
     * False for an empty name, when the screen is off, or when no foreground package can be found.
     */
    public static boolean isForegroundPackage(Context context, String packageName) {
        if (StringUtils.isEmpty(packageName))
            return false;

        String[] foregroundPackages = getForegroundPackages(context);
        if (foregroundPackages == null)
            return false;

        for (String foregroundPackage : foregroundPackages) {
            if (packageName.equals(foregroundPackage))
                return true;
        }
        return false;
    }

    public static String[] getForegroundPackages(Context context) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Screen off means no foreground app, and null is returned rather than an empty array.
        if (!powerManager.isScreenOn()) {
            return null;
        }

        ForegroundDetectMethod detectMethod = ForegroundDetectMethod.select();
        if (detectMethod.isUsageAccess()) {
            String packageName = UsageAccess.getInstance().getForegroundApp();
            // An empty package from the helper maps to null, not to an empty array.
            return StringUtils.isEmpty(packageName) ? null : new String[] { packageName };
        } else if (detectMethod.isRunningProcesses()) {
            List<RunningAppProcessInfo> appProcesses = null;
            try {
                appProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            } catch (Throwable tr) {
            }

            // The list is scanned only when it holds some process whose name does not start with
            // this app's package. Otherwise, including when the list is null, the traffic-gated
            // heuristic in getForegroundPackageName is used.
            if (hasForeignProcess(appProcesses)) {
                // The first foreground-importance process that passes both reflected tests
                // supplies the result; if none passes, the method falls through to null.
                for (RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        boolean flagsOk = true;
                        if (useFlagsField) {
                            try {
                                // Looked up on each call because this static method cannot use the
                                // instance fields; a failed lookup or read leaves the test
                                // passing.
                                Field flagsField = RunningAppProcessInfo.class.getDeclaredField("flags");
                                flagsField.setAccessible(true);
                                int flags = ((Integer)flagsField.get(appProcess)).intValue();
                                // Check process has app activities.
                                flagsOk = (flags & 0x4) == 0x4;
                            }
                            catch (Exception e) {
                            }
                        }

                        boolean processStateOk = true;
                        if (useProcessStateField) {
                            try {
                                Field processStateField = RunningAppProcessInfo.class.getDeclaredField("processState");
                                processStateField.setAccessible(true);
                                int processState = ((Integer)processStateField.get(appProcess)).intValue();
                                // Check process is on top of task stack.
                                processStateOk = processState == 2;
                            }
                            catch (Exception e) {
                            }
                        }

                        if (flagsOk && processStateOk) {
                            // Returns the process's whole package list, which can name several
                            // packages sharing one process.
                            return appProcess.pkgList;
                        }
                    }
                }
            } else {
                String foregroundPackage = getForegroundPackageName();
                if (!TextUtils.isEmpty(foregroundPackage))
                    return new String[] { foregroundPackage };
            }
        } else {
            List<RunningTaskInfo> appTasks = null;
            try {
                // Only the top task is requested.
                appTasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            } catch (Exception e) {
            }
            if (appTasks != null && appTasks.size() > 0 && appTasks.get(0) != null && appTasks.get(0).topActivity != null) {
                return new String[] { appTasks.get(0).topActivity.getPackageName() };
            }
        }
        return null;
    }

    public static List<String> getRunningPackages(Context context, int maxPackages) {
        ForegroundDetectMethod detectMethod = ForegroundDetectMethod.select();
        if (detectMethod.isUsageAccess()) {
            // Usage access gives no list of running apps, so callers get an empty, modifiable
            // list.
            return new ArrayList<String>();
        } else if (detectMethod.isRunningProcesses()) {
            return getRunningProcessPackages(context, maxPackages);
        } else {
            return getRunningTaskPackages(context, maxPackages);
        }
    }

    private static List<String> getRunningTaskPackages(Context context, int maxPackages) {
        ArrayList<String> runningPackages = new ArrayList<String>();
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // maxPackages limits the number of tasks, not distinct packages, so skipping
            // duplicates and this app can return fewer.
            List<RunningTaskInfo> tasks = activityManager.getRunningTasks(maxPackages);
            if (tasks != null) {
                for (RunningTaskInfo task : tasks) {
                    // Skips tasks without a top activity, this app's own tasks, and packages
                    // already listed.
                    if (task.topActivity != null
                            && task.topActivity.getPackageName() != null
                            && !task.topActivity.getPackageName().equals(context.getPackageName())
                            && !runningPackages.contains(task.topActivity.getPackageName())) {
                        runningPackages.add(task.topActivity.getPackageName());
                    }
                }
            }
        } catch (Exception e) {
        }

        // Exceptions are swallowed, so a failure part way through returns whatever was collected
        // by then.
        return runningPackages;
    }

    private static List<String> getRunningProcessPackages(Context context, int maxPackages) {
        ArrayList<String> runningPackages = new ArrayList<String>();
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                // If this lookup fails, the exception is caught below and the list comes back
                // empty.
                Field flagsField = RunningAppProcessInfo.class.getDeclaredField("flags");
                flagsField.setAccessible(true);

                for (RunningAppProcessInfo process : processes)
                    if (process.pkgList != null && !Arrays.asList(process.pkgList).contains(context.getPackageName())) {
                        boolean activityProcess = (flagsField.getInt(process) & 0x4) == 0x4;

                        // Check process has app activities.
                        if (activityProcess) {
                            for (String packageName: process.pkgList) {
                                if (!runningPackages.contains(packageName))
                                    runningPackages.add(packageName);
                                // Checked after each addition, so the loop can stop part way
                                // through a process. Example: with maxPackages 2 and a first
                                // qualifying process holding a, b and c, the result is [a, b].
                                if (runningPackages.size() >= maxPackages)
                                    return runningPackages;
                            }
                        }
                    }
            }
        } catch (Exception e) {
            // Fail silently.
        }

        return runningPackages;
    }

    /**
     * Answers from the broadcast-tracked flag, not from PowerManager.
     */
    public synchronized boolean isScreenOn2() {
        return screenOn;
    }

    public synchronized boolean isUserPresent() {
        // An ongoing call counts as the user being absent, whatever the screen state.
        if (new PhoneCallMonitor(appContext).isInCall())
            return false;
        // The user also counts as absent when the soft keyboard is shown, the screen is off, or
        // the keyguard restricts input.
        return !UiUtils.isKeyboardShown(appContext) && isScreenOn2()
                && !((KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    /**
     * May return the cached value from a lookup made within the last pollIntervalMs.
     */
    public int getForegroundUid(int defaultUid) {
        return getForegroundUidNow(defaultUid, false);
    }

    /**
     * The check does one fresh lookup on first use and then keeps its answer.
     */
    public ForegroundAppCheck createCheck(int defaultUid) {
        return new ForegroundAppCheck(defaultUid);
    }

    /**
     * Returns -3 when nothing is found. With wait false, a result younger than pollIntervalMs is
     * reused. Example: a lookup at t 10000 with interval 5000; a call at 13000 returns lastResult,
     * while a call at 15000 queries again. valueIfUnknown is passed on to the ApplicationManager
     * lookups.
     */
    public synchronized int getForegroundUidNow(int valueIfUnknown, boolean wait) {
        int result = -3;
        // Screen off returns -3 without touching lastResult or lastPollTime.
        if (screenOn) {
            if (!wait && TimeRange.now() < lastPollTime + pollIntervalMs) {
                result = lastResult;
            } else {
                if (detectMethod.isUsageAccess()) {
                    String packageName = UsageAccess.getInstance().getForegroundApp();
                    if (!StringUtils.isEmpty(packageName)) {
                        // A null entry leaves the result at -3.
                        ApplicationManager.AppEntry entry = appManager.getEntryForPackage(packageName, valueIfUnknown);
                        if (entry != null) {
                            result = entry.getId();
                        } else {
                            result = -3;
                        }
                    } else {
                        result = -3;
                    }
                } else if (detectMethod.isRunningProcesses()) {
                    List<RunningAppProcessInfo> appProcesses = null;
                    try {
                        appProcesses = activityManager.getRunningAppProcesses();
                    } catch (Throwable tr) {
                    }
                    if (appProcesses != null) {
                        // Only the first foreground-importance process that passes both tests
                        // counts; later ones are ignored.
                        for (RunningAppProcessInfo appProcess : appProcesses) {
                            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                boolean flagsOk = true;
                                if (useFlagsField && flagsField != null) {
                                    try {
                                        int flags = ((Integer)flagsField.get(appProcess)).intValue();
                                        // Check process has app activities.
                                        flagsOk = (flags & 0x4) == 0x4;
                                    }
                                    catch (Exception e) {
                                        flagsOk = true;
                                        // A read failure turns this check off for every later call
                                        // by dropping the field.
                                        flagsField = null;
                                    }
                                }

                                boolean processStateOk = true;
                                if (useProcessStateField && processStateField != null) {
                                    try {
                                        int processState = ((Integer)processStateField.get(appProcess)).intValue();
                                        // Check process is on top of task stack.
                                        processStateOk = processState == 2;
                                    }
                                    catch (Exception e) {
                                        processStateOk = true;
                                        processStateField = null;
                                    }
                                }

                                if (flagsOk && processStateOk) {
                                    ApplicationManager.AppEntry entry = appManager.getEntryForUid(appProcess.uid, valueIfUnknown);
                                    if (entry != null) {
                                        result = entry.getId();
                                    }
                                    // Stops at the first qualifying process even when no entry was
                                    // found, which leaves -3.
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    List<RunningTaskInfo> tasksInfo = null;
                    try {
                        // Only the top task is requested.
                        tasksInfo = activityManager.getRunningTasks(1);
                    } catch (Exception e) {
                    }
                    if (tasksInfo != null && tasksInfo.size() > 0 && tasksInfo.get(0) != null && tasksInfo.get(0).topActivity != null) {
                        String packageName = tasksInfo.get(0).topActivity.getPackageName();
                        ApplicationManager.AppEntry entry = appManager.getEntryForPackage(packageName, valueIfUnknown);
                        if (entry != null) {
                            result = entry.getId();
                        }
                    }
                }

                // Updated after every real lookup, including ones that found nothing, so -3 can be
                // cached too.
                lastPollTime = TimeRange.now();
                lastResult = result;
            }
        }

        return result;
    }

    private void startPolling() {
        if (pollState != PollState.POLL_STARTED) {
            // Seeds the value the first poll compares against with a fresh lookup, bypassing the
            // cache.
            lastReportedState = getForegroundUidNow(3, true);
            // With the screen off, polling waits in the paused state until the screen-on broadcast
            // resumes it.
            if (screenOn) {
                pollState = PollState.POLL_STARTED;
                schedulePoll(false);
            } else {
                pollState = PollState.POLL_PAUSED;
            }
        }
    }

    /**
     * Runs under the lock held by removeListener.
     */
    private void stopPolling() {
        if (pollState != PollState.POLL_STOPPED) {
            cancelPoll();
            pollState = PollState.POLL_STOPPED;
        }
    }

    /**
     * Only a started poll is paused; a stopped monitor stays stopped when the screen goes off.
     */
    private synchronized void pausePolling() {
        if (pollState != PollState.POLL_PAUSED && pollState != PollState.POLL_STOPPED) {
            cancelPoll();
            pollState = PollState.POLL_PAUSED;
        }
    }

    /**
     * Only a paused poll resumes, so screen-on does nothing while no listener is registered.
     */
    private synchronized void resumePolling() {
        if (pollState != PollState.POLL_STARTED && pollState != PollState.POLL_STOPPED) {
            // Polls at once, because the foreground app may have changed while the screen was off.
            schedulePoll(true);
            pollState = PollState.POLL_STARTED;
        }
    }

    private void schedulePoll(boolean immediate) {
        // Timer.cancel discards any scheduled task, and a new Timer with its own thread takes
        // over.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = new Timer();
        // A fixed-delay schedule: the first run comes after 0 ms or pollDelayMs, then one every
        // pollDelayMs.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int oldState;
                // The snapshot is taken under the lock because the timer thread reads fields
                // written on other threads.
                long lastPoll;
                synchronized (ForegroundAppMonitor.this) {
                    oldState = lastReportedState;
                    lastPoll = lastPollTime;
                }
                // Forces a fresh lookup only when the last one is older than half the period;
                // otherwise the cache may answer. Example: with pollDelayMs 5000 and a lookup by
                // another caller 1000 ms ago, 1000 > 2500 is false, so the cached result is
                // reported.
                int newState = getForegroundUidNow(3, (TimeRange.now() - lastPoll > pollDelayMs / 2));
                notifyListeners(oldState, newState);
            }
        }, immediate ? 0 : pollDelayMs, pollDelayMs);
    }

    private void cancelPoll() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    private synchronized void notifyListeners(int oldForegroundUid, int newForegroundUid) {
        // Immediate listeners and lastReportedState change only on a real change; the polling
        // listeners below hear every tick, with equal old and new values when nothing moved.
        if (oldForegroundUid != newForegroundUid) {
            lastReportedState = newForegroundUid;
            for (ListenerHandler handler : immediateListeners)
                handler.dispatch(oldForegroundUid, newForegroundUid);
        }
        for (ListenerHandler handler : pollingListeners)
            handler.dispatch(oldForegroundUid, newForegroundUid);
    }

    public synchronized void addListener(OnForegroundChangedListener listener, Looper looper, boolean dispatchImmediately) {
        ListenerHandler handler = new ListenerHandler(listener, looper);
        if (dispatchImmediately) {
            immediateListeners.add(handler);
        } else {
            pollingListeners.add(handler);
        }
        // Polling starts on the step from zero to one listener; adding more listeners keeps the
        // existing poll.
        if (immediateListeners.size() + pollingListeners.size() == 1)
            startPolling();
    }

    public synchronized void removeListener(OnForegroundChangedListener listener) {
        // Checks the immediate list first and removes at most one registration, so a listener
        // added twice needs two calls.
        if (!immediateListeners.isEmpty() || !pollingListeners.isEmpty()) {
            if (!removeListenerFrom(immediateListeners, listener))
                removeListenerFrom(pollingListeners, listener);

            // Polling stops once the last listener is gone.
            if (immediateListeners.isEmpty() && pollingListeners.isEmpty())
                stopPolling();
        }
    }

    private static boolean removeListenerFrom(List<ListenerHandler> list, OnForegroundChangedListener listener) {
        boolean removed = false;
        for (int i = 0; i < list.size(); i++) {
            ListenerHandler listenerHandler = list.get(i);
            // Matched by identity, not by equals.
            if (listenerHandler.listener == listener) {
                // Pending messages are dropped before removal, so the removed listener gets no
                // late callback.
                listenerHandler.cancel();
                list.remove(i);
                removed = true;
                break;
            }
        }
        return removed;
    }

    /**
     * Not synchronized itself; the lookup is locked through getForegroundUidNow.
     */
    public class ForegroundAppCheck {
        private final int uid;
        private boolean checked;
        private int cachedResult = -3; // non-uid; used before monitoring

        private ForegroundAppCheck(int uid) {
            this.uid = uid;
        }

        public boolean isForeground(int matchUid) {
            if (!checked) {
                // The check's uid serves as the lookup's valueIfUnknown.
                cachedResult = getForegroundUidNow(uid, true);
                checked = true;
            }

            return (cachedResult == matchUid);
        }
    }

    private static class ListenerHandler {
        private final Handler handler;
        private final OnForegroundChangedListener listener;

        public ListenerHandler(final OnForegroundChangedListener callbackListener, Looper looper) {
            this.listener = callbackListener;
            // Callbacks run on the given looper's thread, not on the timer thread.
            this.handler = new Handler(looper, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    assert (msg.what == 0);
                    boolean handled = false;
                    // Messages other than what 0 are left unhandled.
                    if (msg.what == 0) {
                        callbackListener.onForegroundChanged(msg.arg1, msg.arg2);
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        public void dispatch(int oldForegroundUid, int newForegroundUid) {
            // Remove any pending state change notifications.
            cancel();
            // Message queue price notes: 1. We use a handler and queue
            // messages.
            // 2. We skip off multiple pending changes of state.
            handler.sendMessage(handler.obtainMessage(0, oldForegroundUid, newForegroundUid));
        }

        public void cancel() {
            handler.removeMessages(0);
        }
    }

    private enum ForegroundDetectMethod {
        USAGE_ACCESS, RUNNING_PROCESSES, RUNNING_TASKS;

        public boolean isUsageAccess() {
            return this == USAGE_ACCESS;
        }

        public boolean isRunningProcesses() {
            return this == RUNNING_PROCESSES;
        }

        /**
         * Usage access wins whenever the helper reports support; otherwise the platform level
         * chooses process or task scanning.
         */
        public static ForegroundDetectMethod select() {
            return UsageAccess.getInstance().isSupported() ? USAGE_ACCESS : (Settings2.isApi21OrLater
                    ? RUNNING_PROCESSES
                    : RUNNING_TASKS);
        }
    }

    /**
     * Throttle state for getForegroundPackageName, shared by all callers; both values start at 0.
     */
    private static long lastTrafficCheckTime;
    private static long lastTrafficBytes;

    private static boolean hasForeignProcess(List<RunningAppProcessInfo> appProcesses) {
        if (appProcesses != null) {
            for (RunningAppProcessInfo processInfo : appProcesses)
                if (processInfo != null && processInfo.processName != null)
                    if (!processInfo.processName.startsWith(BoostApplication.getAppContext().getPackageName())) {
                        return true;
                    }
        }
        return false;
    }

    public static String getForegroundPackageName() {
        Context context = BoostApplication.getAppContext();
        // Every path without a result returns "", never null.
        if (DeviceInfo.isScreenOff(context) || !DeviceInfo.isNetworkConnected()) {
            return "";
        }

        long totalTraffic = getMobileTrafficBytes();
        // Scans only when more than 5000 ms have passed since the last scan and more than 4096
        // mobile bytes have moved since then; both marks move only when a scan runs. Example: the
        // last scan was at 10000 ms with 1,000,000 bytes. At 16000 ms with 1,003,000 bytes the gap
        // is 3000, so "" is returned; with 1,010,000 bytes a scan runs.
        if (elapsedRealtime() - lastTrafficCheckTime > 5000 && totalTraffic - lastTrafficBytes > 4096) {
            lastTrafficCheckTime = elapsedRealtime();
            lastTrafficBytes = totalTraffic;

            String foregroundPackageName = "";
            int topProcessLevel = Integer.MAX_VALUE;

            List<ProcessEntry> processes = ProcessList.listProcesses(context);
            if (processes != null) {
                for (ProcessEntry process : processes) {
                    String packageName = process.getProcessName();
                    // Process names are used as package names; this app's own name is skipped,
                    // ignoring case.
                    if (packageName == null || packageName.equalsIgnoreCase(context.getPackageName())) {
                        continue;
                    }
                    // A process whose scores cannot be read is skipped.
                    try {
                        // Only processes with an OOM score adjustment of 0 are candidates; among
                        // them the lowest OOM score wins, and the first one wins ties.
                        if (process.getOomScoreAdj() != 0)
                            continue;
                        int oomScore = process.getOomScore();
                        if (oomScore < topProcessLevel) {
                            topProcessLevel = oomScore;
                            foregroundPackageName = packageName;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return foregroundPackageName;
        }
        return "";
    }

    private static long getMobileTrafficBytes() {
        // The sum of transmitted and received mobile bytes from the TrafficStats counters.
        return TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
    }

    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

}
