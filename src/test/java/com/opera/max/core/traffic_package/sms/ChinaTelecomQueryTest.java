package com.opera.max.core.traffic_package.sms;

import android.app.Application;

import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.plan.PackageTracker;
import com.opera.max.ui.v2.timeline.ShadowNoTetheringConnectivityManager;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** Apart from SmsBalanceQueryTest: the traffic manager keeps its SIM's trackers for the process. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class)
public class ChinaTelecomQueryTest {
    /** A China Telecom SIM (03 at digits 4-5 of its ICCID) gets its operator and inquiry code from verification. */
    @Test
    public void verificationSetsOperatorAndInquiryCode() {
        Application app = SmsTestDevice.setUp("89860302011234567890");
        WebUsageManager.getInstance(app);
        TrafficManager manager = TrafficManager.getInstance();
        manager.refreshQuery(0);
        PackageTracker tracker = manager.getQuery(0);
        assertEquals("\u4e2d\u56fd\u7535\u4fe1", tracker.getOperatorCode());
        assertEquals("108", tracker.getDisplayName());
    }
}
