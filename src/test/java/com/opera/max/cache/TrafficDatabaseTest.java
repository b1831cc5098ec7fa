package com.opera.max.cache;

import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.util.TimeRange;
import com.opera.max.web.NetworkTypes.CarrierType;
import com.opera.max.web.NetworkTypes.RoamingState;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.TrafficTotals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrafficDatabaseTest {
    private static final CarrierType[] CELLULAR = {CarrierType.CARRIER_CELLULAR};
    private static final CarrierType[] WIFI = {CarrierType.CARRIER_WIFI};

    private static WebMonitors.TrafficRecord record(long time, int app, CarrierType carrier, int flags,
                                                    long received, long original, long sent) {
        return new WebMonitors.TrafficRecord(time, time + 1000, new WebMonitors.RecordKey(app, carrier,
                RoamingState.ROAMING_HOME, true, flags, received, original, sent));
    }

    public static class OpenListener {
        int opened;

        public void onEvent(PostOpenTask event) {
            opened++;
        }
    }

    /** Records written through recordTraffic come back summed by the totals and per-app queries. */
    @Test
    public void recordsAreReadBackByTheQueries() {
        OpenListener subscriber = new OpenListener();
        com.opera.max.util.EventBus.register(subscriber);
        com.opera.max.util.EventBus.register(subscriber);
        TrafficDatabase db = new TrafficDatabase(BoostApplication.getAppContext());
        db.open();
        com.opera.max.util.EventBus.unregister(subscriber);
        assertEquals("open() tells the bus, once per subscriber, that the database is ready", 1, subscriber.opened);

        long day = TimeRange.startOfToday();
        // app 7: compressed cellular traffic twice in one slot (merged), app 9 on Wi-Fi, app 7 yesterday
        db.recordTraffic(day + 1000, record(day + 1000, 7, CarrierType.CARRIER_CELLULAR, 3, 100, 400, 10));
        db.recordTraffic(day + 1000, record(day + 2000, 7, CarrierType.CARRIER_CELLULAR, 3, 50, 100, 5));
        db.recordTraffic(day + 1000, record(day + 1000, 9, CarrierType.CARRIER_WIFI, 0, 1000, 1000, 20));
        db.recordTraffic(TimeRange.addDays(day, -1), record(TimeRange.addDays(day, -1), 7, CarrierType.CARRIER_CELLULAR, 3, 1, 2, 3));

        TrafficTotals today = db.getTrafficTotals(TimeRange.today(), TrafficFilter.forBearers(CELLULAR));
        assertEquals(150, today.getReceived());
        assertEquals(500, today.getOriginal());
        assertEquals(15, today.getSent());
        assertEquals(350, today.getTxExcess());

        TrafficTotals wifi = db.getTrafficTotals(TimeRange.today(), TrafficFilter.forBearers(WIFI));
        assertEquals(1000, wifi.getReceived());
        assertEquals(20, wifi.getSent());

        TrafficTotals all = db.getTrafficTotals(null, null);
        assertEquals(1151, all.getReceived());

        SparseArray apps = db.getAppTraffic(TimeRange.today(), TrafficFilter.forBearers(CELLULAR));
        assertEquals(1, apps.size());
        assertEquals(150, ((WebMonitors.UidTraffic) apps.get(7)).getReceived());
        assertNull(apps.get(9));
    }

    /** Traffic recorded after the stored traffic is deleted is kept, also for an app and slot written before. */
    @Test
    public void trafficRecordedAfterDeleteIsKept() {
        TrafficDatabase db = new TrafficDatabase(BoostApplication.getAppContext());
        db.open();
        long day = TimeRange.startOfToday();
        db.recordTraffic(day + 1000, record(day + 1000, 7, CarrierType.CARRIER_CELLULAR, 3, 100, 400, 10));
        db.deleteTraffic();
        db.recordTraffic(day + 1000, record(day + 2000, 7, CarrierType.CARRIER_CELLULAR, 3, 50, 100, 5));

        assertEquals(50, db.getTrafficTotals(TimeRange.today(), TrafficFilter.forBearers(CELLULAR)).getReceived());
    }
}
