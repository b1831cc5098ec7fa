package com.opera.max.core.traffic_package.sms;

import com.opera.max.core.traffic_package.QueryEngine;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.plan.PackageTracker;
import com.opera.max.ui.v2.timeline.ShadowNoTetheringConnectivityManager;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class)
public class SmsQueryTimeoutTest {
    /**
     * With no reply from the operator the query ends after four minutes as NO_REPLY; a reply from
     * another sender does not end it, the usage stays unknown and the error is kept for the SIM.
     */
    @Test
    public void noReplyEndsInTimeout() {
        // The listener runs on the main looper, so the test thread can read this plain list
        // between idle calls.
        final List<QueryEngine.QueryStatus> statuses = new ArrayList<QueryEngine.QueryStatus>();
        // Prepares the SIM and permissions before any manager singleton is created, so the manager
        // is built from the ready device.
        WebUsageManager.getInstance(SmsTestDevice.setUp());
        TrafficManager manager = TrafficManager.getInstance();
        // Registered before the refresh, so the status that ends the query is the first and only
        // entry.
        manager.addListener(0, new TrafficManager.TrafficListener() {
            @Override
            public void onTrafficChanged(int slot, QueryResult usage, QueryEngine.QueryStatus status,
                    PackageTracker.RefreshReason reason) {
                statuses.add(status);
            }
        });
        manager.refreshQuery(0);
        manager.setActive(0, true);

        // The reply comes from 95588, not from the operator, so it must neither end the query nor
        // be taken as usage.
        SmsTestDevice.setUp().sendBroadcast(SmsTestDevice.smsReceived("95588", "\u5269\u4f59100MB"));
        // 239 + 1 seconds puts the four-minute limit between the two idles: nothing may end before
        // 240 s.
        ShadowLooper.idleMainLooper(239, TimeUnit.SECONDS);
        assertTrue(statuses.isEmpty());
        assertTrue(manager.getQuery(0).isQuerying());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, statuses.size());
        assertSame(SmsPackageQuery.SmsQueryError.NO_REPLY, statuses.get(0));
        assertFalse(manager.getQuery(0).isQuerying());
        // The other sender's text was not parsed, so the sum still has no limit.
        assertFalse(manager.getQuery(0).getUsage().getSumItem().hasLimit());
        // The error is kept for the SIM after the query ends, not only passed to the listener.
        assertSame(SmsPackageQuery.SmsQueryError.NO_REPLY, manager.getQuery(0).queryAccountInfo());
    }
}
