package com.opera.max.ui.v2.timeline;

import android.content.Intent;
import android.view.View;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.AppDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.opera.max.ui.v2.timeline.DailyTimelineTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows are looked up as views, so the tall screen keeps them all laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class, qualifiers = "w400dp-h3000dp")
public class AppTimelinesTest {
    /**
     * An app's details show its own timeline of the day (its usage alone, with the day's state
     * changes) and of the month (one row per day with usage).
     */
    @Test
    public void dailyAndMonthlyTimelinesOfOneApp() {
        TimelineHistory history = new TimelineHistory();
        // The same day as DailyTimelineTest's, so the maps figures match that test's.
        history.writeDay(40000, 100000);
        AppDetailsActivity.start(history.app, TimelineDataMode.Mobile, history.maps, history.day, true);
        Intent intent = shadowOf(history.app).getNextStartedActivity();
        AppDetailsActivity activity = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        history.settle();

        TimelineBase daily = (TimelineBase) activity.findViewById(R.id.v2_card_app_daily_timeline);
        assertEquals(1, daily.getGroupCount());
        assertEquals(history.day, daily.getGroupData(0).getTimeSpan().getStart());
        // Only maps's usage appears. The video rows of the same day are left out.
        assertEquals("STATE_CHANGE, GAP, APP_STANDALONE maps, GAP, STATE_CHANGE, APP_INSTALLATION",
                history.describe(daily.getGroupData(0)));
        View maps = TimelineHistory.rowOf(daily, daily.getGroupData(0).getSegment(2));
        assertEquals("30 min", text(maps, R.id.v2_timeline_item_app_duration));
        // 16 records of 45000 bytes used: 720000 B / 1024 = 703KB.
        assertEquals("703KB", text(maps, R.id.v2_timeline_item_app_left_text));

        TimelineBase monthly = (TimelineBase) activity.findViewById(R.id.v2_card_app_monthly_timeline);
        TimelineBase.GroupData month = monthly.getGroupData(0);
        assertEquals("APP_STANDALONE maps, APP_INSTALLATION", history.describe(month));
        assertEquals(history.day, month.getSegment(0).getStart());
        View day = TimelineHistory.rowOf(monthly, month.getSegment(0));
        assertEquals("703KB", text(day, R.id.v2_timeline_item_app_left_text));
        // 16 records of 60000 bytes saved: 960000 B / 1024 = 937.5, shown as 938KB.
        assertEquals("938KB", text(day, R.id.v2_timeline_item_app_right_text));
    }
}
