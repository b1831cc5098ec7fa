package com.opera.max.util;

import android.Manifest;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.opera.max.cache.TrafficDatabase;
import com.opera.max.profile.ServerUrls;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.WebMonitors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeriodicReportTest {

    /** Hands the broadcast to the receivers the manifest names for it, as the system does. */
    private static void deliver(Context app, Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match, so the broadcast reaches the one under test. It is
        // built fresh and called directly, as the system would do.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    /** The events queued for the stat server, by name. */
    private static Map<String, JSONObject> queuedEvents(Context app) throws Exception {
        // The queue is a JSON array kept in preferences; "[]" stands for an empty queue.
        JSONArray pending = new JSONArray(app.getSharedPreferences("stats_reporter", Context.MODE_PRIVATE)
                .getString("pending", "[]"));
        Map<String, JSONObject> events = new HashMap<String, JSONObject>();
        for (int i = 0; i < pending.length(); i++) {
            // Keyed by name, so a later event of the same name replaces an earlier one.
            events.put(pending.getJSONObject(i).getString("name"), pending.getJSONObject(i));
        }
        return events;
    }

    /**
     * The report alarm starts the report service: it sends the alive ping for the period that is
     * over and one network report per finished day of network time, with that day's mobile and
     * Wi-Fi traffic; a statistics broadcast becomes an event too.
     */
    @Test
    public void alarmSendsAlivePingAndDailyNetworkReport() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT);
        // nothing listens there: the configuration fetch fails at once and the defaults hold
        app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("general", "http://127.0.0.1:1/profile").commit();

        long now = TimeRange.now();
        long today = TimeRange.startOfToday();
        // The period began 7 hours ago with 5000 bytes. The ping reports both, and its sending
        // resets the bytes to 0.
        app.getSharedPreferences("usage_reporter", Context.MODE_PRIVATE).edit()
                .putLong("period_start", now - 7 * 3600000L).putLong("period_bytes", 5000).commit();
        // What the app saved at the last shutdown: on mobile, yesterday's network time and today's
        // so far, each sample under the end of its day.
        FileOutputStream out = app.openFileOutput("network.stats", Context.MODE_PRIVATE);
        // Yesterday's sample is stored under today's start, the end of its day: 3600000 ms mobile,
        // 600000 ms without network, 7200000 ms Wi-Fi. Today's sample, under tomorrow's midnight,
        // is unfinished and goes unreported.
        out.write(("0," + now + "\n"
                + "3600000,600000,0," + today + ",7200000\n"
                + "0,0,0," + TimeRange.endOfDay(now) + ",0\n").getBytes("UTF-8"));
        out.close();
        // yesterday's traffic, and some of today's that the report of yesterday leaves out
        long noon = TimeRange.addDays(today, -1) + 12 * 3600000L;
        TrafficDatabase db = new TrafficDatabase(app);
        db.open();
        // In the expected figures, 110 used is 100 + 10 from this mobile record, and 300 saved is
        // 400 − 100.
        db.recordTraffic(noon, new WebMonitors.TrafficRecord(noon, new WebMonitors.RecordKey(7,
                NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_HOME, true, 3, 100, 400, 10)));
        // 2030 of Wi-Fi usage is 2000 + 30 from this record.
        db.recordTraffic(noon, new WebMonitors.TrafficRecord(noon, new WebMonitors.RecordKey(8,
                NetworkTypes.CarrierType.CARRIER_WIFI, NetworkTypes.RoamingState.ROAMING_HOME, true, 0, 2000, 2000, 30)));
        // Today's 5s must appear in none of yesterday's figures.
        db.recordTraffic(today, new WebMonitors.TrafficRecord(today, new WebMonitors.RecordKey(7,
                NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_HOME, true, 3, 5, 5, 5)));

        PeriodicReportService.scheduleReports(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every 3 hours.
        assertEquals(3 * 3600000L, alarm.interval);
        // The alarm's pending intent is delivered by hand; its receiver starts the report service.
        deliver(app, shadowOf(alarm.operation).getSavedIntent());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PeriodicReportService.class.getName(), start.getComponent().getClassName());
        // handleIntent() runs the service's work on this thread, so the queue is filled when it
        // returns.
        Robolectric.buildIntentService(PeriodicReportService.class, start).create().handleIntent();
        shadowOf(getMainLooper()).idle();

        Map<String, JSONObject> events = queuedEvents(app);
        JSONObject alive = events.get("PING_ALIVE").getJSONObject("params").getJSONObject("MetricKey");
        assertEquals("5000.0", alive.getString("DATA_USAGE"));
        // Metrics are floats, and a millisecond time loses digits as a float, so the expected
        // value goes through the same Float.toString.
        assertEquals(Float.toString(now - 7 * 3600000L), alive.getString("DATE_FROM"));
        assertEquals(0, app.getSharedPreferences("usage_reporter", Context.MODE_PRIVATE).getLong("period_bytes", -1));

        JSONObject network = events.get("NETWORK_STATS").getJSONObject("params").getJSONObject("MetricKey");
        assertEquals("3600000.0", network.getString("CELLULAR_TIME"));
        assertEquals("7200000.0", network.getString("WIFI_TIME"));
        assertEquals("600000.0", network.getString("NO_NETWORK_TIME"));
        assertEquals("110.0", network.getString("TRAFFIC_USED"));
        assertEquals("300.0", network.getString("TRAFFIC_SAVED"));
        assertEquals("2030.0", network.getString("WIFI_USAGE"));
        assertEquals(Float.toString(TimeRange.addDays(today, -1)), network.getString("DATE_FROM"));
        assertEquals(Float.toString(today), network.getString("DATE_TO"));

        // The explicit class name makes the query find exactly one receiver.
        deliver(app, new Intent("share_clicked").setClassName(app, StatisticReceiver.class.getName()).putExtra("where", "menu"));
        JSONObject shared = queuedEvents(app).get("share_clicked");
        assertEquals("menu", shared.getJSONObject("params").getString("where"));
        // The new event is added alongside the queued ones, not in place of them.
        assertTrue(queuedEvents(app).containsKey("NETWORK_STATS"));
    }
}
