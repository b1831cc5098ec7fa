package com.opera.max.ui.v2.boost;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class WifiConnectTest {
    /**
     * The scan lists the networks grouped saved, open, secured; forgetting the saved one moves it
     * to the secured group; connecting to a secured one asks for its password, adds it and
     * reports "Connected" once the device has joined it.
     */
    @Test
    public void scanListConnectAndForget() {
        Context context = BoostDevice.start();
        WifiManager wifi = BoostDevice.wifiManager();
        WifiConfiguration home = new WifiConfiguration();
        // A configured SSID carries quotes while scan results are bare; the lookup at the end
        // compares the quoted form.
        home.SSID = "\"HomeNet\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int homeId = wifi.addNetwork(home);
        List<ScanResult> results = new ArrayList<ScanResult>();
        // Only the capabilities string decides the group: "[ESS]" alone is open and a WPA2 entry
        // is secured. HomeNet at 2437 MHz shows as "2.4 GHz".
        results.add(ShadowScanResult.newInstance("Office", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -70, 2412));
        results.add(ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        results.add(ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[ESS]", -60, 5180));
        shadowOf(wifi).setScanResults(results);

        WifiConnectActivity screen = Robolectric.buildActivity(WifiConnectActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        TextView status = (TextView) screen.findViewById(R.id.v2_wifi_scan_status);
        // The status reads "scanning" until the scan-results broadcast comes in.
        assertEquals(screen.getString(R.string.v2_wifi_scanning), status.getText().toString());
        // The shadow Wi-Fi manager sends no broadcast of its own, so the test sends it.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, status.getVisibility());
        // Each group has a header row followed by its networks, in the order saved, open, secured.
        assertEquals(Arrays.asList("Saved", "HomeNet", "Open", "Cafe", "Secured", "Office"), rows(screen));

        tap(screen, "HomeNet");
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("WifiConnectDialog")).getDialog();
        assertEquals("Saved", ((TextView) dialog.findViewById(R.id.v2_wifi_type)).getText().toString());
        assertEquals("2.4 GHz", ((TextView) dialog.findViewById(R.id.v2_wifi_frequency)).getText().toString());
        // Forgetting must remove the configuration from the Wi-Fi manager and refresh the list.
        dialog.findViewById(R.id.v2_wifi_forget_network).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(wifi).getWifiConfiguration(homeId));
        // With nothing saved the Saved header is gone, and HomeNet now sits in the secured group
        // ahead of Office.
        assertEquals(Arrays.asList("Open", "Cafe", "Secured", "HomeNet", "Office"), rows(screen));

        tap(screen, "Office");
        dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("WifiConnectDialog")).getDialog();
        assertEquals("Secured", ((TextView) dialog.findViewById(R.id.v2_wifi_type)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password prompt is a new dialog, not the network's dialog reused.
        assertTrue(password != dialog);
        // The password field is found by walking the dialog's views.
        editText(password.getWindow().getDecorView()).setText("secret123");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        WifiConfiguration office = null;
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if ("\"Office\"".equals(config.SSID)) {
                office = config;
            }
        }
        assertNotNull(office);
        // The passphrase is stored in quotes, as WifiConfiguration expects for an ASCII key.
        assertEquals("\"secret123\"", office.preSharedKey);
        // The network just added must be the one that was enabled.
        assertEquals(office.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("Office", ((TextView) screen.findViewById(R.id.v2_wifi_connect_ssid)).getText().toString());
        TextView connectStatus = (TextView) screen.findViewById(R.id.v2_wifi_connect_status);
        assertEquals(screen.getString(R.string.v2_connecting_to_wifi), connectStatus.getText().toString());

        BoostDevice.wifi("Office", office.networkId);
        // Checked with no looper idle, so the join must update the status at once.
        assertEquals(screen.getString(R.string.v2_wifi_connected), connectStatus.getText().toString());
        screen.findViewById(R.id.v2_wifi_connect_done).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The texts of the list's rows: group headers and network names. */
    static List<String> rows(WifiConnectActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.v2_wifi_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds every row fresh, including rows that would not fit on
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            // Header rows are bare TextViews; network rows keep the name in v2_wifi_name.
            TextView name = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.v2_wifi_name);
            rows.add(name.getText().toString());
        }
        return rows;
    }

    /**
     * Depth-first: returns the first EditText in the tree, or null if there is none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tap(WifiConnectActivity screen, String ssid) {
        ListView list = (ListView) screen.findViewById(R.id.v2_wifi_list);
        // A ListView has no child rows until it is measured and laid out; 3000 px is tall enough
        // for every row in these tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.v2_wifi_name);
            // Every row with the matching name is clicked; the loop does not stop at the first.
            if (name != null && ((TextView) name).getText().toString().equals(ssid)) {
                list.getChildAt(i).performClick();
            }
        }
        // Lets the dialog fragment commit, so it can be found by its tag.
        shadowOf(getMainLooper()).idle();
    }
}
