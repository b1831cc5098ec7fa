package com.opera.max.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.util.Statistics;
import com.opera.max.web.TestDevice;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrarinoStatsReporterQueueTest {

    /**
     * An event stays queued while the device is offline and when the upload fails; the next report
     * carries it once, with the count of failed uploads.
     */
    @Test
    public void eventsWaitForOnlineAndWorkingServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = context.getSharedPreferences("stats_reporter", Context.MODE_PRIVATE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the test takes the device offline below.
        NetworkInfo online = cm.getActiveNetworkInfo();
        StatsServer server = new StatsServer();
        TestDevice.useServer("stats", server.url());
        server.available = false;

        // Recorded before the reporter starts, so the event sits in the queue before any upload is
        // tried.
        Statistics.reportUpdateDialogChoice(Statistics.StatTypes.UpdateChoice.NOTNOW);
        DrarinoStatsReporter.getInstance().start();
        // While offline no upload is tried, so the hour passes with the event still pending and no
        // failure counted.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertEquals(1, new JSONArray(prefs.getString("pending", "[]")).length());
        assertEquals(0, prefs.getInt("fail_times", 0));

        shadowOf(cm).setActiveNetworkInfo(online);
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        // The upload runs off the main looper, so the test waits for the failure to be counted
        // rather than asserting at once.
        TestDevice.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getInt("fail_times", 0) == 1;
            }
        });
        assertEquals(1, new JSONArray(prefs.getString("pending", "[]")).length());

        server.available = true;
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        TestDevice.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The -1 default means a missing key never passes; the count has to be present and
                // reset to 0.
                return prefs.getInt("fail_times", -1) == 0;
            }
        });
        assertEquals(1, server.reportCount());
        // The one failed upload is carried in the report that finally gets through.
        assertEquals(1, server.reports.get(0).getInt("history_fail_times"));
        assertEquals(1, server.reports.get(0).getJSONArray("events").length());
        assertEquals("NOTNOW", server.event("UPDATE_DIALOG_CHOICE").getJSONObject("params").getString("UPDATE_DIALOG_CHOICE"));
        // The null default makes a missing key fail instead of reading as an empty queue.
        assertEquals("[]", prefs.getString("pending", null));
        server.stop();
    }
}
