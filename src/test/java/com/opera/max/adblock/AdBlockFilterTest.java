package com.opera.max.adblock;

import android.content.Context;

import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdBlockFilterTest {
    /**
     * When the VPN engine starts, ad blocking has no filter list yet: it asks the rule server
     * named in the config, stores the list and hands its rules and tag to the engine. A later
     * check of a list with the same md5 fetches only the description.
     */
    @Test
    public void engineStartFetchesFiltersAndUnchangedListIsNotFetchedAgain() throws Exception {
        Context app = TestDevice.app();
        // The first argument is the list's time; getUpdateTime must equal it parsed as yyyy-MM-dd
        // HH:mm:ss in the default time zone.
        RuleServer server = new RuleServer("2026-12-01 08:30:00", Arrays.asList("||ads.example^", "##.banner"));
        VpnConfigManager.getInstance().getConfig().adb.cfgUrl = server.url("/adb.cfg");

        // The fetch runs in the background; the loop runs the main looper until the engine gets
        // its tag, and fails after 10 s.
        AdBlockManager.getInstance().init(app, ShadowAdBlockEngine.callback());
        long end = System.currentTimeMillis() + 10000;
        // The tag carries the date part of the list's time as "ver=".
        while (!ShadowAdBlockEngine.calls.contains("onSetTag: [ver=2026-12-01]")) {
            assertTrue("timed out: " + ShadowAdBlockEngine.calls, System.currentTimeMillis() < end);
            ShadowPausedLooper main = Shadow.extract(getMainLooper());
            main.poll(100);
            main.idle();
        }
        assertTrue(ShadowAdBlockEngine.calls.toString(),
                ShadowAdBlockEngine.calls.contains("onCollection: [[||ads.example^, ##.banner]]"));
        // These polls do not wait; paths arrive in request order, the config first and then the
        // list.
        assertEquals("/adb.cfg", server.paths.poll());
        assertEquals("/rules.bin", server.paths.poll());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 08:30:00").getTime(),
                AdBlockManager.getInstance().getUpdateTime());

        // The config request must arrive within 10 s. After another second of looper work, no list
        // request has followed.
        AdBlockManager.getInstance().checkForUpdates();
        assertEquals("/adb.cfg", server.paths.poll(10, TimeUnit.SECONDS));
        ShadowPausedLooper main = Shadow.extract(getMainLooper());
        main.poll(1000);
        main.idle();
        assertNull(server.paths.poll());
        server.stop();
    }
}
