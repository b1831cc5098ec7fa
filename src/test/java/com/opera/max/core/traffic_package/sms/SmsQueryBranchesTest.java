package com.opera.max.core.traffic_package.sms;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.telephony.SmsManager;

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

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class)
public class SmsQueryBranchesTest {
    /**
     * Fires the sent intent of the last SMS with the given result code, as the radio would, then
     * runs the receiver on the main looper. The finished callback does nothing.
     */
    private static void sendResult(Application app, int code) throws Exception {
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        sent.send(app, code, null, new PendingIntent.OnFinished() {
            @Override
            public void onSendFinished(PendingIntent pendingIntent, android.content.Intent intent, int resultCode,
                    String resultData, android.os.Bundle resultExtras) {
            }
        }, null);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A send the radio refuses ends the query as SEND_FAILED and a late reply is ignored; once the
     * plan is used up, a reply that still shows nothing left does not replace the usage.
     */
    @Test
    public void failedSendAndExhaustedPlan() throws Exception {
        final List<QueryEngine.QueryStatus> statuses = new ArrayList<QueryEngine.QueryStatus>();
        Application app = SmsTestDevice.setUp();
        WebUsageManager.getInstance(app);
        TrafficManager manager = TrafficManager.getInstance();
        manager.addListener(0, new TrafficManager.TrafficListener() {
            @Override
            public void onTrafficChanged(int slot, QueryResult usage, QueryEngine.QueryStatus status,
                    PackageTracker.RefreshReason reason) {
                if (reason.isPkgQuery()) {
                    statuses.add(status);
                }
            }
        });
        manager.refreshQuery(0);
        PackageTracker tracker = manager.getQuery(0);
        // Marks the plan as used up: 1024 KB total, 1024 used, 0 left.
        tracker.setUserUsage(true, 1024, 1024, 0, false, 0, 0, 0, false);

        manager.setActive(0, true);
        // A generic radio failure ends the query as SEND_FAILED.
        sendResult(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // This reply arrives after the failed send and is ignored: there is still one status and
        // left stays 0.
        app.sendBroadcast(SmsTestDevice.smsReceived("10086", "\u5269\u4f59100MB"));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, statuses.size());
        assertSame(SmsPackageQuery.SmsQueryError.SEND_FAILED, statuses.get(0));
        assertEquals(0, tracker.getUsage().getSumItem().left);

        // A second inquiry, this time sent successfully.
        manager.setActive(0, true);
        sendResult(app, Activity.RESULT_OK);
        // "Used 2048KB, left 0KB"
        app.sendBroadcast(SmsTestDevice.smsReceived("10086", "\u5df2\u75282048KB\uff0c\u5269\u4f590KB"));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, statuses.size());
        assertSame(SmsPackageQuery.SmsQueryError.NO_ERROR, statuses.get(1));
        // The query still reports NO_ERROR, but the reply shows nothing left on a used-up plan, so
        // the user's 1024 KB total is kept.
        assertEquals(1024, tracker.getUsage().getSumItem().total);
    }
}
