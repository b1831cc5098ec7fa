package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.vpn.NativeVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SavingsSwitchTest {
    /**
     * Before the user's VPN consent the drawer header says disconnected and the home shows the
     * Connect card; Connect asks the system's consent and, once given, starts the VPN service and
     * the screen shows connected without the card. The drawer header's button turns savings off.
     */
    @Test
    public void connectCardAsksConsentAndDrawerHeaderTurnsSavingsOff() throws Exception {
        Application app = StartDevice.app();
        StartDevice.introductionDone(app);
        Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result means consent is not yet given, so Connect must ask for it.
        ShadowVpnService.setPrepareResult(consent);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        shadowOf(getMainLooper()).idle();
        MainActivity main = controller.get();
        View screen = main.getWindow().getDecorView();
        TextView header = (TextView) main.findViewById(R.id.v2_drawer_header_message);
        assertEquals("Disconnected", header.getText().toString());

        StartDevice.find(screen, "Connect").performClick();
        // Connect acts after a delay; one second covers it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), ask.intent.getAction());

        // the consent dialog covers the screen; the user agrees
        controller.pause();
        // Cleared so consent now stands and the returning screen does not ask again.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        controller.resume();
        shadowOf(getMainLooper()).idle();
        // startedService takes services off the queue up to the match.
        assertTrue(startedService(app, NativeVPNService.class.getName()));
        assertEquals("Connected", header.getText().toString());
        assertNull(StartDevice.find(screen, "Connect"));

        // the boost that Connect set off (auto boost) plays to its end
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        main.findViewById(R.id.v2_drawer_header_button_disconnect).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Turning off from the header is stored as the user's own disconnect.
        assertTrue(AppSettings.isDisconnectedByUser(app));
        assertEquals("Disconnected", header.getText().toString());
        assertNotNull(StartDevice.find(screen, "Connect"));
        // Turning savings off keeps the main screen open.
        assertFalse(main.isFinishing());
    }

    /**
     * Services before the match are taken off the queue and lost; returns false once it runs out.
     */
    private static boolean startedService(Application app, String name) {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
