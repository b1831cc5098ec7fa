package com.opera.max.boost;

import android.content.Context;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.TestDevice;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The meters' debug view. */
@RunWith(RobolectricTestRunner.class)
public class MeterDebugActivityTest {
    /**
     * Before any boost the mobile meter is empty; its boost fills it and moves the last day's
     * mobile use into the previous period. Wi-Fi protection cannot boost offline and says so.
     */
    @Test
    public void boostShowsLevelsAndPeriods() throws Exception {
        Context app = TestDevice.app();
        TestDevice.install("com.example.maps", 10101, "maps");
        int maps = ApplicationManager.getInstance(app).getEntryForPackage("com.example.maps", 0).getId();
        MeterManager.getInstance().startAll();
        mobileTraffic(app, maps, TimeRange.now() - 60 * 60 * 1000L, 100000, 150000);

        MeterDebugActivity screen = Robolectric.buildActivity(MeterDebugActivity.class).setup().get();
        TestDevice.settleUsage();
        String mobile = text(screen, R.id.mobile_meter_text);
        assertTrue(mobile, mobile.startsWith("mode: NORMAL; was boosted: NO\n\nCurrent level: 0 / 100\n"));

        screen.findViewById(R.id.mobile_meter_boost).performClick();
        TestDevice.settleUsage();
        mobile = text(screen, R.id.mobile_meter_text);
        assertTrue(mobile, mobile.startsWith("mode: NORMAL; was boosted: YES\n\nCurrent level: 100 / 100\n"
                + "Previous level: 0 / 100\nLOW\n"));
        assertTrue(mobile, mobile.endsWith("Curr. usage: 0 apps, 0 B used, 0 B saved\n"
                + "Prev. usage: 1 apps, 98 KB used, 49 KB saved"));

        screen.findViewById(R.id.protect_wifi_meter_boost).performClick();
        assertEquals("Failed to Boost! Connect to WiFi first.", ShadowToast.getTextOfLatestToast());
    }

    /** Ten records of one app's mobile traffic, a second apart from the given time. */
    private static void mobileTraffic(Context app, int appId, long from, long received, long original) {
        SortedMap<Long, List<WebMonitors.RecordKey>> history = new TreeMap<>();
        for (int i = 0; i < 10; i++) {
            List<WebMonitors.RecordKey> keys = new ArrayList<>();
            keys.add(new WebMonitors.RecordKey(appId, NetworkTypes.CarrierType.CARRIER_CELLULAR,
                    NetworkTypes.RoamingState.ROAMING_HOME, true, 3, received / 10, original / 10, 0));
            history.put(from + i * 1000L, keys);
        }
        WebUsageManager.getInstance(app).replayHistory(new NetworkTypes.NetworkState(from - 1000L,
                NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_HOME,
                CobrandingManager.currentCoBranding(app), true, true), history);
    }

    private static String text(MeterDebugActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
