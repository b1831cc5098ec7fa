package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.util.TimeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class DataPlanTest {

    /**
     * Writes the user's plan (billing day, size), and the mobile counters the engine saw last in
     * this boot, taken at wall time {@code snapshotAt}; the system's counters have since grown by
     * 7000 received and 900 sent bytes.
     */
    static Context device(int billingDay, long snapshotAt) {
        Context context = TestDevice.app();
        context.getSharedPreferences("com.opera.boost.dataplan", Context.MODE_PRIVATE).edit()
                .putInt("billing_day", billingDay).putLong("data_plan_size", 2L << 30).commit();
        // The same boot number, 3, as "lastboot" below, so the stored rx/tx count as readings from
        // this boot.
        context.getSharedPreferences("com.opera.boost.bootinfo", Context.MODE_PRIVATE).edit()
                .putInt("bootnumber", 3).commit();
        context.getSharedPreferences("com.opera.boost.trafficadjuster", Context.MODE_PRIVATE).edit()
                .putInt("lastboot", 3).putLong("rx", 50000).putLong("tx", 4000)
                .putLong("lastts", SystemClock.elapsedRealtime() - (TimeRange.now() - snapshotAt)).commit();
        // Growth since the reading: 57000 - 50000 = 7000 received, 4900 - 4000 = 900 sent.
        ShadowTrafficStats.setMobileRxBytes(57000);
        ShadowTrafficStats.setMobileTxBytes(4900);
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        return context;
    }

    /** Today's mobile usage as the engine's store reports it once started. */
    static WebMonitors.TrafficTotals mobileToday(Context context) throws Exception {
        CobrandingManager.init(context);
        WebUsageManager usage = WebUsageManager.getInstance(context);
        WebMonitors.TrafficFilter mobile = WebMonitors.TrafficFilter.forBearers(
                new NetworkTypes.CarrierType[] {NetworkTypes.CarrierType.CARRIER_CELLULAR});
        WebMonitors.TrafficTotals totals = null;
        // Stops at the first non-zero total; after 10 s it returns the last totals, which may be
        // zero.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            totals = usage.createTotalMonitor(TimeRange.today(), mobile, null).getTotals();
            if (totals.getTotal() > 0) {
                break;
            }
        }
        return totals;
    }

    /**
     * The billing day the user set starts the period: mobile traffic the system counted since the
     * engine's last reading, taken inside this period, is charged to the period when the engine
     * starts.
     */
    @Test
    public void trafficSinceTheLastReadingInThePeriodIsCharged() throws Exception {
        Calendar midnight = TimeRange.midnightCalendar();
        long now = TimeRange.now();
        // The reading is halfway between midnight and now, so it falls inside the period that
        // began today.
        Context context = device(midnight.get(Calendar.DAY_OF_MONTH), (midnight.getTimeInMillis() + now) / 2);

        WebMonitors.TrafficTotals totals = mobileToday(context);
        assertEquals(7000, totals.getReceived());
        assertEquals(900, totals.getSent());
        assertEquals(midnight.getTimeInMillis(), DataPlanManager.getInstance(context).getPeriodStart());
    }
}
