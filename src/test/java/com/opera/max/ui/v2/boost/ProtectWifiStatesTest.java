package com.opera.max.ui.v2.boost;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.boost.MeterManager;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.ui.v6.ProtectWifiActivity;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class ProtectWifiStatesTest {
    /**
     * A network saved with a key reads as secured (dial half way, the secured-Wi-Fi reason to
     * encrypt); protection belongs to the network it was turned on for; offline, the button sends
     * the user to the Wi-Fi settings instead of boosting.
     */
    @Test
    public void stateFollowsTheNetwork() {
        BoostDevice.start();
        WifiConfiguration home = new WifiConfiguration();
        // The configuration holds the SSID in quotes; wifi() is given it without them.
        home.SSID = "\"HomeNet\"";
        // A key management of WPA_PSK is what makes the saved network read as secured.
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // The id addNetwork returns is the network id the connection reports, so the app can find
        // this saved configuration.
        int homeId = BoostDevice.wifiManager().addNetwork(home);
        BoostDevice.wifi("HomeNet", homeId);
        ActivityController<ProtectWifiActivity> controller = Robolectric.buildActivity(ProtectWifiActivity.class).setup();
        ProtectWifiActivity screen = controller.get();
        shadowOf(getMainLooper()).idle();
        ProtectMeter meter = MeterManager.getInstance().getWifiProtectMeter();
        ProtectWifiBoostButtonArea area = (ProtectWifiBoostButtonArea) screen.findViewById(R.id.v2_boost_button_area_protect_wifi);
        assertEquals(ProtectMeter.State.SECURE_UNPROTECTED, meter.getState());
        assertEquals(50, area.getUiUrgencyLevel());

        screen.findViewById(R.id.v2_protect_page_button).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment why = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("WhyEncryptDialog");
        assertTrue(shows(why.getView(), screen.getString(R.string.v2_why_encrypt_message_secured_wifi)));
        why.dismiss();

        area.findViewById(R.id.v2_boost_button).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(ProtectMeter.State.PROTECTED, meter.getState());
        // The area's level is read after a resume, which refreshes it from the meter.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(100, area.getUiUrgencyLevel());

        // Network id 7 has no saved configuration, so this network reads as public and
        // unprotected; the protection stayed with HomeNet.
        BoostDevice.wifi("CafeNet", 7);
        assertEquals(ProtectMeter.State.PUBLIC_UNPROTECTED, meter.getState());
        assertEquals(0, area.getUiUrgencyLevel());

        BoostDevice.offline();
        assertEquals(ProtectMeter.State.OFFLINE, meter.getState());
        assertEquals(screen.getString(R.string.v2_connect_to_wifi),
                ((TextView) screen.findViewById(R.id.v2_protect_page_button)).getText().toString());
        // Clears earlier starts, so the next start read is the one this tap makes.
        shadowOf(screen).clearNextStartedActivities();
        area.findViewById(R.id.v2_boost_button).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
        assertEquals(screen.getString(R.string.v2_connect_to_wifi_tips), ShadowToast.getTextOfLatestToast());
        // Offline, the tap only opens the Wi-Fi settings: no boost, and the state stays OFFLINE.
        assertFalse(area.isBoosting());
        assertEquals(ProtectMeter.State.OFFLINE, meter.getState());
    }

    /**
     * True if any TextView under view, hidden ones included, shows exactly text.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
