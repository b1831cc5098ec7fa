package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.profile.ServerUrls;
import com.opera.max.ui.v6.cards.DrarinoAdCard;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    /** Ads off, or the house network's type switched off in "all networks": no house request. */
    @Test
    public void noHouseRequestWhenAdsOffOrHouseTypeOff() throws Exception {
        // Each test brings up its own server and points the "ads" preference at it.
        AdServer server = start();
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Mode NONE blocks the request even with house type 3; the second load has ads active but
        // type 0.
        config.ads.mode = AdManager.MODE_NONE;
        config.ads.drarino.type = 3;
        AdManager.loadAd(activity);
        config.ads.mode = AdManager.MODE_ACTIVE;
        config.ads.drarino.type = 0;
        AdManager.loadAd(activity);
        shadowOf(getMainLooper()).idle();
        // Waits up to 2 s for a request from either load; none may arrive.
        assertNull(server.requests.poll(2, TimeUnit.SECONDS));
        server.stop();
    }

    /** A house ad expires a minute after it loaded: then the card neither scores nor shows. */
    @Test
    public void expiredAdNeitherScoresNorShows() throws Exception {
        AdServer server = start();
        // A mobile connection, matching the MobileDataMeter the score is taken for.
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        config.ads.mode = AdManager.MODE_DRARINO;
        config.ads.drarino.type = 3;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.loadAd(activity);
        TestDevice.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DrarinoAdProvider.getInstance().hasAd();
            }
        });
        assertTrue(DrarinoAdCard.CARD_DEFINITION.getScore(activity, MeterType.MobileDataMeter) > 0);

        // One minute on the main looper's clock is enough to expire the ad.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertFalse(DrarinoAdProvider.getInstance().hasAd());
        assertEquals(0f, DrarinoAdCard.CARD_DEFINITION.getScore(activity, MeterType.MobileDataMeter), 0f);
        // A card built after expiry starts out GONE.
        assertEquals(View.GONE, new DrarinoAdCard(activity).getVisibility());
        server.stop();
    }

    private static AdServer start() throws Exception {
        Context app = TestDevice.app();
        AdServer server = new AdServer("{\"BXB_NATIVE_ID\": {\"title\": \"House ad\", \"advertisement\": \"Its text\"}}");
        app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("ads", server.url("/ads")).commit();
        return server;
    }
}
