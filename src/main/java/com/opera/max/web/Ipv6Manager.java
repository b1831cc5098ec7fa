/*
 * Decides whether IPv6 is enabled from three flags. The manager must not be muted, the throttle
 * must have called onStart without a later onStop, and the current network's type must count as
 * connected for NetworkChangeReceiver. Each mutator compares isIpv6Enabled before and after, and
 * posts to listeners only when the answer flips. Every notifier reads the current value when it
 * runs. The mute flag persists in shared preferences across restarts.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;

import com.opera.max.util.RepeatableTask;
import com.opera.max.util.Throttle;
import com.opera.max.vpn.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.List;

public class Ipv6Manager implements Throttle.Listener {
    private static Ipv6Manager instance;

    private final Context appContext;
    private final ListenerList listeners = new ListenerList();
    /**
     * This manager is the throttle's listener, so onStart and onStop below are its callbacks.
     */
    private final Throttle throttle = new Throttle(500L);
    
    private boolean muted;
    /**
     * Starts false, so IPv6 reads as disabled until onStart.
     */
    private boolean networkSeen;
    private boolean vpnNetwork;

    public static interface OnIpv6StateListener {
        void onIpv6StateChanged(boolean ipv6Enabled);
    }

    private Ipv6Manager(Context context) {
        appContext = context.getApplicationContext();
        throttle.setListener(this);
        muted = appContext.getSharedPreferences("com.opera.max.ipv6.manager", Context.MODE_PRIVATE)
                .getBoolean("mute", false);
        // Initial network state; later updates arrive through onNetworkInfoChanged.
        vpnNetwork = isVpnNetwork(ConnectivityMonitor.getInstance(context).getNetworkInfo());
    }

    /**
     * Not synchronized; the first caller's context supplies the application context.
     */
    public static Ipv6Manager getInstance(Context context) {
        if (instance == null)
            instance = new Ipv6Manager(context);

        return instance;
    }

    /**
     * Null until getInstance has run.
     */
    public static Ipv6Manager peekInstance() {
        return instance;
    }

    public void setMuted(boolean mute) {
        // Repeating the current value writes nothing and notifies no one.
        if (muted != mute) {
            boolean enabledBefore = isIpv6Enabled();
            muted = mute;

            // Written with apply(), which commits asynchronously.
            appContext.getSharedPreferences("com.opera.max.ipv6.manager", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("mute", mute)
                    .apply();

            boolean enabledAfter = isIpv6Enabled();
            // Example: with a network seen and connected, switching mute from false to true flips
            // enabled from true to false, so listeners are posted; with no network seen it stays
            // false and no one is told.
            if (enabledAfter != enabledBefore)
                listeners.notifyListeners();
        }
    }

    public void addListener(OnIpv6StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnIpv6StateListener listener) {
        listeners.remove(listener);
    }

    public void setThrottleEnabled(boolean enabled) {
        if (enabled) {
            throttle.start();
        } else {
            throttle.stop();
        }
    }

    @Override
    public void onStart() {
        boolean enabledBefore = isIpv6Enabled();
        networkSeen = true;
        boolean enabledAfter = isIpv6Enabled();

        if (enabledAfter != enabledBefore)
            listeners.notifyListeners();
    }

    @Override
    public void onStop() {
        boolean enabledBefore = isIpv6Enabled();
        networkSeen = false;
        boolean enabledAfter = isIpv6Enabled();

        if (enabledAfter != enabledBefore)
            listeners.notifyListeners();
    }

    public void onNetworkInfoChanged(NetworkInfo networkInfo) {
        boolean enabledBefore = isIpv6Enabled();
        vpnNetwork = isVpnNetwork(networkInfo);
        boolean enabledAfter = isIpv6Enabled();

        if (enabledAfter != enabledBefore)
            listeners.notifyListeners();
    }

    public boolean isIpv6Enabled() {
        return !muted && networkSeen && vpnNetwork;
    }

    private boolean isVpnNetwork(NetworkInfo networkInfo) {
        // Null info counts as not connected.
        return networkInfo != null && NetworkChangeReceiver.isConnectedType(networkInfo.getType());
    }

    private class ListenerNotifier extends RepeatableTask {
        private final OnIpv6StateListener listener;

        public ListenerNotifier(OnIpv6StateListener listener) {
            this.listener = listener;
        }

        @Override
        protected void execute2() {
            // Reads the state when the task runs, not when it was posted.
            listener.onIpv6StateChanged(isIpv6Enabled());
        }
    }

    private class ListenerList {
        private final List<ListenerNotifier> notifiers = new ArrayList<ListenerNotifier>();

        public void add(OnIpv6StateListener listener) {
            this.notifiers.add(new ListenerNotifier(listener));
        }

        /**
         * Matches by identity and removes only the first registration; its pending post is
         * cancelled before removal.
         */
        public boolean remove(OnIpv6StateListener listener) {
            boolean removed = false;
            for (int i = 0; i < notifiers.size(); i++) {
                ListenerNotifier notifier = notifiers.get(i);
                if (notifier.listener == listener) {
                    notifier.cancel2();
                    notifiers.remove(i);
                    removed = true;
                    break;
                }
            }
            return removed;
        }

        public void notifyListeners() {
            // A listener added twice has two notifiers and is posted twice.
            for (ListenerNotifier notifier : notifiers)
                notifier.post2();
        }
    }

}
