package com.opera.max.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.web.TestDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class DrarinoStatsReporterTest {

    /**
     * A screen's start logs its screen view and the day's first user interaction; once the report
     * interval is over the started reporter posts them, with the device blocks, to the stats server
     * and empties its queue.
     */
    @Test
    public void screenEventsReachStatsServer() throws Exception {
        final StatsServer server = new StatsServer();
        TestDevice.useServer("stats", server.url());
        // Setting up the activity runs its start, which logs the screen view and the day's first
        // user interaction.
        Robolectric.buildActivity(DialogRestartPhone.class).setup();
        // What BoostUIService does when it comes up.
        DrarinoStatsReporter.getInstance().start();
        // An hour of main-looper time lets the report interval pass, so the first report is due.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);

        final SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("stats_reporter", Context.MODE_PRIVATE);
        // The upload is asynchronous; the queue reading "[]" marks the report as delivered, and
        // the null default keeps a missing key from counting.
        TestDevice.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "[]".equals(prefs.getString("pending", null));
            }
        });
        assertEquals(1, server.reportCount());
        JSONObject report = server.reports.get(0);
        // No upload failed before this one.
        assertEquals(0, report.getInt("history_fail_times"));
        assertNotNull(report.getJSONObject("device").getJSONObject("resolution"));
        JSONObject view = server.event("LOG_SCREEN_VIEW");
        assertEquals("DialogRestartPhone", view.getJSONObject("params").getJSONObject("screeninfo").getString("name"));
        assertNotNull(server.event("user_interaction"));
        server.stop();
    }
}
