/*
 * Keeps one process-wide set of uids marked active and tells registered listeners whenever that
 * set is replaced. Reads and replacements lock the set itself, so a reader never sees a
 * half-filled set. After each replacement, every listener's notifier task is posted through post2,
 * and its execute2 calls onChanged.
 */
package com.opera.max.web;

import com.opera.max.util.RepeatableTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActiveUidTracker {
    private static ActiveUidTracker sInstance;

    public interface ChangeListener {
        void onChanged();
    }

    public static synchronized ActiveUidTracker getInstance() {
        if (sInstance == null) {
            sInstance = new ActiveUidTracker();
        }
        return sInstance;
    }

    /**
     * A raw set of boxed Integers. It also serves as the lock for isActive and setActiveUids.
     */
    private final Set activeUids = new HashSet();
    private final ListenerList listeners = new ListenerList();

    public boolean isActive(int uid) {
        synchronized (activeUids) {
            return activeUids.contains(uid);
        }
    }

    public void setActiveUids(int[] uidArray) {
        synchronized (activeUids) {
            // The set is cleared before the null check, so passing null empties the set instead of
            // keeping the old uids.
            activeUids.clear();
            if (uidArray != null) {
                for (int uid : uidArray) {
                    activeUids.add(uid);
                }
            }
        }
        // Listeners are notified only after the uid lock is released, so notification never holds
        // that lock.
        listeners.notifyChanged();
    }

    public void addListener(ChangeListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.removeListener(listener);
    }

    private class ListenerList {
        private final List<ListenerNotifier> notifiers = new ArrayList<>();

        public synchronized void addListener(ChangeListener listener) {
            notifiers.add(new ListenerNotifier(listener));
        }

        public synchronized boolean removeListener(ChangeListener listener) {
            boolean removed = false;
            for (int i = 0; i < notifiers.size(); i++) {
                ListenerNotifier notifier = notifiers.get(i);
                // Matching is by identity. Only the first matching notifier is removed, so a
                // listener added twice needs two removals.
                if (notifier.listener == listener) {
                    notifier.cancel2();
                    notifiers.remove(i);
                    removed = true;
                    break;
                }
            }
            return removed;
        }

        public synchronized void notifyChanged() {
            for (ListenerNotifier notifier : notifiers) {
                notifier.post2();
            }
        }
    }

    private class ListenerNotifier extends RepeatableTask {
        private final ChangeListener listener;

        public ListenerNotifier(ChangeListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected void execute2() {
            listener.onChanged();
        }
    }

}
