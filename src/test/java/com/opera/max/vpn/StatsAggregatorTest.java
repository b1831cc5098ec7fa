package com.opera.max.vpn;

import android.content.Context;
import android.net.ConnectivityManager;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkTypes.CarrierType;
import com.opera.max.web.TestDevice;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class StatsAggregatorTest {

    /** A usage header as the native engine packs it: flags in the high half, the uid in the low. */
    static long header(int flags, int uid) {
        // The uids here are positive, so the int widens without touching the flag bits.
        return ((long) flags << 32) | uid;
    }

    static WebMonitors.TrafficTotals totals(WebUsageManager usage, String packageName, CarrierType bearer) {
        int appId = ApplicationManager.getInstance().getEntryForPackage(packageName, 0).getId();
        return usage.createTotalMonitor(TimeRange.today(),
                WebMonitors.TrafficFilter.forProfile(appId, new CarrierType[] {bearer}), null).getTotals();
    }

    /**
     * The VPN's usage reports, plain and compressed, are summed per app and charged to the network
     * the device is on when they arrive.
     */
    @Test
    public void usageReportsAreChargedPerAppToTheCurrentNetwork() {
        Context context = TestDevice.app();
        switchTo(connected(ConnectivityManager.TYPE_WIFI));
        TestDevice.install("com.example.video", 10123, "Video");
        TestDevice.install("com.example.chat", 10124, "Chat");
        CobrandingManager.init(context);
        WebUsageManager usage = WebUsageManager.getInstance(context);
        StatsAggregator aggregator = new StatsAggregator(context);

        // Two reports before the flush runs: video twice (plain), chat compressed from 5000 to 1000.
        aggregator.addSamples(new long[] {header(0, 10123), 4000, 300, header(1, 10124), 1000, 5000, 50});
        aggregator.addSamples(new long[] {header(0, 10123), 1000, 100});
        // The flush runs here and charges both reports to Wi-Fi, the network at that moment.
        shadowOf(getMainLooper()).idle();
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        // Arrives after the switch, so its 2000 is charged to mobile.
        aggregator.addSamples(new long[] {header(0, 10123), 2000, 10});
        shadowOf(getMainLooper()).idle();

        WebMonitors.TrafficTotals videoWifi = totals(usage, "com.example.video", CarrierType.CARRIER_WIFI);
        // 4000 + 1000 received, and 300 + 100 sent.
        assertEquals(5000, videoWifi.getReceived());
        assertEquals(400, videoWifi.getSent());
        assertEquals(0, videoWifi.getTxExcess());
        assertEquals(2000, totals(usage, "com.example.video", CarrierType.CARRIER_CELLULAR).getReceived());
        WebMonitors.TrafficTotals chat = totals(usage, "com.example.chat", CarrierType.CARRIER_WIFI);
        // 1050 = 1000 + 50, and the excess 4000 = 5000 − 1000.
        assertEquals(1050, chat.getRxWithOverhead());
        assertEquals(4000, chat.getTxExcess());
        assertEquals(0, totals(usage, "com.example.chat", CarrierType.CARRIER_CELLULAR).getTotal());
    }
}
