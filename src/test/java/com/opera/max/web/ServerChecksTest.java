package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.opera.max.BoostUIService;
import com.opera.max.pass.PassServer;
import com.opera.max.pass.PassTests;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.Settings2.BooleanSetting;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class ServerChecksTest {

    /**
     * The background service starts the server-driven checks against the turbo server (here its
     * replacement, set as the app's server address): the server's clock is taken, and on a network
     * the client's version is checked; a server that no longer serves this version forces the
     * update, which turns the VPN to direct mode on mobile and Wi-Fi.
     */
    @Test
    public void serverTimeIsTakenAndAnOutdatedVersionForcesDirectMode() throws Exception {
        Context context = PassTests.device();
        // Grants every permission the manifest requests, as an install would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        PassServer server = PassTests.startServer();
        // The client asks with version 1.0.1 (see the request path below), which is under this
        // minimum.
        server.minVersion = "2.0";
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));

        Robolectric.buildService(BoostUIService.class).create();
        PassTests.settle();
        // On the first network the clock is taken, but no update is required yet.
        assertTrue(ServerTimeManager.getInstance(context).isCertain());
        assertFalse(ForceUpdateManager.isForceUpdateRequired());

        switchTo(connected(ConnectivityManager.TYPE_WIFI));
        // Lets the work delayed after the network change run before settling.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        PassTests.settle();
        // On failure the message lists every request the server saw.
        assertTrue(server.requests.toString(), server.requests.contains("/clientupdate/1.0.1"));
        assertTrue(ForceUpdateManager.isForceUpdateRequired());
        Settings2 settings = Settings2.getInstance(context);
        assertTrue(settings.getBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        assertTrue(settings.getBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_WIFI));
    }
}
