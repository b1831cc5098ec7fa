/*
 * Routes Runnables to the main thread through Handlers on the main looper: a shared default
 * handler, or one per name so callbacks can be removed by group. Delayed posting, one-at-a-time
 * scheduling by key, and lowering the calling thread's priority build on these.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ThreadUtil {

    /**
     * The main thread keeps its priority; a SecurityException from the change is ignored.
     */
    public static void setBackgroundPriority() {
        if (!isMainThread()) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            } catch (SecurityException e) {
            }
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnUiThreadNamed(runnable, null);
    }

    /**
     * On the main thread the runnable runs at once, before returning; elsewhere it is queued.
     */
    public static void runOnUiThreadNamed(Runnable runnable, String name) {
        if (isMainThread())
            runnable.run();
        else
            postToHandler(runnable, name);
    }

    public static void postToUiThread(Runnable runnable) {
        postToHandler(runnable, null);
    }

    public static void postToHandler(Runnable runnable, String name) {
        HandlerHolder.getHandler(name).post(runnable);
    }

    /**
     * While a key is pending, further calls are dropped rather than queued; the key is cleared
     * only after the task has run, e.g. two calls 10 ms apart with the same key run the task once.
     */
    public static void postOnceDelayed(final String key, final Runnable task, long delayMillis) {
        if (isPending(key))
            return;

        setPending(key, true);
        ThreadUtil.postDelayed3(new Runnable() {
            public void run() {
                task.run();
                setPending(key, false);
            };
        }, delayMillis);
    }

    /**
     * Removing first leaves at most one pending copy of this runnable on the default handler.
     */
    public static void replaceDelayed(Runnable runnable, long delayMillis) {
        removeCallbacks(runnable);
        postDelayed3(runnable, delayMillis);
    }

    public static void postDelayed3(Runnable runnable, long delayMillis) {
        postDelayedToHandler(runnable, delayMillis, null);
    }

    public static void postDelayedToHandler(Runnable runnable, long delayMillis, String name) {
        HandlerHolder.getHandler(name).postDelayed(runnable, delayMillis);
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void removeCallbacks(Runnable runnable) {
        removeCallbacksNamed(runnable, null);
    }

    /**
     * Looks up without creating, so cancelling for an unknown name does not add a handler.
     */
    public static void removeCallbacksNamed(Runnable runnable, String name) {
        Handler handler = HandlerHolder.getHandler(name, false);
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    private static class HandlerHolder {
        private static Handler mainHandler = new Handler(Looper.getMainLooper());
        private static Map handlers = new HashMap();

        private static Handler getHandler(String name) {
            return getHandler(name, true);
        }

        /**
         * A null or empty name gives the shared main handler; other names get a handler created
         * once and kept in the map under the class lock.
         */
        private static Handler getHandler(String name, boolean createIfAbsent) {
            if (TextUtils.isEmpty(name)) {
                return mainHandler;
            }

            synchronized (HandlerHolder.class) {
                Handler handler = (Handler) handlers.get(name);
                if (handler == null && createIfAbsent) {
                    handler = new Handler(Looper.getMainLooper());
                    handlers.put(name, handler);
                }
                return handler;
            }
        }
    }

    private static final Set pendingKeys = new HashSet();

    private static boolean isPending(final String key) {
        return pendingKeys.contains(key);
    }

    private static void setPending(final String key, final boolean pending) {
        if (pending)
            pendingKeys.add(key);
        else
            pendingKeys.remove(key);
    }
}
