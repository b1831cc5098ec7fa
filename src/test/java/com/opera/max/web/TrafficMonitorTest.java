package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.util.TimeRange;
import com.opera.max.web.NetworkTypes.CarrierType;
import com.opera.max.web.NetworkTypes.RoamingState;
import com.opera.max.web.NetworkTypes.TriState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import static android.os.Looper.getMainLooper;
import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTetheringConnectivityManager.class, TrafficMonitorTest.ShadowUidTrafficStats.class})
public class TrafficMonitorTest {

    /** The kernel's per-uid counters, as TrafficStats reports them on a device. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTrafficStats extends ShadowTrafficStats {
        /**
         * Cumulative rx and tx bytes per uid, as the kernel keeps them; add only ever makes them
         * grow.
         */
        static final Map<Integer, long[]> counters = new HashMap<Integer, long[]>();

        static void add(int uid, long rx, long tx) {
            long[] c = counters.get(uid);
            counters.put(uid, c == null ? new long[] {rx, tx} : new long[] {c[0] + rx, c[1] + tx});
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // -1 is what TrafficStats gives for a uid it has no counters for.
            return counters.containsKey(uid) ? counters.get(uid)[0] : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return counters.containsKey(uid) ? counters.get(uid)[1] : -1;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Home or abroad is taken from the telephony service state, so this puts the phone in service,
    // roaming or not.
    static void roaming(boolean abroad) {
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        state.setRoaming(abroad);
        TelephonyManager tm = (TelephonyManager) TestDevice.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setServiceState(state);
    }

    // A null roaming matches every roaming state; the sum covers every uid the filter lets
    // through.
    static long received(WebUsageManager usage, CarrierType bearer, RoamingState roaming, int appId) {
        WebMonitors.TrafficFilter filter = new WebMonitors.TrafficFilter(appId, true, true, TriState.IGNORE,
                new CarrierType[] {bearer}, roaming == null ? null : new RoamingState[] {roaming},
                WebMonitors.ProcessState.ANY);
        List<WebMonitors.UidTraffic> apps = usage.fetchAppStats(TimeRange.today(), filter, null).listUids(false);
        long sum = 0;
        for (WebMonitors.UidTraffic app : apps) {
            sum += app.getReceived();
        }
        return sum;
    }

    /**
     * With the VPN off, the per-uid counters are polled on each network change and what grew is
     * charged to the network, and roaming state, it grew on; the usage queries read it back.
     */
    @Test
    public void countersAreChargedToTheNetworkTheyGrewOn() throws Exception {
        Context context = TestDevice.app();
        // AsyncTasks run inline, so each poll has finished before the next counter change.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        TestDevice.install("com.example.video", 10123, "Video");
        File uidStat = tmp.newFolder("uid_stat");
        // The uid needs a folder under uid_stat for the monitor, which is pointed at that folder
        // next, to see it.
        assertTrue(new File(uidStat, "10123").mkdir());
        TrafficMonitor.uidStatDir = uidStat.getPath();
        // Counted before monitoring starts, so this is the baseline and must show up in no total.
        ShadowUidTrafficStats.add(10123, 50000, 7000);
        switchTo(connected(ConnectivityManager.TYPE_WIFI));

        // What BoostUIService sets up first; the VPN state manager then runs the traffic monitor.
        CobrandingManager.init(context);
        WebUsageManager usage = WebUsageManager.getInstance(context);
        VpnStateManager.getInstance(context);
        roaming(false);
        int appId = ApplicationManager.getInstance(context).getEntryForPackage("com.example.video", 0).getId();

        // Grows on Wi-Fi and is charged there when the switch to mobile polls the counters.
        ShadowUidTrafficStats.add(10123, 3000, 200);
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        // Grows on mobile at home; the roaming change, once the looper runs, charges it as home.
        ShadowUidTrafficStats.add(10123, 1000, 100);
        roaming(true);
        shadowOf(getMainLooper()).idle();
        // Grows while roaming abroad and is charged as abroad when the network goes away.
        ShadowUidTrafficStats.add(10123, 400, 40);
        switchTo(null);
        // What grows while offline is dropped, not charged to the next network.
        ShadowUidTrafficStats.add(10123, 800, 80);
        switchTo(connected(ConnectivityManager.TYPE_WIFI));

        assertEquals(3000, received(usage, CarrierType.CARRIER_WIFI, null, appId));
        assertEquals(1000, received(usage, CarrierType.CARRIER_CELLULAR, RoamingState.ROAMING_HOME, appId));
        assertEquals(400, received(usage, CarrierType.CARRIER_CELLULAR, RoamingState.ROAMING_ABROAD, appId));
        // What was on the counters before monitoring began is not charged anywhere.
        WebMonitors.TrafficTotals all = usage.createTotalMonitor(null, null, null).getTotals();
        // 3000 + 1000 + 400 received and 200 + 100 + 40 sent; the 50000/7000 baseline and the
        // 800/80 grown offline are left out.
        assertEquals(4400, all.getReceived());
        assertEquals(340, all.getSent());
    }
}
