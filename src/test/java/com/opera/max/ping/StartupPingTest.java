package com.opera.max.ping;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.profile.ServerUrls;
import com.opera.max.util.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ping classes are instrumented so that their clock is the looper's, which the test moves on. */
@Config(instrumentedPackages = "com.opera.max.ping")
@RunWith(RobolectricTestRunner.class)
public class StartupPingTest {

    /** Runs the main looper until the ping's result, reported from its sending thread, is in. */
    static void awaitPings(StatServer server, int reports, SharedPreferences prefs, long lastPingTime) throws Exception {
        // Bounded at 20 s, so a ping that never arrives fails the assertions instead of hanging.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Waits for both conditions: the server holding the report does not mean the app has
        // stored lastPingTime yet.
        while (System.nanoTime() < end && (server.reports.size() < reports
                || prefs.getLong("lastPingTime", 0) == lastPingTime)) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The app's start sends the startup ping to the stat server once; the next is due a day later. */
    @Test
    public void startupPingIsSentOnceADay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StatServer server = new StatServer();
        try {
            app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("startup_ping", server.url()).commit();
            // The ping's own state: firstLaunch and lastPingTime.
            SharedPreferences state = app.getSharedPreferences("startupping", Context.MODE_PRIVATE);

            BoostApplication.getInstance().ensureStarted();
            awaitPings(server, 1, state, 0);

            assertEquals(1, server.reports.size());
            JSONObject report = server.reports.get(0);
            // act is "1" on a first launch and "0" afterwards.
            assertEquals("1", report.getString("act"));
            assertEquals("3.0", report.getString("data_version"));
            assertEquals(DeviceInfo.getUniqueId(), report.getString("uid"));
            assertEquals("1.0.1", report.getString("version"));
            assertEquals("-1.0.1", report.getString("f"));
            // firstLaunch turns false after the first send, which makes the next ping's act "0".
            assertFalse(state.getBoolean("firstLaunch", true));
            long sent = state.getLong("lastPingTime", 0);
            StartupPing ping = StartupPing.getInstance();
            assertFalse(ping.isDue());
            // The next ping is due 24 h after the stored send time, with 1 s of slack.
            assertEquals(sent + 24 * 3600 * 1000L, ping.getNextTime(), 1000);

            // Half a day on nothing is sent; a day on the scheduler sends the next ping, no longer a first launch.
            ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
            assertEquals(1, server.reports.size());
            ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
            // Passing `sent` waits until lastPingTime has moved past the first send.
            awaitPings(server, 2, state, sent);
            assertEquals(2, server.reports.size());
            assertEquals("0", server.reports.get(1).getString("act"));
            assertTrue(state.getLong("lastPingTime", 0) > sent);
        } finally {
            server.stop();
        }
    }
}
