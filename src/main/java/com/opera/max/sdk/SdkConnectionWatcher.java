package com.opera.max.sdk;

import android.content.Context;
import android.net.NetworkInfo;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.opera.max.web.ConnectivityMonitor;

/**
 * Watching connection status of service sdk
 */
public class SdkConnectionWatcher {

    public interface Callback {
        void onChanged();
    }

    private final Context appContext;
    private final ConnectivityMonitor connectivity;
    private Callback callback;

    public SdkConnectionWatcher(Context context) {
        appContext = context.getApplicationContext();
        connectivity = ConnectivityMonitor.getInstance(context);
    }

    public void start(Callback callback) {
        this.callback = callback;
        Settings2.getInstance(appContext).addListener(settingsListener);
        connectivity.addListener(connectivityListener);
    }

    public void stop() {
        callback = null;
        connectivity.removeListener(connectivityListener);
        Settings2.getInstance(appContext).removeListener(settingsListener);
    }

    public boolean isSavingNeeded() {
        return !isVpnDirectOnMobile()
                && (isNetworkDisconnected() || isOnNonVpnNetwork());
    }

    private boolean isVpnDirectOnMobile() {
        return Settings2.getInstance(appContext).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
    }

    private boolean isNetworkDisconnected() {
        return connectivity.getActiveNetworkInfo() == null;
    }

    private boolean isOnNonVpnNetwork() {
        NetworkInfo connActiveInfo = connectivity.getActiveNetworkInfo();

        return connActiveInfo != null && !NetworkChangeReceiver.isConnectedType(connActiveInfo.getType());
    }

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo activeInfo) {
            notifyCallback();
        }
    };

    private final Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean newValue) {
            if (setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE) {
                notifyCallback();
            }
        }
    };

    private void notifyCallback() {
        if (callback != null) {
            callback.onChanged();
        }
    }
}
