/*
 * Holds a uid-to-package-names table loaded from a parcel, plus a set of watched package names,
 * under two locks. The uidMap lock guards the table and nameMap; the watched lock guards the
 * watched set, pending and the worker. watchPackages marks watched names as pending and posts one
 * callback when pending becomes non-empty; the callback's owner then calls takePendingChanges,
 * which swaps pending out. Loading a mapping notifies the state listeners, and replacing the
 * watched set notifies the connection listeners; both kinds are registered with the registering
 * thread's looper.
 */
package com.opera.max.counters.state;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.counters.ListenerHolders;
import com.opera.max.counters.ListenerHub;
import com.opera.max.counters.ParcelHolders;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Provides mapping between UIDs and package names and a way to watch particular packages. */
public class PackageRegistry {

    public interface Callback {
        void onPackagesChanged();
    }

    private static PackageRegistry instance;
    /**
     * Keyed by uid with Entry values; nameMap points each package name at the same Entry object.
     */
    private final SparseArray uidMap;
    private final Map nameMap;
    private final Set watched;
    private final ListenerHub.ListenerRegistry connectionListener;
    private final ListenerHolders.SimpleListenerList stateTracker;
    private Worker worker;
    /**
     * Watched names reported since the last takePendingChanges; the set is replaced, not cleared,
     * when taken.
     */
    private Set pending;

    private PackageRegistry() {
        uidMap = new SparseArray();
        nameMap = new HashMap();
        watched = new HashSet();
        pending = new HashSet();
        connectionListener = new ListenerHub.ListenerRegistry();
        stateTracker = new ListenerHolders.SimpleListenerList();
    }

    public synchronized static PackageRegistry getInstance() {
        if (instance == null) {
            instance = new PackageRegistry();
        }
        return instance;
    }

    public void loadMapping(ParcelHolders.SparseSetParcel mapping) {
        synchronized (uidMap) {
            // The whole table is replaced on each load; lookups also lock uidMap, so they see
            // either the old table or the new one.
            uidMap.clear();
            nameMap.clear();

            for (int i = 0; i < mapping.stringSets.size(); ++i) {
                int uid = mapping.stringSets.keyAt(i);
                Set knowns = (Set) mapping.stringSets.valueAt(i);
                assert(uid > 0 && knowns != null && knowns.size() > 0);
                // Entries with a uid of 0 or below, or with no names, are skipped when assertions
                // are off.
                if (uid > 0 && knowns != null && knowns.size() > 0) {
                    Entry entry = new Entry(uid, (String[])knowns.toArray(new String[knowns.size()]));
                    uidMap.append(uid, entry);
                    for (Object name: knowns) {
                        // A name listed under two uids ends up pointing at the one processed
                        // later.
                        Object previous = nameMap.put(name, entry);
                        assert(previous == null);
                    }
                }
            }
        }
        // State listeners are notified after the lock is released.
        stateTracker.notifyListeners();
    }

    public int getUid(String name) {
        int uid = 0;
        if (name != null && !name.isEmpty()) {
            synchronized (uidMap) {
                Entry entry = (Entry)nameMap.get(name);
                // 0 stands for an unknown name, and also for a null or empty one.
                uid = (entry != null) ? entry.uid : 0;
            }
        }
        return uid;
    }

    public String getPackageName(int uid) {
        assert(uid >= 0);
        String name = null;
        if (uid > 0) {
            synchronized (uidMap) {
                Entry entry = (Entry)uidMap.get(uid);
                // For a uid shared by several packages, this returns the first name in the Entry's
                // array.
                name = (entry != null && entry.names.length > 0) ? entry.names[0] : null;
            }
        }
        return name;
    }

    public String[] getPackageNames(int[] uids) {
        String[] names = new String[uids.length];
        synchronized (uidMap) {
            for (int i = 0; i < uids.length; ++i) {
                assert(uids[i] >= 0);
                if (uids[i] > 0) {
                    Entry entry = (Entry) uidMap.get(uids[i]);
                    // Unlike getPackageName, a uid shared by several packages yields null here, so
                    // only uids owned by a single package get a name.
                    names[i] = (entry != null && entry.names.length == 1) ? entry.names[0] : null;
                } else {
                    names[i] = null;
                }
            }
            return names;
        }
    }

