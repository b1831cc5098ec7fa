package com.opera.max.boost;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.AppFlags;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wi-Fi protection meter. Its state follows the Wi-Fi connection: offline, an open (public) or a
 * secured network, or protected once a boost has turned protection on for the connected network.
 * Protection is kept for the network name it was turned on for (another network is unprotected;
 * rejoining that one is protected again) and ends on releaseProtection.
 */
public class ProtectMeter extends BoostMeter {

    public enum State {
        OFFLINE,
        PUBLIC_UNPROTECTED,
        SECURE_UNPROTECTED,
        PROTECTED;

        public boolean isOffline() {
            return this == OFFLINE;
        }

        public boolean isOnline() {
            return this != OFFLINE;
        }

        public boolean isPublicUnprotected() {
            return this == PUBLIC_UNPROTECTED;
        }

        public boolean isSecureUnprotected() {
            return this == SECURE_UNPROTECTED;
        }

        public boolean isProtected() {
            return this == PROTECTED;
        }

        /** Protection is active, so Wi-Fi traffic goes through the encrypted connection. */
        public boolean isActive() {
            return this == PROTECTED;
        }
    }

    /** Told when the usage of the current state changes, and on every state change. */
    public interface Listener {
        void onMeterChanged(ProtectMeter meter);
    }

    /** Told when the state changes. */
    public interface StateListener {
        void onStateChanged(ProtectMeter meter);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
    private final Settings2.StringPref protectedNetwork;

    private boolean started;
    private boolean boosted;
    private State state = State.OFFLINE;
    private String networkName;
    private long stateSince = SystemClock.elapsedRealtime();
    private WebMonitors.UidTrafficMonitor usageMonitor;

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            updateState();
        }
    };

    public ProtectMeter(MeterType meterType) {
        super(meterType);
        protectedNetwork = AppSettings.getSettings().getStringPref("PREF_PROTECTED_NETWORK_" + meterType.name(), null);
    }

    public void start() {
        if (!started) {
            started = true;
            ConnectivityMonitor.getInstance(getContext()).addListener(connectivityListener);
            updateState();
            if (usageMonitor == null) {
                restartUsageMonitor();
            }
        }
    }

    public void stop() {
        if (started) {
            started = false;
            ConnectivityMonitor.getInstance(getContext()).removeListener(connectivityListener);
            stopUsageMonitor();
        }
    }

    public State getState() {
        if (!started) {
            updateState();
        }
        return state;
    }

    /** The name of the connected Wi-Fi network, or null when offline or unknown. */
    public String getNetworkName() {
        return networkName;
    }

    public long getTimeInState() {
        return SystemClock.elapsedRealtime() - stateSince;
    }

    /** Wi-Fi usage per app since the current state began; empty while offline. */
    public List<WebMonitors.UidTraffic> getItems() {
        return usageMonitor != null ? usageMonitor.listUids(false) : new ArrayList<WebMonitors.UidTraffic>();
    }

    public boolean isDebugMode() {
        return AppFlags.debugBoostButton;
    }

    public boolean wasBoosted() {
        return boosted;
    }

    /**
     * Turns protection on for the connected network; refused while no Wi-Fi is connected.
     */
    @Override
    public boolean startBoost() {
        updateState();
        if (state.isOffline() || networkName == null) {
            return false;
        }
        protectedNetwork.set(networkName);
        boosted = true;
        super.startBoost();
        updateState();
        return true;
    }

    public void releaseProtection() {
        protectedNetwork.set(null);
        updateState();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    private static Context getContext() {
        return BoostApplication.getAppContext();
    }

    /**
     * Reads the Wi-Fi connection and applies the resulting state; a change restarts the usage
     * count and tells both kinds of listener.
     */
    private void updateState() {
        Context context = getContext();
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(context);
        State newState = State.OFFLINE;
        String newName = null;
        if (monitor.isWifiConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            newName = info != null ? info.getSSID() : null;
            if (newName != null && StringUtils.equalsNullSafe(newName, protectedNetwork.get())) {
                newState = State.PROTECTED;
            } else {
                newState = isSecured(wifiManager, info) ? State.SECURE_UNPROTECTED : State.PUBLIC_UNPROTECTED;
            }
        }

        networkName = newName;
        if (newState != state) {
            state = newState;
            stateSince = SystemClock.elapsedRealtime();
            setLevel(state.isProtected() ? 100 : 0);
            restartUsageMonitor();
            for (StateListener listener : stateListeners) {
                listener.onStateChanged(this);
            }
            notifyListeners();
        }
    }

    /**
     * A network counts as secured when its saved configuration uses a key; an unknown network
     * counts as open.
     */
    private static boolean isSecured(WifiManager wifiManager, WifiInfo info) {
        if (wifiManager == null || info == null) {
            return false;
        }
        try {
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null) {
                for (WifiConfiguration config : configs) {
                    if (config.networkId == info.getNetworkId()) {
                        boolean open = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                                && (config.wepKeys == null || config.wepKeys[0] == null);
                        return !open;
                    }
                }
            }
        } catch (SecurityException e) {
            // Without access to saved networks the network counts as open.
        }
        return false;
    }

    private void restartUsageMonitor() {
        stopUsageMonitor();
        if (started && state.isOnline()) {
            TimeRange range = new TimeRange(TimeRange.now() - getTimeInState(), Long.MAX_VALUE / 2);
            WebMonitors.TrafficFilter filter = WebMonitors.TrafficFilter.forBearers(
                    new NetworkTypes.CarrierType[] { NetworkTypes.CarrierType.CARRIER_WIFI });
            usageMonitor = WebUsageManager.getInstance(getContext()).fetchAppStats(range, filter, new WebMonitors.Notifier() {
                @Override
                public void onMonitorChanged(WebMonitors.Monitor monitor) {
                    if (monitor == usageMonitor) {
                        notifyListeners();
                    }
                }
            });
            usageMonitor.setEnabled(true);
        }
    }

    private void stopUsageMonitor() {
        if (usageMonitor != null) {
            usageMonitor.setEnabled(false);
            usageMonitor.stop();
            usageMonitor = null;
        }
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onMeterChanged(this);
        }
    }
}
