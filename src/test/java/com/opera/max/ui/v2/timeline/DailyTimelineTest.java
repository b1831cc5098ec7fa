package com.opera.max.ui.v2.timeline;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v6.SavingDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows are looked up as views, so the tall screen keeps them all laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class, qualifiers = "w400dp-h3000dp")
public class DailyTimelineTest {
    /**
     * The savings screen's daily tab shows yesterday's traffic of two apps as app rows with the
     * gaps and the savings and roaming changes between them, newest first; tapping an app row
     * opens that app's details on that day.
     */
    @Test
    public void dayOfTwoAppsInTimeOrder() {
        TimelineHistory history = new TimelineHistory();
        history.writeDay(40000, 100000);
        Intent intent = new Intent(history.app, SavingDetailActivity.class).putExtra("tab.index", 0);
        SavingDetailActivity activity = Robolectric.buildActivity(SavingDetailActivity.class, intent).setup().get();
        history.settle();

        MixedTimeline timeline = (MixedTimeline) activity.findViewById(R.id.v2_card_mixed_timeline);
        // Group 0 is today; the day written is yesterday, group 1.
        TimelineBase.GroupData yesterday = timeline.getGroupData(1);
        assertEquals(history.day, yesterday.getTimeSpan().getStart());
        // Newest first: video's rows come before the maps rows, which are earlier in the day.
        assertEquals("APP_STANDALONE video, GAP, STATE_CHANGE, GAP, APP_STANDALONE maps, GAP, STATE_CHANGE, "
                + "APP_INSTALLATION", history.describe(yesterday));
        // 11 records of 40000 received + 5000 sent, and 60000 saved each
        View video = TimelineHistory.rowOf(timeline, yesterday.getSegment(0));
        assertEquals("video", text(video, R.id.v2_timeline_item_app_name));
        assertEquals("20 min", text(video, R.id.v2_timeline_item_app_duration));
        // 11 × 45000 = 495000 B / 1024 = 483KB used.
        assertEquals("483KB", text(video, R.id.v2_timeline_item_app_left_text));
        // 11 × 60000 = 660000 B / 1024 = 644.5, shown as 645KB saved.
        assertEquals("645KB", text(video, R.id.v2_timeline_item_app_right_text));
        assertEquals("No data used for 3 hours", text(TimelineHistory.rowOf(timeline, yesterday.getSegment(1)),
                R.id.v2_timeline_item_large_gap_details));
        assertEquals("Roaming is on", text(TimelineHistory.rowOf(timeline, yesterday.getSegment(2)),
                R.id.v2_timeline_item_state_change_title));
        View maps = TimelineHistory.rowOf(timeline, yesterday.getSegment(4));
        assertEquals("maps", text(maps, R.id.v2_timeline_item_app_name));
        assertEquals("703KB", text(maps, R.id.v2_timeline_item_app_left_text));
        assertEquals("Savings are on", text(TimelineHistory.rowOf(timeline, yesterday.getSegment(6)),
                R.id.v2_timeline_item_state_change_title));

        video.performClick();
        Intent next = shadowOf(history.app).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), next.getComponent().getClassName());
        // -3 and -1 are defaults no real extra equals, so a missing extra fails.
        assertEquals(history.video, next.getIntExtra(AppDetailsActivity.EXTRA_APP_ID, -3));
        assertEquals(history.day, next.getLongExtra(AppDetailsActivity.EXTRA_SPAN_START, -1));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
