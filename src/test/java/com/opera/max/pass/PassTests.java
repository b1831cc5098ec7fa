package com.opera.max.pass;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.opera.max.ui.v2.pass.AppPassDetailActivity;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.vpn.BoostProperties;

import com.opera.max.web.TestDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the pass tests share: the device (TestDevice), the pass server's replacement the app is
 * pointed at, and running the app's background tasks (AsyncTasks, which do the server requests)
 * and its main-looper work until both are done.
 */
public final class PassTests {
    /**
     * One executor shared by every test. device() attaches it again each time, and the queued
     * tasks run only inside settle().
     */
    private static final PausedExecutorService tasks = new PausedExecutorService();

    private PassTests() {
    }

    /** The device, where the user has allowed the app's VPN, with the app's AsyncTasks held for settle(); call first in each test. */
    public static Context device() {
        // A null prepare result means the VPN permission is already granted, so no consent screen
        // starts.
        ShadowVpnService.setPrepareResult(null);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return TestDevice.app();
    }

    /**
     * Starts the pass server's replacement and points the app at it as the debug screen does
     * (BoostDebugActivity: the turbo server's address, TLS off). The device holds the routing rules
     * of an earlier sync (the server's own channel 0): without them the app would go to the
     * address with its server-farm label ("127-1.0.0.1"), which no loopback address carries.
     */
    public static PassServer startServer() throws Exception {
        PassServer server = new PassServer();
        useServer(TestDevice.app(), server);
        return server;
    }

    /** Points the app at the pass server as startServer() does (the start, StartApp, too). */
    public static void useServer(Context context, PassServer server) throws Exception {
        // flagG is set to false as the debug screen does.
        BoostProperties.getInstance().server.setAddress(server.address());
        BoostProperties.getInstance().flagG = false;
        RuleSetLoader routing = PassManager.getInstance(context).getTrafficRoutingPass();
        // The routing rules come from the server's channel 0 with an empty RouteSet. They are
        // loaded with the flag false, as the catalogue tests load theirs.
        routing.loadWithFlag(routing.parseState(server.channelContent("0"), new ServerRequests.RouteSet()), false);
    }

    /** The usage statistics the system keeps: the package is the one in the foreground now. */
    public static void inForeground(Context context, String packageName) throws Exception {
        // UsageStats has no public setters, so its private fields are set through reflection. The
        // names must match the platform's fields.
        UsageStats stats = new UsageStats();
        long now = System.currentTimeMillis();
        // Name and value pairs: a foreground move in the last second, ending now.
        Object[] fields = {"mPackageName", packageName, "mLastEvent", UsageEvents.Event.MOVE_TO_FOREGROUND,
                "mLastTimeUsed", now, "mBeginTimeStamp", now - 1000, "mEndTimeStamp", now};
        for (int i = 0; i < fields.length; i += 2) {
            Field f = UsageStats.class.getDeclaredField((String) fields[i]);
            f.setAccessible(true);
            f.set(stats, fields[i + 1]);
        }
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
    }

    /** The pass screen, opened with the intent its start() gives (MainActivity calls it for a pass/<id> link). */
    public static ActivityController<AppPassDetailActivity> openPass(String passId) {
        // start() needs an Activity to start from. A plain host is used and the intent it starts
        // is passed on.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppPassDetailActivity.start(host, passId, StatisticsTracker.ContextSource.CONTEXT_FROM_EXTERNAL_URI);
        ActivityController<AppPassDetailActivity> screen = Robolectric.buildActivity(AppPassDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        settle();
        return screen;
    }

    /** Runs queued background tasks and posted work, and what they queue in turn, until none is left. */
    public static void settle() {
        // Capped at 50 rounds so that work which keeps queuing more cannot hang a test. After the
        // cap it returns without failing.
        for (int i = 0; i < 50; i++) {
            tasks.runAll();
            // Task results are posted to the main thread and may queue further tasks, hence the
            // loop.
            shadowOf(getMainLooper()).idle();
            // It stops only once a looper pass has queued no new task.
            if (!tasks.hasQueuedTasks()) {
                return;
            }
        }
    }
}
