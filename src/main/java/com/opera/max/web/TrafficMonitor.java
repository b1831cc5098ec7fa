/*
 * Attributes per-uid byte counts to the network and roaming state that were in effect while the
 * bytes moved. start switches TrafficAdjuster to MANAGED, subscribes to connectivity and roaming
 * changes, and takes a first reading. Every network change, roaming change or poll tick runs a
 * UidTrafficTask for the previous state before storing the new one, so each interval's deltas go
 * to the state that produced them. The task lists uids from the uid_stat directory or, failing
 * that, from the qtaguid stats file, reads TrafficStats totals, and records positive deltas
 * against cached counters with WebUsageManager. stop records the final interval, returns the
 * adjuster to AUTO and cancels polling.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;

import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.opera.max.web.ConnectivityMonitor.ConnectivityListener;
import com.opera.max.web.RoamingMonitor.RoamingListener;
import com.opera.max.web.RoamingMonitor.RoamingState;
import com.opera.max.web.TrafficAdjuster.Mode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TrafficMonitor implements ConnectivityListener, RoamingListener {
    /**
     * Last cumulative totals seen for a uid; they start at zero, so a uid's first reading counts
     * its whole total as one delta.
     */
    private static class UidCounters {
        public long rxBytes = 0;
        public long txBytes = 0;
    }

    /**
     * One-minute poll interval for network types that pass NetworkChangeReceiver.isConnectedType;
     * other types use the three-minute defaultIntervalMs.
     */
    private static int vpnIntervalMs = 1 * 60000;
    private static int defaultIntervalMs = 3 * 60000;

    /**
     * The kernel's per-uid traffic listing; a host without it points this at its own.
     */
    static String uidStatDir = "/proc/uid_stat/";

    private final ConnectivityMonitor connectivity;
    private final RoamingMonitor roamingMonitor;
    private final TrafficAdjuster dataController;
    private final Handler handler;
    /**
     * Maps each uid to its UidCounters; used only inside UidTrafficTask.collectTraffic.
     */
    private final SparseArray uidCounters;
    /**
     * Each tick re-reads the current network, which also schedules the next tick through
     * onNetworkChanged.
     */
    private final Runnable pollTask;

    private final Context appContext;
    private boolean started = false;
    private NetworkInfo currentNetwork = null;
    private RoamingState roamingState = RoamingState.ROAMING_UNKNOWN;

    public TrafficMonitor(Context context) {
        appContext = context.getApplicationContext();
        uidCounters = new SparseArray();
        // Bound to the looper of the thread that constructs the monitor, so poll ticks run on that
        // thread.
        handler = new Handler();
        connectivity = ConnectivityMonitor.getInstance(context);
        roamingMonitor = RoamingMonitor.getInstance(context);
        dataController = TrafficAdjuster.getInstance(context);
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (started) {
                    onNetworkChanged(connectivity.getNetworkInfo());
                }
            }
        };
    }

    public void start() {
        if (!started) {
            dataController.setMode(Mode.MANAGED);
            started = true;
            // Cleared so that the first reading, whose task sees a null network, only seeds the
            // counters and records nothing.
            currentNetwork = null;
            roamingState = roamingMonitor.getRoamingState();
            connectivity.addListener(this);
            roamingMonitor.addListener(this);
            onNetworkChanged(connectivity.getNetworkInfo());
        }
    }

    public void stop() {
        if (started) {
            // Records the interval since the last reading against the current network before
            // listeners are removed and polling stops.
            onNetworkChanged(null);
            dataController.setMode(Mode.AUTO);
            connectivity.removeListener(this);
            roamingMonitor.removeListener(this);
            handler.removeCallbacks(pollTask);
            started = false;
        }
    }

    private void onNetworkChanged(NetworkInfo networkInfo) {
        // The task receives the state from before this call; e.g. on a switch from mobile to
        // Wi-Fi, the pending deltas are recorded against the mobile NetworkInfo, and only then
        // does Wi-Fi become currentNetwork.
        new UidTrafficTask().execute(new NetworkState[]{new NetworkState(currentNetwork, roamingState)});
        currentNetwork = networkInfo;
        roamingState = roamingMonitor.getRoamingState();
        schedulePoll();
    }

    private void schedulePoll() {
        // Any pending tick is dropped first, so each change restarts the interval and at most one
        // tick is queued; with no network, no tick is scheduled.
        handler.removeCallbacks(pollTask);
        if (currentNetwork != null) {
            int interval = NetworkChangeReceiver.isConnectedType(currentNetwork.getType()) ?
                    vpnIntervalMs : defaultIntervalMs;
            handler.postDelayed(pollTask, interval);
        }
    }

    private class UidTrafficTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return collectTraffic((NetworkState[]) params);
        }

        private Collection readUidList() {
            Collection uids;
            // Each entry under uidStatDir is named by a uid; names that are not numeric are
            // skipped.
            String[] list = new File(uidStatDir).list();
            if (list != null && list.length > 0) {
                uids = new ArrayList();
                for (String fileName : list) {
                    try {
                        int uid = Integer.parseInt(fileName);
                        uids.add(uid);
                    } catch (NumberFormatException err) {
                        // Do nothing
                    }
                }
            } else {
                // Fallback used when the directory is missing or empty: after the header line, the
                // field at index 3 of each space-separated stats line is taken as a uid, and the
                // set removes repeats across tags and interfaces.
                Set usedUids = new HashSet();
                uids = usedUids;
                FileInputStream fs = null;
                InputStreamReader is = null;
                BufferedReader r = null;
                try {
                    fs = new FileInputStream("/proc/net/xt_qtaguid/stats");
                    is = new InputStreamReader(fs);
                    r = new BufferedReader(is);
                    r.readLine();
                    String line = null;
                    while ((line = r.readLine()) != null) {
                        String uidStr = StringUtils.getPart(line, 3, " ");
                        if (uidStr == null) {
                            // A line that is too short throws here, so the catch below handles it
                            // like any other parse error.
                            throw new IndexOutOfBoundsException();
                        }
                        usedUids.add(Integer.parseInt(uidStr));
                    }
                } catch (Throwable err) {
                    Logger.error("TrafficMonitor", "error reading /proc/net/xt_qtaguid/stats: " +
                            err);
                    // Any read or parse failure discards the partial list, so that run records
                    // nothing.
                    usedUids.clear();
                } finally {
                    IoUtils.closeQuietly(r);
                    IoUtils.closeQuietly(is);
                    IoUtils.closeQuietly(fs);
                }
            }
            return uids;
        }

        protected Void collectTraffic(NetworkState... params) {
            NetworkInfo network = params[0].network;
            RoamingState roaming = params[0].roaming;
            Collection uids = readUidList();
            Iterator iterator = uids.iterator();

            while (iterator.hasNext()) {
                int uid = ((Integer) iterator.next()).intValue();
                long rxBytes = TrafficStats.getUidRxBytes(uid);
                long txBytes = TrafficStats.getUidTxBytes(uid);
                UidCounters counters = (UidCounters) uidCounters.get(uid);
                if (counters == null) {
                    counters = new UidCounters();
                    uidCounters.put(uid, counters);
                }

                // E.g. a stored rx of 1000 and a current rx of 1500 give an rxDelta of 500;
                // counters are updated only when some delta is positive, so idle uids keep their
                // stored totals.
                long rxDelta = rxBytes - counters.rxBytes;
                long txDelta = txBytes - counters.txBytes;
                if (rxDelta > 0L || txDelta > 0L) {
                    // With no previous network, as in the first reading after start, the deltas
                    // are absorbed into the counters without being recorded.
                    if (network != null) {
                        WebUsageManager.getInstance(appContext).recordNetworkUsage(uid, network, roaming,
                                rxDelta, txDelta);
                    }

                    counters.rxBytes = rxBytes;
                    counters.txBytes = txBytes;
                }
            }

            // Only for network types that pass isConnectedType is the adjuster asked to schedule a
            // sample, using the roaming state of the interval just measured.
            if (network != null && NetworkChangeReceiver.isConnectedType(network.getType())) {
                dataController.scheduleSample(roaming, false);
            }

            return null;
        }
    }

    @Override
    public void onConnectivityChanged(NetworkInfo networkInfo) {
        // Reacts only to a change in presence, type or roaming flag, so other connectivity updates
        // on the same network do not cut the interval short.
        assert started;
        if (networkInfo == null || currentNetwork == null || networkInfo.getType() != currentNetwork.getType()
                || networkInfo.isRoaming() != currentNetwork.isRoaming()) {
            onNetworkChanged(networkInfo);
        }
    }

    @Override
    public void onRoamingChanged() {
        if (started) {
            onNetworkChanged(connectivity.getNetworkInfo());
        }
    }

    /**
     * Snapshot passed to the background task, so the later field updates in onNetworkChanged
     * cannot alter what it records.
     */
    private class NetworkState {
        public NetworkInfo network;
        public RoamingState roaming;

        public NetworkState(NetworkInfo network, RoamingState roaming) {
            this.network = network;
            this.roaming = roaming;
        }
    }
}
