/*
 * Keeps a set of exempt uids in memory, backed by a comma-separated string setting that is loaded
 * once at construction. Each real change rewrites the whole string and then notifies registered
 * listeners through wrapped callbacks.
 */
package com.opera.max.web;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExemptUidSet {
    public interface Listener {
        void onChanged();
    }

    private static class ExemptUidChangeNotifier extends CallbackWrapper<Listener> {
        public ExemptUidChangeNotifier(Listener callback) {
            super(callback);
        }

        @Override
        protected void invoke() {
            ((Listener)getTarget()).onChanged();
        }
    }

    private final Set<Integer> uids;
    private final CallbackList<Listener> notifier;


    public ExemptUidSet() {
        uids = new HashSet<>();
        notifier = new CallbackList<>();
        load();
    }

    public boolean isExempt(int uid) {
        return uids.contains(uid);
    }

    /**
     * Saves and notifies only when the set actually changes, so adding an existing uid or removing
     * an absent one is silent.
     */
    public void setExempt(int uid, boolean exempt) {
        if (exempt) {
            if (uids.add(uid)) {
                saveAndNotify();
            }
        } else {
            if (uids.remove(uid)) {
                saveAndNotify();
            }
        }
    }

    /**
     * A read-only view of the live set, so later changes show through it.
     */
    public Set<Integer> getUids() {
        return Collections.unmodifiableSet(uids);
    }

    public void addListener(Listener listener) {
        notifier.add(new ExemptUidChangeNotifier(listener));
    }

    public void removeListener(Listener listener) {
        notifier.remove(listener);
    }

    /**
     * Entries that fail to parse as integers are skipped silently.
     */
    private void load() {
        uids.clear();
        String uidString = Settings2.getInstance(BoostApplication.getAppContext()).directModeIds.getValue();
        if (!StringUtils.isEmpty(uidString)) {
            for (String uid : StringUtils.split(uidString, ',', false)) {
                try {
                    uids.add(Integer.parseInt(uid));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    private void saveAndNotify() {
        save();
        notifier.notifyCallbacks();
    }

    /**
     * Writes every uid followed by a comma, so {10001, 10002} gives "10001,10002,". Set iteration
     * order decides the order in the string.
     */
    private void save() {
        StringBuilder sb = new StringBuilder();
        for (Integer uid : uids) {
            sb.append(uid).append(",");
        }

        Settings2.getInstance(BoostApplication.getAppContext()).directModeIds.setValue(sb.toString());
    }

}
