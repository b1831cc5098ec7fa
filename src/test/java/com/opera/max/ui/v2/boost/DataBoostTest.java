package com.opera.max.ui.v2.boost;

import android.content.Intent;
import android.widget.TextView;

import com.opera.max.boost.BoostController;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.MainActivity;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class DataBoostTest {
    /**
     * The data boost in the header of the main screen (BaseTabActivity sets it up for the mobile
     * meter): a tap squeezes the button, the dial sweeps to full, the meter is boosted and the
     * result screen opens for the mobile meter. Its level then steps down as the hours pass.
     */
    @Test
    public void tapSweepsTheDialAndOpensTheResult() {
        BoostDevice.start();
        BoostDevice.mobile();
        BoostController meter = MeterManager.getInstance().getMobileDataMeter();
        assertFalse(meter.isBoosting());

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ExtendDataBoostButtonArea area = (ExtendDataBoostButtonArea) screen.findViewById(R.id.v2_boost_button_area);
        // Before any boost the dial stands at 0 and all apps read as optimal.
        assertEquals(0, area.getUiUrgencyLevel());
        assertEquals(screen.getString(R.string.v2_all_apps_optimal),
                ((TextView) area.findViewById(R.id.v2_boost_message_primary)).getText().toString());

        // Clears the starts left from setup, so the next start read is the boost's.
        shadowOf(screen).clearNextStartedActivities();
        assertTrue(area.findViewById(R.id.v2_boost_button).performClick());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // After 100 ms the sweep is still running: no result screen yet.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertEquals(screen.getString(R.string.v2_boosting),
                ((TextView) area.findViewById(R.id.v2_boost_message_primary)).getText().toString());
        // Three seconds cover the whole sweep and the opening of the result screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(100, area.getUiUrgencyLevel());
        assertTrue(meter.isBoosting());
        assertEquals(100, meter.getLevel());
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(MeterType.MobileDataMeter, MeterType.fromIntent(result, null));

        // The level falls with time since the boost: 7 h gives 65, 13 h gives 25, 24 h gives 0.
        ShadowSystemClock.advanceBy(7, TimeUnit.HOURS);
        assertEquals(65, meter.getLevel());
        ShadowSystemClock.advanceBy(6, TimeUnit.HOURS);
        assertEquals(25, meter.getLevel());
        ShadowSystemClock.advanceBy(11, TimeUnit.HOURS);
        assertEquals(0, meter.getLevel());
    }
}
