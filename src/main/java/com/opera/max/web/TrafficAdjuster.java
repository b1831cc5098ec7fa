/*
 * Compares the mobile byte counters from TrafficStats with the usage that WebUsageManager
 * monitors, and records the uncounted remainder as roaming usage. A snapshot of the system
 * counters, with its elapsed-realtime stamp and boot number, is kept in SharedPreferences. On
 * construction within the same boot it yields rxDelta and txDelta since the last snapshot. In the
 * default MANAGED mode the class only reports monitored usage deltas to the UsageListener. In AUTO
 * mode it also listens for connectivity, roaming and VPN changes and samples a minute after
 * monitored traffic. Each sample runs as an AsyncTask and credits traffic to the state saved at
 * the previous sample.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.opera.max.ui.v2.Settings2;

/**
 * Adjusts the monitored mobile usage with the mobile traffic counted by the system.
 */
public class TrafficAdjuster implements ConnectivityMonitor.ConnectivityListener, VpnStateManager.StateChangeListener, RoamingMonitor.RoamingListener {
    public enum Mode {
        AUTO,
        MANAGED,
    }

    private static TrafficAdjuster sInstance;

    private static String PREFS_NAME = "com.opera.boost.trafficadjuster";
    private static String KEY_BOOT = "lastboot";
    private static String KEY_TIMESTAMP = "lastts";
    private static String KEY_TX = "tx";
    private static String KEY_RX = "rx";

    /**
     * A stored snapshot older than one day is not used for the startup deltas.
     */
    private static long MAX_SAMPLE_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Delay of 60000 ms between monitored traffic and the sample it triggers.
     */
    private static int SAMPLE_INTERVAL_MS = (int)DateUtils.MINUTE_IN_MILLIS;
    private static int SCHEDULE_DELAY_MS = 500;

