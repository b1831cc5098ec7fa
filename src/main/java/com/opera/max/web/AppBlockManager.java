/*
 * Keeps, for one network kind chosen by the constructor flag, a stored block state per uid and a
 * separate set of background-restricted uids, and persists both to a SharedPreferences file named
 * after that flag. Every public change of block state funnels into applyBlockStates, which edits
 * the SparseArray, saves only when an entry is created or removed, tells the SessionManager when a
 * uid enters or leaves a temporary state, and then calls the single BlockChangeListener. The inner
 * BackgroundAppTracker follows the foreground app only while background uids exist and
 * ConnectionBlocker is not blocked, so the foreground uid escapes background restriction. Every
 * public instance method is synchronized on the manager, and the tracker's callbacks lock that
 * same monitor.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is thread-safe
 */
public class AppBlockManager implements SessionManager.SessionListener {
    /**
     * Carries no details, so a receiver re-reads whatever state it needs after onChanged.
     */
    public interface BlockChangeListener {
        void onChanged();
    }

    /**
     * UNBLOCKED is never stored: a uid with no entry in blockStates reads as UNBLOCKED, and
     * unblocking deletes the entry.
     */
    public enum BlockState {
        UNBLOCKED,
        BLOCKED,
        TEMP_UNBLOCKED,
        TEMP_BLOCKED,
    }

    /**
     * Read only by notifyTransition, where ORIGIN_SESSION_MANAGER suppresses stopSession because
     * the session manager caused that change itself.
     */
    private enum BlockOrigin {
        ORIGIN_PUBLIC,
        ORIGIN_SESSION_MANAGER,
        ORIGIN_BLOCKING_MANAGER,
    }

    /**
     * Stored entry for one uid; the persistent flag is written under its own preference key by
     * saveState, while the state itself is not saved.
     */
    private static class AppBlockState {
        private BlockState state;
        private boolean persistent;

        public AppBlockState(BlockState state) {
            assert (state != BlockState.UNBLOCKED);

            this.state = state;
        }

        public BlockState getState() {
            return state;
        }

        /**
         * Returns whether the value changed; applyBlockStates already checks for a change, so it
         * ignores this result.
         */
        public boolean setState(BlockState state) {
            boolean res = false;
            if (this.state != state) {
                this.state = state;
                res = true;
            }
            return res;
        }

        /**
         * TEMP_UNBLOCKED is the only stored state that does not block; BLOCKED and TEMP_BLOCKED
         * both count as blocking.
         */
        public boolean isBlocking() {
            return state != BlockState.TEMP_UNBLOCKED;
        }

        public boolean isPersistent() {
            assert (!persistent || state == BlockState.BLOCKED || state == BlockState.TEMP_BLOCKED);
            return persistent;
        }

        /**
         * One-way flag: returns true only on the first call, so the outer markPersistent saves at
         * most once per entry.
         */
        public boolean markPersistent() {
            assert (!persistent);
            boolean res = false;
            if (!persistent) {
                persistent = true;
                res = true;
            }
            return res;
        }
    }

    /**
     * The two TEMP_ states are the ones that start and stop sessions in notifyTransition.
     */
    public static boolean isTemporary(BlockState state) {
        return state == BlockState.TEMP_UNBLOCKED || state == BlockState.TEMP_BLOCKED;
    }

    /**
     * Holds uids restricted while in the background; foregroundState is exempted, and it is kept
     * current only while foreground monitoring is started.
     */
    private class BackgroundAppTracker implements ForegroundAppMonitor.OnForegroundChangedListener {
        private final Context context;
        private final boolean isMobile;
        private final HashSet<Integer> backgroundUids = new HashSet<Integer>();
        /**
         * -3 is the value stopMonitoring restores and the one every placeholder uid collapses to
         * in setForegroundState.
         */
        private int foregroundState = -3;
        /**
         * started guards the ForegroundAppMonitor listener and registered guards screenCallback on
         * ConnectionBlocker, so neither is added or removed twice.
         */
        private boolean started;
        private boolean registered;

        BackgroundAppTracker(Context context, boolean isMobile) {
            this.context = context;
            this.isMobile = isMobile;
        }

        /**
         * Reads the comma-separated "background" key; pieces that fail to parse are dropped.
         * Monitoring is not started here: the constructor posts resetMonitoring for that.
         */
        public void loadFrom(SharedPreferences prefs) {
            for (String idStr : StringUtils.split(prefs.getString("background", ""), ',', false)) {
                try {
                    Integer id = Integer.parseInt(idStr);
                    backgroundUids.add(id);
                } catch (NumberFormatException e) {
                }
            }
        }

