/*
 * Checks this build's version name against the server and, when the server reports a mandatory
 * update, turns on direct mode for both mobile and Wi-Fi and then shuts itself down. Connectivity,
 * VPN-state and boolean-setting callbacks each ask for a check 100 ms out while the network is
 * connected. runCheck starts an UpdateCheckTask unless one is already running. The task's result,
 * delivered on the main thread, books the next check a day later, retries in ten minutes, or calls
 * enableDirectMode. scheduleCheck stops these early triggers from replacing a successful daily
 * schedule until a full day has passed.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerRequests;

public class ForceUpdateManager implements Settings2.SettingsListener, ConnectivityMonitor.ConnectivityListener, VpnStateManager.StateListener {
    private final String versionName;
    /**
     * Static, so isForceUpdateRequired can read it without an instance; nothing here sets it back
     * to false.
     */
    private static boolean forceUpdateRequired = false;
    /**
     * Elapsed realtime of the last 200 response; 0 means no check has succeeded yet, which lets
     * scheduleCheck accept any delay.
     */
    private long lastCheckTime = 0;

    private VpnStateManager vpnStateManager;
    private Settings2 settings;
    private ConnectivityMonitor connectivityMonitor;

    public ForceUpdateManager(Context context) {
        String versionName = "0.1.0";
        // If the lookup fails, the fallback "0.1.0" stays in place.
        try { versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { Logger.wtf("MAX-ForceUpdateManager", e); }
        this.versionName = versionName;
        // With the fallback version no listeners are registered, so no check is ever scheduled and
        // the three collaborator fields stay null; release copes with that through its null
        // checks.
        if (versionName.equals("0.1.0"))
            return;

        vpnStateManager = VpnStateManager.getInstance(context);
        settings = Settings2.getInstance(context);
        connectivityMonitor = ConnectivityMonitor.getInstance(context);

        vpnStateManager.addStateListener(this);
        settings.addListener(this);
        connectivityMonitor.addListener(this);
    }

    public void release() {
        // Drops a pending check first so checkRunnable cannot start a new task after the listeners
        // are gone.
        handler.removeCallbacks(checkRunnable);

        if (checkTask != null) {
            // Cancelling with interruption means onPostExecute is not called, so handleResult
            // never runs for this task.
            checkTask.cancel(true);
            checkTask = null;
        }

        if (connectivityMonitor != null) {
            connectivityMonitor.removeListener(this);
            connectivityMonitor = null;
        }

        if (settings != null) {
            settings.removeListener(this);
            settings = null;
        }

        if (vpnStateManager != null) {
            vpnStateManager.removeStateListener(this);
            vpnStateManager = null;
        }
    }

    public static boolean isForceUpdateRequired() {
        return forceUpdateRequired;
    }

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the manager, and runCheck runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            runCheck();
        }
    };
    
    private class UpdateCheckTask extends AsyncTask<Void, Void, Integer> {
        
        protected Integer doInBackground(Void... params) {
            return checkVersion(params);
        }
        
        protected void onPostExecute(Integer statusCode) {
            handleResult(statusCode);
        }
        
        protected Integer checkVersion(Void... params) {
            int statusCode = 1; // unknown failure
            try {
                // Any exception from building, sending or reading the request leaves 1, which
                // handleResult treats like any other unexpected code: retry in ten minutes.
                statusCode = ServerRequests.newRequest("/clientupdate/" + versionName).send().getResponse().getResponseCode();
            }
            catch (Exception e) { }
            return statusCode;
        }
        
        protected void handleResult(Integer statusCode) {
            // Cleared before branching so the next runCheck can start a fresh task.
            checkTask = null;
            switch (statusCode) {
                case 200:
                    // success, schedule next check for tomorrow
                    lastCheckTime = SystemClock.elapsedRealtime();
                    // Passes scheduleCheck's guard because the delay equals one day, and it
                    // replaces any pending short check.
                    scheduleCheck(86400000L);
                    break;
                case 299:
                    // success, force update required
                    enableDirectMode();
                    break;
                default:
                    // unknown failure, will retry in 10 minutes
                    scheduleCheck(600000L);
                    break;
            }
        }
        
    }

    private UpdateCheckTask checkTask = null;

    private void runCheck() {
        // Only one request is in flight at a time; triggers that arrive meanwhile are dropped.
        if (checkTask != null)
            return;

        // Without a connection nothing is rescheduled; the next callback that sees a connection
        // asks for a new check.
        if (isNetworkConnected()) {
            checkTask = new UpdateCheckTask();
            checkTask.execute();
        }
    }

    private void enableDirectMode() {
        forceUpdateRequired = true;
        settings.setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, true);
        settings.setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, true);
        // Also unregisters every listener and cancels pending work, so direct mode stays on and
        // this manager makes no more checks.
        release();
    }

    private void scheduleCheck(long checkDelay) {
        // Accepts the delay when no check has succeeded yet, when booking the daily check, or when
        // the last success is at least a day old. Example: the last success was 2 h ago and a
        // connectivity change asks for 100 ms; lastCheckTime > 0, the delay is not a day and 2 h <
        // 24 h, so the call is ignored and the pending daily check stays.
        if (lastCheckTime <= 0 || checkDelay == 86400000L || SystemClock.elapsedRealtime() - lastCheckTime >= 86400000L) {
            // Replaces rather than adds, so repeated triggers leave a single pending run.
            handler.removeCallbacks(checkRunnable);
            handler.postDelayed(checkRunnable, checkDelay);
        }
    }

    private boolean isNetworkConnected() {
        // Reads the monitor's current state rather than the NetworkInfo passed to the callbacks.
        NetworkInfo networkInfo = connectivityMonitor.getNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onConnectivityChanged(NetworkInfo networkInfo) {
        if (isNetworkConnected())
            scheduleCheck(100);
    }

    @Override
    public void onStateChanged() {
        if (isNetworkConnected())
            scheduleCheck(100);
    }

    @Override
    public void onIntChanged(Settings2.IntSetting setting, int value) {
        // ignore
    }

    @Override
    public void onBooleanChanged(Settings2.BooleanSetting setting, boolean value) {
        // Any boolean setting change counts as a trigger; int and string changes are ignored.
        if (isNetworkConnected())
            scheduleCheck(100);
    }

    @Override
    public void onStringChanged(String setting) {
        // ignore
    }

    public void onNetworkInfoChanged(NetworkInfo networkInfo) {
        if (isNetworkConnected())
            scheduleCheck(100);
    }

}
