/*
 * Merges usage snapshots into one pending snapshot and tells a single listener, through a Handler
 * on that listener's looper, that there is data to take. addPending posts a flush only when
 * pending goes from empty to changed, so several additions before the listener calls takePending
 * produce one callback. takePending swaps in a fresh snapshot and cancels any queued flush.
 */
package com.opera.max.counters.state;

import android.os.Handler;
import android.os.Looper;

import com.opera.max.counters.UsageMath;

import java.util.Collection;

/** Collects usage changes until the listener takes them. */
public class EventBatcher {
    public interface Listener {
        void onFlush();
    }

    private static EventBatcher instance;
    private Worker worker;
    private UsageMath.UsageSnapshot pending;

    private EventBatcher() {
        pending = new UsageMath.UsageSnapshot();
    }

    public static synchronized EventBatcher getInstance() {
        if (instance == null) {
            instance = new EventBatcher();
        }
        return instance;
    }

    public synchronized void setListener(Listener listener, Looper looper) {
        // Replacing the listener cancels the old one's queued flush, so the old listener is not
        // called after it is replaced.
        if (worker != null) {
            worker.cancelFlush();
            worker = null;
        }
        if (listener != null) {
            worker = new Worker(looper, listener);
            // Data gathered while no listener was set is announced to the new listener at once.
            if (!pending.isEmpty()) {
                worker.postNow();
            }
        }
    }

    public void setListener(Listener listener) {
        setListener(listener, Looper.myLooper());
    }

    public synchronized void addPending(UsageMath.UsageSnapshot change) {
        if (!change.isEmpty()) {
            boolean pendingEmpty = pending.isEmpty();
            boolean dirty = false;

            for (UsageMath.KeyedCounter plain : (Collection<UsageMath.KeyedCounter>) change.plainCounters.values()) {
                // addUsage returns whether pending changed; putting the call before || dirty keeps
                // it running for every counter instead of short-circuiting.
                dirty = pending.addUsage(plain.getKey(), plain.getPrimaryBytes(), plain.getSecondaryBytes()) || dirty;
            }
            for (UsageMath.NamedLimitedCounter limited : (Collection<UsageMath.NamedLimitedCounter>) change.limitedCounters.values()) {
                dirty = pending.addLimitedUsage(limited.getName(), limited.getPrimaryBytes(), limited.getLimitedBytes(),
                                limited.getSecondaryBytes()) || dirty;
            }
            if (dirty) {
                // Only the move from empty starts a flush; for example, three addPending calls
                // before takePending post one task.
                scheduleFlush(pendingEmpty, true);
            }
        }
    }

    public synchronized UsageMath.UsageSnapshot takePending() {
        // The caller holds the data now, so a queued flush would only announce an empty snapshot.
        if (worker != null) {
            worker.cancelFlush();
        }

        UsageMath.UsageSnapshot taken = pending;
        pending = new UsageMath.UsageSnapshot();
        return taken;
    }

    private void scheduleFlush(boolean pendingEmpty, boolean instant) {
        if (pendingEmpty && worker != null) {
            if (instant) {
                worker.postNow();
            } else {
                worker.postDelayed();
            }
        }
    }

    private class Worker {
        private final Handler handler;
        private final Runnable flushTask;
        private final Listener listener;

        public Worker(Looper looper, Listener l) {
            flushTask = new Runnable() {
                @Override
                public void run() {
                    listener.onFlush();
                }
            };
            handler = new Handler(looper);
            listener = l;
        }

        public void postDelayed() {
            // Waits 5000 ms before calling the listener.
            handler.postDelayed(flushTask, 5000);
        }

        public void postNow() {
            handler.post(flushTask);
        }

        public void cancelFlush() {
            handler.removeCallbacks(flushTask);
        }
    }
}
