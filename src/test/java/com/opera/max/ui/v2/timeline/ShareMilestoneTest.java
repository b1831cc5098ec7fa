package com.opera.max.ui.v2.timeline;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import com.drarino.safedata.R;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.web.TimelineWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static com.opera.max.ui.v2.timeline.DailyTimelineTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class, qualifiers = "w400dp-h3000dp")
public class ShareMilestoneTest {
    private TimelineHistory history;
    private ActivityController<SavingDetailActivity> controller;

    /**
     * Once 50 MB are saved, a day after the start, today's timeline opens with a card to share
     * it: "remind me later" hides it for a day, a tap shares the amount, and "don't show again"
     * ends the reminders.
     */
    @Test
    public void shareReminder() {
        history = new TimelineHistory();
        // 27 records saving 2.5 MB each: 64 MiB
        history.writeDay(500000, 3000000);
        // what the app's UI service does when it starts
        ShareReminderTracker.init(history.app);
        // The watcher must be running before settle, or no milestone is recorded.
        TimelineWatcher.getInstance(history.app).start();
        history.settle();
        // The card shows only a day after the start.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        Intent intent = new Intent(history.app, SavingDetailActivity.class).putExtra("tab.index", 0);
        controller = Robolectric.buildActivity(SavingDetailActivity.class, intent).setup();
        history.settle();

        View card = card();
        assertEquals("Saved more than 50MB", text(card, R.id.v2_timeline_item_event_title));
        menu(card, R.id.v2_menu_remind_me_later);
        // "remind me later" hides the card at once.
        assertEquals(null, card());

        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // A day later the hidden card is back.
        reopen();
        card().performClick();
        Intent chooser = shadowOf(history.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text names the milestone, 50 MB, not the 64 MiB actually saved.
        assertEquals("I saved 50 MB with SafeData.", share.getStringExtra(Intent.EXTRA_TEXT));

        // another 64 MiB: the 100 MB card comes a day after the share, not before
        history.writeDay(500000, 3000000);
        reopen();
        // 27 × 2.5 MB more is 135 MB in all, past 100 MB, yet no card within a day of the share.
        assertEquals(null, card());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        reopen();
        card = card();
        assertEquals("Saved more than 100MB", text(card, R.id.v2_timeline_item_event_title));
        menu(card, R.id.v2_menu_dont_show_again);
        assertEquals(null, card());
        // Three days on, still no card after "don't show again".
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        reopen();
        assertEquals(null, card());
        // The mute is stored in the app's preferences, so it outlasts this screen.
        assertTrue(history.app.getSharedPreferences("com.opera.max.tsmm", 0).getBoolean("mute", false));
    }

    /** The share card on top of today's group, or null. */
    private View card() {
        MixedTimeline timeline = (MixedTimeline) controller.get().findViewById(R.id.v2_card_mixed_timeline);
        TimelineBase.GroupData today = timeline.getGroupData(0);
        for (int i = 0; i < today.getSegmentCount(); i++) {
            // A milestone is allowed only as the first segment of today.
            assertFalse(i > 0 && today.getSegment(i).isMilestone());
        }
        return today.getSegmentCount() > 0 && today.getSegment(0).isMilestone()
                ? TimelineHistory.rowOf(timeline, today.getSegment(0)) : null;
    }

    private void menu(View card, int item) {
        card.findViewById(R.id.v2_timeline_item_event_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener the app set, as tapping the menu item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        history.settle();
    }

    /** The user leaves the screen and comes back. */
    private void reopen() {
        // The same activity is stopped and resumed, so it reloads the timeline without being
        // rebuilt.
        controller.pause().stop().restart().start().resume();
        history.settle();
    }
}
