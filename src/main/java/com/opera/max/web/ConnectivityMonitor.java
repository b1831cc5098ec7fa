package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.opera.max.util.NetworkStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows the active network through the system's connectivity broadcasts: each one is handed to
 * the usage manager's network tracker, the data restriction, IPv6, app filter and VPN state
 * managers, the Wi-Fi controller and the network time stats, then to every listener, on its looper
 * (the main one unless given), with the network that is active then (null when there is none).
 */
public class ConnectivityMonitor {

    public interface ConnectivityListener {
        void onConnectivityChanged(NetworkInfo networkInfo);
    }

    private static ConnectivityMonitor instance;

    private final ConnectivityManager connectivityManager;
    private final Map<ConnectivityListener, Handler> listeners =
            new ConcurrentHashMap<ConnectivityListener, Handler>();
    private volatile NetworkInfo networkInfo;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once, so the engine parts and every listener get the same network for this
            // broadcast, even if the system's answer changes meanwhile.
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Stored before anyone is told, so getNetworkInfo() called from a listener already
            // returns this network.
            networkInfo = info;
            // The engine's parts that follow the network hear of it first, those already made.
            WebUsageManager usageManager = WebUsageManager.getCurrentInstance();
            if (usageManager != null) {
                usageManager.getNetworkMonitor().onNetworkChanged(info);
            }
            // Unlike the peeked managers around it, this one is asked for through getInstance and
            // is never skipped.
            NetworkStateMonitor.getInstance(context).onNetworkInfoChanged(info);
            Ipv6Manager ipv6Manager = Ipv6Manager.peekInstance();
            if (ipv6Manager != null) {
                ipv6Manager.onNetworkInfoChanged(info);
            }
            VpnAppFilter appFilter = VpnAppFilter.peekInstance();
            if (appFilter != null) {
                appFilter.onNetworkChanged(info);
            }
            VpnStateManager vpnStateManager = VpnStateManager.peekInstance();
            if (vpnStateManager != null) {
                vpnStateManager.getActions().networkChanged(info);
            }
            WifiController.onNetworkChanged(info);
            NetworkStats networkStats = NetworkStats.getInstance();
            if (networkStats != null) {
                networkStats.onNetworkChanged(info);
            }
            // The map is concurrent, so listeners added or removed on other threads during this
            // loop cause no ConcurrentModificationException.
            for (Map.Entry<ConnectivityListener, Handler> entry : listeners.entrySet()) {
                final ConnectivityListener listener = entry.getKey();
                // Posted rather than called, so each listener runs on its own looper, after all
                // the engine parts above.
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        // A listener removed meanwhile is not told any more.
                        if (listeners.containsKey(listener)) {
                            listener.onConnectivityChanged(info);
                        }
                    }
                });
            }
        }
    };

    public static synchronized ConnectivityMonitor getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the registered receiver is not tied to whichever
            // component asked first.
            instance = new ConnectivityMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private ConnectivityMonitor(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeded here, so getNetworkInfo() has a value before the first broadcast arrives.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // The receiver stays registered for the life of the instance; nothing here unregisters it.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(ConnectivityListener listener) {
        addListener(listener, Looper.getMainLooper());
    }

    public void addListener(ConnectivityListener listener, Looper looper) {
        // A listener added twice keeps one entry, and the later looper replaces the earlier one.
        listeners.put(listener, new Handler(looper));
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    /** The active network as of the last connectivity broadcast. */
    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    /** The active network as the system reports it right now. */
    public NetworkInfo getActiveNetworkInfo() {
        return connectivityManager.getActiveNetworkInfo();
    }

    /** What the system knows of the network of this ConnectivityManager type. */
    public NetworkInfo getNetworkInfo(int type) {
        return connectivityManager.getNetworkInfo(type);
    }

    /** The ConnectivityManager type of the connected active network, or -1 when offline. */
    public int getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        // -1 is the value of ConnectivityManager.TYPE_NONE.
        return isConnected(info) ? info.getType() : -1;
    }

    public boolean isConnected() {
        return isConnected(getActiveNetworkInfo());
    }

    public boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return isConnected(info) && isWifi(info);
    }

    public boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return isConnected(info) && isMobile(info);
    }

    public static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    public static boolean isConnectedState(NetworkInfo info) {
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /** No network at all counts as disconnected. */
    public static boolean isDisconnectedState(NetworkInfo info) {
        return info == null || info.getState() == NetworkInfo.State.DISCONNECTED;
    }

    public static boolean isWifi(NetworkInfo info) {
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * No null check here: every caller has checked isConnected(info) first. WiMAX counts as
     * mobile.
     */
    private static boolean isMobile(NetworkInfo info) {
        int type = info.getType();
        return type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIMAX;
    }
}
