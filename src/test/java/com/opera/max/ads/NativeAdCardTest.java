package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.boost.MeterType;
import com.opera.max.profile.ServerUrls;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v6.cards.DrarinoAdCard;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.TestDevice;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeAdCardTest {
    /**
     * Ads mode "own network": the boost's ad request goes to the house ad server for the
     * configured slot; the result screen then shows the ad on its card, reports the impression
     * to the ad's tracker, and a click opens the ad's page and reports the click.
     */
    @Test
    public void houseAdShownOnResultCardAndReported() throws Exception {
        Context app = TestDevice.app();
        // A mobile connection, matching the meter the result screen is started for below.
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
        AdServer server = new AdServer("{\"slot-7\": {\"title\": \"Title of slot-7\", \"advertisement\": \"Text of slot-7\"}}");
        app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("ads", server.url("/ads")).commit();
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        config.ads.mode = AdManager.MODE_DRARINO;
        // Set before loading, because the request takes its slot from the config.
        config.ads.drarino.placementId = "slot-7";

        Activity boostScreen = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.loadAd(boostScreen);
        // The ad must be loaded before the result screen builds its cards.
        TestDevice.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DrarinoAdProvider.getInstance().hasAd();
            }
        });

        // start only records the intent on the boost screen; the test builds the result screen
        // from that intent.
        ResultActivity.start(boostScreen, MeterType.MobileDataMeter, 1);
        Intent intent = shadowOf(boostScreen).getNextStartedActivity();
        Activity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        DrarinoAdCard card = find((ViewGroup) result.findViewById(R.id.v2_scroll_view));
        assertNotNull("no ad card", card);
        assertEquals("Title of slot-7", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("Text of slot-7", ((TextView) card.findViewById(R.id.text)).getText().toString());
        // Showing the card reports the impression; nextHit is the tracker path the server saw
        // first.
        assertEquals("/impr/slot-7", server.nextHit());

        // The dimmer view is the part of the card that takes the click.
        card.findViewById(R.id.dimmer).performClick();
        Intent page = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The landing page is on the same stub server, so its URL is compared with server.url.
        assertEquals(server.url("/landing/slot-7"), page.getDataString());
        assertEquals("/clk/slot-7", server.nextHit());
        server.stop();
    }

    /**
     * Finds the first visible ad card among the direct children only; returns null if there is
     * none, and the caller's assert reports that as "no ad card".
     */
    private static DrarinoAdCard find(ViewGroup cards) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (card instanceof DrarinoAdCard && card.getVisibility() == View.VISIBLE) {
                return (DrarinoAdCard) card;
            }
        }
        return null;
    }
}
