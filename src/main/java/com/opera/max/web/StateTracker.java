/*
 * Keeps a process-wide list of Releasable objects and a callback list of StateListeners, each
 * wrapped in a StateNotifier. Listeners are notified each time removing a releasable leaves the
 * list empty. releaseAll calls release on a copy of the list, so releasables may remove themselves
 * during the loop.
 */
package com.opera.max.web;

import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;

import java.util.ArrayList;
import java.util.List;

public class StateTracker {
    private static StateTracker sInstance;

    public static synchronized StateTracker getInstance() {
        if (sInstance == null) {
            sInstance = new StateTracker();
        }
        return sInstance;
    }

    /**
     * Despite its name, this holds the registered Releasables. The releasables field holds the
     * listener wrappers.
     */
    private final List<Releasable> stateListeners = new ArrayList<>();
    private final CallbackList releasables = new CallbackList();

    public interface StateListener {
        void onStateChanged();
    }

    public interface Releasable {
        void release();
    }

    private static class StateNotifier extends CallbackWrapper {
        public StateNotifier(StateListener listener) {
            super(listener);
        }

        @Override
        protected void invoke() {
            ((StateListener) getTarget()).onStateChanged();
        }
    }

    public synchronized void addReleasable(Releasable releasable) {
        stateListeners.add(releasable);
    }

    public synchronized void removeReleasable(Releasable releasable) {
        stateListeners.remove(releasable);
        // Fires on every removal that leaves the list empty, even when the removed object was not
        // in it.
        if (stateListeners.isEmpty()) {
            releasables.notifyCallbacks();
        }
    }

    public void addStateListener(StateListener listener) {
        releasables.add(new StateNotifier(listener));
    }

    public void removeStateListener(StateListener listener) {
        releasables.remove(listener);
    }

    public synchronized boolean releaseAll() {
        for (Releasable releasable : new ArrayList<>(stateListeners)) {
            releasable.release();
        }
        // True means at least one releasable stayed registered after its release call.
        return !stateListeners.isEmpty();
    }
}
