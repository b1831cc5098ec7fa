/*
 * Connects this process to a remote VPN endpoint over raw Binder transactions. The remote side
 * first calls the stub with code 1, passing its own binder. onBound stores that binder, registers
 * connectivity, app-network, settings and ManagerObserver listeners, and the reply returns the
 * uid-to-packages map, the blocked uids and both direct-mode flags. After that, each listener
 * event is pushed out as a one-way transaction numbered 1 to 5. Incoming codes 2 to 5 deliver
 * usage snapshots, package sets, a stop notice and active uids. All bound state hangs on remote:
 * onUnbound clears it and removes all four listeners, and a RemoteException on any outgoing call
 * triggers it.
 */
package com.opera.max.counters.service;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.opera.max.counters.FeatureFlags;
import com.opera.max.counters.ListenerHub;
import com.opera.max.counters.ParcelHolders;
import com.opera.max.counters.UsageMath;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.opera.max.web.ActiveUidTracker;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebUsageManager;

import java.util.Collection;

public class VpnServiceProxy extends FeatureFlags {

    private final Context context;
    private final WebUsageManager vpnState;
    private final ConnectivityMonitor connectivity;
    private final ApplicationManager appManager;
    private final Settings2 settings;
    private final Handler handler;
    private final ServiceStub stub;
    /**
     * Each connectivity event re-reads the network type; onNetworkTypeChanged forwards it only
     * when the type differs from the cached one.
     */
    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo info) {
            onNetworkTypeChanged();
        }
    };
    /**
     * Any app-network event resends the blocked-uid list for the cached network type.
     */
    private final ListenerHub.Listener appListener = new ListenerHub.Listener() {
        @Override
        public void onEvent() {
            sendNetworkType();
        }
    };
    /**
     * Only the two direct-mode settings are acted on; other boolean settings are ignored.
     */
    private final Settings2.NoOpListener vpnStateListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean value) {
            if (setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE) {
                onMobileDirectModeChanged();
            } else if (setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
                onWifiDirectModeChanged();
            }
        }
    };
    private final ManagerObserver directModeListener;
    /**
     * -1 means no network type has been read yet; sendNetworkType sends nothing while it holds
     * this value, and onBound replaces it with the current type.
     */
    private int networkType = -1;
    /**
     * Binder of the remote endpoint, received in handleBind; null means unbound, and every
     * outgoing send is skipped while it is null.
     */
    private IBinder remote;
    /**
     * Cached so the change handlers send a transaction only when a setting actually flips;
     * handleBind also copies both values into its reply.
     */
    private volatile boolean directModeMobile;
    private volatile boolean directModeWifi;


    public VpnServiceProxy(Context context) {
        this.context = context;
        vpnState = WebUsageManager.getInstance(context);
        connectivity = ConnectivityMonitor.getInstance(context);
        appManager = ApplicationManager.getInstance(context);
        settings = Settings2.getInstance(context);
        // A Handler built without a looper takes the constructing thread's looper, so the proxy
        // must be created on a thread that has one; the connectivity and app-network callbacks run
        // there.
        handler = new Handler();
        stub = new ServiceStub();
        // Each change reported by the observer resends the full uid map and the blocked uids with
        // code 1.
        directModeListener = new ManagerObserver(context) {
            @Override
            public void onManagerChanged(ApplicationManager appManager) {
                sendAppState(appManager);
            }
        };
    }

    public IBinder getStub() {
        return stub;
    }

    public void stopVpn() {
        // Treated like a lost connection: a non-direct state change is posted and the listeners
        // are removed, but no transaction goes to the remote side.
        onUnbound(false);
    }

    public synchronized void requestRestart() {
        if (isBound()) {
            Parcel parcel = Parcel.obtain();
            try {
                // Code 3 carries an empty parcel; FLAG_ONEWAY returns without waiting, so no reply
                // parcel is passed.
                remote.transact(3, parcel, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                e.printStackTrace();
                onUnbound(false);
            }
            // Recycled after the catch, so the parcel goes back to the pool whether or not the
            // transaction failed.
            parcel.recycle();
        }

    }

    private synchronized void sendAppState(ApplicationManager appManager) {
        assert isBound();
        if (isBound()) {
            Parcel parcel = Parcel.obtain();
            // Payload order, map then blocked uids, must match what the remote side reads for code
            // 1.
            appManager.getUidToPackagesMap().writeToParcel(parcel, 0);
            // The blocked set depends on whether the cached type counts as connected, so
            // networkType must be current before this runs.
            appManager.getBlockedUids(NetworkChangeReceiver.isConnectedType(networkType)).writeToParcel(parcel, 0);
            try {
                remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                e.printStackTrace();
                onUnbound(false);
            }
            parcel.recycle();
        }
    }

    private synchronized boolean isVpnEnabled() {
        // The same test used to pick the blocked-uid set; -1 or a disconnected type makes
        // getBlockedUids receive false.
        return NetworkChangeReceiver.isConnectedType(networkType);
    }

    private synchronized void onNetworkTypeChanged() {
        // Repeated connectivity events for the same type cause no transaction.
        int type = connectivity.getNetworkType();
        if (networkType != type) {
            networkType = type;
            sendNetworkType();
        }
    }

    private synchronized void sendNetworkType() {
        assert isBound();
        if (isBound()) {
            // Until a type has been read there is no basis for the blocked list, so nothing is
            // sent.
            if (networkType != -1) {
                Parcel parcel = Parcel.obtain();
                appManager.getBlockedUids(NetworkChangeReceiver.isConnectedType(networkType)).writeToParcel(parcel, 0);
                try {
                    remote.transact(2, parcel, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    onUnbound(false);
                }
                parcel.recycle();
            }
        }
    }

    private boolean isMobileDirectMode() {
        return settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
    }

    private boolean isWifiDirectMode() {
        return settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
    }

    private synchronized void onMobileDirectModeChanged() {
        boolean directMode = isMobileDirectMode();
        if (directModeMobile != directMode) {
            directModeMobile = directMode;
            if (isBound()) {
                Parcel parcel = Parcel.obtain();
                // One byte, 1 for on and 0 for off; code 4 carries the mobile flag and code 5 the
                // wifi flag.
                writeFlag(parcel, directMode);
                try {
                    remote.transact(4, parcel, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    onUnbound(false);
                }
                parcel.recycle();
            }
        }
    }

    private synchronized void onWifiDirectModeChanged() {
        boolean directMode = isWifiDirectMode();
        if (directModeWifi != directMode) {
            directModeWifi = directMode;
            if (isBound()) {
                Parcel parcel = Parcel.obtain();
                writeFlag(parcel, directMode);
                try {
                    remote.transact(5, parcel, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    onUnbound(false);
                }
                parcel.recycle();
            }
        }
    }

    private static void writeFlag(Parcel parcel, boolean flag) {
        parcel.writeByte((byte)(flag ? 1 : 0));
    }

    private boolean isBound() {
        return remote != null;
    }

    private synchronized void onBound(IBinder binder) {
        // A second bind while already bound is ignored when assertions are off, and the first
        // remote binder is kept.
        assert !isBound();
        if (!isBound()) {
            remote = binder;
            // Connectivity and app-network callbacks are registered on the handler's looper;
            // settings and the ManagerObserver register without one.
            VpnStateManager.getInstance(context).getActions().postStarted();
            directModeListener.register();
            connectivity.addListener(connectivityListener, handler.getLooper());
            appManager.addNetworkListenerOn(appListener, handler.getLooper());
            settings.addListener(vpnStateListener);
            // These snapshots of the settings and network type are what handleBind writes into its
            // reply right after this call.
            directModeMobile = isMobileDirectMode();
            directModeWifi = isWifiDirectMode();
            networkType = connectivity.getNetworkType();
        }
    }

    private synchronized void onUnbound(boolean directMode) {
        assert isBound();
        if (isBound()) {
            // Cleared before the listeners are removed; once it is null, every send method skips
            // its transaction.
            remote = null;
            // directMode tells observers whether the stop came with direct mode on; stopVpn and
            // failed transactions pass false.
            VpnStateManager.getInstance(context).getActions().postStateChange(directMode);
            directModeListener.unregister();
            appManager.removeNetworkListener(appListener);
            connectivity.removeListener(connectivityListener);
            settings.removeListener(vpnStateListener);
        }
    }

    /**
     * Receives transactions from the remote endpoint; each handler catches RuntimeException from
     * parcel parsing, so a malformed payload is logged instead of propagating out of onTransact.
     */
    private class ServiceStub extends Binder {
        public void applyConfig(Parcel parcel) {
            try {
                // The snapshot holds plain keyed counters and named counters with a limited-byte
                // figure, and both kinds are recorded into WebUsageManager.
                UsageMath.UsageSnapshot snapshot = (UsageMath.UsageSnapshot) UsageMath.UsageSnapshot.CREATOR.createFromParcel(parcel);
                for (UsageMath.KeyedCounter plain: (Collection<UsageMath.KeyedCounter>) snapshot.plainCounters.values()) {
                    vpnState.recordUsageForApp(plain.getKey(), plain.getPrimaryBytes(), plain.getSecondaryBytes());
                }
                for (UsageMath.NamedLimitedCounter limited: (Collection<UsageMath.NamedLimitedCounter>) snapshot.limitedCounters.values()) {
                    vpnState.recordUsage(limited.getName(), limited.getPrimaryBytes(),
                            limited.getLimitedBytes(), limited.getSecondaryBytes());
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void applyAppFilter(Parcel parcel) {
            try {
                ParcelHolders.StringSetParcel set = (ParcelHolders.StringSetParcel) ParcelHolders.StringSetParcel.CREATOR.createFromParcel(parcel);
                appManager.notifyPackageSet(set.strings);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void handleBind(Parcel parcel, Parcel reply) {
            try {
                // The remote endpoint passes its own binder first; it becomes remote and is the
                // target of every later outgoing transaction.
                IBinder binder = parcel.readStrongBinder();
                onBound(binder);

                // reply is null for one-way calls; the layout is uid map, blocked uids, mobile
                // flag byte, then wifi flag byte, and the remote reader must follow that order.
                assert reply != null;
                if (reply != null) {
                    appManager.getUidToPackagesMap().writeToParcel(reply, 0);
                    appManager.getBlockedUids(isVpnEnabled()).writeToParcel(reply, 0);

                    writeFlag(reply, directModeMobile);
                    writeFlag(reply, directModeWifi);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void handleDirectMode(Parcel parcel) {
            // Defaults to false if the flag byte cannot be read; the snapshot after it is still
            // applied and the proxy still unbinds.
            boolean directMode = false;
            try {
                directMode = (parcel.readByte() == 1);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // The final usage snapshot follows the flag byte in the same parcel, so it is recorded
            // before unbinding.
            applyConfig(parcel);
            onUnbound(directMode);
        }

        public void handleNotification(Parcel parcel) {
            try {
                ParcelHolders.IntArrayParcel active = (ParcelHolders.IntArrayParcel) ParcelHolders.IntArrayParcel.CREATOR.createFromParcel(parcel);
                ActiveUidTracker.getInstance().setActiveUids(active.ids);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean handled = false;
            // Incoming codes reuse the outgoing numbers with different meanings: 1 bind, 2 usage,
            // 3 package set, 4 stop with direct-mode flag, 5 active uids.
            switch (code) {
                case 1:
                    handleBind(data, reply);
                    handled = true;
                    break;
                case 2:
                    applyConfig(data);
                    handled = true;
                    break;
                case 3:
                    applyAppFilter(data);
                    handled = true;
                    break;
                case 4:
                    handleDirectMode(data);
                    handled = true;
                    break;
                case 5:
                    handleNotification(data);
                    handled = true;
                    break;
            }
            // Unknown codes fall through to Binder's default handling.
            if (!handled) {
                handled = super.onTransact(code, data, reply, flags);
            }
            return handled;
        }

    }
}
