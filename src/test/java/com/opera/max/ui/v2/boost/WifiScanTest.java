package com.opera.max.ui.v2.boost;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class WifiScanTest {
    /**
     * With Wi-Fi off the scan fails when Wi-Fi cannot be turned on, and otherwise waits for it
     * to come on; access points sharing a name make one row; an open network connects without a
     * password and the attempt fails when the device has not joined it within 15 seconds.
     */
    @Test
    public void scanTurnsWifiOnAndConnectTimesOut() {
        Context context = BoostDevice.start();
        WifiManager wifi = BoostDevice.wifiManager();
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        // Wi-Fi is off and cannot be turned on, so the scan reports failure at once.
        shadowOf(wifi).setWifiModifiable(false);
        // Two access points share a name; the one at 5180 MHz with -55 dBm is the stronger one.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[ESS]", -80, 2412),
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:05", "[ESS]", -55, 5180)));

        WifiConnectActivity failed = Robolectric.buildActivity(WifiConnectActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(failed.getString(R.string.v2_wifi_scan_failed),
                ((TextView) failed.findViewById(R.id.v2_wifi_scan_status)).getText().toString());

        // Now Wi-Fi can be turned on: the new screen turns it on and waits for the state broadcast
        // before it scans.
        shadowOf(wifi).setWifiModifiable(true);
        WifiConnectActivity screen = Robolectric.buildActivity(WifiConnectActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
        // The shadow manager does not broadcast the change, so the test sends the enabled state.
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(getMainLooper()).idle();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(getMainLooper()).idle();
        // Both access points make a single row.
        assertEquals(Arrays.asList("Open", "Cafe"), WifiConnectTest.rows(screen));

        WifiConnectTest.tap(screen, "Cafe");
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("WifiConnectDialog")).getDialog();
        // The strongest access point gives the band.
        assertEquals("5.2 GHz", ((TextView) dialog.findViewById(R.id.v2_wifi_frequency)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // An open network connects with no password prompt: the dialog just closes.
        assertFalse(dialog.isShowing());
        TextView status = (TextView) screen.findViewById(R.id.v2_wifi_connect_status);
        assertEquals(screen.getString(R.string.v2_connecting_to_wifi), status.getText().toString());
        // No join is reported, so 15 seconds of looper time reach the connect timeout.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(screen.getString(R.string.v2_wifi_connect_failed), status.getText().toString());
    }
}
