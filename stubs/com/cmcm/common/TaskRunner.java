// Stand-in for the CM picks SDK's task runner, com.cmcm.common.TaskRunner: the real SDK is not
// served by any registry.
package com.cmcm.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskRunner {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Runs the task on the SDK's one background thread, in order. */
    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }

    /** Runs the task on the main thread. */
    public static void post(Runnable task) {
        sMainHandler.post(task);
    }
}
