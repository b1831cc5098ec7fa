package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Settles a started/stopped state that may flip quickly: each start() or stop() waits the
 * throttle's delay, and only a state that then differs from the last one told reaches the
 * listener, on the main thread.
 */
public class Throttle {

    public interface Listener {
        void onStart();

        void onStop();
    }

    private final long delayMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean started;
    /**
     * Starts false, so a stop() before any start() reports nothing.
     */
    private boolean reportedStarted;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            Listener target;
            boolean state;
            // The state is read and marked as told under the lock, and the listener is called
            // outside it so a callback may call start() or stop().
            synchronized (Throttle.this) {
                // A start then a stop within the delay ends where it began, so nothing is told.
                if (started == reportedStarted) {
                    return;
                }
                reportedStarted = started;
                state = started;
                target = listener;
            }
            if (target != null) {
                if (state) {
                    target.onStart();
                } else {
                    target.onStop();
                }
            }
        }
    };

    public Throttle(long delayMs) {
        this.delayMs = delayMs;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        started = true;
        reschedule();
    }

    public synchronized void stop() {
        started = false;
        reschedule();
    }

    private void reschedule() {
        // Removing the pending report first restarts the delay on every call, so only the last
        // state of a burst is reported.
        handler.removeCallbacks(report);
        handler.postDelayed(report, delayMs);
    }
}
