/*
 * Keeps one shared instance that wraps WifiManager for scanning, adding, forgetting and connecting
 * to networks, and reports outcomes to WifiListener objects. The first listener registers a
 * receiver for scan-result and Wi-Fi state broadcasts, and removing the last one unregisters it.
 * Scan results are merged per SSID with saved configurations and grouped by security type on
 * request. A connection attempt stores its target id and starts a 15 second timer, and network
 * info from onNetworkChanged or the timer firing settles the outcome.
 */
package com.opera.max.web;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.opera.max.util.EventQueue;
import com.opera.max.util.IconEventTask;
import com.opera.max.util.MessageDispatcher;
import com.opera.max.util.OverlayPermissionUtils;
import com.opera.max.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WifiController {

    /**
     * Created lazily by getInstance and never cleared; it holds only the application context.
     */
    private static WifiController instance;

    private final Context appContext;
    private final WifiManager wifiManager;
    private final ScanTimer scanTimer;
    private final WifiListenerDispatcher listeners = new WifiListenerDispatcher();

    /**
     * Network id of the pending connection attempt, or -1 when there is none; set by
     * connectToNetworkId and cleared on timeout or when any network info arrives.
     */
    private int connectedNetworkId = -1;
    private boolean receiverRegistered;
    private final WifiBroadcastReceiver receiver = new WifiBroadcastReceiver();
    /**
     * Last Wi-Fi state seen, used so each enabled or disabled transition is reported once.
     */
    private boolean wifiEnabled;
    /**
     * Set when this controller started a scan, so the next results are reported as a finished scan
     * rather than as unsolicited results.
     */
    private boolean scanRequested;
    /**
     * Replaced by a new merged list or cleared in place by updateScanResults; getScanGroups reads
     * it.
     */
    private List<WifiNetwork> scanResults = new ArrayList<WifiNetwork>();

    private WifiController(Context context) {
        appContext = context.getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        scanTimer = new ScanTimer();
        wifiEnabled = isWifiEnabled();
    }

    public static synchronized WifiController getInstance(Context context) {
        if (instance == null)
            instance = new WifiController(context);

        return instance;
    }

    /**
     * The empty check comes before adding, so the receiver is registered when the first listener
     * arrives; both steps run under the listeners lock that removeListener also takes.
     */
    public void addListener(WifiListener listener) {
        synchronized (listeners) {
            if (listeners.isEmpty())
                registerReceiver();

            listeners.addListener(listener);
        }
    }

    public void removeListener(WifiListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);

            if (listeners.isEmpty())
                unregisterReceiver();
        }
    }

    public boolean isNetworkSupported() {
        return OverlayPermissionUtils.isAppOp0Allowed();
    }

    public void onActivityAttached(Activity activity) {
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns true without calling WifiManager when Wi-Fi is already in the requested state.
     */
    public boolean setWifiEnabled(boolean enabled) {
        return (isWifiEnabled() != enabled) ? wifiManager.setWifiEnabled(enabled) : true;
    }

    /**
     * Short-circuits, so startScan runs only when Wi-Fi is on and isNetworkSupported allows it.
     */
    public boolean scan() {
        return isWifiEnabled() && isNetworkSupported() && startScan();
    }

    /**
     * Static entry for network changes; it does nothing until getInstance has created the
     * instance, and it takes the same class lock as getInstance.
     */
    public synchronized static void onNetworkChanged(NetworkInfo netInfo) {
        if (instance != null)
            instance.handleNetworkInfo(netInfo);
    }

    /**
     * Rebuilds scanResults with one WifiNetwork per non-empty SSID. The configured list is fetched
     * once, the first result for an SSID creates the entry with its configuration, and later
     * results for that SSID are merged in; an unsupported state or an empty result list clears the
     * list.
     */
    private void updateScanResults() {
        if (!isNetworkSupported()) {
            scanResults.clear();
        } else {
            List<ScanResult> newScanResults = wifiManager.getScanResults();
            if (newScanResults == null || newScanResults.size() == 0) {
                scanResults.clear();
            } else {
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                List<WifiNetwork> mergedResults =
                        new ArrayList<WifiNetwork>(newScanResults.size());

                Map<String, WifiNetwork> ssidToNetwork = new HashMap<String, WifiNetwork>(newScanResults.size());
                for (ScanResult scanResult : newScanResults) {
                    if (scanResult == null || StringUtils.isEmpty(scanResult.SSID))
                        continue;

                    WifiNetwork wifiNetwork = ssidToNetwork.get(scanResult.SSID);
                    if (wifiNetwork == null) {
                        WifiConfiguration wifiConfiguration =
                                findConfigurationIn(scanResult.SSID, configuredNetworks);

                        wifiNetwork = new WifiNetwork(scanResult, wifiConfiguration);
                        mergedResults.add(wifiNetwork);
                        ssidToNetwork.put(wifiNetwork.ssid, wifiNetwork);
                    } else {
                        wifiNetwork.mergeScanResult(scanResult);
                    }
                }

                // Reverse natural order puts the strongest level first and breaks ties by SSID in
                // descending order: levels -40 for A, -70 for B and -40 for C give C, A, B.
                Collections.sort(mergedResults, Collections.reverseOrder());
                scanResults = mergedResults;
            }
        }
    }

    /**
     * Builds fresh groups from the current list on each call.
     */
    public ScanResultGroups getScanGroups() {
        return new ScanResultGroups(scanResults);
    }

    /**
     * Needs Wi-Fi on and a configuration for the SSID with a network id other than -1; otherwise
     * it returns false without touching the connection.
     */
    public boolean connectToSavedNetwork(String ssid) {
        boolean result = false;

        if (isWifiEnabled()) {
            WifiConfiguration configuration = findConfiguration(ssid);
            if (configuration != null && configuration.networkId != -1)
                result = connectToNetworkId(configuration.networkId);
        }

        return result;
    }

    /**
     * Adds only SSIDs with no configuration yet. securityType is a capabilities string read by
     * getSecurityType, so an EAP network is not added because configureSecurity returns false for
     * it. The scan list is refreshed before connecting so its entries pick up the new
     * configuration.
     */
    public boolean addNetwork(String ssid, String securityType, String password) {
        boolean result = false;

        if (isWifiEnabled() && findConfiguration(ssid) == null) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quoteSsid(ssid);
            if (configureSecurity(configuration, securityType, password)) {
                int netId = wifiManager.addNetwork(configuration);
                if (netId != -1) {
                    updateScanResults();
                    result = connectToNetworkId(netId);
                }
            }
        }

        return result;
    }

    /**
     * After a successful removal the scan list is refreshed and listeners get onScanTimeout
     * through EVENT_SCAN_TIMEOUT.
     */
    public boolean forgetNetwork(String ssid) {
        boolean result = false;

        if (isWifiEnabled()) {
            WifiConfiguration configuration = findConfiguration(ssid);
            if (configuration != null) {
                result = wifiManager.removeNetwork(configuration.networkId);
                if (result) {
                    updateScanResults();
                    listeners.dispatch(WifiController.WifiListener.EVENT_SCAN_TIMEOUT);
                }
            }
        }

        return result;
    }

    /**
     * True while a connection attempt is waiting for its outcome.
     */
    public boolean hasTargetNetwork() {
        return connectedNetworkId != -1;
    }

    public boolean isNetworkConnected() {
        return ConnectivityMonitor.getInstance(appContext).isConnected();
    }


    // SSIDs are plain-text names, so they always get quoted
    private String quoteSsid(String ssid) {
        // Configured SSIDs are compared in quoted form, so Home becomes Home wrapped in double
        // quotes here and in findConfigurationIn.
        return String.format(Locale.US, "\"%s\"", ssid);
    }

    /**
     * Disconnects first, then enables the target with the other networks disabled and reconnects.
     * The id is stored and the 15000 ms timer started only when reconnect succeeds, and listeners
     * then get onConnecting; a failed enableNetwork returns false and leaves the stored id as it
     * was.
     */
    private boolean connectToNetworkId(int netId) {
        boolean result = false;

        wifiManager.disconnect();

        if (wifiManager.enableNetwork(netId, true)) {
            result = wifiManager.reconnect();
            if (result) {
                connectedNetworkId = netId;
                scanTimer.start(15000);
                listeners.dispatch(WifiListener.EVENT_CONNECTING);
            } else {
                connectedNetworkId = -1;
            }
        }

        return result;
    }

    /**
     * Runs when the connection timer fires before any network info arrives; listeners get Timeout
     * before the target id is cleared.
     */
    private void onScanTimeout() {
        listeners.dispatchState(ConnectionState.Timeout);
        connectedNetworkId = -1;
    }

    /**
     * Null info means no connection and is reported only when no attempt is pending. Otherwise a
     * pending attempt ends with Connected when the current Wi-Fi network id matches the target and
     * with ConnectedUnexpectedNetwork when it does not, while info that arrives with no attempt
     * pending is reported as an unexpected network; the target id is cleared in every non-null
     * case.
     */
    private void handleNetworkInfo(NetworkInfo netInfo) {
        if (netInfo == null) {
            if (!scanTimer.isRunning())
                listeners.dispatch(WifiListener.EVENT_DISCONNECT);
        } else {
            if (scanTimer.isRunning()) {
                scanTimer.cancel();

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int netId = ConnectivityMonitor.isWifi(netInfo) && wifiInfo != null
                        ? wifiInfo.getNetworkId()
                        : -1;

                listeners.dispatchState(
                        netId == connectedNetworkId
                                ? ConnectionState.Connected
                                : ConnectionState.ConnectedUnexpectedNetwork);
            } else {
                listeners.dispatch(WifiListener.EVENT_UNEXPECTED_NETWORK);
            }

            connectedNetworkId = -1;
        }
    }

    private WifiConfiguration findConfiguration(String ssid) {
        return findConfigurationIn(ssid, wifiManager.getConfiguredNetworks());
    }

    /**
     * Returns the first configuration whose SSID equals the quoted name, or null when the list is
     * null or has no match.
     */
    private WifiConfiguration findConfigurationIn(String ssid, List<WifiConfiguration> configuredNetworks) {
        if (configuredNetworks != null) {
            String quotedSsid = quoteSsid(ssid);

            for (WifiConfiguration conf : configuredNetworks) {
                if (conf.SSID != null && conf.SSID.equals(quotedSsid))
                    return conf;
            }
        }

        return null;
    }

    /**
     * A null configuration or network id -1 counts as not saved.
     */
    private static boolean isSaved(WifiConfiguration conf) {
        return conf != null && conf.networkId != -1;
    }

    /**
     * Maps a capabilities string to 0 open, 1 WEP, 2 WPA or 3 EAP, checking PSK first, so
     * [WPA2-PSK-CCMP][ESS] gives 2, [WPA2-EAP-CCMP] gives 3 and [ESS] gives 0.
     */
    private static int getSecurityType(String capabilities) {
        if (capabilities != null) {
            if (capabilities.contains("PSK")) {
                return 2;
            }

            if (capabilities.contains("WEP")) {
                return 1;
            }

            if (capabilities.contains("EAP")) {
                return 3;
            }
        }

        return 0;
    }

    /**
     * Every allowed set is cleared first so no earlier setting survives. Open and WEP succeed, WPA
     * sets WPA_PSK, and code 3 has no case, so the result stays false; an empty or null password
     * leaves the key unset but still succeeds.
     */
    private boolean configureSecurity(WifiConfiguration conf, String securityType, String password) {
        boolean result = false;
        int keyLength = password == null ? 0 : password.length();

        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();

        switch (getSecurityType(securityType)) {
            case 0: // Open
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                result = true;
                break;
            case 1: // WEP
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // For example, a 26-digit hex key is stored as it is, while secret is stored
                // wrapped in quotes.
                if (keyLength != 0) {
                    // Hexadecimal keys of a valid WEP length are used as they are, all others get quoted
                    if ((keyLength == 10 || keyLength == 26 || keyLength == 58) &&
                            password.matches("[0-9A-Fa-f]*"))
                        conf.wepKeys[0] = password;
                    else
                        conf.wepKeys[0] = '\"' + password + '\"';
                }
                result = true;
                break;
            case 2: // WPA
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (keyLength != 0) {
                    // A 64-digit hex string is a raw key and is stored as it is; any other
                    // password is wrapped in quotes as a passphrase.
                    if (password.matches("[0-9A-Fa-f]{64}"))
                        conf.preSharedKey = password;
                    else
                        conf.preSharedKey = '\"' + password + '\"';
                }
                result = true;
                break;
        }

        return result;
    }

    /**
     * scanRequested is set only when the scan actually started.
     */
    private boolean startScan() {
        boolean result = wifiManager.startScan();
        if (result) {
            listeners.dispatch(WifiListener.EVENT_SCAN_STARTED);
            scanRequested = true;
        }

        return result;
    }

    /**
     * wifiEnabled is read again because state broadcasts were not received while the receiver was
     * unregistered.
     */
    private void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            appContext.registerReceiver(receiver, intentFilter);
            receiverRegistered = true;
            wifiEnabled = isWifiEnabled();
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            appContext.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Declaration order sets the group order in ScanResultGroups: Saved, then Public, then
     * Protected.
     */
    public static enum SecurityType {
        Saved,
        Public,
        Protected
    }

    public static enum ConnectionState {
        Connected,
        Timeout,
        ConnectedUnexpectedNetwork
    }

    /**
     * One entry per SSID: level is the strongest level seen and scanResults stays strongest first,
     * so the checks on element 0 use the strongest access point.
     */
    public static class WifiNetwork implements Comparable<WifiNetwork>{
        public final String ssid;
        public int level;
        public final WifiConfiguration configuration;
        public final List<ScanResult> scanResults = new ArrayList<ScanResult>(1);

        public WifiNetwork(ScanResult scanResult, WifiConfiguration wifiConfiguration) {
            ssid = scanResult.SSID;
            level = scanResult.level;
            configuration = wifiConfiguration;
            scanResults.add(scanResult);
        }

        public boolean isOpen() {
            return WifiController.getSecurityType(scanResults.get(0).capabilities) == 0;
        }

        public boolean isSaved() {
            return WifiController.isSaved(configuration);
        }

        public int getLevel() {
            return level;
        }

        public SecurityType getSecurityType() {
            return isSaved() ? SecurityType.Saved
                    : isOpen() ? SecurityType.Public
                    : SecurityType.Protected;
        }

        /**
         * Frequencies are in MHz, with both bounds excluded.
         */
        public boolean is24GHz() {
            int freq = scanResults.get(0).frequency;
            return freq > 2400 && freq < 2500;
        }

        public boolean is5GHz() {
            int freq = scanResults.get(0).frequency;
            return freq > 4900 && freq < 5900;
        }

        private void mergeScanResult(ScanResult scanResult) {
            // Results for another SSID are ignored.
            if (ssid.equals(scanResult.SSID)) {
                if (scanResult.level > level)
                    level = scanResult.level;

                // Walks past entries at least as strong, so the new result goes before the first
                // weaker one and ties keep arrival order; -40 into [-30, -60] gives [-30, -40,
                // -60].
                int index = 0;
                while (index < scanResults.size()
                        && scanResult.level <= scanResults.get(index).level)
                    index++;

                scanResults.add(index, scanResult);
            }
        }

        @Override
        public int compareTo(WifiNetwork another) {
            return this.level < another.level ? -1 : (this.level > another.level ? 1 : this.ssid.compareTo(another.ssid));
        }
    }

    /**
     * Event codes double as the arg1 cases in ListenerMessage, so changing a value needs the
     * matching case changed too.
     */
    public static interface WifiListener {

        public static final int EVENT_SCAN_RESULTS = 1;
        public static final int EVENT_SCAN_STARTED = 2;
        public static final int EVENT_SCAN_FINISHED = 3;
        public static final int EVENT_SCAN_FAILED = 4;
        public static final int EVENT_WIFI_ENABLED_CHANGED = 5;
        public static final int EVENT_CONNECTING = 6;
        public static final int EVENT_CONNECTION_STATE_CHANGED = 7;
        public static final int EVENT_UNEXPECTED_NETWORK = 8;
        public static final int EVENT_DISCONNECT = 9;
        public static final int EVENT_SCAN_TIMEOUT = 10;
        public static final int EVENT_WIFI_STATE_CHANGED = 11;

        public void onScanResultsUpdated();

        public void onScanStarted();

        public void onScanFinished();

        public void onScanFailed();

        public void onWifiEnabledChanged(boolean wifiEnabled);

        public void onConnecting();

        public void onConnectionStateChanged(ConnectionState connectionState);

        public void onUnexpectedNetwork();

        public void onDisconnected();

        public void onScanTimeout();

        public void onWifiStateChanged(boolean enabled);
    }

    /**
     * One-shot timer for connection attempts using message what 0; start cancels any pending
     * message first, so at most one timeout is outstanding.
     */
    private class ScanTimer {
        public boolean running;

        private final MessageDispatcher timer = new MessageDispatcher() {
            @Override
            protected boolean handleMessage2(int what, int arg1, int arg2, Object obj) {
                switch (what) {
                    case 0:
                        // Cleared before onScanTimeout so the code it triggers sees no timer
                        // running.
                        running = false;
                        onScanTimeout();
                        break;
                    default:
                        break;

                }
                return true;
            }
        };

        public void start(long millis) {
            cancel();
            timer.scheduleMessage(millis, 0);
            running = true;
        }

        public void cancel() {
            running = false;
            timer.removeMessages(0);
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Delivers one event to one listener: arg1 is the event code and obj the Boolean or
     * ConnectionState payload, and unknown codes are ignored.
     */
    private static class ListenerMessage extends IconEventTask<WifiListener> {
        public ListenerMessage(WifiListener listener) {
            super(listener);
        }

        @Override
        protected boolean handleMessage2(int what, int arg1, int arg2, Object obj) {
            // The event code is carried in the second argument
            switch (arg1) {
                case 1:
                    getTarget().onScanResultsUpdated();
                    break;
                case 2:
                    getTarget().onScanStarted();
                    break;
                case 3:
                    getTarget().onScanFinished();
                    break;
                case 4:
                    getTarget().onScanFailed();
                    break;
                case 5:
                    getTarget().onWifiEnabledChanged((Boolean) obj);
                    break;
                case 6:
                    getTarget().onConnecting();
                    break;
                case 7:
                    getTarget().onConnectionStateChanged((ConnectionState) obj);
                    break;
                case 8:
                    getTarget().onUnexpectedNetwork();
                    break;
                case 9:
                    getTarget().onDisconnected();
                    break;
                case 10:
                    getTarget().onScanTimeout();
                    break;
                case 11:
                    getTarget().onWifiStateChanged((Boolean) obj);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Each helper calls post with the payload first and the event code second; dispatchState
     * always uses code 7.
     */
    private static class WifiListenerDispatcher extends EventQueue<WifiListener> {
        public void addListener(WifiListener listener) {
            add(new ListenerMessage(listener));
        }

        public void dispatchWithValue(int action, Boolean value) {
            post(value, action);
        }

        public void dispatchState(ConnectionState state) {
            post(state, 7);
        }

        public void dispatch(int action) {
            post(null, action);
        }
    }

    /**
     * Scan results are processed only while isNetworkSupported allows it, and only the final
     * enabled and disabled states are acted on, so transitional states are ignored.
     */
    private class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())
                    && isNetworkSupported()) {
                updateScanResults();

                if (scanRequested) {
                    scanRequested = false;
                    listeners.dispatch(WifiListener.EVENT_SCAN_FINISHED);
                } else {
                    listeners.dispatch(WifiListener.EVENT_SCAN_RESULTS);
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    boolean newWifiEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED;
                    if (newWifiEnabled != wifiEnabled) {
                        wifiEnabled = newWifiEnabled;
                        if (newWifiEnabled) {
                            listeners.dispatchWithValue(WifiListener.EVENT_WIFI_STATE_CHANGED, true);
                        } else {
                            // Clearing the flag on disable keeps results that arrive later from
                            // being reported as a finished scan.
                            scanRequested = false;
                            listeners.dispatchWithValue(WifiListener.EVENT_WIFI_STATE_CHANGED, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits networks by security type and keeps each group in input order, which is strongest
     * first for lists from updateScanResults; types with no networks get no group, so there are at
     * most three.
     */
    public static class ScanResultGroups {
        private final List<SecurityGroup> securityGroups;

        public ScanResultGroups(List<WifiNetwork> scanResults) {
            Map<SecurityType, SecurityGroup> securityMap =
                    new HashMap<SecurityType, SecurityGroup>(3);

            for (WifiNetwork network : scanResults) {
                SecurityType securityType = network.getSecurityType();

                SecurityGroup securityGroup = securityMap.get(securityType);
                if (securityGroup == null) {
                    securityGroup = new SecurityGroup(securityType);
                    securityMap.put(securityType, securityGroup);
                }

                securityGroup.add(network);
            }

            List<SecurityGroup> securityGroups = new ArrayList<SecurityGroup>(3);
            for (SecurityGroup securityGroup : securityMap.values())
                securityGroups.add(securityGroup);
            // HashMap order is arbitrary, so sorting by the enum puts the groups in declaration
            // order.
            Collections.sort(securityGroups);
            this.securityGroups = securityGroups;
        }

        public int size() {
            return securityGroups.size();
        }

        public SecurityGroup get(int index) {
            return securityGroups.get(index);
        }

        public static class SecurityGroup implements Comparable<SecurityGroup> {
            private final SecurityType security;
            private final List<WifiNetwork> networks = new ArrayList<WifiNetwork>();

            public SecurityGroup(SecurityType security) {
                this.security = security;
            }

            public void add(WifiNetwork network) {
                networks.add(network);
            }

            public SecurityType getSecurity() {
                return security;
            }

            public int size() {
                return networks.size();
            }

            public WifiNetwork get(int index) {
                return networks.get(index);
            }


            public int compareTo(SecurityGroup another) {
                return security.compareTo(another.security);
            }
        }

    }
}
