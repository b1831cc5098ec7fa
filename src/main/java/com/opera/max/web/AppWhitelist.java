/*
 * Tracks which app entries are covered by the traffic-routing pass, and which of those the user
 * has allowed. onComplete is the StateLoader callback. It maps the pass's raw uids to group entry
 * ids through an ApplicationManager snapshot, replaces activeUids only when the result differs,
 * and then notifies listeners. isAllowed treats any id outside activeUids as allowed and otherwise
 * checks savedUids. loadSaved fills savedUids lazily from a comma-separated setting, and
 * setAllowed writes that setting back only when the set actually changed.
 */
package com.opera.max.web;

import com.opera.max.BoostApplication;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.StateLoader;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppWhitelist implements StateLoader.LoadCallback {
    private static AppWhitelist instance;

    /**
     * Group entry ids, not raw uids, derived in onComplete; they are replaced as a whole so that
     * an unchanged result triggers no notification.
     */
    private final Set activeUids = new HashSet();
    /**
     * Ids the user allowed; stored as each id followed by a comma, e.g. {10023, 10045} becomes
     * "10023,10045," in HashSet iteration order.
     */
    private final Set savedUids = new HashSet();
    private final CallbackList listeners = new CallbackList();
    /**
     * Set before parsing, so even an empty or malformed store is read only once per instance.
     */
    private boolean loaded;

    /**
     * True only on pre-KitKat devices, when the entry's effective display package equals the
     * hard-coded package name and its id is currently active.
     */
    public static boolean isYoutubeExempt(ApplicationManager.AppEntry appEntry) {
        return Settings2.isPreKitKat
                && StringUtils.equalsNullSafe("com.google.android.youtube", appEntry.resolveEffective().getDisplayPackage())
                && getInstance().isActiveUid(appEntry.getId());
    }

    public static AppWhitelist getInstance() {
        if (instance == null) {
            instance = new AppWhitelist();
        }
        return instance;
    }

    public boolean isActiveUid(int uid) {
        return activeUids.contains(uid);
    }

    /**
     * Ids not covered by the pass are always allowed; for covered ids the saved store is loaded on
     * demand before the lookup.
     */
    public boolean isAllowed(int uid) {
        if (!activeUids.contains(uid)) {
            return true;
        }
        loadSaved();
        return savedUids.contains(uid);
    }

    public void setAllowed(int uid, boolean allowed) {
        loadSaved();
        // add and remove report whether the set changed, so allowing an id that is already saved,
        // or disallowing one that is absent, skips the write.
        if (allowed && savedUids.add(uid) || !allowed && savedUids.remove(uid))
            saveSaved();
    }

    public void addListener(WhitelistListener listener) {
        listeners.add(new WhitelistNotifier(listener));
    }

    public void removeListener(WhitelistListener listener) {
        listeners.remove(listener);
    }

    private void loadSaved() {
        if (!loaded) {
            loaded = true;
            String store = Settings2.getInstance(BoostApplication.getAppContext()).pacingSuppressedInfoCardIds.get();
            if (!StringUtils.isEmpty(store)) {
                List loaded = StringUtils.split(store, ',', false);
                Iterator iterator = loaded.iterator();

                while (iterator.hasNext()) {
                    String uid = (String) iterator.next();

                    // A piece that is not an integer is logged and skipped instead of aborting the
                    // rest of the load.
                    try {
                        savedUids.add(Integer.valueOf(uid));
                    } catch (NumberFormatException err) {
                        err.printStackTrace();
                    }
                }
            }
        }
    }

    private void saveSaved() {
        StringBuilder b = new StringBuilder();
        Iterator iterator = savedUids.iterator();

        while (iterator.hasNext()) {
            int uid = ((Integer) iterator.next()).intValue();
            b.append(uid).append(',');
        }
        // Overwrites the whole store; an empty set writes an empty string, which loadSaved then
        // treats as nothing saved.
        Settings2.getInstance(BoostApplication.getAppContext()).pacingSuppressedInfoCardIds.set(b.toString());
    }

    @Override
    public void onComplete() {
        PassManager passManager = PassManager.getInstance(BoostApplication.getAppContext());
        // Raw uids from the traffic routing pass; null or empty means no entry is active.
        Set whitelistUids = passManager.getTrafficRoutingPass().getUids();
        if (whitelistUids != null && !whitelistUids.isEmpty()) {
            ApplicationManager.AppSnapshot snapshot = ApplicationManager.getInstance(BoostApplication.getAppContext()).getSnapshot();
            Set activeUids = new HashSet();
            Iterator iterator = whitelistUids.iterator();

            while (iterator.hasNext()) {
                int uid = ((Integer) iterator.next()).intValue();
                // Each uid is mapped to its group entry with the argument 3; uids without an entry
                // are dropped, and several uids of one group collapse into one id.
                ApplicationManager.AppEntry entry = snapshot.getGroupEntryForUid(uid, 3);
                if (entry != null) {
                    activeUids.add(entry.getId());
                }
            }

            // Listeners fire only when the mapped set differs from the current one.
            if (!this.activeUids.equals(activeUids)) {
                this.activeUids.clear();
                this.activeUids.addAll(activeUids);
                listeners.notifyCallbacks();
            }
        } else {
            // A missing or empty pass clears the active ids, notifying only if something had been
            // active.
            if (!activeUids.isEmpty()) {
                activeUids.clear();
                listeners.notifyCallbacks();
            }
        }
    }

    public interface WhitelistListener {
        void onChanged();
    }

    /**
     * Adapts a WhitelistListener for CallbackList, so notifyCallbacks reaches onChanged.
     */
    private static class WhitelistNotifier extends CallbackWrapper {
        public WhitelistNotifier(WhitelistListener target) {
            super(target);
        }

        @Override
        protected void invoke() {
            ((WhitelistListener) getTarget()).onChanged();
        }
    }
}
