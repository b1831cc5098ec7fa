package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.opera.max.boost.BoostController;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class ResultHeadlineTest {
    private WebUsageManager usage;

    /** Boosts the meter and returns the headline of the period the boost ended. */
    private ResultActivity.ResultInfo boost(Context context, BoostController meter) {
        BoostDevice.boost(meter);
        // The headline is built straight from the meter, with no screen.
        return ResultActivity.buildResult(context, meter);
    }

    /**
     * The headline falls back from data saved to apps boosted (under 1 MB saved) to data used
     * (nothing saved, counting every app that used data); a meter that was full before the
     * boost reads "all apps optimal" whatever the figures. The ad-block result has its own text.
     */
    @Test
    public void headlineFallsBackByTheFigures() {
        BoostDevice.install("com.example.video", 10123, "Video");
        BoostDevice.install("com.example.maps", 10124, "Maps");
        Context context = BoostDevice.start();
        usage = WebUsageManager.getInstance(context);
        BoostController wifiMeter = MeterManager.getInstance().getWifiDataMeter();
        BoostController mobileMeter = MeterManager.getInstance().getMobileDataMeter();

        BoostDevice.wifi("HomeNet", 1);
        // 5000 and 3000 bytes with equal originals: nothing saved, so the headline is data used,
        // 8000 bytes in two apps, shown as 8KB.
        usage.recordUsage("com.example.video", 5000, 5000, 0);
        usage.recordUsage("com.example.maps", 3000, 3000, 0);
        ResultActivity.ResultInfo used = boost(context, wifiMeter);
        assertEquals(ResultActivity.ResultType.DataUsed, used.type);
        assertEquals(context.getString(R.string.v2_running_at_peak_efficiency), used.title.toString());
        assertEquals("8KB used\nin 2 apps", used.subtitle.toString());

        // 3 MB of original traffic would read as saved, but the meter was filled by the boost
        // above, so the result is AllAppsOptimal whatever the figures.
        usage.recordUsage("com.example.video", 100 * 1024, 3 * 1024 * 1024, 0);
        ResultActivity.ResultInfo full = boost(context, wifiMeter);
        assertEquals(ResultActivity.ResultType.AllAppsOptimal, full.type);
        assertEquals(context.getString(R.string.v2_all_apps_optimal), full.title.toString());

        // Mobile uses a meter not boosted yet, so it is not full.
        BoostDevice.mobile();
        // 600 KB saved, under 1 MB, so the headline falls back to apps boosted; the maps app saves
        // nothing and is not counted.
        usage.recordUsage("com.example.video", 100 * 1024, 700 * 1024, 0);
        usage.recordUsage("com.example.maps", 2000, 2000, 0);
        ResultActivity.ResultInfo boosted = boost(context, mobileMeter);
        assertEquals(ResultActivity.ResultType.AppsBoosted, boosted.type);
        assertEquals("1 app boosted", boosted.title.toString());
        // The apps-boosted headline has no subtitle.
        assertNull(boosted.subtitle);

        Intent intent = new Intent(context, ResultActivity.class);
        // The ad-block result needs only the meter type on the intent; no boost is run.
        MeterType.AdBlockMeter.attachTo(intent);
        AppCompatActivity adBlock = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertEquals(adBlock.getString(R.string.v2_adblock_boost_result_msg),
                ResultActivityTest.text(adBlock, R.id.v2_boost_top_label));
        // The ad-block result leaves the bottom label empty.
        assertEquals("", ResultActivityTest.text(adBlock, R.id.v2_boost_bottom_label));
        assertEquals(adBlock.getString(R.string.v2_adblock_boost_result_title), adBlock.getSupportActionBar().getTitle());
    }
}
