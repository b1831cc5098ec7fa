package com.opera.max.ui.v2.cards;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.AllTimeFragment;
import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v2.AppUsageFragment2;
import com.opera.max.ui.v2.AppsUsageActivity;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class SavingsCardsTest {
    /**
     * A boost after one app saved 3 MB (1 MB received of 4 MB) today: the result screen lists the
     * app among the boosted apps and cheers it, and the cards go to its details, the share dialog
     * and the savings screen, whose summary shows the day's use and savings and cycles its view on
     * taps. A second boost right after finds nothing to do and brings the top savers card.
     */
    @Test
    public void boostResultShowsSavingsCards() {
        CardsDevice.start();
        CardsDevice.install("com.example.video", 10102, "Video");
        int video = CardsDevice.id("com.example.video");
        // 1 MB received of 4 MB means 3 MB saved. This gives the "3MB" savings, the "1MB" use and
        // 75% (3 of 4) in the summary.
        CardsDevice.traffic(video, CardsDevice.earlierToday(), CardsDevice.MB, 4 * CardsDevice.MB);
        // With the overlay permission granted its card stays away, so six places hold every card here.
        ShadowSettings.setCanDrawOverlays(true);
        MeterManager.getInstance().startAll();
        // The boost runs before the result screen opens, so that screen shows the boosted apps
        // card.
        MeterManager.getInstance().getMobileDataMeter().startBoost();
        ResultActivity result = CardsDevice.result(MeterType.MobileDataMeter);

        BoostedAppsCard boosted = CardsDevice.card(result, BoostedAppsCard.class);
        assertEquals("Savings", CardsDevice.text(boosted, R.id.v2_top_savers_header));
        ListView list = (ListView) boosted.findViewById(R.id.v2_top_savers_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Video", CardsDevice.text(row, R.id.v2_item_app_name));
        assertEquals("3MB", CardsDevice.text(row, R.id.v2_item_savings));
        list.performItemClick(row, 0, 0);
        assertEquals(video, CardsDevice.started().getIntExtra(AppDetailsActivity.EXTRA_APP_ID, -1));

        HurrayCard hurray = CardsDevice.card(result, HurrayCard.class);
        // The message holds a zero-width space before the amount, so the expected text must
        // include it.
        assertEquals("You saved \u200b3MB in Video", CardsDevice.text(hurray, R.id.v2_card_message));
        Intent details = CardsDevice.tap(hurray.findViewById(R.id.v2_card_base_overlay));
        assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(video, details.getIntExtra(AppDetailsActivity.EXTRA_APP_ID, -1));

        CardsDevice.tap(CardsDevice.card(result, ShareCard.class).findViewById(R.id.v2_card_base_overlay));
        assertNotNull(result.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT"));

        // Either timeline card may come up, the other one makes way; both open the savings screen.
        boolean small = false;
        boolean big = false;
        // Which timeline card comes up varies from screen to screen. The cap of 30 screens keeps
        // the loop finite, and the check after the loop fails if one kind never showed.
        for (int i = 0; i < 30 && !(small && big); i++) {
            // The first pass reuses the screen already open; later passes open new ones.
            ResultActivity screen = i == 0 ? result : CardsDevice.result(MeterType.MobileDataMeter);
            SeeTimelineCard timeline = CardsDevice.card(screen, SeeTimelineCard.class);
            SeeTimelineBigCard bigTimeline = CardsDevice.card(screen, SeeTimelineBigCard.class);
            // Exactly one of the two timeline cards is shown.
            assertTrue(timeline == null ^ bigTimeline == null);
            Intent opened;
            if (timeline != null) {
                small = true;
                assertEquals("See your mobile data timeline.", CardsDevice.text(timeline, R.id.v2_card_message));
                opened = CardsDevice.tap(timeline.findViewById(R.id.v2_card_base_overlay));
            } else {
                big = true;
                assertEquals("See how much mobile data each app used.",
                        CardsDevice.text(bigTimeline, R.id.v2_card_see_timeline_big_message));
                opened = CardsDevice.tap(bigTimeline.findViewById(R.id.v2_card_see_timeline_big_overlay));
            }
            assertEquals(SavingDetailActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(0, opened.getIntExtra("tab.index", -1));
            // The summary is checked once, from the intent of the pass that saw the second kind.
            if (small && big) {
                SavingDetailActivity savings = CardsDevice.open(SavingDetailActivity.class, opened);
                summaryShowsSavings(savings);
            }
        }
        assertTrue(small && big);

        // A second boost right away finds nothing to do: the top savers card takes the boosted
        // apps card's place and opens the top savings list.
        MeterManager.getInstance().getMobileDataMeter().startBoost();
        result = CardsDevice.result(MeterType.MobileDataMeter);
        assertNull(CardsDevice.card(result, BoostedAppsCard.class));
        TopSaversCard top = CardsDevice.card(result, TopSaversCard.class);
        list = (ListView) top.findViewById(R.id.v2_top_savers_list);
        // The savings from the first boost's traffic are still listed.
        assertEquals("3MB", CardsDevice.text(list.getAdapter().getView(0, null, list), R.id.v2_item_savings));
        AppsUsageActivity savers = CardsDevice.open(AppsUsageActivity.class,
                CardsDevice.tap(top.findViewById(R.id.v2_card_top_savers_overlay)));
        assertTrue(savers.getSupportFragmentManager().findFragmentById(R.id.v2_activity_toolbar_content)
                instanceof AppUsageFragment2);
    }

    /** The all-time summary, kept up to date by its CardDataBinder; each tap shows the next view. */
    private static void summaryShowsSavings(SavingDetailActivity savings) {
        View summary = null;
        // The savings screen holds several pages; the summary is taken from the all-time page.
        for (Fragment page : savings.getSupportFragmentManager().getFragments()) {
            if (page instanceof AllTimeFragment) {
                summary = page.getView().findViewById(R.id.v2_card_summary);
            }
        }
        // The start side shows the day's 1 MB use and the end side the 3 MB saved.
        assertEquals("1MB", CardsDevice.text(summary, R.id.v2_card_summary_start_usage_text_view));
        assertEquals("3MB", CardsDevice.text(summary, R.id.v2_card_summary_end_usage_text_view));
        assertEquals("savings", CardsDevice.text(summary, R.id.v2_card_summary_end_usage_legend_text_view));
        summary.findViewById(R.id.v2_overlay).performClick();
        // Moves the main looper on 300 ms so work the tap posted with a delay has run before the
        // text is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("foreground", CardsDevice.text(summary, R.id.v2_card_summary_start_usage_legend_text_view));
        summary.findViewById(R.id.v2_overlay).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // 3 MB saved of 4 MB is 75%.
        assertEquals("75%", CardsDevice.text(summary, R.id.v2_card_summary_end_usage_text_view));
    }
}
