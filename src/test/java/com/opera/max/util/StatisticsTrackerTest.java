package com.opera.max.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTrackerTest {

    /** An action logged with dimensions and metrics is queued with both maps, each under its own key. */
    @Test
    public void dimensionsAndMetricsBothQueued() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<StatisticsTracker.DimensionKey, String> dimensions = new HashMap<StatisticsTracker.DimensionKey, String>();
        dimensions.put(StatisticsTracker.DimensionKey.PROGRESS, "DONE");
        Map<StatisticsTracker.MetricKey, Float> metrics = new HashMap<StatisticsTracker.MetricKey, Float>();
        metrics.put(StatisticsTracker.MetricKey.TIME_DIFF, 1500f);
        StatisticsTracker.logVpnActionWithParams(context, StatisticsTracker.EventName.APP_PASS_ACTIVATION, dimensions, metrics);

        JSONArray pending = new JSONArray(context.getSharedPreferences("stats_reporter", Context.MODE_PRIVATE)
                .getString("pending", "[]"));
        // Events are appended, so the last one is the event just logged.
        JSONObject event = pending.getJSONObject(pending.length() - 1);
        assertEquals("APP_PASS_ACTIVATION", event.getString("name"));
        // Dimensions and metrics sit under keys named after their enum types.
        assertEquals("DONE", event.getJSONObject("params").getJSONObject("DimensionKey").getString("PROGRESS"));
        // Metrics are stored as floats, so 1500 reads as "1500.0".
        assertEquals("1500.0", event.getJSONObject("params").getJSONObject("MetricKey").getString("TIME_DIFF"));
    }
}
