package com.opera.max.ui.v2.timeline;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * A device that tethers nothing: the host's tethering service never answers (its calls would wait
 * forever), so the tethering questions the app asks get the answers of a device without any.
 */
@Implements(ConnectivityManager.class)
public class ShadowNoTetheringConnectivityManager extends ShadowConnectivityManager {
    @Implementation
    protected String[] getTetheredIfaces() {
        // Empty arrays, not null, so callers that loop over them see no interface.
        return new String[0];
    }

    @Implementation
    protected String[] getTetherableWifiRegexs() {
        // With no patterns, no interface counts as tetherable of any kind.
        return new String[0];
    }

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[0];
    }

    @Implementation
    protected String[] getTetherableBluetoothRegexs() {
        return new String[0];
    }
}
