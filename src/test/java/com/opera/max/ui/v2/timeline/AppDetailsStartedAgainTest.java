package com.opera.max.ui.v2.timeline;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.AppDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.opera.max.ui.v2.timeline.DailyTimelineTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app details screen, started again for another app while it runs (its own class: the app's state is per process). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class, qualifiers = "w400dp-h3000dp")
public class AppDetailsStartedAgainTest {
    /** The running screen takes the new app: its name, and its usage on the day's timeline. */
    @Test
    public void detailsStartedAgainShowTheOtherApp() {
        TimelineHistory history = new TimelineHistory();
        history.writeDay(40000, 100000);
        AppDetailsActivity.start(history.app, TimelineDataMode.Mobile, history.maps, history.day, true);
        ActivityController<AppDetailsActivity> controller = Robolectric.buildActivity(AppDetailsActivity.class,
                shadowOf(history.app).getNextStartedActivity()).setup();
        history.settle();

        AppDetailsActivity.start(history.app, TimelineDataMode.Mobile, history.video, history.day, true);
        controller.newIntent(shadowOf(history.app).getNextStartedActivity());
        history.settle();

        AppDetailsActivity activity = controller.get();
        assertEquals("video", text(activity.getWindow().getDecorView(), R.id.v2_app_details_title));
        TimelineBase daily = (TimelineBase) activity.findViewById(R.id.v2_card_app_daily_timeline);
        assertEquals("APP_STANDALONE video, GAP, STATE_CHANGE, GAP, STATE_CHANGE, APP_INSTALLATION",
                history.describe(daily.getGroupData(0)));
    }
}
