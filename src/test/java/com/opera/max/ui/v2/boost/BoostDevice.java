package com.opera.max.ui.v2.boost;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.opera.max.boost.BoostController;
import com.opera.max.boost.MeterManager;
import com.opera.max.profile.ServerUrls;
import com.opera.max.web.TestDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device side of the boost tests: install-time permissions, the VPN consent the user gave,
 * the active network. The classes that use it run with the VPN's native library present
 * (the build's stand-in, stubs/native), as on a device where boosting is possible.
 */
final class BoostDevice {
    private BoostDevice() {
    }

    /** The app as the background service leaves it: meters running. */
    static Context start() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The VPN configuration and house ad servers: a closed port on this machine, so no profile
        // or ad gets fetched (a boost asks for an ad).
        context.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("general", "http://127.0.0.1:9/profile/general")
                .putString("ads", "http://127.0.0.1:9/ads").commit();
        // With no prepare result the VPN consent counts as given, so no consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        // The meters start after the server settings are written, so whatever they fetch goes to
        // the closed port.
        MeterManager.getInstance().startAll();
        return context;
    }

    /**
     * Boosts the meter once the traffic recorded so far is filed (the usage manager stamps traffic
     * when its store thread takes it up: a boost before that counts it in the new period), and
     * returns once the meter has loaded its periods.
     */
    static void boost(BoostController meter) {
        TestDevice.settleUsage();
        meter.startBoost();
        TestDevice.settleUsage();
    }

    static void mobile() {
        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Joins the Wi-Fi network ssid, saved under netId. */
    static void wifi(String ssid, int netId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(netId);
        shadowOf(wifiManager()).setConnectionInfo(info);
        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void offline() {
        connect(null);
    }

    private static void connect(NetworkInfo info) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null leaves no active network: offline.
        shadowOf(cm).setActiveNetworkInfo(info);
        // The broadcast tells the app's connectivity receivers; idling delivers it before the call
        // returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Installs a launchable app that asks for the INTERNET permission; before start(). */
    static void install(String packageName, int uid, String label) {
        TestDevice.install(packageName, uid, label);
    }
}
