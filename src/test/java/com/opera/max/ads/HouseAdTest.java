package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;

import com.opera.max.profile.ServerUrls;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.TestDevice;
import com.drarino.ad.client.AdMaterial;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {
    /**
     * Ads mode "all networks": the group asks the house ad server too. Its request carries the
     * house network's slot from the config, the device and the app; the first ready ad becomes
     * the house provider's item (the one the own-network card shows) and is cached for its slot.
     */
    @Test
    public void groupRequestsHouseAdForConfiguredSlotAndCachesIt() throws Exception {
        Context app = TestDevice.app();
        // The server's catalogue maps a slot id to the ad's title and text.
        AdServer server = new AdServer("{\"slot-9\": {\"title\": \"Title of slot-9\", \"advertisement\": \"Text of slot-9\"}}");
        app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("ads", server.url("/ads")).commit();
        // Set before loading, because the request takes its slot from the config.
        VpnConfigManager.getInstance().getConfig().ads.drarino.placementId = "slot-9";

        AdManager.loadAd(Robolectric.buildActivity(Activity.class).setup().get());
        TestDevice.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HouseAdProvider.getInstance().isCurrentValid();
            }
        });

        // No wait is needed: the request was recorded before the ad became valid.
        JSONObject request = server.requests.poll();
        assertEquals("slot-9", request.getJSONArray("adslots").getJSONObject(0).getString("id"));
        // The request carries exactly one slot.
        assertEquals(1, request.getJSONArray("adslots").length());
        assertEquals("com.drarino.safedata", request.getJSONObject("device").getString("app_package_name"));
        assertEquals("true", server.headers.poll());
        AdMaterial ad = (AdMaterial) HouseAdProvider.getInstance().getItem().getNativeAd();
        assertEquals("Title of slot-9", ad.getTitle());
        assertTrue(DrarinoAdProvider.getInstance().hasAd());

        String cached = null;
        // One directory per cached slot, each with an ad.json. The loop keeps the last file read,
        // which is slot-9's because only one slot was loaded.
        for (File slot : new File(app.getCacheDir(), "drarino_ad_cache").listFiles()) {
            cached = new String(Files.readAllBytes(new File(slot, "ad.json").toPath()), "UTF-8");
        }
        assertEquals("slot-9", new JSONObject(cached).getString("adslot_id"));
        server.stop();
    }
}
