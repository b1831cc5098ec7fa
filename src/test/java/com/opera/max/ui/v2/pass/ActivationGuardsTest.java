package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.drarino.safedata.R;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassServer;
import com.opera.max.pass.PassTests;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationGuardsTest {
    /**
     * In service, so only the roaming flag differs between the two cases.
     */
    private static void serviceState(Context context, boolean roaming) {
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        state.setRoaming(roaming);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
    }

    /**
     * Roaming, a pass is had only after the warning's "get anyway" (then the price is confirmed);
     * off mobile data the screen says a pass needs it. Neither asks the server anything.
     */
    @Test
    public void roamingWarnsAndWifiAsksForMobile() throws Exception {
        Context context = PassTests.device();
        PassServer server = PassTests.startServer();
        server.offer("{\"id\":\"9\",\"type\":\"premium\",\"name\":\"Music pass\",\"duration\":86400,\"base_price\":250,"
                + "\"currency_code\":\"USD\",\"apps\":[\"com.music\"]}");
        PassManager.getInstance(context).setEnabled(true);
        PassTests.settle();
        serviceState(context, true);
        // Counted after setup has settled, so the final check sees only requests the guards might
        // make.
        int requests = server.requests.size();

        AppPassDetailActivity screen = PassTests.openPass("9").get();
        screen.findViewById(R.id.v2_app_pass_details_activate_button).performClick();
        PassTests.settle();
        // The price confirmation must wait for the roaming warning's answer.
        assertNull(AppPassDetailActivityTest.dialog(screen, "PassActivationConfirm"));
        // This end button is the warning's "get anyway".
        AppPassDetailActivityTest.dialog(screen, "DialogRoamingGetPass").findViewById(R.id.v2_dialog_roaming_button_end).performClick();
        PassTests.settle();
        assertNotNull(AppPassDetailActivityTest.dialog(screen, "PassActivationConfirm"));

        // Roaming is cleared first, so only the mobile-data guard acts in the second case.
        serviceState(context, false);
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_WIFI));
        screen = PassTests.openPass("9").get();
        screen.findViewById(R.id.v2_app_pass_details_activate_button).performClick();
        PassTests.settle();
        assertNotNull(AppPassDetailActivityTest.dialog(screen, "PassActivationMobileRequired"));
        assertNull(AppPassDetailActivityTest.dialog(screen, "PassActivationConfirm"));
        // Neither guard sent any request to the server.
        assertEquals(requests, server.requests.size());
    }
}