    public void registerCallback(Callback callback, Looper looper) {
        synchronized (watched){
            if (worker != null) {
                worker.cancelTask();
                worker = null;
            }
            // Pending names are discarded on every registration, so names marked before the swap
            // are not reported to the new callback.
            pending.clear();
            if (callback != null) {
                worker = new Worker(looper, callback);
            }
        }
    }

    public void registerCallback(Callback callback) {
        registerCallback(callback, Looper.myLooper());
    }

    public void addConnectionListener(ListenerHub.Listener listener) {
        connectionListener.addListener(listener, Looper.myLooper());
    }

    public void removeConnectionListener(ListenerHub.Listener listener) {
        connectionListener.removeListener(listener);
    }

    public void addStateListener(ListenerHolders.SimpleListener listener) {
        stateTracker.addListener(listener, Looper.myLooper());
    }

    public void removeStateListener(ListenerHolders.SimpleListener listener) {
        stateTracker.removeListener(listener);
    }

    /** Marks watched packages as changed; the callback is posted when the first one becomes pending. */
    public void watchPackages(String[] names) {
        if (names != null && names.length != 0) {
            synchronized (watched) {
                if (worker != null) {
                    for (String name: names) {
                        if (name != null && !name.isEmpty()) {
                            // Only watched names count, and a name that is already pending is not
                            // added twice.
                            if (watched.contains(name) && !pending.contains(name)) {
                                pending.add(name);
                                // The task is posted only for the first pending name; for example,
                                // watching a, b and c in one call posts one callback with three
                                // names waiting.
                                if (pending.size() == 1) {
                                    worker.postTask();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public ParcelHolders.StringSetParcel takePendingChanges() {
        Set names = null;
        // Swapped under the watched lock, so a concurrent watchPackages adds each name to either
        // the old set or the new one.
        synchronized (this.watched) {
            names = pending;
            pending = new HashSet();
        }
        return new ParcelHolders.StringSetParcel(names);
    }

    public void setWatched(ParcelHolders.StringSetParcel watch) {
        synchronized (watched) {
            watched.clear();
            if (!watch.isEmpty()) {
                watched.addAll(watch.strings);
            }
            // Connection listeners are notified on every call, even when the watched set is
            // unchanged.
            connectionListener.notifyListeners();
        }
    }

    public Set getWatchedUids() {
        // Locks are taken in the order watched, then uidMap; other code that takes both must keep
        // this order to avoid deadlock.
        synchronized(this.watched) {
            Set ids = new HashSet();
            synchronized (uidMap) {
                for (Object name : watched) {
                    Entry entry = (Entry)nameMap.get(name);
                    if (entry != null) {
                        ids.add(entry.uid);
                    }
                }
            }
            return ids;
        }
    }

    public SparseArray getUidPackageMap() {
        synchronized (uidMap) {
            SparseArray map = new SparseArray();
            for (int i = 0; i < uidMap.size(); ++i) {
                int key = uidMap.keyAt(i);
                Entry entry = (Entry)uidMap.get(key);
                StringBuilder stringBuilder = new StringBuilder();
                for (String name: entry.names) {
                    stringBuilder.append(name).append(',');
                }
                // A length above 1 means at least one name plus a trailing comma, which is
                // dropped; for example, names a and b give "a,b".
                if (stringBuilder.length() > 1) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    map.append(entry.uid, stringBuilder.toString());
                }
            }
            return map;
        }
    }

    private class Worker {
        private final Handler handler;
        private final Runnable flushTask;
        private final Callback callback;

        public Worker(Looper looper, Callback cb) {
            flushTask = new Runnable() {
                @Override
                public void run() {
                    callback.onPackagesChanged();
                }
            };
            handler = new Handler(looper);
            callback = cb;
        }

        public void postTask() {
            handler.post(flushTask);
        }

        public void cancelTask() {
            handler.removeCallbacks(flushTask);
        }
    }

    private static class Entry {
        public final int uid;
        public final String[] names;

        public Entry(int id, String[] strings) {
            uid = id;
            names = strings;
        }
    }
}
