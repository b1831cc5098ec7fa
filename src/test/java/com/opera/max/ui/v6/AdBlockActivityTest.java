package com.opera.max.ui.v6;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.adblock.ShadowAdBlockEngine;
import com.opera.max.core.UserSettings;
import com.opera.max.counters.state.VpnController;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.AppIntents;
import com.opera.max.web.TestDevice;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdBlockEngine.class)
public class AdBlockActivityTest {
    /**
     * Opened from the notification's intent (turn blocking on), with one blocked ad request the
     * engine reported for the News app: blocking is switched on in the engine, the counts and the
     * app's row show the block, and unticking the app lets its ads through: the choice is saved
     * and the engine gets the apps to leave alone.
     */
    @Test
    public void notificationIntentTurnsBlockingOnShowsCountsAndLetsAnAppThrough() {
        Context app = TestDevice.app();
        TestDevice.install("com.example.news", 10123, "News");
        // The rule server: a closed port on this machine, so no filter list is fetched.
        VpnConfigManager.getInstance().getConfig().adb.cfgUrl = "http://127.0.0.1:9/adb.cfg";
        AdBlockManager.getInstance().init(app, ShadowAdBlockEngine.callback());
        // Lets the work that init posted on the main looper run, including work delayed up to a
        // second, before the block is reported.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Reports a block for uid 10123, the News app installed above; the idle then delivers it
        // on the main looper.
        VpnController.postUidAction(10123, 2);
        shadowOf(getMainLooper()).idle();

        Activity screen = Robolectric.buildActivity(AdBlockActivity.class, AppIntents.buildAdBlockIntent(app))
                .setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(((CompoundButton) screen.findViewById(R.id.ad_block_switch)).isChecked());
        // The engine's last switch call is the one the screen made on opening from this intent.
        assertEquals(Integer.valueOf(2), last(ShadowAdBlockEngine.switches));
        assertEquals("1", text(screen.findViewById(R.id.ad_block_today_count)));
        assertEquals("1", text(screen.findViewById(R.id.ad_block_total_count)));
        ListView apps = (ListView) screen.findViewById(R.id.ad_block_app_list);
        // News is the only app with blocks, so its row is the first.
        View row = apps.getChildAt(0);
        assertEquals("News", text(row.findViewById(R.id.app_name)));
        assertEquals("1", text(row.findViewById(R.id.block_count)));
        CompoundButton blocked = (CompoundButton) row.findViewById(R.id.app_blocked);
        assertTrue(blocked.isChecked());

        // Unticking moves News to the white list, stored as package names each followed by a
        // comma, and sends the engine the uids to leave alone.
        blocked.performClick();
        assertFalse(AdBlockManager.getInstance().isAppBlocked("com.example.news"));
        assertEquals("com.example.news,", UserSettings.getInstance().getAdBlockWhiteList());
        assertEquals("onSetName: [10123]", last(ShadowAdBlockEngine.calls));
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