        /**
         * Writes every uid followed by a comma, e.g. {5, 7} becomes "5,7," in HashSet order; apply
         * writes in the background using the editor shared with saveState.
         */
        private void saveTo(SharedPreferences.Editor prefsEditor) {
            StringBuilder sb = new StringBuilder();
            for (Integer i : backgroundUids) {
                sb.append(i);
                sb.append(",");
            }
            prefsEditor.putString("background", sb.toString());
            prefsEditor.apply();
        }

        public int size() {
            return backgroundUids.size();
        }

        /**
         * Returns a new set, so getBlockedAppIds can add blocked uids to it without touching the
         * tracked set.
         */
        public Set<Integer> getUidsExcludingForeground() {
            Set<Integer> uidsCopy = new HashSet<Integer>(backgroundUids);
            uidsCopy.remove(foregroundState);
            return uidsCopy;
        }

        public boolean isTracked(int uid) {
            return backgroundUids.contains(uid);
        }

        /**
         * Each mutator re-runs updateMonitoring, so adding the first uid can start foreground
         * tracking and removing the last one stops it.
         */
        public boolean addUid(int uid) {
            boolean changed = backgroundUids.add(uid);
            updateMonitoring();
            return changed;
        }

        public boolean removeUid(int uid) {
            boolean changed = backgroundUids.remove(uid);
            updateMonitoring();
            return changed;
        }

        public boolean clearAll() {
            boolean changed = !backgroundUids.isEmpty();
            backgroundUids.clear();
            updateMonitoring();
            return changed;
        }

        /**
         * When ConnectionBlocker changes, re-evaluates monitoring under the manager lock, pausing
         * foreground tracking while it reports blocked.
         */
        private final ConnectionBlocker.Listener screenCallback = new ConnectionBlocker.Listener() {
            @Override
            public void onChanged() {
                synchronized (AppBlockManager.this) {
                    updateMonitoring();
                }
            }
        };

        /**
         * getInstance is called before updateMonitoring, which only uses getInstanceIfCreated and
         * does nothing while that returns null.
         */
        private void resetMonitoring() {
            ConnectionBlocker.getInstance(context);

            synchronized (AppBlockManager.this) {
                updateMonitoring();
            }
        }

        public boolean isBackgroundUid(int uid) {
            return isTracked(uid);
        }

        /**
         * With tracked uids: stop monitoring if the blocker is blocked, else start it, and
         * register screenCallback once. With none: stop monitoring and unregister the callback.
         */
        private void updateMonitoring() {
            ConnectionBlocker screenBlocker = ConnectionBlocker.getInstanceIfCreated();

            if (screenBlocker != null) {
                if (backgroundUids.size() > 0) {
                    if (screenBlocker.isBlocked()) {
                        stopMonitoring();
                    } else {
                        startMonitoring();
                    }

                    if (!registered) {
                        screenBlocker.addListener(screenCallback);
                        registered = true;
                    }
                } else {
                    stopMonitoring();

                    if (registered) {
                        screenBlocker.removeListener(screenCallback);
                        registered = false;
                    }

                }
            }
        }

        /**
         * Example: tracked {10100, 10200} with foreground 10100 gives false for 10100 and true for
         * 10200.
         */
        public boolean isRestrictedUid(int uid) {
            return isTracked(uid) && uid != foregroundState;
        }

        /**
         * Reads the current foreground uid right after adding the listener, so the exemption is
         * correct before the first callback arrives.
         */
        private void startMonitoring() {
            if (!started) {
                ForegroundAppMonitor appMonitor = ForegroundAppMonitor.getInstance(context);
                appMonitor.addListener(this, Looper.getMainLooper(), true);
                started = true;
                setForegroundState(appMonitor.getForegroundUidNow(3, true));

            }
        }

        /**
         * Resetting to -3 ends the exemption of the previous foreground uid while tracking is off.
         */
        private void stopMonitoring() {
            if (started) {
                ForegroundAppMonitor appMonitor = ForegroundAppMonitor.getInstance(context);
                appMonitor.removeListener(this);
                started = false;
                setForegroundState(-3);
            }
        }

