/*
 * Debounces an on/off switch. start() and stop() take effect only after delayMillis with no
 * reversing call, and the result reaches the listener through onStarted() or onStopped() from the
 * Handler. Four states track the pending direction. A reversing call during a pending delay
 * cancels the posted runnable and returns to the earlier settled state, so a quick start/stop pair
 * produces no callback.
 */
package com.opera.max.util;

import android.os.Handler;

public class DelayedToggle {
    private ToggleListener listener;
    /**
     * Handler() binds to the Looper of the thread that builds this object, so construct it on a
     * thread that has one; the delayed ticks run on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            onDelayElapsed();
        }
    };
    private final long delayMillis;
    private ToggleState state = ToggleState.Stopped;

    public interface ToggleListener {
        void onStarted();

        void onStopped();
    }

    private enum ToggleState {
        Stopped,
        Starting,
        Started,
        Stopping
    }

    public DelayedToggle(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setListener(ToggleListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        switch (this.state) {
            case Stopped:
                this.handler.postDelayed(this.tickRunnable, this.delayMillis);
                this.state = ToggleState.Starting;
                return;
            case Stopping:
                // A stop was pending; cancelling it leaves the toggle started without any
                // callback.
                this.handler.removeCallbacks(this.tickRunnable);
                this.state = ToggleState.Started;
                return;
            default:
                // Repeated start() calls are ignored; the assert only runs when assertions are
                // enabled.
                assert this.state == ToggleState.Started || this.state == ToggleState.Starting;
                return;
        }
    }

    public synchronized void stop() {
        switch (this.state) {
            case Started:
                this.handler.postDelayed(this.tickRunnable, this.delayMillis);
                this.state = ToggleState.Stopping;
                return;
            case Starting:
                this.handler.removeCallbacks(this.tickRunnable);
                this.state = ToggleState.Stopped;
                return;
            default:
                assert this.state == ToggleState.Stopped || this.state == ToggleState.Stopping;
                return;
        }
    }

    private synchronized void onDelayElapsed() {
        switch (this.state) {
            case Stopping:
                // The state is settled before the listener runs, so a listener that calls start()
                // or stop() sees Stopped or Started.
                this.state = ToggleState.Stopped;
                if (this.listener != null) {
                    this.listener.onStopped();
                    return;
                }
                return;
            case Starting:
                this.state = ToggleState.Started;
                if (this.listener != null) {
                    this.listener.onStarted();
                    return;
                }
                return;
            default:
                assert false;
                return;
        }
    }
}
