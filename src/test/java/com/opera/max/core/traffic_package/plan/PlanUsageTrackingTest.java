package com.opera.max.core.traffic_package.plan;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.core.traffic_package.QueryEngine;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.QueryStorage;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.sms.SmsTestDevice;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.ui.v2.timeline.ShadowNoTetheringConnectivityManager;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class)
public class PlanUsageTrackingTest {
    /**
     * Records the refresh reason of each callback.
     */
    static class Listener implements TrafficManager.TrafficListener {
        final List<PackageTracker.RefreshReason> reasons = new ArrayList<PackageTracker.RefreshReason>();

        @Override
        public void onTrafficChanged(int slot, QueryResult usage, QueryEngine.QueryStatus status,
                PackageTracker.RefreshReason reason) {
            reasons.add(reason);
        }
    }

    /**
     * Mobile traffic metered by the engine reaches the active SIM's tracker through the traffic
     * adjuster: it is charged in whole KB to the plan (used up, left down), the rest carried over.
     */
    @Test
    public void mobileTrafficIsChargedToThePlan() {
        Application app = SmsTestDevice.setUp();
        WebUsageManager usage = WebUsageManager.getInstance(app);
        TrafficManager manager = TrafficManager.getInstance();
        PackageTracker tracker = manager.getQuery(0);
        // Total 1048576 KB (1 GB), 1000 KB used and 1047576 KB left; used plus left equals the
        // total.
        tracker.setUserUsage(true, 1048576, 1000, 1047576, false, 0, 0, 0, false);
        Listener listener = new Listener();
        manager.addListener(0, listener);

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // 5000 bytes received on mobile. 4 KB (4096 bytes) is charged and 904 bytes carry over, so
        // used becomes 1000 + 4 = 1004 and left becomes 1047576 - 4 = 1047572.
        usage.recordNetworkUsage(app.getApplicationInfo().uid, mobile, RoamingMonitor.RoamingState.ROAMING_NO,
                5000, 0);
        // The engine stores on its own thread; a query queued behind the record waits for it.
        usage.queryHistogram(0, 1);
        shadowOf(getMainLooper()).idle();

        QueryResult.QuotaItem sum = tracker.getUsage().getSumItem();
        assertEquals(1004, sum.used);
        assertEquals(1047572, sum.left);
        // The charged usage is also persisted under "SMS_PU" for slot 0.
        assertEquals(1047572, QueryStorage.loadQuery(0, "SMS_PU").getSumItem().left);
        // Listeners are told once, as a background update.
        assertEquals(1, listener.reasons.size());
        assertEquals(PackageTracker.RefreshReason.BG_UPDATE, listener.reasons.get(0));
    }
}
