package com.opera.max.global.sdk.modes;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.cache.TrafficDatabase;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.TestDevice;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopSavingsActivityTest {

    /**
     * `rx` and `tx` become the record's first two figures. The saving is `tx` minus `rx`, e.g. 500
     * KB − 100 KB = 400 KB for maps.
     */
    private static void record(TrafficDatabase db, long time, int appId, NetworkTypes.CarrierType bearer, long rx, long tx) {
        db.recordTraffic(time, new WebMonitors.TrafficRecord(time, new WebMonitors.RecordKey(appId, bearer,
                NetworkTypes.RoamingState.ROAMING_HOME, true, 3, rx, tx, 0)));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opened with today's range and mobile only, the screen lists the apps that saved at least
     * 1 KB on mobile, the biggest saver first, with the total in the header; Wi-Fi traffic and a
     * saving under 1 KB stay out. A tap switches the rows to percentages.
     */
    @Test
    public void listsTodaysMobileSaversByExtras() throws Exception {
        Context app = TestDevice.app();
        TestDevice.install("com.example.maps", 10201, "Alpha Maps");
        TestDevice.install("com.example.video", 10202, "Beta Video");
        TestDevice.install("com.example.chat", 10203, "Chat");
        // the engine records traffic under its own app ids
        ApplicationManager apps = ApplicationManager.getInstance(app);
        int maps = apps.getEntryForPackage("com.example.maps", 0).getId();
        int video = apps.getEntryForPackage("com.example.video", 0).getId();
        int chat = apps.getEntryForPackage("com.example.chat", 0).getId();
        TrafficDatabase db = new TrafficDatabase(app);
        db.open();
        // Noon of the day's start lies inside the one-day range the activity is opened with.
        long start = TimeRange.startOfDay(TimeRange.now());
        long noon = start + DateUtils.HOUR_IN_MILLIS * 12;
        record(db, noon, maps, NetworkTypes.CarrierType.CARRIER_CELLULAR, 100 * 1024, 500 * 1024);
        record(db, noon, video, NetworkTypes.CarrierType.CARRIER_CELLULAR, 1000 * 1024, 1200 * 1024);
        // Wi-Fi traffic that the mobile-only list must leave out.
        record(db, noon, video, NetworkTypes.CarrierType.CARRIER_WIFI, 0, 5000 * 1024);
        // Saves only 500 bytes, under the 1 KB floor, so chat stays off the list.
        record(db, noon, chat, NetworkTypes.CarrierType.CARRIER_CELLULAR, 10 * 1024, 10 * 1024 + 500);

        Intent intent = new Intent(app, TopSavingsActivity.class)
                .putExtra(TopSavingsActivity.EXTRA_START, start)
                .putExtra(TopSavingsActivity.EXTRA_DURATION, DateUtils.DAY_IN_MILLIS)
                .putExtra(TopSavingsActivity.EXTRA_ENABLE_BACK, true);
        ActivityController<TopSavingsActivity> controller = Robolectric.buildActivity(TopSavingsActivity.class, intent);
        TopSavingsActivity activity = controller.setup().get();
        ListView list = (ListView) activity.findViewById(R.id.v2_list);
        ListAdapter adapter = list.getAdapter();
        // the query runs on the engine's store thread (a blocking fetch queued behind it waits for
        // it), the list fills on the main thread
        WebUsageManager.getInstance(app).fetchDailyStats(new TimeRange(0, 1), null, null);
        shadowOf(getMainLooper()).idle();

        assertEquals("Savings", activity.getSupportActionBar().getTitle());
        View header = adapter.getView(0, null, list);
        // 400 KB from maps plus 200 KB from video on mobile; video's Wi-Fi saving is not counted.
        assertEquals("600KB", text(header, R.id.v2_header_savings));
        assertEquals("Today", text(header, R.id.v2_header_date));
        // The header is adapter row 0, so the apps start at row 1.
        assertEquals("header and two apps", 3, adapter.getCount());
        View first = adapter.getView(1, null, list);
        assertEquals("Alpha Maps", text(first, R.id.v2_item_name));
        assertEquals("400KB", text(first, R.id.v2_item_savings));
        View second = adapter.getView(2, null, list);
        assertEquals("Beta Video", text(second, R.id.v2_item_name));
        assertEquals("200KB", text(second, R.id.v2_item_savings));

        header.performClick();
        shadowOf(getMainLooper()).idle();
        // Saving over original, rounded down: 400/500 = 80 %, 200/1200 = 16.7 % shown as 16 %.
        assertEquals("80%", text(adapter.getView(1, null, list), R.id.v2_item_savings));
        assertEquals("16%", text(adapter.getView(2, null, list), R.id.v2_item_savings));
        // Take the activity down, so its observers do not outlive the test.
        controller.pause().stop().destroy();
    }
}
