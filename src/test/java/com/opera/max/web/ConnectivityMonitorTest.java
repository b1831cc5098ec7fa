package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.vpn.NetworkChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.network;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class ConnectivityMonitorTest {

    /** Each connectivity broadcast reaches the monitor's listeners, the VPN's receiver and the engine's trackers. */
    @Test
    public void networkChangeReachesEveryListener() {
        Context context = TestDevice.app();
        // Starting on Wi-Fi makes the switch to mobile below a change that every listener sees.
        switchTo(connected(ConnectivityManager.TYPE_WIFI));

        final List<Integer> seen = new ArrayList<Integer>();
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(context);
        monitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(NetworkInfo info) {
                // A null info means offline and is recorded as -1.
                seen.add(info == null ? -1 : info.getType());
            }
        });
        final List<Boolean> vpnSide = new ArrayList<Boolean>();
        NetworkChangeReceiver vpnReceiver = new NetworkChangeReceiver(context);
        vpnReceiver.setListener(new NetworkChangeReceiver.NetworkListener() {
            @Override
            public void onNetworkChanged(NetworkChangeReceiver receiver) {
                vpnSide.add(receiver.isActive());
            }
        });
        WebUsageManager usage = WebUsageManager.getInstance(context);
        // The usage monitor takes the current network when it is created.
        assertEquals(NetworkTypes.CarrierType.CARRIER_WIFI, usage.getNetworkMonitor().getState().carrier);
        final List<Boolean> ipv6 = new ArrayList<Boolean>();
        Ipv6Manager.getInstance(context).addListener(new Ipv6Manager.OnIpv6StateListener() {
            @Override
            public void onIpv6StateChanged(boolean enabled) {
                ipv6.add(enabled);
            }
        });
        // Idling a second after enabling throttling lets pending IPv6 work finish, so the only
        // IPv6 notices counted come from the switches below.
        Ipv6Manager.getInstance(context).setThrottleEnabled(true);
        idleMainLooper(1, TimeUnit.SECONDS);
        VpnAppFilter appFilter = VpnAppFilter.getInstance(context);
        // These uids apply per network: on Wi-Fi the filter does not use the VPN, and after the
        // switch to mobile it does.
        appFilter.setUids(new int[] {10123}, true, false);
        assertFalse(appFilter.shouldUseVpn());
        final List<Boolean> restricted = new ArrayList<Boolean>();
        NetworkStateMonitor.getInstance(context).addListener(new NetworkStateMonitor.NetworkStateListener() {
            @Override
            public void onStateChanged() {
                restricted.add(NetworkStateMonitor.getInstance(RuntimeEnvironment.getApplication()).isBlocked());
            }
        });

        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        // Each switchTo sends one broadcast and idles, so each listener gets exactly one notice
        // per switch.
        assertEquals(1, seen.size());
        assertEquals(ConnectivityManager.TYPE_MOBILE, (int) seen.get(0));
        assertEquals(ConnectivityManager.TYPE_MOBILE, monitor.getNetworkType());
        assertEquals(1, vpnSide.size());
        assertTrue(vpnSide.get(0));
        assertEquals(ConnectivityManager.TYPE_MOBILE, vpnReceiver.getNetworkType());
        assertEquals(NetworkTypes.CarrierType.CARRIER_CELLULAR, usage.getNetworkMonitor().getState().carrier);
        assertEquals(1, ipv6.size());
        assertTrue(ipv6.get(0));
        assertTrue(appFilter.shouldUseVpn());

        // Background data blocked on mobile: the restriction monitor reports it, and a receiver
        // that was unregistered hears nothing more. Then offline: IPv6 goes off.
        vpnReceiver.unregister(context);
        // A BLOCKED detailed state is given State.DISCONNECTED, so the monitor reports not
        // connected while still naming mobile.
        switchTo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.BLOCKED));
        assertEquals(2, seen.size());
        // The unregistered receiver gets no second call.
        assertEquals(1, vpnSide.size());
        assertEquals(1, restricted.size());
        assertTrue(restricted.get(0));
        assertFalse(monitor.isConnected());

        // Offline: listeners get -1, IPv6 turns off and the restriction is lifted.
        switchTo(null);
        assertEquals(-1, (int) seen.get(2));
        assertEquals(2, ipv6.size());
        assertFalse(ipv6.get(1));
        assertEquals(2, restricted.size());
        assertFalse(restricted.get(1));
    }
}
