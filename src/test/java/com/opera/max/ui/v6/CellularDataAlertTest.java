package com.opera.max.ui.v6;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.BoostUIService;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.vpn.NativeVPNService;
import com.opera.max.vpn.StatsAggregator;
import com.opera.max.web.TestDevice;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The APN guide the service raises when this month's mobile data goes through a WAP APN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTetheringConnectivityManager.class, VpnStateManagerTest.ShadowTunBuilder.class},
        qualifiers = "port")
public class CellularDataAlertTest {
    /**
     * A phone in portrait with its status bar: the service's 1-pixel overlay is laid out at the
     * right edge below the bar, so the screen counts as Normal and not compact. With the VPN on
     * and a WAP APN, 4 MB received on mobile this month opens the APN guide.
     */
    @Test
    public void wapApnTrafficOpensTheApnGuide() throws Exception {
        phoneWithStatusBar();
        Application app = (Application) TestDevice.app();
        for (String server : new String[] {"upgrade", "stats", "location", "ads", "crash"}) {
            app.getSharedPreferences("server_urls", Context.MODE_PRIVATE).edit()
                    .putString(server, "http://127.0.0.1:9/" + server).commit();
        }
        TestDevice.install("com.example.video", 10123, "video");
        NetworkInfo mobile = TestDevice.connected(ConnectivityManager.TYPE_MOBILE);
        shadowOf(mobile).setExtraInfo("cmwap");
        TestDevice.switchTo(mobile);
        // the user gave the VPN consent before
        ShadowVpnService.setPrepareResult(null);

        Robolectric.buildService(BoostUIService.class).create();
        shadowOf(getMainLooper()).idle();
        assertEquals(ScreenHelper.ScreenMode.Normal, ScreenHelper.getInstance().getScreenMode());
        assertFalse(ScreenHelper.getInstance().isCompact());
        // the service starts the VPN; the system runs its service
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null
                && !NativeVPNService.class.getName().equals(service.getComponent().getClassName())) {
        }
        try {
            Robolectric.buildService(NativeVPNService.class, service).create();
        } catch (UnsatisfiedLinkError e) {
            // as in VpnStateManagerTest: the service reported itself started before it needs the library
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(VpnStateManager.getInstance().isStarted());

        // the VPN reports 4 MB received by the app, nothing sent
        new StatsAggregator(app).addSamples(new long[] {10123, 4L << 20, 0});
        TestDevice.settleUsage();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null
                && !DialogActivity.class.getName().equals(next.getComponent().getClassName())) {
        }
        assertEquals(ApnGuideDialog.class.getName(), next.getStringExtra("dialog_class"));
    }

    /**
     * Robolectric's window manager places windows by their gravity (its switch for this), below
     * its standard 24 dp status bar (its system UI model, not yet public API).
     */
    private static void phoneWithStatusBar() throws Exception {
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Method forDisplay = systemUi.getMethod("systemUiForDefaultDisplay");
        forDisplay.setAccessible(true);
        Method setStatusBar = systemUi.getMethod("setStatusBarBehavior",
                Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
        setStatusBar.setAccessible(true);
        Field standard = systemUi.getField("STANDARD_STATUS_BAR");
        standard.setAccessible(true);
        setStatusBar.invoke(forDisplay.invoke(null), standard.get(null));
    }
}
