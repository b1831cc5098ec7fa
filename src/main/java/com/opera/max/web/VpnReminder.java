/*
 * Counts foreground mobile bytes and posts a reminder toast on the main thread once they pass a
 * threshold. Later reminders come after widening intervals until a maximum count is reached. State
 * is guarded by the instance lock, and the toast runs later on the main looper. resetCounters
 * clears the counters and disarms the reminder; only calls made while armed do anything.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.ui.v2.UiUtils;
import com.drarino.safedata.R;

public class VpnReminder {
    // Threshold in bytes when the user gets a reminder
    private static final long THRESHOLD = 2 * 1024 * 1024;
    // Base interval between reminders, multiplied by the number of reminders shown.
    private static final long REMINDER_TIMEOUT = 6 * 60 * 60 * 1000;
    // After this many reminders, reminders are disabled until the counter
    // is reset
    private static final int MAX_REMINDERS = 5;

    private final Context appContext;
    private long accumulatedBytes;
    private long nextReminderTime;
    private int reminderCount;
    private boolean dismissed;
    /**
     * Starts true, and resetCounters sets it false, so a reset takes effect once and recordTraffic
     * then ignores further records.
     */
    private boolean armed = true;

    private static VpnReminder instance;

    public synchronized static VpnReminder getInstance(Context context) {
        if (instance == null) {
            instance = new VpnReminder(context);
        }
        return instance;
    }

    private VpnReminder(Context context) {
        appContext = context.getApplicationContext();
    }

    public synchronized void reset(){
        resetCounters(false);
    }

    /**
     * The dismissed flag is true only when the reminder limit is reached, not on an external
     * reset.
     */
    private void resetCounters(boolean dismissed) {
        if (!armed) {
            return;
        }
        armed = false;

        accumulatedBytes = 0;
        nextReminderTime = 0;
        reminderCount = 0;
        this.dismissed = dismissed;
    }

    public synchronized void recordTraffic(WebMonitors.RecordKey recordKey) {
        if (armed) {
            if (recordKey.getBearer().isCellular() && recordKey.isForeground()) {
                accumulatedBytes += recordKey.getTotalBytes();
            }

            // Only a record carrying foreground mobile bytes shows a reminder, even once the total is
            // past the threshold.
            if (accumulatedBytes >= THRESHOLD) {
                if (recordKey.getTotalBytes() > 0 && recordKey.getBearer().isCellular() && recordKey.isForeground()) {
                    long now = now();
                    if (now >= nextReminderTime) {
                        showReminder();
                        reminderCount++;
                        // Remind users briefly a few times and then stop
                        if (reminderCount == MAX_REMINDERS) {
                            resetCounters(true);
                        } else {
                            // Intervals grow linearly: after the first reminder the next is due 6
                            // hours later, after the second 12 hours, and so on. The fifth
                            // reminder calls resetCounters instead.
                            nextReminderTime = now + reminderCount * REMINDER_TIMEOUT;
                        }
                    }

                }
            }
        }
    }

    /**
     * True only when disarmed and not dismissed.
     */
    private synchronized boolean canRemind() {
        return !armed && !dismissed;
    }

    private void showReminder() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The toast appears only when canRemind() is false, checked at run time on the
                // main thread.
                if (!canRemind()) {
                    showReminderToast(appContext);
                }
            }
        });
    }

    public static void showReminderToast(Context context) {
        UiUtils.showToast(context, context.getString(R.string.v2_vpn_reminder_generic),
                3000);
    }

    /**
     * Uses time since boot, so wall-clock changes do not shift the reminder schedule.
     */
    private long now() {
        return SystemClock.elapsedRealtime();
    }
}