    public static synchronized TrafficAdjuster getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TrafficAdjuster(context);
            // Runs after construction, so dataStore and statsSource exist once the instance is
            // returned.
            sInstance.startMonitoring(context);
        }
        return sInstance;
    }

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;
    private final RoamingMonitor connectionTracker;
    private final VpnStateManager vpnStateManager;
    private final ConnectivityMonitor connectivityMonitor;

    private NetworkInfo networkInfo;
    private RoamingMonitor.RoamingState lastConnection;
    private boolean lastVpnState;
    /**
     * Compared with the boot number saved in prefs to tell whether the stored counters came from
     * this boot.
     */
    private final int bootId;

    private Mode mode = Mode.MANAGED;

    /**
     * Bound to the looper of the thread that constructs the instance.
     */
    private final Handler handler = new Handler();
    private final Runnable sampleRunnable;
    private long rxDelta;
    private long txDelta;
    private UsageListener usageListener;

    private WebUsageManager dataStore;

    private boolean samplePending = false;

    /**
     * Field initializers run before the constructor body, so restoreSnapshot compares against the
     * current system counters.
     */
    private long lastRxBytes = TrafficStats.getMobileRxBytes();
    private long lastTxBytes = TrafficStats.getMobileTxBytes();
    /**
     * The system delta seen at the previous adjusting sample, so only growth beyond it counts as
     * new.
     */
    private long lastRxBase = 0;
    private long lastTxBase = 0;
    private WebMonitors.CellularMonitor statsSource;

    private static class SampleRequest {
        public final RoamingMonitor.RoamingState state;
        public final boolean connected;

        public SampleRequest(RoamingMonitor.RoamingState state, boolean connected) {
            this.state = state;
            this.connected = connected;
        }
    }

    private class TrafficSampleTask extends AsyncTask<SampleRequest, Void, Void> {
        @Override
        protected Void doInBackground(SampleRequest... requests) {
            SampleRequest request = requests[0];

            long lastRx = lastRxBytes;
            long lastTx = lastTxBytes;
            long currentRx = TrafficStats.getMobileRxBytes();
            long currentTx = TrafficStats.getMobileTxBytes();

            // Adjust only once a non-zero baseline is known
            if (!Settings2.isApi21OrLater || lastRx != 0 || lastTx != 0) {
                // The baseline is not moved in this branch, so these deltas add up from the
                // baseline.
                long systemRx = currentRx - lastRx;
                long systemTx = currentTx - lastTx;
                long lastRxBase = TrafficAdjuster.this.lastRxBase;
                long lastTxBase = TrafficAdjuster.this.lastTxBase;

                // E.g. baseline 1000, current 5000 gives systemRx 4000. With lastRxBase 3000, 1000
                // new bytes were received since the last sample.
                long rxDelta = systemRx - lastRxBase;
                long txDelta = systemTx - lastTxBase;

                WebMonitors.TrafficTotals totals = statsSource.detach();

                // Check if we have gained new bytes.
                if (rxDelta > 0 || txDelta > 0) {
                    // Traffic the system counted but the monitor did not, e.g. systemRx 4000 minus
                    // monitored 3500 gives 500. A monitor count above the system count is clamped
                    // to 0.
                    long monitorRx = systemRx - totals.getRxBytes();
                    long monitorTx = systemTx - totals.getSent();
                    if (monitorRx < 0) {
                        monitorRx = 0;
                    }
                    if (monitorTx < 0) {
                        monitorTx = 0;
                    }

                    if (monitorRx > 0 || monitorTx > 0) {
                        dataStore.recordRoamingUsage(request.state, request.connected, monitorRx, monitorTx);
                    }
                    // The base moves only when the counters grew.
                    TrafficAdjuster.this.lastRxBase = systemRx;
                    TrafficAdjuster.this.lastTxBase = systemTx;
                    saveSnapshot(currentRx, currentTx);
                }
            } else {
                // Waits until the system reports a non-zero counter.
                if (currentRx > 0 || currentTx > 0) {
                    lastRxBytes = currentRx;
                    lastTxBytes = currentTx;
                    statsSource.clear();
                    saveSnapshot(currentRx, currentTx);
                }
            }

            return null;
        }
    }

    private TrafficAdjuster(Context context) {
        this.bootId = BootCounter.getBootNumber(context);
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        sampleRunnable = new Runnable() {
            @Override
            public void run() {
                takeSample();
            }
        };

        connectivityMonitor = ConnectivityMonitor.getInstance(context);
        this.connectionTracker = RoamingMonitor.getInstance(context);
        this.vpnStateManager = VpnStateManager.getInstance(context);

        networkInfo = connectivityMonitor.getActiveNetworkInfo();
        lastConnection = connectionTracker.getRoamingState();
        lastVpnState = isVpnActive();

        // Runs last because it needs prefs, bootId and the counters read at field initialization.
        restoreSnapshot(context);
    }

    public interface UsageListener {
        void onUsage(long delta);
    }

    public void setUsageListener(UsageListener listener) {
        this.usageListener = listener;
    }

    private void startMonitoring(Context context) {
        dataStore = WebUsageManager.getInstance(context);
        statsSource = dataStore.queryStats(new WebMonitors.Notifier() {
            // Starts at 0, so the first callback reports the whole total. E.g. totals 200 then 350
            // are reported as 200 then 150.
            long lastBytes = 0;
            @Override
            public void onMonitorChanged(WebMonitors.Monitor source) {
                if (usageListener != null) {
                    long newBytes = statsSource.detach().getTotalBytes();
                    long bytes = newBytes - lastBytes;
                    lastBytes = newBytes;
                    usageListener.onUsage(bytes);
                }
                // In AUTO mode only one delayed sample is pending at a time. Later changes are
                // ignored until takeSample clears samplePending.
                if (!isManaged()) {
                    if (!samplePending) {
                        samplePending = true;
                        handler.postDelayed(sampleRunnable, SAMPLE_INTERVAL_MS);
                    }
                }
            }
        });
        statsSource.setEnabled(true);
        statsSource.reset();
    }

    private void saveSnapshot(long rx, long tx) {
        saveSnapshotAt(rx, tx, SystemClock.elapsedRealtime());
    }

    private void saveSnapshotAt(long rx, long tx, long elapsed) {
        prefsEditor.putLong(KEY_TIMESTAMP, elapsed);
        prefsEditor.putLong(KEY_RX, rx);
        prefsEditor.putLong(KEY_TX, tx);
        prefsEditor.commit();
    }

    private void restoreSnapshot(Context context) {
        // A different or missing boot number (-1) stores this boot with the current counters and
        // leaves both deltas at 0. The putInt is committed by saveSnapshot.
        if (prefs.getInt(KEY_BOOT, -1) != bootId) {
            prefsEditor.putInt(KEY_BOOT, bootId);
            saveSnapshot(lastRxBytes, lastTxBytes);
        } else {
            long rx = prefs.getLong(KEY_RX, -1);
            long tx = prefs.getLong(KEY_TX, -1);

            // A missing value or a counter lower than the stored one makes the stored values,
            // clamped to 0, the baseline, and no delta is computed.
            if (rx < 0 || tx < 0 || lastRxBytes < rx || lastTxBytes < tx) {
                lastRxBytes = Math.max(0, rx);
                lastTxBytes = Math.max(0, tx);
            } else {
                long time = prefs.getLong(KEY_TIMESTAMP, 0);
                long elapsed = SystemClock.elapsedRealtime();
                // Wall-clock time of the stored snapshot: now minus the elapsed time since it was
                // taken.
                long wallBase = System.currentTimeMillis() - (elapsed - time);
                long periodStart = DataPlanManager.getInstance(context).getPeriodStart();

                // Deltas count only for a snapshot under a day old that was taken after the data
                // plan period began. E.g. stored rx 10000 and current 12500 give rxDelta 2500.
                if (elapsed - time < MAX_SAMPLE_AGE && wallBase > periodStart) {
                    rxDelta = lastRxBytes - rx;
                    txDelta = lastTxBytes - tx;
                }

                // Restamps the snapshot with the current counters, so the same bytes are not
                // counted again after the next restart in this boot.
                saveSnapshotAt(lastRxBytes, lastTxBytes, elapsed);
            }
        }
    }

    public long getRxDelta() {
        return rxDelta;
    }

    public long getTxDelta() {
        return txDelta;
    }

    public void setMode(Mode newMode) {
        if (mode != newMode) {
            mode = newMode;
            // Switching to MANAGED takes a final sample for the pending period and then stops
            // listening.
            if (isManaged()) {
                resetSampling();
                connectivityMonitor.removeListener(this);
                connectionTracker.removeListener(this);
                vpnStateManager.removeListener(this);
            } else {
                connectivityMonitor.addListener(this);
                connectionTracker.addListener(this);
                vpnStateManager.addListener(this);

                // Initialize state with current device state
                networkInfo = connectivityMonitor.getActiveNetworkInfo();
                lastConnection = connectionTracker.getRoamingState();
                lastVpnState = isVpnActive();
            }
        }
    }

    private boolean isVpnActive() {
        return vpnStateManager.isPrepared();
    }

    /**
     * Uses the given state directly instead of the one saved at the last sample. vpnActive is
     * passed as the request's connected flag.
     */
    public void scheduleSample(final RoamingMonitor.RoamingState roamingState, final boolean vpnActive) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new TrafficSampleTask().execute(new SampleRequest(roamingState, vpnActive));
            }
        }, SCHEDULE_DELAY_MS);
    }

    @Override
    public void onRoamingChanged() {
        assert (!isManaged());
        resetSampling();
    }

    @Override
    public void onStateChanged(boolean prepared, boolean activated) {
        assert (!isManaged());
        // Resamples only when the prepared state differs from the one saved at the last sample.
        if (lastVpnState != isVpnActive()) {
            resetSampling();
        }
    }

    @Override
    public void onConnectivityChanged(NetworkInfo activeNetworkInfo) {
        assert (!isManaged());
        // The argument is replaced by a fresh query. Only a first known network or a change of
        // network type resamples, and losing the network (null) changes nothing.
        activeNetworkInfo = connectivityMonitor.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            if (networkInfo == null || networkInfo.getType() != activeNetworkInfo.getType()) {
                networkInfo = activeNetworkInfo;
                resetSampling();
            }
        }
    }

    private void resetSampling() {
        if (samplePending) {
            // The delayed sample is dropped because the sample is taken right now.
            handler.removeCallbacks(sampleRunnable);
        }
        takeSample();
    }

    private void takeSample() {
        samplePending = false;
        RoamingMonitor.RoamingState state = connectionTracker.getRoamingState();
        boolean vpnActive = isVpnActive();
        // Traffic since the previous sample is credited to the state saved then. The current state
        // is then saved for the next period.
        new TrafficSampleTask().execute(new SampleRequest(lastConnection, lastVpnState));
        lastConnection = state;
        lastVpnState = vpnActive;
    }

    private boolean isManaged() {
        return mode == Mode.MANAGED;
    }
}
