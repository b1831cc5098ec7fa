package com.opera.max.ui.v6;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.adblock.RuleServer;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdBlockCheckUpdateTest {
    /**
     * A fresh install has never updated its list; "Check for updates" is the VPN config's first use
     * (its sync starts from the screen's thread), fetches the list from the rule server that the
     * stored VPN profile names, and the screen then shows the list's date.
     */
    @Test
    public void checkForUpdatesShowsTheListsDate() throws Exception {
        Context app = TestDevice.app();
        // Serves a list with one rule and the given date; its profile below names this server.
        RuleServer server = new RuleServer("2026-12-01 08:30:00", Arrays.asList("||ads.example^"));
        // The VPN config reads its profile from this preference, so its sync goes to the local
        // server.
        app.getSharedPreferences("profile_sync", Context.MODE_PRIVATE).edit().putString("com.opera.max.vpn.VpnConfig.json",
                server.generalProfile()).commit();
        Activity screen = Robolectric.buildActivity(AdBlockActivity.class).setup().get();
        final TextView updated = (TextView) screen.findViewById(R.id.ad_block_update_time);
        final String never = app.getString(R.string.v6_ad_block_never_updated);
        assertEquals(never, updated.getText().toString());

        screen.findViewById(R.id.ad_block_check_update).performClick();
        // The fetch finishes off the main thread; runUntil keeps running work until the text
        // leaves "never updated".
        TestDevice.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !updated.getText().toString().equals(never);
            }
        });
        // The expected text uses the device's date format, with the list's date parsed in the
        // default time zone.
        String date = DateFormat.getDateFormat(app).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 08:30:00"));
        assertEquals(app.getString(R.string.v6_ad_block_updated, date), updated.getText().toString());
        server.stop();
    }
}
