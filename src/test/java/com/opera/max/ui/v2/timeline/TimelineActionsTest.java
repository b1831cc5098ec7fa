package com.opera.max.ui.v2.timeline;

import android.content.Intent;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.AvgSavingsActivity;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.IntroductionActivity;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.ui.v6.SavingDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class, qualifiers = "w400dp-h3000dp")
public class TimelineActionsTest {
    /**
     * On the day the timeline starts: the roaming change leads to the blocked apps, the average
     * savings item (shown once three installed apps save 30% or more) to its screen, and the
     * install item to the introduction.
     */
    @Test
    public void itemsThatAct() {
        TimelineHistory history = new TimelineHistory();
        history.writeDay(40000, 100000);
        List<AvgSavingsManager.AppSavings> savings = new ArrayList<>();
        // Exactly three apps, the last at exactly 0.3, which still counts as 30%.
        savings.add(new AvgSavingsManager.AppSavings("com.example.maps", 0.6f));
        savings.add(new AvgSavingsManager.AppSavings("com.example.video", 0.4f));
        savings.add(new AvgSavingsManager.AppSavings("com.example.news", 0.3f));
        Map<String, List<AvgSavingsManager.AppSavings>> stats = new HashMap<>();
        stats.put("avg_savings", savings);
        AvgSavingsManager.getInstance(history.app).saveStats(stats);
        Intent intent = new Intent(history.app, SavingDetailActivity.class).putExtra("tab.index", 0);
        SavingDetailActivity activity = Robolectric.buildActivity(SavingDetailActivity.class, intent).setup().get();
        history.settle();

        MixedTimeline timeline = (MixedTimeline) activity.findViewById(R.id.v2_card_mixed_timeline);
        // Group 1 is the day written; group 0 is today.
        TimelineBase.GroupData day = timeline.getGroupData(1);
        // The average savings item sits after the last state change and before the install item.
        assertEquals("APP_STANDALONE video, GAP, STATE_CHANGE, GAP, APP_STANDALONE maps, GAP, STATE_CHANGE, "
                + "AVG_SAVINGS, APP_INSTALLATION", history.describe(day));

        TimelineHistory.rowOf(timeline, day.getSegment(2)).performClick();
        Intent next = shadowOf(history.app).getNextStartedActivity();
        assertEquals(BlockAppsActivity.class.getName(), next.getComponent().getClassName());

        // 60% is the highest of the three, not their mean (about 43%).
        assertEquals("Average savings: 60%", DailyTimelineTest.text(TimelineHistory.rowOf(timeline, day.getSegment(7)),
                R.id.v2_timeline_item_avg_savings_title));
        TimelineHistory.rowOf(timeline, day.getSegment(7)).performClick();
        next = shadowOf(history.app).getNextStartedActivity();
        assertEquals(AvgSavingsActivity.class.getName(), next.getComponent().getClassName());
        // The savings screen is opened with do_not_scan set.
        assertTrue(next.getBooleanExtra("do_not_scan", false));

        TimelineHistory.rowOf(timeline, day.getSegment(8)).performClick();
        next = shadowOf(history.app).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
        // The install item opens the introduction with the "introduction" flag set.
        assertTrue(next.getBooleanExtra("introduction", false));
    }
}
