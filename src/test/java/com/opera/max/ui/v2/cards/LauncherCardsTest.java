package com.opera.max.ui.v2.cards;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.LauncherActivity;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
// The VPN's native library is present (the build's stand-in, stubs/native), so ad blocking can run.
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class LauncherCardsTest {
    /**
     * Three installed apps that save a lot on average fill the launcher card, best saver first; a
     * tile turns savings back on and launches its app, and see-all opens the launcher screen. On
     * the ad block result, the apps with blocked ads fill the ad block launcher, most blocked first.
     */
    @Test
    public void launcherTilesStartTheirApps() {
        Application app = CardsDevice.start();
        CardsDevice.install("com.example.maps", 10101, "Maps");
        CardsDevice.install("com.example.video", 10102, "Video");
        CardsDevice.install("com.example.news", 10103, "News");
        // The average savings fraction is shown as a percent, 0.6 as "60% savings"; sorted best
        // first this gives Video (0.6), Maps (0.3), News (0.2).
        Map<String, Object> stats = Collections.<String, Object>singletonMap("avg_savings", Arrays.asList(
                new AvgSavingsManager.AppSavings("com.example.maps", 0.3f),
                new AvgSavingsManager.AppSavings("com.example.video", 0.6f),
                new AvgSavingsManager.AppSavings("com.example.news", 0.2f)));
        AvgSavingsManager.getInstance(app).saveStats(stats);
        // Direct mode on mobile means savings are off; tapping a tile is expected to turn them
        // back on, which is checked below.
        Settings2.getInstance(app).setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, true);
        // With the overlay permission granted, the float window card is not asked for and does not
        // compete for the screen's places.
        ShadowSettings.setCanDrawOverlays(true);
        MeterManager.getInstance().startAll();
        ResultActivity result = CardsDevice.result(MeterType.MobileDataMeter);

        LauncherCard launcher = CardsDevice.card(result, LauncherCard.class);
        GridView grid = (GridView) launcher.findViewById(R.id.v2_grid);
        assertEquals(3, grid.getAdapter().getCount());
        // The tile is built straight from the adapter, so no layout pass of the grid is needed.
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Video", CardsDevice.text(first, R.id.v2_widget_item_app_name));
        assertEquals("60% savings", CardsDevice.text(first, R.id.v2_widget_item_savings));
        grid.performItemClick(first, 0, 0);
        Intent launched = CardsDevice.started();
        assertEquals("com.example.video", launched.getComponent().getPackageName());
        assertFalse(Settings2.getInstance(app).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        launcher.findViewById(R.id.v2_button_see_more).performClick();
        assertEquals(LauncherActivity.class.getName(), CardsDevice.started().getComponent().getClassName());

        AdBlockManager.getInstance().setEnabled(true);
        // The uids are the ones given at install: 10101 is Maps with 4 ads and 10103 is News with
        // 9. Video has none and is left out, so two tiles remain, News first.
        AdBlockManager.getInstance().recordBlocked(10101, 4);
        AdBlockManager.getInstance().recordBlocked(10103, 9);
        ADBlockLauncherCard adLauncher = CardsDevice.card(CardsDevice.result(MeterType.AdBlockMeter), ADBlockLauncherCard.class);
        grid = (GridView) adLauncher.findViewById(R.id.v2_grid);
        assertEquals(2, grid.getAdapter().getCount());
        first = grid.getAdapter().getView(0, null, grid);
        assertEquals("News", CardsDevice.text(first, R.id.v2_widget_item_app_name));
        assertEquals("9 ads blocked", CardsDevice.text(first, R.id.v2_widget_item_savings));
        grid.performItemClick(first, 0, 0);
        assertEquals("com.example.news", CardsDevice.started().getComponent().getPackageName());
    }
}
