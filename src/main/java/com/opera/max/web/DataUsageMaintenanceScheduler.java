package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Writes the traffic records that TrafficRecorder still buffers once a minute, so records do not
 * wait for the next traffic to reach the database.
 */
class DataUsageMaintenanceScheduler {
    private static final long INTERVAL_MS = 60 * 1000L;
    private static Handler handler;

    private static final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            WebUsageManager manager = WebUsageManager.getCurrentInstance();
            if (manager != null) {
                manager.flushPending();
            }
            // Reposts itself, so the flush repeats every minute for the life of the process, also
            // while no manager exists.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Starts the schedule on the first call; later calls do nothing.
     */
    static synchronized void schedule(Context context) {
        if (handler == null) {
            // A non-null handler marks the schedule as started. The first flush comes one minute
            // after this call, not at once.
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(flushTask, INTERVAL_MS);
        }
    }
}
