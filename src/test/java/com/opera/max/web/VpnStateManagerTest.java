package com.opera.max.web;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.opera.max.BoostApplication;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.vpn.NativeVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTetheringConnectivityManager.class, VpnStateManagerTest.ShadowTunBuilder.class})
public class VpnStateManagerTest {

    /**
     * The system's VPN service: takes the interface's addresses and routes and, once the user
     * consented, hands out the tun interface.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        /**
         * These lists record what the service configured, so the test can check it after the
         * service runs.
         */
        static final List<String> addresses = new ArrayList<String>();
        static final List<String> routes = new ArrayList<String>();
        static final List<ParcelFileDescriptor> tuns = new ArrayList<ParcelFileDescriptor>();

        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            addresses.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            routes.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // A temporary file gives a real, readable and writable descriptor in place of the tun
            // device.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            tuns.add(fd);
            return fd;
        }
    }

    /**
     * Turning savings on asks the system's VPN consent; once given, the VPN service sets up its
     * interface and the state listeners see it started; turning it off asks the service to stop.
     */
    @Test
    public void startAsksConsentThenRunsTheServiceAndStopEndsIt() throws Exception {
        Application app = (Application) TestDevice.app();
        assertTrue(BoostApplication.isNativeLoaded());
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        CobrandingManager.init(app);
        final VpnStateManager vpn = VpnStateManager.getInstance(app);
        final List<VpnStateManager.VpnState> seen = new ArrayList<VpnStateManager.VpnState>();
        vpn.addStateListener(new VpnStateManager.StateListener() {
            @Override
            public void onStateChanged() {
                seen.add(vpn.getState());
            }
        });
        Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result means the user has not consented yet, so start must ask first.
        ShadowVpnService.setPrepareResult(consent);

        vpn.start(null);
        shadowOf(getMainLooper()).idle();
        // STARTING covers the wait for consent; no service has been started yet.
        assertEquals(VpnStateManager.VpnState.STARTING, vpn.getState());
        // Consent is asked through StartVPNServiceActivity, which starts the system's consent
        // intent for a result.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnStateManager.StartVPNServiceActivity.class.getName(), ask.getComponent().getClassName());
        Activity host = Robolectric.buildActivity(VpnStateManager.StartVPNServiceActivity.class, ask).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), request.intent.getAction());

        // The user agrees: from now on the system needs no consent for this app.
        ShadowVpnService.setPrepareResult(null);
        // Only after this RESULT_OK does the activity start NativeVPNService and finish.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(host.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(NativeVPNService.class.getName(), service.getComponent().getClassName());

        try {
            Robolectric.buildService(NativeVPNService.class, service).create();
        } catch (UnsatisfiedLinkError e) {
            // As on a device without the native library: the service got its tun and reported
            // itself started, then stops where it first needs the library (the passes' key).
        }
        // establish was called once, so the interface was set up once.
        assertEquals(1, ShadowTunBuilder.tuns.size());
        assertEquals(Arrays.asList("198.51.100.111/32"), ShadowTunBuilder.addresses);
        assertEquals(31, ShadowTunBuilder.routes.size());
        // The service's start report is posted to the main looper; idling delivers it to the
        // manager.
        shadowOf(getMainLooper()).idle();
        assertTrue(vpn.isStarted());

        // The user turns savings off: the service is asked to stop.
        vpn.requestStop();
        shadowOf(getMainLooper()).idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(NativeVPNService.class.getName(), stopped.getComponent().getClassName());
        // STOPPED is absent because nothing reports the service as stopped after the stop request.
        assertEquals(Arrays.asList(VpnStateManager.VpnState.STARTING, VpnStateManager.VpnState.STARTED,
                VpnStateManager.VpnState.STOPPING), seen);
    }
}
