/*
 * Singleton that tracks whether the active mobile network is reported BLOCKED, plus a sticky flag,
 * and notifies registered listeners whenever either changes. The state is refreshed at
 * construction, when the app goes to the background, and when onNetworkInfoChanged is called;
 * entering the foreground triggers no refresh. Also builds an intent for the system data-usage
 * screen when it resolves.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.ForegroundTracker;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;

public class NetworkStateMonitor implements ForegroundTracker.ForegroundListener {
    public static interface NetworkStateListener {
        void onStateChanged();
    }

    private static NetworkStateMonitor instance;

    public static synchronized NetworkStateMonitor getInstance(Context context) {
        if (instance == null)
            instance = new NetworkStateMonitor(context);

        return instance;
    }

    /**
     * Returns null when no activity resolves, e.g. a settings app without that class, so callers
     * must check.
     */
    public static Intent createDataUsageIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        PackageManager pm = context.getPackageManager();
        if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)
            return null;

        return intent;
    }

    public static PendingIntent createDataUsagePendingIntent(Context context) {
        Intent intent = createDataUsageIntent(context);
        if (intent == null)
            return null;

        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    private static class ListenerTask extends CallbackWrapper {
        public ListenerTask(NetworkStateListener listener) {
            super(listener);
        }

        @Override
        protected void invoke() {
            ((NetworkStateListener) getTarget()).onStateChanged();
        }
    }

    private final CallbackList listeners = new CallbackList();
    private final ConnectivityManager connectivityManager;
    private final ForegroundTracker foreground;
    private boolean blocked;
    private boolean sticky;

    /**
     * Registers with ForegroundTracker before the first refresh, which reads isInForeground.
     */
    private NetworkStateMonitor(Context context) {
        foreground = ForegroundTracker.getInstance();
        foreground.addListener(this);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        refreshState();
    }

    @Override
    public void onBackground() {
        refreshState();
    }

    @Override
    public void onForeground() {
    }

    public void onNetworkInfoChanged(NetworkInfo info) {
        refreshState();
    }

    /**
     * Updates happen only for non-mobile or missing networks, blocked mobile, or connected mobile
     * (sticky only while in the background). Any other mobile state leaves the values as they are.
     */
    private void refreshState() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            updateState(false, false);
        } else {
            if (info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
                updateState(true, true);
            } else if (info.getState() == NetworkInfo.State.CONNECTED) {
                if (!foreground.isInForeground()) {
                    updateState(false, true);
                } else {
                    updateState(false, false);
                }
            }
        }
    }

    /**
     * sticky is written only when the argument is true, and then takes the blocked value. Example:
     * blocked mobile gives true/true; then connected in the background gives false/false;
     * connected in the foreground, or a non-mobile network, leaves sticky as it was.
     */
    private synchronized void updateState(boolean blocked, boolean sticky) {

        boolean changed = false;
        if (this.blocked != blocked) {
            this.blocked = blocked;
            changed = true;
        }

        if (sticky && (this.sticky != blocked)) {
            this.sticky = blocked;
            changed = true;
        }

        if (changed) {
            // Callbacks run while this monitor is held.
            listeners.notifyCallbacks();
        }
    }

    public synchronized boolean isBlocked() {
        return blocked;
    }

    /**
     * Returns the cached flag without querying ConnectivityManager again; isStickyNow works the
     * same way.
     */
    public boolean isBlockedNow() {
        return isBlocked();
    }

    public synchronized boolean isSticky() {
        return sticky;
    }

    public boolean isStickyNow() {
        return isSticky();
    }

    public void addListener(NetworkStateListener listener) {
        listeners.add(new ListenerTask(listener));
    }

    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }
}
