package com.opera.max.ui.v2.dialogs;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's tethering for the tests: the interfaces that tether now and the untether requests
 * the app made. As on a device, untether only asks; the interface goes when the test says so.
 */
@Implements(ConnectivityManager.class)
public class ShadowTetheringConnectivityManager extends ShadowConnectivityManager {
    /**
     * Static so tests reach them without the shadow instance. Being static, they outlive a test:
     * setUp clears untetherRequests, and each tether() call replaces tethered.
     */
    static final List<String> tethered = new ArrayList<>();
    static final List<String> untetherRequests = new ArrayList<>();

    @Implementation
    protected String[] getTetheredIfaces() {
        return tethered.toArray(new String[0]);
    }

    @Implementation
    protected String[] getTetherableWifiRegexs() {
        // These patterns decide an interface's kind: "wlan0" counts as Wi-Fi, "rndis0" as USB.
        return new String[] {"wlan\\d"};
    }

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[] {"rndis\\d"};
    }

    @Implementation
    protected String[] getTetherableBluetoothRegexs() {
        return new String[] {"bt-pan"};
    }

    @Implementation
    protected int untether(String iface) {
        untetherRequests.add(iface);
        // Only records the request and reports 0. tethered keeps the interface until the test
        // calls tether() again.
        return 0;
    }
}
