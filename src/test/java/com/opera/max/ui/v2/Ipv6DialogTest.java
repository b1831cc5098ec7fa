package com.opera.max.ui.v2;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.drarino.safedata.R;
import com.opera.max.counters.state.VpnController;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The warning that IPv6 is on, which the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class Ipv6DialogTest {
    /**
     * The engine reports an IPv6 tunnel on mobile data: half a second later IPv6 counts as on and
     * the warning opens; "go to settings" opens the APN settings; "keep IPv6 on" mutes the warning.
     */
    @Test
    public void ipv6OnMobileWarnsUntilMuted() throws Exception {
        ScreensDevice device = new ScreensDevice();
        // the user gave the VPN consent before
        ShadowVpnService.setPrepareResult(null);
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
        Ipv6Manager ipv6 = Ipv6Manager.getInstance(device.app);
        VpnController.setCompressionEnabled(true);
        assertFalse(ipv6.isIpv6Enabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ipv6.isIpv6Enabled());

        IPv6DialogActivity.launch(device.app);
        Intent launch = device.nextStarted();
        IPv6DialogActivity dialog = device.open(launch);
        assertFalse(dialog.isFinishing());
        assertEquals(dialog.getString(R.string.v2_ipv6_not_supported_line1_kitkat),
                ScreensDevice.text(dialog, R.id.v2_dialog_ipv6_line1));
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());
        assertTrue(ipv6.isIpv6Enabled());

        dialog = device.open(launch);
        dialog.findViewById(R.id.cancel).performClick();
        device.settle();
        assertTrue(dialog.isFinishing());
        assertFalse(ipv6.isIpv6Enabled());
        // muted, the warning opened again closes at once
        assertTrue(device.open(launch).isFinishing());
    }
}
