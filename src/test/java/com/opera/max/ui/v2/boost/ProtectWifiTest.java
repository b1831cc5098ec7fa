package com.opera.max.ui.v2.boost;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.counters.state.VpnController;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.ui.v6.ProtectWifiActivity;
import com.opera.max.util.TimeRange;
import com.opera.max.util.TimeRangeUtils;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class ProtectWifiTest {
    /**
     * On an open Wi-Fi network the protect button turns encryption on through the VPN and opens
     * the result for the network; back on the screen the meter counts the protected time and
     * data, and "Stop protection" turns encryption off again.
     */
    @Test
    public void boostEncryptsUntilStopped() {
        BoostDevice.install("com.example.video", 10123, "Video");
        WebUsageManager usage = WebUsageManager.getInstance(BoostDevice.start());
        // Joined before the screen is built, so the meter's first state already reflects this
        // network and the page button starts as "why encrypt".
        BoostDevice.wifi("CafeNet", 3);
        ActivityController<ProtectWifiActivity> controller = Robolectric.buildActivity(ProtectWifiActivity.class).setup();
        ProtectWifiActivity screen = controller.get();
        // Lets the work posted during setup run before the meter state and the button texts are
        // read.
        shadowOf(getMainLooper()).idle();
        ProtectMeter meter = MeterManager.getInstance().getWifiProtectMeter();
        View area = screen.findViewById(R.id.v2_boost_button_area_protect_wifi);
        TextView pageButton = (TextView) screen.findViewById(R.id.v2_protect_page_button);
        assertEquals(ProtectMeter.State.PUBLIC_UNPROTECTED, meter.getState());
        assertEquals(screen.getString(R.string.v2_why_encrypt_title), pageButton.getText().toString());
        assertFalse(VpnController.isBoostActive());

        area.findViewById(R.id.v2_boost_button).performClick();
        // Three seconds of main-looper time let the boost button's delayed work finish, so the
        // meter is PROTECTED and the result intent has been started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(ProtectMeter.State.PROTECTED, meter.getState());
        assertTrue(VpnController.isBoostActive());
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(MeterType.WiFiProtectMeter, MeterType.fromIntent(result, null));
        ResultActivity resultScreen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        assertTrue(ResultActivityTest.text(resultScreen, R.id.v2_boost_top_label).endsWith("CafeNet is protected"));
        assertEquals(resultScreen.getString(R.string.v2_your_connection_is_encrypted),
                ResultActivityTest.text(resultScreen, R.id.v2_boost_bottom_label));

        // Back from the result screen; an app uses the protected network.
        controller.pause().resume();
        // 2 MB received of 2 MB original: nothing is saved, so the secondary line counts the 2MB
        // as protected, not saved.
        usage.recordUsage("com.example.video", 2 * 1024 * 1024, 2 * 1024 * 1024, 0);
        usage.fetchAppStats(TimeRange.today(), null, null);
        // Five seconds of looper time, so the meter must have spent at least 5000 ms in PROTECTED.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(meter.getTimeInState() >= 5000);
        // The clock comes from the same meter reading, in whole seconds (5000 ms gives 5), so the
        // text match does not hang on exact elapsed time.
        String clock = TimeRangeUtils.formatClock(Locale.US, meter.getTimeInState() / 1000);
        String secondary = ((TextView) area.findViewById(R.id.v2_boost_message_secondary)).getText().toString();
        assertTrue(secondary, secondary.endsWith("CafeNet (" + clock + ")\n2MB protected"));
        assertEquals(screen.getString(R.string.v2_protection_on),
                ((TextView) area.findViewById(R.id.v2_boost_message_primary)).getText().toString());
        assertEquals(screen.getString(R.string.v2_stop_protection), pageButton.getText().toString());

        // Once protection is on, the page button is the stop button.
        pageButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(ProtectMeter.State.PUBLIC_UNPROTECTED, meter.getState());
        assertFalse(VpnController.isBoostActive());
        assertEquals(screen.getString(R.string.v2_why_encrypt_title), pageButton.getText().toString());
    }
}
