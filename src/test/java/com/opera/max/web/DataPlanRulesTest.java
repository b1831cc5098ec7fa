package com.opera.max.web;

import android.content.Context;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.util.TimeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class DataPlanRulesTest {

    /**
     * A reading taken before the billing day began belongs to the last period: what the counters
     * grew since then is not charged to this one. The next billing falls on the billing day of the
     * next month (its last day when that month is shorter).
     */
    @Test
    public void trafficFromBeforeTheBillingDayIsNotChargedAndTheNextBillingIsAMonthOn() throws Exception {
        Calendar midnight = TimeRange.midnightCalendar();
        int today = midnight.get(Calendar.DAY_OF_MONTH);
        // Billing day is today and the reading is one minute before midnight, so it belongs to the
        // last period and nothing is charged.
        Context context = DataPlanTest.device(today, midnight.getTimeInMillis() - 60000);
        CobrandingManager.init(context);
        WebUsageManager.getInstance(context);
        assertEquals(0, TrafficAdjuster.getInstance(context).getRxDelta());
        assertEquals(0, TrafficAdjuster.getInstance(context).getTxDelta());

        // On the billing day itself the period has just begun: the next one is a month on.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(DataPlanManager.getInstance(context).nextBillingTime());
        // The day is set to 1 before adding a month so that getActualMaximum measures the target
        // month. For example, billing day 31 before April gives April 30.
        Calendar expected = (Calendar) midnight.clone();
        expected.set(Calendar.DAY_OF_MONTH, 1);
        expected.add(Calendar.MONTH, 1);
        expected.set(Calendar.DAY_OF_MONTH, Math.min(today, expected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        assertEquals(expected.getTimeInMillis(), next.getTimeInMillis());
    }
}