        /**
         * Notifies only if the old or the new foreground uid is tracked and the matching network
         * (mobile or Wi-Fi per isMobile) is connected. Example: moving from untracked 10300 to
         * tracked 10200 on a connected network calls onChanged, because 10200 stops being
         * restricted.
         */
        private void setForegroundState(int foregroundState) {
            if (ApplicationManager.isPlaceholderUid(foregroundState)) {
                // Treat all placeholder appIds as one
                foregroundState = -3;
            }

            synchronized (AppBlockManager.this) {
                if (this.foregroundState != foregroundState) {
                    int oldState = this.foregroundState;
                    this.foregroundState = foregroundState;

                    if (changeListener != null && (isTracked(oldState) || isTracked(foregroundState))) {
                        ConnectivityMonitor connMon = ConnectivityMonitor.getInstance(context);
                        if (isMobile ? connMon.isMobileConnected() : connMon.isWifiConnected()) {
                            changeListener.onChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void onForegroundChanged(int oldState, int newState) {
            setForegroundState(newState);
        }
    }

    /**
     * Keyed by uid; a missing key means UNBLOCKED.
     */
    private final SparseArray<AppBlockState> blockStates = new SparseArray<AppBlockState>();
    private final BackgroundAppTracker background;
    private final SharedPreferences prefs;
    /**
     * Single editor shared by saveState ("all", "persistent") and the tracker's saveTo
     * ("background").
     */
    private final SharedPreferences.Editor prefsEditor;
    /**
     * Created with this manager as its listener on the constructing thread's looper, so timeouts
     * and foreground events come back through onSessionTimedOut and onForegroundEvent.
     */
    private final SessionManager sessionMonitor;
    private BlockChangeListener changeListener;

    public AppBlockManager(Context context, boolean isMobile) {
        // Different file names keep the mobile and Wi-Fi managers' stored uids apart.
        String name = (isMobile ? "com.opera.boost.apps2.blocked" : "com.opera.max.wifi.blocked");
        prefs = context.getApplicationContext().getSharedPreferences(name, 0);
        prefsEditor = prefs.edit();
        background = new BackgroundAppTracker(context, isMobile);
        sessionMonitor = new SessionManager(context, this, Looper.myLooper());

        // State is loaded before resetMonitoring is posted, so the first monitoring decision sees
        // the saved background uids.
        loadState();
        MainHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                background.resetMonitoring();
            }
        });

    }

    /**
     * A uid counts as blocked through either a stored blocking state or background restriction.
     */
    public synchronized boolean isAppBlocked(int uid) {
        return hasBlockingState(uid) || background.isRestrictedUid(uid);
    }

    public synchronized boolean hasBlockingState(int uid) {
        AppBlockState state = blockStates.get(uid);
        return state != null && state.isBlocking();
    }

    public synchronized boolean isBackgroundApp(int uid) {
        return background.isBackgroundUid(uid);
    }

    public synchronized boolean hasAppState(int uid) {
        return blockStates.get(uid) != null;
    }

    public synchronized void setBackgroundApp(int uid, boolean background) {
        Set<Integer> uids = new HashSet<Integer>();
        uids.add(uid);
        setBackgroundApps(uids, background);
    }

    /**
     * Clears every background uid, then saves the empty list and notifies, but only if the set
     * held something.
     */
    public synchronized void persistBackground() {
        if (background.clearAll()) {
            background.saveTo(prefsEditor);
            if (changeListener != null) {
                changeListener.onChanged();
            }
        }
    }

    /**
     * Saves only the first time an existing entry is marked; a uid without an entry is ignored
     * once the assert is off.
     */
    public synchronized void markPersistent(int uid) {
        AppBlockState entry = blockStates.get(uid);

        assert (entry != null);
        if (entry != null && entry.markPersistent()) {
            saveState();
        }
    }

    public synchronized boolean isPersistent(int uid) {
        AppBlockState entry = blockStates.get(uid);
        return entry != null && entry.isPersistent();
    }

    public synchronized void setBlockState(int uid, BlockState state) {
        setBlockStateWithOrigin(uid, state, BlockOrigin.ORIGIN_PUBLIC);
    }

    /**
     * Tells the session manager the exempt app started if it is TEMP_UNBLOCKED, then, if
     * needToBlock, blocks the other active apps that are TEMP_UNBLOCKED. Example: active {A, B,
     * C}, exempt A, B TEMP_UNBLOCKED, C BLOCKED: only B becomes BLOCKED.
     */
    public synchronized void blockBackgroundApps(int exempt, boolean needToBlock) {
        BlockState exemptState = getBlockState(exempt);
        if (exemptState == BlockState.TEMP_UNBLOCKED) {
            sessionMonitor.onAppStarted(exempt);
        }

        // 1. Prepare list of apps to be blocked
        Set<Integer> uids = null;

        if (needToBlock) {
            uids = sessionMonitor.getActiveAppIds();
            if (uids != null) {
                // 2. Keep only the other temporarily unblocked apps
                final Iterator<Integer> iterator = uids.iterator();
                while (iterator.hasNext()) {
                    Integer uid = iterator.next();
                    boolean keepToBlock = (exempt != uid)
                            && (blockStates.get(uid) != null
                            && blockStates.get(uid).getState() == BlockState.TEMP_UNBLOCKED);
                    if (!keepToBlock) {
                        iterator.remove();
                    }
                }

                // ORIGIN_BLOCKING_MANAGER lets notifyTransition call stopSession for each uid
                // leaving TEMP_UNBLOCKED.
                applyBlockStates(uids, BlockState.BLOCKED, BlockOrigin.ORIGIN_BLOCKING_MANAGER);
            }
        }
    }

    private synchronized void setBlockStateWithOrigin(int uid, BlockState state,
            BlockOrigin origin) {
        Set<Integer> uids = new HashSet<Integer>();
        uids.add(uid);
        applyBlockStates(uids, state, origin);
    }

    /**
     * Applies one target state to a batch of uids, saving at most once and notifying the listener
     * at most once for the whole batch; a null or empty set does nothing.
     */
    private synchronized void applyBlockStates(Set<Integer> uids, BlockState state,
            BlockOrigin origin) {
        boolean needSave = false;
        boolean needNotify = false;

        if (uids != null && !uids.isEmpty()) {
            // 1. Update internal data structures
            for (int uid : uids) {
                BlockState prevState = getBlockState(uid);
                // A uid with no entry can only become BLOCKED; e.g. setBlockState(uid,
                // TEMP_UNBLOCKED) on an unknown uid does nothing, so temporary states start only
                // from stored entries.
                if (prevState == BlockState.UNBLOCKED && state != BlockState.BLOCKED) {
                    // Unblocked UIDs can only become blocked
                    continue;
                }
                if (prevState != state) {
                    if (state != BlockState.UNBLOCKED) {
                        AppBlockState entry = blockStates.get(uid);
                        // Only creating or removing an entry is saved, since saveState writes uids
                        // and persistent flags, not states; after a reload every stored uid is
                        // BLOCKED again.
                        if (entry == null) {
                            entry = new AppBlockState(state);
                            blockStates.put(uid, entry);
                            needSave = true;
                        } else if (entry.setState(state)) {
                            // Changes of existing entries are not saved
                        }
                        needNotify = true;
                    } else if (blockStates.get(uid) != null) {
                        // Unblocking removes the stored entry
                        blockStates.remove(uid);
                        needSave = true;
                        needNotify = true;
                    }

                    // 1.1. Notify session manager
                    notifyTransition(uid, prevState, state, origin);
                }
            }

            // 1.3. Optionally save changes
            if (needSave) {
                saveState();
            }

            // 2. Notify listeners
            if (needNotify) {
                if (changeListener != null) {
                    changeListener.onChanged();
                }
            }
        }
    }

    /**
     * Adding notifies only when the uid is new and not the current foreground uid; removing
     * notifies whenever the uid was tracked. Saving and notifying both depend on that same flag.
     */
    public synchronized void setBackgroundApps(Set<Integer> uids, boolean background) {
        if (uids == null || uids.isEmpty())
            return;

        boolean needNotify = false;
        for (int uid : uids) {
            // addUid always runs because it is the left operand; isRestrictedUid is checked only
            // when the add changed the set.
            needNotify |= background ? this.background.addUid(uid) && this.background.isRestrictedUid(uid)
                    : this.background.removeUid(uid);
        }

        // 2. Notify listeners
        if (needNotify) {
            this.background.saveTo(prefsEditor);
            if (changeListener != null) {
                changeListener.onChanged();
            }
        }
    }

    public synchronized BlockState getBlockState(int uid) {
        AppBlockState entry = blockStates.get(uid);
        return entry == null ? BlockState.UNBLOCKED : entry.getState();
    }

    // Returns all blocking apps: both blocked and background restricted
    public synchronized int[] getBlockedAppIds() {
        // 1. Get background app uids
        Set<Integer> uids = background.getUidsExcludingForeground();

        for (int i = 0; i < blockStates.size(); i++) {
            int uid = blockStates.keyAt(i);
            AppBlockState blockState = blockStates.valueAt(i);

            // 2. Append blocking app uids
            if (blockState.isBlocking()) {
                uids.add(uid);
            }
        }

        // 3. Convert the blocked uids list into the array
        int[] blocked = new int[uids.size()];
        int pos = 0;
        for (int uid : uids) {
            blocked[pos++] = uid;
        }

        return blocked;
    }

    /**
     * Single listener, replaced by each call; null turns notifications off. It is called while the
     * manager lock is held.
     */
    public synchronized void setChangeListener(BlockChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Non-temporary to temporary starts a session; temporary to non-temporary stops it unless the
     * session manager caused the change; temporary to temporary does nothing.
     */
    private void notifyTransition(int uid, BlockState from, BlockState to, BlockOrigin origin) {
        if (!isTemporary(from) && isTemporary(to)) {
            sessionMonitor.startSession(uid);
        } else if (isTemporary(from) && !isTemporary(to) && (origin != BlockOrigin.ORIGIN_SESSION_MANAGER)) {
            sessionMonitor.stopSession(uid);
        }
    }

    /**
     * Order matters: "all" creates BLOCKED entries first, so the later "persistent" pass finds
     * entries to mark; persistent uids missing from "all" are skipped.
     */
    private void loadState() {
        assert (blockStates.size() == 0 && background.size() == 0);
        for (String idStr : StringUtils.split(prefs.getString("all", ""), ',', false)) {
            try {
                int uid = Integer.parseInt(idStr);
                blockStates.put(uid, new AppBlockState(BlockState.BLOCKED));
            } catch (NumberFormatException e) {
            }
        }

        background.loadFrom(prefs);

        for (String idStr : StringUtils.split(prefs.getString("persistent", ""), ',', false)) {
            try {
                int uid = Integer.parseInt(idStr);
                AppBlockState entry = blockStates.get(uid);
                assert (entry != null);
                if (entry != null) {
                    entry.markPersistent();
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Writes every stored uid to "all" and the persistent ones also to "persistent", each followed
     * by a comma, e.g. "9,11," and "9,".
     */
    private void saveState() {
        StringBuilder sbAll = new StringBuilder();
        StringBuilder sbPers = new StringBuilder();

        for (int i = 0; i < blockStates.size(); i++) {
            String idStr = Integer.toString(blockStates.keyAt(i));
            sbAll.append(idStr);
            sbAll.append(",");
            if (blockStates.valueAt(i).isPersistent()) {
                sbPers.append(idStr);
                sbPers.append(",");
            }
        }

        prefsEditor.putString("all", sbAll.toString());
        prefsEditor.putString("persistent", sbPers.toString());
        prefsEditor.apply();
    }

    /**
     * Only TEMP_ states time out into BLOCKED; ORIGIN_SESSION_MANAGER keeps notifyTransition from
     * calling stopSession back.
     */
    @Override
    public synchronized void onSessionTimedOut(int appId) {
        if (isTemporary(getBlockState(appId))) {
            setBlockStateWithOrigin(appId, BlockState.BLOCKED, BlockOrigin.ORIGIN_SESSION_MANAGER);
        }
    }

    /**
     * Every TEMP_BLOCKED uid except the new foreground app becomes BLOCKED, with stopSession
     * called for each.
     */
    @Override
    public synchronized void onForegroundEvent(int oldAppId, int appId) {
        Set<Integer> uids = new HashSet<Integer>();

        for (int i = 0; i < blockStates.size(); i++) {
            int uid = blockStates.keyAt(i);
            if (uid != appId && blockStates.valueAt(i).getState() == BlockState.TEMP_BLOCKED) {
                uids.add(uid);
            }
        }

        applyBlockStates(uids, BlockState.BLOCKED, BlockOrigin.ORIGIN_BLOCKING_MANAGER);
    }

    public static boolean isUidRestricted(int uid) {
        ApplicationManager appManager = ApplicationManager.getInstance(BoostApplication.getAppContext());
        return isRestrictable(appManager.getEntry(uid));
    }

    public static boolean isRestrictable(ApplicationManager.AppEntry entry) {
        if (entry == null)
            return false;

        // Example: uid 1010123 % 100000 = 10123, which is inside 10000..19999, so the checks
        // continue; 1000 falls outside and returns false.
        long id = entry.getUid() % 100000;
        if (id < 10000 || id > 19999)
            return false;

        if (!entry.hasInternetAccess() || !entry.hasUid())
            return false;

        final String packageName = entry.getPackageName();

        // The listed package names and downloads providers are never restrictable; any other
        // package that passes the earlier checks is.
        return ApplicationManager.isDownloadsProvider(packageName)
               || "com.google.uid.shared".equals(packageName)
               || "com.opera.browser".equals(packageName)
               || "com.opera.browser.beta".equals(packageName)
               || "com.opera.mini.native".equals(packageName)
               || "com.opera.mini.native.beta".equals(packageName) ? false : true;
    }
}
