package com.opera.max.web;

import android.app.Application;
import android.net.ConnectivityManager;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.web.VpnStateManager.VpnState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import static android.os.Looper.getMainLooper;
import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class VpnStateRulesTest {

    /**
     * Posted state changes take effect only once the main looper runs.
     */
    private static VpnState settle(VpnStateManager vpn) {
        shadowOf(getMainLooper()).idle();
        return vpn.getState();
    }

    /**
     * The VPN service reports its start and stop back (postStarted, postStateChange): a stop asked
     * for while starting is carried out once it started, a restart stops and starts again, and a
     * stop the service reports on its own blocks starts until they are allowed again.
     */
    @Test
    public void requestsDuringTransitionsAreCarriedOutWhenTheServiceReports() {
        Application app = (Application) TestDevice.app();
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        CobrandingManager.init(app);
        // Consent is already given, so start goes straight to the service.
        ShadowVpnService.setPrepareResult(null);
        VpnStateManager vpn = VpnStateManager.getInstance(app);

        vpn.start(null);
        assertEquals(VpnState.STARTING, settle(vpn));
        assertNotNull(shadowOf(app).getNextStartedService());
        // A stop asked for while STARTING is held until the service reports that it started.
        vpn.requestStop();
        assertEquals(VpnState.STARTING, settle(vpn));
        vpn.getActions().postStarted();
        assertEquals(VpnState.STOPPING, settle(vpn));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // After a requested stop, postStateChange(true) ends in STOPPED.
        vpn.getActions().postStateChange(true);
        assertEquals(VpnState.STOPPED, settle(vpn));

        vpn.start(null);
        vpn.getActions().postStarted();
        assertEquals(VpnState.STARTED, settle(vpn));
        // Cleared so that the check below sees only the start caused by the restart.
        shadowOf(app).clearStartedServices();
        // On a started VPN this restarts it: it stops first, then starts once the stop is
        // reported.
        vpn.getActions().ensureStarted();
        assertEquals(VpnState.STOPPING, settle(vpn));
        vpn.getActions().postStateChange(true);
        assertEquals(VpnState.STARTING, settle(vpn));
        assertNotNull(shadowOf(app).getNextStartedService());

        // A stop reported with false blocks later starts until allowAll is called.
        vpn.getActions().postStateChange(false);
        assertEquals(VpnState.STOPPED, settle(vpn));
        assertFalse(VpnStateManager.isAllowed());
        VpnStateManager.allowAll();
        assertTrue(VpnStateManager.isAllowed());
    }
}
