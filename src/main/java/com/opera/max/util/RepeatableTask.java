/*
 * Runs execute2 on a handler's thread, either now or after a delay. Each post first cancels any
 * pending run, so at most one run of the single Runnable is queued.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;

public abstract class RepeatableTask {
    private final Handler handler;

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            execute2();
        }
    };

    public RepeatableTask() {
        // The no-argument form binds to the constructing thread's looper.
        handler = new Handler();
    }

    public RepeatableTask(Looper looper) {
        handler = new Handler(looper);
    }

    protected abstract void execute2();

    public void post2() {
        cancel2();
        handler.post(task);
    }

    public void postDelayed2(long milliSeconds) {
        cancel2();
        handler.postDelayed(task, milliSeconds);
    }

    public void cancel2() {
        handler.removeCallbacks(task);
    }
}
