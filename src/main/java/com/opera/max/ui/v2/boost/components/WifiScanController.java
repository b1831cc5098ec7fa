/*
 * Runs a single Wi-Fi scan as a small state machine and reports every transition to a
 * ScanStateListener. start subscribes to WifiController events, reports Initial, and then takes
 * one of three paths. It either turns Wi-Fi on (EnablingWifi), asks for permissions
 * (RequestingPermissions), or scans right away (Scanning). Wi-Fi callbacks either re-run the
 * permission check or fail into Error, and a finished scan moves Scanning to Done. Reaching Done
 * or Error unsubscribes, and the started flag keeps the subscription to at most one.
 */
package com.opera.max.ui.v2.boost.components;

import android.app.Activity;

import com.opera.max.web.WifiController;

public class WifiScanController {
    private final Activity activity;
    private final WifiController wifiScanner;
    private final ScanStateListener stateListener;
    private ScanState state = ScanState.Initial;
    private ScanState previousState = ScanState.Initial;
    private boolean started;

    public WifiScanController(Activity activity, WifiController wifiScanner, ScanStateListener listener) {
        this.activity = activity;
        this.wifiScanner = wifiScanner;
        this.stateListener = listener;
    }

    public interface ScanStateListener {
        void onStateChanged(ScanState newState);
    }

    public enum ScanState {
        Initial,
        EnablingWifi,
        RequestingPermissions,
        Scanning,
        Done,  // Done, scan results are available
        Error,
    }

    public ScanState getState() {
        return state;
    }

    /**
     * Tells the UI which step failed by returning the state that was current when Error was
     * entered. For example, a refused Wi-Fi enable gives Initial. In every state other than Error
     * it returns null.
     */
    public ScanState getPreviousErrorState() {
        if (state == ScanState.Error) {
            return previousState;
        }
        return null;
    }

    public void start() {
        registerScanListener();
        // Forcing the update makes the listener hear Initial even when the state is already
        // Initial, as on the first start.
        updateState(ScanState.Initial, true);
        if (!wifiScanner.isWifiEnabled()) {
            // A false result means the enable request was refused, so the scan goes straight to
            // Error, which also unsubscribes.
            if (wifiScanner.setWifiEnabled(true)) {
                setState(ScanState.EnablingWifi);
            } else {
                fail();
            }
        } else {
            checkPermissionsAndScan();
        }
    }

    private void fail() {
        setState(ScanState.Error);
        unregisterScanListener();
    }

    private void checkPermissionsAndScan() {
        // Request permissions from UI, if needed
        if (!wifiScanner.isNetworkSupported()) {
            wifiScanner.onActivityAttached(activity);
            setState(ScanState.RequestingPermissions);
        } else {
            startScan();
        }
    }

    private void startScan() {
        wifiScanner.scan();
        setState(ScanState.Scanning);
    }

    private void finishScan() {
        setState(ScanState.Done);
        unregisterScanListener();
    }

    private void setState(ScanState newState) {
        updateState(newState, false);
    }

    /**
     * previousState moves only on a real transition, so getPreviousErrorState keeps pointing at
     * the step before Error. For example, Scanning then Error leaves previousState as Scanning. A
     * repeated, unforced Error changes nothing and notifies no one.
     */
    private void updateState(ScanState newState, boolean forceUpdate) {
        boolean stateUpdated = state != newState;
        if (stateUpdated) {
            previousState = state;
            state = newState;
        }
        if (stateUpdated || forceUpdate) {
            stateListener.onStateChanged(newState);
        }
    }

    private final WifiController.WifiListener scanListener = new WifiController.WifiListener() {
        @Override
        public void onWifiEnabledChanged(boolean enabled) {
            if (enabled) {
                checkPermissionsAndScan();
            } else {
                fail();
            }
        }

        @Override
        public void onWifiStateChanged(boolean state) {
            if (state) {
                checkPermissionsAndScan();
            } else {
                fail();
            }
        }

        @Override
        public void onScanStarted() { }

        @Override
        public void onScanFinished() {
            // Ignores scan-finished events that arrive while Wi-Fi is still being enabled or
            // permissions are pending, so only a scan this controller started leads to Done.
            if (state == ScanState.Scanning) {
                finishScan();
            }
        }

        @Override
        public void onScanTimeout() { }

        @Override
        public void onScanFailed() { }

        @Override
        public void onScanResultsUpdated() { }

        @Override
        public void onUnexpectedNetwork() { }

        @Override
        public void onConnecting() { }

        @Override
        public void onConnectionStateChanged(WifiController.ConnectionState state) { }

        @Override
        public void onDisconnected() { }
    };

    private void registerScanListener() {
        // The flag makes subscribing and unsubscribing idempotent. Calling start twice adds the
        // listener once, and fail after finishScan removes it only once.
        if (!started) {
            wifiScanner.addListener(scanListener);
            started = true;
        }
    }

    private void unregisterScanListener() {
        if (started) {
            wifiScanner.removeListener(scanListener);
            started = false;
        }
    }
}
