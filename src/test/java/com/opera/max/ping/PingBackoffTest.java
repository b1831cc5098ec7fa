package com.opera.max.ping;

import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.profile.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ping classes are instrumented so that their clock is the looper's, which the test moves on. */
@Config(instrumentedPackages = "com.opera.max.ping")
@RunWith(RobolectricTestRunner.class)
public class PingBackoffTest {

    /** Runs the main looper until the scheduler has taken the result of its last send. */
    private static void awaitResult(StartupPing ping, long before) throws Exception {
        // Bounded at 20 s, so a result that never comes shows up as a failed assertion instead of
        // a hang.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // The next time changes once the result of the send has been taken, so waiting for a
        // change from `before` waits for that result.
        while (System.nanoTime() < end && ping.getNextTime() == before) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** While the stat server fails, the ping is tried again after 20 s, then 40 s; then it goes through. */
    @Test
    public void failedPingBacksOffThenSucceeds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StatServer server = new StatServer();
        // Down from the start, so the first ping fails.
        server.down = true;
        try {
            // The ping URL has to be in place before the app starts.
            app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("startup_ping", server.url()).commit();
            StartupPing ping = StartupPing.getInstance();

            long start = ShadowSystem.currentTimeMillis();
            BoostApplication.getInstance().ensureStarted();
            awaitResult(ping, 0);
            // The first retry comes 20 s later, with 1 s of slack.
            assertEquals(start + 20000, ping.getNextTime(), 1000);
            assertFalse(ping.isDue());

            long first = ping.getNextTime();
            // Moving the looper 20 s makes the retry due.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            awaitResult(ping, first);
            // The back-off doubles: 20 s, then 40 s.
            assertEquals(first + 40000, ping.getNextTime(), 1000);

            server.down = false;
            long second = ping.getNextTime();
            ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
            awaitResult(ping, second);
            // Failed sends leave no report. The one that succeeds still carries act "1", since no
            // first ping had gone through.
            assertEquals(1, server.reports.size());
            assertEquals("1", server.reports.get(0).getString("act"));
            // After a success the next ping comes a day later, less 1 s of slack.
            assertTrue(ping.getNextTime() >= second + 24 * 3600 * 1000L - 1000);
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop();
        }
    }
}
