package com.opera.max.ui.v2.cards;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.adblock.RuleServer;
import com.opera.max.adblock.ShadowAdBlockEngine;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.sms.SmsTestDevice;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.ui.v6.AdBlockActivity;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.ui.v6.cards.AdBlockUpgradeCard;
import com.opera.max.ui.v6.cards.BlockStealthyAppsCard;
import com.opera.max.ui.v6.cards.BoostAdBlockAppsCard;
import com.opera.max.ui.v6.cards.BoostSavingAppsCard;
import com.opera.max.ui.v6.cards.RechargeCard;
import com.opera.max.ui.v6.cards.RecommendADBlockCard;
import com.opera.max.ui.v6.lockscreen.LockScreenManager;
import com.opera.max.ui.v6.trafficsell.SellMainActivity;
import com.opera.max.util.TimeRange;
import com.opera.max.vpn.VpnConfigManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The VPN's native library is present (the build's stand-in, stubs/native), as on a device that saves data.
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class FeatureCardsTest {
    /**
     * An app uses mobile data while the meter is empty and ad blocking is off: tapping the lock
     * screen card for it opens the result screen with the app in the savings boost card (with its
     * average savings) and the stealthy apps card on top; the next lock screen card lists it for
     * ad blocking. The ad block and stealthy apps cards open their screens, and a plan nearly used
     * up brings the recharge card, which opens the shop.
     */
    @Test
    public void featureCardsShowTheirAppsAndOpenTheirScreens() {
        // The SMS setup comes first; the balance inquiry below relies on it.
        Application app = SmsTestDevice.setUp();
        CardsDevice.start();
        CardsDevice.install("com.example.video", 10102, "Video");
        // An average saving of 0.4 appears in the row as "Saves 40%".
        Map<String, Object> stats = Collections.<String, Object>singletonMap("avg_savings",
                Arrays.asList(new AvgSavingsManager.AppSavings("com.example.video", 0.4f)));
        AvgSavingsManager.getInstance(app).saveStats(stats);
        // The meters start before the traffic is stamped one second past now.
        MeterManager.getInstance().startAll();
        // The app's traffic comes in after the meters started, so it counts as running since then.
        CardsDevice.traffic(CardsDevice.id("com.example.video"), TimeRange.now() + 1000, CardsDevice.MB, 3 * CardsDevice.MB);

        // The screen turns on: the lock screen shows its first card with something to say.
        LockScreenManager.getInstance().showNextCard();
        // The card's tap starts the result screen; open() reads that intent back.
        tapLockScreenCard(app);
        ResultActivity result = CardsDevice.open(ResultActivity.class);
        // null if the selector did not pick the card; the next line then fails.
        View saving = CardsDevice.card(result, BoostSavingAppsCard.class);
        assertEquals("Boost savings in these apps", CardsDevice.text(saving, R.id.v6_card_boost_title));
        ListView list = (ListView) saving.findViewById(R.id.v6_boost_list);
        // Row 0 is built through the adapter, so no layout pass is needed.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Video", CardsDevice.text(row, R.id.app_name));
        assertEquals("Saves 40%", CardsDevice.text(row, R.id.result));
        Intent opened = CardsDevice.tap(CardsDevice.card(result, BlockStealthyAppsCard.class).findViewById(R.id.v2_card_base_overlay));
        assertEquals(BlockAppsActivity.class.getName(), opened.getComponent().getClassName());
        // The mode extra must be 3; -1 marks it as absent.
        assertEquals(3, opened.getIntExtra("com.opera.max.ui.v6.BlockAppsActivity.mode", -1));
        opened = CardsDevice.tap(CardsDevice.card(result, RecommendADBlockCard.class).findViewById(R.id.v2_card_base_overlay));
        assertEquals(AdBlockActivity.class.getName(), opened.getComponent().getClassName());

        // The next card the lock screen shows is the ad-block one for the same app.
        LockScreenManager.getInstance().showNextCard();
        tapLockScreenCard(app);
        View adBlock = CardsDevice.card(CardsDevice.open(ResultActivity.class), BoostAdBlockAppsCard.class);
        assertEquals("Block ads in these apps", CardsDevice.text(adBlock, R.id.v6_card_boost_title));
        list = (ListView) adBlock.findViewById(R.id.v6_boost_list);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Video", CardsDevice.text(row, R.id.app_name));
        // The ad-block list hides the savings figure that the saving card shows.
        assertEquals(View.GONE, row.findViewById(R.id.result).getVisibility());

        // The operator answers the balance inquiry: 1.00GB in all, 1000.00MB used, 24.00MB left.
        TrafficManager.getInstance().refreshQuery(0);
        // The query is active before the reply arrives.
        TrafficManager.getInstance().setActive(0, true);
        shadowOf(getMainLooper()).idle();
        app.sendBroadcast(SmsTestDevice.smsReceived("10086", "\u60a8\u672c\u6708\u5957\u9910\u5185\u6d41\u91cf"
                + "\u51711.00GB\uff0c\u5df2\u75281000.00MB\uff0c\u5269\u4f5924.00MB\u3002"));
        shadowOf(getMainLooper()).idle();
        // Overlays are allowed before the result screen is built for the recharge card.
        ShadowSettings.setCanDrawOverlays(true);
        View recharge = CardsDevice.card(CardsDevice.result(MeterType.MobileDataMeter), RechargeCard.class);
        // The 24.00MB left in the reply shows as "Left: 24 MB".
        assertEquals("Left: 24 MB", CardsDevice.text(recharge, R.id.v2_card_title));
        opened = CardsDevice.tap(recharge.findViewById(R.id.v2_card_base_overlay));
        assertEquals(SellMainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Ad blocking fetches a rule list dated 5 March 2024: the ad-block result screen shows the
     * upgrade card telling of the update, without a button; once seen, the next result screen
     * calls the rules up to date.
     */
    @Test
    @Config(shadows = ShadowAdBlockEngine.class)
    public void rulesUpdateBringsAdBlockUpgradeCard() throws Exception {
        Application app = CardsDevice.start();
        // The rule list's timestamp comes back as the compact stamp in the card message.
        RuleServer server = new RuleServer("2024-03-05 08:30:00", Arrays.asList("||ads.example^"));
        // The config URL must point at the local server before init starts the fetch.
        VpnConfigManager.getInstance().getConfig().adb.cfgUrl = server.url("/adb.cfg");
        AdBlockManager.getInstance().init(app, ShadowAdBlockEngine.callback());
        shadowOf(getMainLooper()).idle();
        // The looper idle above lets the fetch finish; both result screens below open with the
        // server stopped.
        server.stop();

        View card = CardsDevice.card(CardsDevice.result(MeterType.AdBlockMeter), AdBlockUpgradeCard.class);
        assertEquals("Ad block updated", CardsDevice.text(card, R.id.v2_card_title));
        assertEquals("Ad block rules updated (20240305)", CardsDevice.text(card, R.id.v2_card_message));
        // The update card keeps its layout but shows no button.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.v2_card_primary_button).getVisibility());
        // The first screen marked the update as seen, so the second reads "up to date".
        card = CardsDevice.card(CardsDevice.result(MeterType.AdBlockMeter), AdBlockUpgradeCard.class);
        assertEquals("Ad block up to date", CardsDevice.text(card, R.id.v2_card_title));
    }

    /** Taps the card that the lock screen manager put in its window. */
    private static void tapLockScreenCard(Application app) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The lock screen card is taken to be the window added last.
        ViewGroup window = (ViewGroup) windows.getViews().get(windows.getViews().size() - 1);
        // The card's root sits in the window's first child.
        window.getChildAt(0).findViewById(R.id.card_root).performClick();
    }
}
