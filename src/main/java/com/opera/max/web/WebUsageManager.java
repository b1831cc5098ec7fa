/*
 * Collects per-app and per-network traffic records, tags each with the current network state, and
 * feeds them to app policy, a usage database, registered listeners and a TrafficRecorder store.
 * Records are accepted on the caller's thread and batched in a pending list. A single-thread
 * executor drains each batch into the store and refreshes the cache of registered monitors, so all
 * store work runs in submission order. Network state changes arrive from NetworkStateTracker
 * through updateState and are stored as snapshots on the same executor. Query methods create
 * monitors that are filled on the executor and are either kept in the cache for notifications or
 * waited on synchronously.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.opera.max.cache.PostOpenTask;
import com.opera.max.core.UserSettings;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.util.EventBus;
import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WebUsageManager {
    private static WebUsageManager instance;

    /**
     * Lazily creates the singleton and runs initState only after construction, so the store-open
     * task queued by the constructor is ahead of every snapshot and record task that initState
     * produces.
     */
    public static synchronized WebUsageManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebUsageManager(context);
            instance.initState();
        }
        return instance;
    }

    /**
     * Resolves the singleton through the application context.
     */
    public static WebUsageManager getInstance() {
        return getInstance(com.opera.max.BoostApplication.getAppContext());
    }

    /**
     * Returns null until getInstance or initialize has run; it never creates the instance.
     */
    public static synchronized WebUsageManager getCurrentInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new WebUsageManager(context);
            instance.initState();
        }
    }

    public TrafficAdjuster getPlanManager() {
        return planManager;
    }

    public interface UsageListener {
        void onRecord(WebMonitors.RecordKey record);
    }

    private final ApplicationManager appManager;
    private final VpnReminder usageDb;
    private final TrafficRecorder webStore;
    private final ExternDataManager trafficTracker;
    private final TransferTracker timeTracker;
    private NetworkTypes.NetworkStateTracker networkTracker;
    private TrafficAdjuster planManager;
    private final Context context;
    private final Runnable drainTask;
    private final Runnable refreshTask;

    /**
     * Becomes true when the PostOpenTask event arrives; until then account stamps are not read
     * from the store, and getAccountUsage returns -2.
     */
    private boolean ready;
    private String accountKey;

    /**
     * Guards cache; monitors are added, removed and refreshed only while this lock is held.
     */
    private final Object cacheLock = new Object();
    private final WebMonitors.MonitorGroup cache = new WebMonitors.MonitorGroup();

    /**
     * Guards pendingRecords, which drainPending replaces with a new list rather than clearing.
     */
    private final Object listLock = new Object();
    private List pendingRecords = new ArrayList();

    private final ListenerList listeners = new ListenerList();
    /**
     * Single thread for every store operation, so store work runs strictly in submission order and
     * never concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Listener callbacks run on the thread that stored the record while this list's lock is held,
     * so add and remove calls from other threads wait until notification finishes.
     */
    private static class ListenerList {
        private final List list = new ArrayList();
        public synchronized void add(UsageListener listener) {
            list.add(listener);
        }
        public synchronized void remove(UsageListener listener) {
            list.remove(listener);
        }
        public synchronized void notifyListeners(WebMonitors.RecordKey record) {
            for (UsageListener ul : (List<UsageListener>)list) {
                ul.onRecord(record);
            }
        }
    }

    private WebUsageManager(Context context) {
        this.context = context.getApplicationContext();
        appManager = ApplicationManager.getInstance(context);
        accountKey = UserSettings.getInstance().getImsi();
        EventBus.register(this);

        usageDb = VpnReminder.getInstance(context);
        webStore = new TrafficRecorder(this.context);
        // Queued first, so it runs before any snapshot, record or query task on the single-thread
        // executor.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                webStore.open();
            }
        });

        trafficTracker = new ExternDataManager(context, appManager);
        timeTracker = new TransferTracker(context);

        // Runs on the executor; takes the whole pending batch, collects its traffic into the store
        // and refreshes the monitor cache with the result.
        drainTask = new Runnable() {
            @Override
            public void run() {
                List toProcess = drainPending();
                if (toProcess != null) {
                    Map collected = webStore.collectTrafficNow(toProcess);
                    updateCache(collected);
                }
            }
        };
        // Forces buffered records out to the store; flushPending reuses this one instance.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                webStore.flushPending(true);
            }
        };

        DataUsageMaintenanceScheduler.schedule(context);
    }

    private void initState() {
        networkTracker = new NetworkTypes.NetworkStateTracker(context, this);
        planManager = TrafficAdjuster.getInstance(context);
        long rx = planManager.getRxDelta();
        long tx = planManager.getTxDelta();
        boolean hasRecord = rx > 0 || tx > 0;
        NetworkTypes.NetworkState realState = networkTracker.getState();
        // Leftover rx or tx deltas from the plan manager are attributed to a cellular,
        // roaming-unknown state with both flags false; that snapshot is queued before the drain
        // task that the leftover record triggers.
        if (hasRecord) {
            NetworkTypes.NetworkState fallback = new NetworkTypes.NetworkState(
                    TimeRange.now(), NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_UNKNOWN,
                    realState.account, false, false
            );
            updateState(fallback);
            recordUnknownUsage(rx, tx);
            // Switches to the real state only if its content differs; copy() gives it a timestamp
            // taken after the fallback's, so the two snapshots keep their order.
            if (!realState.sameAs(fallback)) {
                updateState(realState.copy());
            }
        } else {
            updateState(realState);
        }
    }

    /**
     * Runs entirely on the executor: buffered records are written before the given state's
     * snapshot is stored, each history entry is then collected in the map's key order, and a final
     * flush writes the replayed traffic.
     */
    public void replayHistory(final NetworkTypes.NetworkState state, final SortedMap history) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                webStore.flushPending(true);
                webStore.storeSnapshot(state);
                updateCacheState(state);
                for (Map.Entry entry : (Set<Map.Entry>)history.entrySet()) {
                    long stamp = (Long)entry.getKey();
                    List traffic = (List)entry.getValue();
                    Map collected = webStore.collectTraffic(stamp, traffic);
                    updateCache(collected);
                }
                webStore.flushPending(true);
            }
        });
    }

    /**
     * Returns true only when the list goes from empty to one entry, so one drain task is queued
     * per batch; e.g. three records added before the drain runs queue a single drain that takes
     * all three.
     */
    private boolean addRecord(WebMonitors.RecordKey record) {
        synchronized (listLock) {
            pendingRecords.add(record);
            return pendingRecords.size() == 1;
        }
    }

    /**
     * Hands over the filled list and installs a fresh one under the lock, so storeRecord can keep
     * appending while the drain works outside the lock; returns null when nothing is pending.
     */
    private List drainPending() {
        synchronized (listLock) {
            List list;
            if (pendingRecords.size() == 0) {
                list = null;
            } else {
                list = pendingRecords;
                pendingRecords = new ArrayList();
            }
            return list;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(PostOpenTask event) {
        ready = true;
        if (!TextUtils.isEmpty(accountKey)) {
            webStore.refreshStamp(accountKey);
        }
    }

    /**
     * A null or empty key is ignored. Without force the key is accepted as is; with force it is
     * accepted only if RoamingMonitor reports it as a SIM id, the store is not ready yet, or the
     * store's stamp for it is other than -2. An accepted key that differs from the current one is
     * stored and announced to UserSettings, and once ready its stamp is refreshed on the executor.
     */
    public synchronized void setAccountKey(final String key, boolean force) {
        if (!TextUtils.isEmpty(key)) {
            boolean known = !force;
            if (!known) {
                RoamingMonitor rm = RoamingMonitor.getInstance(context);
                boolean isSim = rm.isSimId(key);
                boolean stamped = !ready || webStore.getStampOf(key) != -2;
                if (isSim || stamped) {
                    known = true;
                }
            }
            if (known) {
                if (!TextUtils.equals(key, accountKey)) {
                    accountKey = key;
                    UserSettings.getInstance().notifyChanged(key);
                    if (ready) {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                webStore.refreshStamp(key);
                            }
                        });
                    }
                }
            }
        }
    }

    public int getCurrentAccountUsage() {
        return getAccountUsage(accountKey);
    }

    /**
     * Returns -2 before the store is ready, and the store's stamp for the key afterwards.
     */
    public int getAccountUsage(String key) {
        return ready ? webStore.getStampOf(key) : -2;
    }

    public NetworkTypes.NetworkStateTracker getNetworkMonitor() {
        return networkTracker;
    }

    /**
     * Stores the snapshot and notifies cache monitors on the executor, so snapshots land in
     * submission order relative to records and queries; the stored snapshot is a copy stamped when
     * the task runs, while the label lookup uses the submitted state's timestamp.
     */
    public void updateState(final NetworkTypes.NetworkState state) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                NetworkTypes.NetworkState stateSave;
                // A state without an account is given the co-branding found for the label recorded
                // at its timestamp before it is stored, once the co-branding manager exists.
                if (state.account != null) {
                    stateSave = state.copy();
                } else {
                    String label = webStore.getRecordLabel(state.timestamp);
                    CobrandingManager cm = CobrandingManager.instanceOrNull();
                    stateSave = cm != null ? state.withAccount(cm.getCoBranding(label)) : state.copy();
                }
                webStore.storeSnapshot(stateSave);
                updateCacheState(stateSave);
            }
        });
    }

    /**
     * Queues a forced write of the buffered traffic records on the store thread.
     */
    public void flushPending() {
        executor.submit(refreshTask);
    }

    /**
     * Reloads the store's latest data on the executor; the call returns before that happens.
     */
    public void reloadStore() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                webStore.refreshLatest();
            }
        });
    }

    /**
     * Records under mode 3 with the current network state, passing period, stamp and delta on as
     * recordUsageByName's rx, tx and stamp arguments.
     */
    public void recordUsage(String packageName, long period, long stamp, long delta) {
        recordUsageByName(3, packageName, period, stamp, delta);
    }

    public void recordUsageForApp(String packageName, long delta, long stamp) {
        NetworkTypes.NetworkState state = networkTracker.getState();
        // cellular traffic follows the first flag, everything else the second
        int condition = WebMonitors.RecordKey.toInt(state.carrier.isCellular() ? state.isScreenOn() : state.isBackground());
        recordUsageByName(condition, packageName, delta, delta, stamp);
    }

    /**
     * Carrier comes from info (null becomes CARRIER_OTHER) and roaming from the given monitor
     * state, not from the tracker; a uid with no app entry is recorded as 0.
     */
    public void recordNetworkUsage(int uid, NetworkInfo info, RoamingMonitor.RoamingState rs, long delta, long stamp) {
        ApplicationManager.AppEntry entry = appManager.getEntryForUid(uid, 3);
        assert entry != null;
        storeRecord(0, entry != null ? entry.getId() : 0,
                NetworkTypes.toCarrierType(info), NetworkTypes.toRoamingState(rs),
                delta, delta, stamp);
    }

    /**
     * Records against uid -1 on cellular, with the mode derived from active through
     * RecordKey.toInt.
     */
    public void recordRoamingUsage(RoamingMonitor.RoamingState rs, boolean active, long delta, long stamp) {
        storeRecord(WebMonitors.RecordKey.toInt(active), -1,
                NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.toRoamingState(rs),
                delta, delta, stamp);
    }

    /**
     * Records the leftover deltas found at startup against uid -2 on cellular with unknown
     * roaming.
     */
    private void recordUnknownUsage(long rx, long tx) {
        storeRecord(0, -2, NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_UNKNOWN,
                rx, rx, tx);
    }

    /**
     * Uses the tracker's carrier and roaming at call time, not at drain time; a package with no
     * entry is recorded as uid 0.
     */
    private void recordUsageByName(int mode, String packageName, long rx, long tx, long stamp) {
        ApplicationManager.AppEntry entry = appManager.getEntryForPackage(packageName, 3);
        assert entry != null;
        int uid = entry != null ? entry.getId() : 0;
        NetworkTypes.NetworkState state = networkTracker.getState();
        storeRecord(mode, uid, state.carrier, state.roaming, rx, tx, stamp);
    }

    /**
     * Negative rx, tx and stamp are clamped to 0, and a record whose three values are all 0 is
     * dropped. Otherwise the same record goes, in order, to app policy, the usage database,
     * listeners and the pending batch, all on the caller's thread; only the store write happens
     * later on the executor.
     */
    private void storeRecord(int mode, int uid, NetworkTypes.CarrierType ct, NetworkTypes.RoamingState rs,
                             long rx, long tx, long stamp) {
        if (rx < 0) rx = 0;
        if (tx < 0) tx = 0;
        if (stamp < 0) stamp = 0;
        assert rx > 0 || tx > 0 || stamp > 0;
        if (rx != 0 || tx != 0 || stamp != 0) {
            boolean ok = shouldTrack(uid, ct);
            WebMonitors.RecordKey record = new WebMonitors.RecordKey(uid, ct, rs, ok, mode, rx, tx, stamp);
            appManager.applyPolicy(uid, ct, ok);
            usageDb.recordTraffic(record);
            listeners.notifyListeners(record);
            boolean needsDrain = addRecord(record);
            if (needsDrain) executor.submit(drainTask);
        }
    }

    /**
     * Placeholder uids are never tracked. The foreground app and apps blocked on this carrier are
     * tracked. Other apps are tracked only when the foreground uid is -3, usage permission is
     * required, and the entry has a uid and internet access and is not the downloads provider.
     */
    private boolean shouldTrack(int uid, NetworkTypes.CarrierType ct) {
        boolean ok = true;
        if (ApplicationManager.isPlaceholderUid(uid)) {
            ok = false;
        } else {
            int foregroundUid = ForegroundAppMonitor.getInstance(context).getForegroundUid(3);
            if (foregroundUid != uid && !appManager.isBlockedFor(uid, ct == NetworkTypes.CarrierType.CARRIER_CELLULAR)) {
                if (foregroundUid == -3 && UsageAccess.getInstance().isPermissionRequired()) {
                    ApplicationManager.AppEntry entry = appManager.getEntry(uid);
                    if (entry != null && entry.hasUid() && entry.hasInternetAccess() && !ApplicationManager.isDownloadsEntry(entry)) {
                        // ok is still true here, so this path tracks the app.
                        return ok;
                    }
                }
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Refreshes the monitors under cacheLock, then hands the same map to the transfer-time tracker
     * outside the lock.
     */
    private void updateCache(Map map) {
        synchronized (cacheLock) {
            cache.refreshAll(map);
        }
        timeTracker.recordTransfers(map);
    }

    private void updateCacheState(NetworkTypes.NetworkState state) {
        synchronized (cacheLock) {
            cache.notifyRecord(state);
        }
    }

    public long getTrackedTime() {
        return timeTracker.getFirstTransferTime();
    }

    /**
     * Registers a monitor that is filled only by later cache refreshes; nothing is loaded from the
     * store here.
     */
    public WebMonitors.CellularMonitor queryStats(WebMonitors.Notifier notifier) {
        WebMonitors.CellularMonitor monitor = new WebMonitors.CellularMonitor();
        synchronized (cacheLock) {
            cache.add(monitor, notifier);
        }
        return monitor;
    }

    public WebMonitors.WifiMonitor queryDetails(WebMonitors.Notifier notifier) {
        WebMonitors.WifiMonitor monitor = new WebMonitors.WifiMonitor();
        synchronized (cacheLock) {
            cache.add(monitor, notifier);
        }
        return monitor;
    }

    /**
     * Unregisters the monitor from the cache and returns whether the cache reported removing it;
     * null returns false.
     */
    public boolean hasRecord(WebMonitors.Monitor m) {
        boolean removed = false;
        if (m != null) {
            synchronized (cacheLock) {
                removed = cache.remove(m);
            }
        }
        return removed;
    }

    public void addListener(UsageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UsageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Resets the store on the executor unless the executor thread has been interrupted.
     */
    public void clearStore() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!Thread.currentThread().isInterrupted()) {
                    webStore.reset();
                }
            }
        });
    }

    /**
     * With a notifier the monitor is registered for live updates before its initial fill is
     * queued, and it is returned at once; without one it is not registered, and the call blocks
     * until the fill task ends. A failed or interrupted wait still returns the monitor, possibly
     * unfilled.
     */
    public WebMonitors.UidTrafficMonitor fetchAppStats(final TimeRange range, final WebMonitors.TrafficFilter filter, final WebMonitors.Notifier notifier) {
        assert range != null;
        final WebMonitors.UidTrafficMonitor monitor = new WebMonitors.UidTrafficMonitor(range, filter);
        if (notifier != null) {
            synchronized (cacheLock) {
                cache.add(monitor, notifier);
            }
        }
        Future future = executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!Thread.currentThread().isInterrupted()) {
                    monitor.copyFrom(webStore.buildTrafficInfo(range, filter));
                }
            }
        });
        if (notifier == null) { // just block here as we won't get notifications
            waitFor(future);
        }
        return monitor;
    }

    /**
     * Same flow as fetchAppStats, filled from the store's detailed breakdown for the range and
     * filter.
     */
    public WebMonitors.TrafficSnapshotMonitor fetchDailyStats(final TimeRange range, final WebMonitors.TrafficFilter filter, final WebMonitors.Notifier notifier) {
        assert range != null;
        final WebMonitors.TrafficSnapshotMonitor monitor = new WebMonitors.TrafficSnapshotMonitor(range, filter);
        if (notifier != null) {
            synchronized (cacheLock) {
                cache.add(monitor, notifier);
            }
        }
        Future future = executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!Thread.currentThread().isInterrupted()) {
                    monitor.copyFrom(webStore.buildTrafficDetail(range, filter));
                }
            }
        });
        if (notifier == null) { // just block here as we won't get notifications
            waitFor(future);
        }
        return monitor;
    }

    public WebMonitors.TotalMonitor fetchWeeklyStats(final TimeRange range, final WebMonitors.TrafficFilter filter, final WebMonitors.Notifier notifier) {
        assert range != null;
        return createTotalMonitor(range, filter, notifier);
    }

    /**
     * Like fetchWeeklyStats, but a null range totals all recorded traffic.
     */
    public WebMonitors.TotalMonitor createTotalMonitor(final TimeRange range, final WebMonitors.TrafficFilter filter, final WebMonitors.Notifier notifier) {
        final WebMonitors.TotalMonitor monitor = new WebMonitors.TotalMonitor(range, filter);
        if (notifier != null) {
            synchronized (cacheLock) {
                cache.add(monitor, notifier);
            }
        }
        Future future = executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!Thread.currentThread().isInterrupted()) {
                    // The summary is built on the executor and set on the monitor in one step.
                    WebMonitors.TrafficTotals snapshot = webStore.buildTrafficSummary(range, filter);
                    monitor.setTotal(snapshot);
                }
            }
        });
        if (notifier == null) { // just block here as we won't get notifications
            waitFor(future);
        }
        return monitor;
    }

    /**
     * Blocks the caller until the executor has run every earlier task and then this query; any
     * failure, including interruption, yields null.
     */
    public SparseIntArray queryHistogram(final long startMin, final long endMin) {
        Future<SparseIntArray> future = executor.submit(new Callable() {
            @Override
            public Object call() {
                return query();
            }

            public SparseIntArray query() {
                return webStore.getTrafficBetween(startMin, endMin);
            }
        });
        SparseIntArray result = null;
        try {
            result = future.get();
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Returns true only if the task completed normally; on interrupt the thread's interrupted flag
     * is set again so callers can still see it.
     */
    private boolean waitFor(Future future) {
        boolean succeeded;
        try {
            future.get();
            succeeded = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            succeeded = false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            succeeded = false;
        } catch (CancellationException e) {
            e.printStackTrace();
            succeeded = false;
        }
        return succeeded;
    }

    /**
     * Delegates to TrafficRecorder.alignToSlot, so the result has whatever granularity that slot
     * uses.
     */
    public static long roundToDay(long minutes) {
        return TrafficRecorder.alignToSlot(minutes);
    }

}
