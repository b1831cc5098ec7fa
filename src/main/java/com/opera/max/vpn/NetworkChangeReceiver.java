/*
 * Watches connectivity-change broadcasts on the application context, caching the active
 * NetworkInfo on each one and notifying at most one listener through a RepeatableTask. The
 * constructor registers the receiver at once, so unregister is needed to release it, and
 * setListener replaces or clears the listener. The instance queries read only the cached snapshot,
 * never the ConnectivityManager directly.
 */
package com.opera.max.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.util.RepeatableTask;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Receives this receiver itself, so the listener can query the snapshot refreshed just before
     * the notification.
     */
    public interface NetworkListener {
        void onNetworkChanged(NetworkChangeReceiver networkChangeReceiver);
    }

    /**
     * Wrapping the listener in a task lets onReceive post the notification through it and lets
     * setListener cancel it when the listener changes.
     */
    private class CallbackTask extends RepeatableTask {
        private final NetworkListener listener;

        public CallbackTask(NetworkListener listener) {
            this.listener = listener;
        }

        @Override
        protected void execute2() {
            this.listener.onNetworkChanged(NetworkChangeReceiver.this);
        }
    }

    private final ConnectivityManager connectivityManager;
    private CallbackTask callbackTask;
    /**
     * Null when there is no active network; refreshed only by the constructor and onReceive.
     */
    private NetworkInfo activeNetwork;
    /**
     * Lets a second unregister call do nothing instead of unregistering the receiver again.
     */
    private boolean registered;

    public NetworkChangeReceiver(Context context) {
        // The application context is used so the registration is not tied to the caller's
        // lifetime; unregister also uses the application context to match.
        context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        this.activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.registered = true;
    }

    public void unregister(Context context) {
        // Cleared first so no further notification is posted once unregistering starts.
        setListener(null);
        if (this.registered) {
            context.getApplicationContext().unregisterReceiver(this);
            this.registered = false;
        }
    }

    public void setListener(NetworkListener listener) {
        // The old task is cancelled before being dropped, so it is not left running for a listener
        // that has been replaced.
        if (this.callbackTask != null) {
            this.callbackTask.cancel2();
            this.callbackTask = null;
        }
        if (listener != null) {
            this.callbackTask = new CallbackTask(listener);
        }
    }

    /**
     * True only for type values 0 and 6; any other value, including -1 from getNetworkType, gives
     * false.
     */
    public static boolean isConnectedType(int type) {
        return type == 0 || type == 6;
    }

    private static boolean isActiveType(NetworkInfo networkInfo) {
        return networkInfo != null && isConnectedType(networkInfo.getType()) && networkInfo.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        if (this.callbackTask != null) {
            this.callbackTask.post2();
        }
    }

    public boolean isConnected() {
        return this.activeNetwork != null && this.activeNetwork.isConnected();
    }

    public int getNetworkType() {
        if (this.activeNetwork != null && this.activeNetwork.isConnected()) {
            return this.activeNetwork.getType();
        }
        // -1 marks "no connected active network", distinct from any type a connected NetworkInfo
        // reports.
        return -1;
    }

    public boolean isActive() {
        return isActiveType(this.activeNetwork);
    }
}
