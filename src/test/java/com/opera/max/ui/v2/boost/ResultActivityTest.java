package com.opera.max.ui.v2.boost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class ResultActivityTest {
    /**
     * The result screen of a mobile boost: the headline is what the apps saved in the period the
     * boost ended (received 1 MB of what was 3 MB), then the cards the selector picks, at most
     * the configured number, shown once the intro has played.
     */
    @Test
    public void headlineFromTheMetersFiguresThenTheCards() {
        BoostDevice.install("com.example.video", 10123, "Video");
        Context context = BoostDevice.start();
        BoostDevice.mobile();
        WebUsageManager usage = WebUsageManager.getInstance(context);
        // 1 MB received of 3 MB original: 2 MB saved by one app, which gives "2MB saved" and "in 1
        // app" below.
        usage.recordUsage("com.example.video", 1024 * 1024, 3 * 1024 * 1024, 0);
        BoostDevice.boost(MeterManager.getInstance().getMobileDataMeter());

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Started from a plain activity so the intent it sends can be read back from that
        // activity's shadow.
        ResultActivity.start(caller, MeterType.MobileDataMeter, 1);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        AppCompatActivity screen = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // Two seconds let the intro play; without them the card list is not yet shown.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals("2MB saved", text(screen, R.id.v2_boost_top_label));
        assertEquals("in 1 app", text(screen, R.id.v2_boost_bottom_label));
        assertEquals(screen.getString(R.string.v2_apps_boosted), screen.getSupportActionBar().getTitle());
        // The intro (check mark, labels, then the header's spring collapse) reveals the cards.
        ViewGroup cardList = (ViewGroup) screen.findViewById(R.id.v2_scroll_view);
        assertEquals(View.VISIBLE, cardList.getVisibility());
        int cards = cardList.getChildCount();
        // The selector decides how many cards there are, so only the range is fixed: at least one,
        // at most the configured maximum.
        assertTrue("cards: " + cards, cards >= 1 && cards <= VpnConfigManager.getInstance().getConfig().getMaxCards());
    }

    /**
     * Shared by the other boost tests to read a label's text.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
