package com.opera.max.core.traffic_package.sms;

import android.app.Application;
import android.telephony.SmsManager;

import com.opera.max.core.traffic_package.QueryEngine;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.QueryStorage;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.plan.PackageTracker;
import com.opera.max.ui.v2.timeline.ShadowNoTetheringConnectivityManager;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class)
public class SmsBalanceQueryTest {
    /**
     * Keeps only package-query callbacks: their status and the latest usage.
     */
    static class Listener implements TrafficManager.TrafficListener {
        final List<QueryEngine.QueryStatus> statuses = new ArrayList<QueryEngine.QueryStatus>();
        QueryResult usage;

        @Override
        public void onTrafficChanged(int slot, QueryResult usage, QueryEngine.QueryStatus status,
                PackageTracker.RefreshReason reason) {
            if (reason.isPkgQuery()) {
                statuses.add(status);
                this.usage = usage;
            }
        }
    }

    /**
     * The SIM's operator and inquiry code are found from its ICCID, the inquiry goes by SMS to the
     * operator's number, and the operator's reply is read into total, used and left (in KB),
     * stored per SIM and handed to the listeners.
     */
    @Test
    public void replySmsGivesBalance() {
        Application app = SmsTestDevice.setUp();
        WebUsageManager.getInstance(app);
        TrafficManager manager = TrafficManager.getInstance();
        Listener listener = new Listener();
        manager.addListener(0, listener);

        // Refreshing first works out the operator and inquiry code for slot 0; this must happen
        // before activation.
        manager.refreshQuery(0);
        PackageTracker tracker = manager.getQuery(0);
        assertTrue(tracker.isSupported());
        assertEquals("\u5317\u4eac", tracker.getPlanName());
        assertEquals("\u4e2d\u56fd\u79fb\u52a8", tracker.getIccid());

        // Activating the slot sends the inquiry, which runs on the main looper.
        manager.setActive(0, true);
        shadowOf(getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10086", sent.getDestinationAddress());
        assertEquals("CXLL", sent.getText());
        assertTrue(tracker.isQuerying());

        // "Your plan has 1.00GB in all, 300.50MB used, 723.50MB left."
        app.sendBroadcast(SmsTestDevice.smsReceived("10086",
                "\u60a8\u672c\u6708\u5957\u9910\u5185\u6d41\u91cf\u51711.00GB\uff0c\u5df2\u7528300.50MB\uff0c"
                        + "\u5269\u4f59723.50MB\u3002"));
        shadowOf(getMainLooper()).idle();

        assertEquals(1, listener.statuses.size());
        assertSame(SmsPackageQuery.SmsQueryError.NO_ERROR, listener.statuses.get(0));
        QueryResult.QuotaItem sum = listener.usage.getSumItem();
        // 1.00 GB = 1048576 KB.
        assertEquals(1048576, sum.total);
        // 300.50 MB × 1024 = 307712 KB.
        assertEquals(307712, sum.used);
        // 723.50 MB × 1024 = 740864 KB; used plus left equals the total.
        assertEquals(740864, sum.left);
        // The parsed reply is stored per slot under "SMS_PU".
        QueryResult.QuotaItem stored = QueryStorage.loadQuery(0, "SMS_PU").getSumItem();
        assertEquals(740864, stored.left);
        assertEquals(1048576, stored.total);
        // The reply ends the query.
        assertTrue(!tracker.isQuerying());
    }
}
