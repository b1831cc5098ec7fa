/*
 * Tracks whether the app has any started activity and tells registered listeners when that state
 * changes, after a two-second settle delay. It also keeps a newest-first list of live activity
 * keys for diagnostics. Lifecycle callbacks drive both: start and stop move a counter, and create
 * and destroy add and remove keys. When the counter reaches or leaves zero, a delayed check is
 * rescheduled on a Handler. Only that check updates the notified state, so a quick stop followed
 * by a start produces no callbacks. The static helpers do nothing until init has run.
 */
package com.opera.max;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public interface ForegroundListener {
        public void onForeground();
        public void onBackground();
    }

    private static ForegroundTracker instance;

    /**
     * Only the first call creates and registers the tracker; later calls are ignored, even with a
     * different Application.
     */
    public static void init(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static void pushActivityName(String activityKey) {
        if (instance != null) {
            instance.addActivityName(activityKey);
        }
    }

    public static void removeActivityName(String activityKey) {
        if (instance != null) {
            instance.removeActivityNameEntry(activityKey);
        }
    }

    private final long stopDelayMillis = 2000;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the tracker, so
     * delayed checks and listener callbacks run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable backgroundCheck;
    private int activityStartCount = 0;
    private HashSet<ForegroundListener> listeners = new HashSet<>();
    /**
     * Last state reported to listeners; it can lag behind isInForeground by up to stopDelayMillis.
     */
    private boolean inForeground;
    private final List<String> activityNames = new LinkedList<>();
    private final SparseArray<String> activityKeys = new SparseArray<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addActivityName(activityKey(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        incrementStartCount();
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        decrementStartCount();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        removeActivityNameEntry(activityKey(activity));
    }

    private String activityKey(Activity activity) {
        // Appends the identity hash to the simple class name, so two live instances of the same
        // activity class appear as separate entries in activityNames.
        return activity.getClass().getSimpleName() + System.identityHashCode(activity);
    }

    public ForegroundTracker() {
        backgroundCheck = new Runnable() {
            @Override
            public void run() {
                notifyForegroundChange();
            }
        };
    }

    public static ForegroundTracker getInstance() {
        return instance;
    }

    public boolean isInForeground() {
        // Reads the live counter, not the debounced flag, so this can change before listeners hear
        // about it.
        return activityStartCount > 0;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null activity removes any key stored for that request code instead of storing one.
     */
    public void setActivityKey(int requestCode, Activity activity) {
        if (activity == null) {
            activityKeys.delete(requestCode);
        } else {
            activityKeys.put(requestCode, activityKey(activity));
        }
    }

    private void incrementStartCount() {
        // Example: an activity stops (count 1 to 0) while inForeground is true, so a check is
        // posted for 2000 ms later; another activity starts within that window, this branch
        // cancels the check and, since inForeground is still true, posts nothing, so no listener
        // is called.
        if (activityStartCount == 0) {
            handler.removeCallbacks(backgroundCheck);
            if (!inForeground)
                handler.postDelayed(backgroundCheck, stopDelayMillis);
        }
        ++activityStartCount;
    }

    private void decrementStartCount() {
        --activityStartCount;
        if (activityStartCount == 0) {
            handler.removeCallbacks(backgroundCheck);
            if (inForeground)
                handler.postDelayed(backgroundCheck, stopDelayMillis);
        }
    }

    private void addActivityName(String key) {
        synchronized (activityNames) {
            // Inserting at the head keeps the list newest first; removal drops only the first
            // matching key.
            activityNames.add(0, key);
        }
    }

    private void removeActivityNameEntry(String key) {
        synchronized (activityNames) {
            activityNames.remove(key);
        }
    }

    private void notifyForegroundChange() {
        boolean isInForeground = isInForeground();

        if (isInForeground != inForeground) {
            inForeground = isInForeground;
            // Iterates over a copy so a listener may add or remove listeners during its own
            // callback.
            for (ForegroundListener listener : new HashSet<>(listeners)) {
                if (inForeground)
                    listener.onForeground();
                else
                    listener.onBackground();
            }
        }
    }

    public String getActivityNames() {
        synchronized (activityNames) {
            return activityNames.toString();
        }
    }
}
