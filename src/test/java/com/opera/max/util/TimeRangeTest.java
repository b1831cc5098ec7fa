package com.opera.max.util;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimeRangeTest {
    /**
     * Captured when the test instance is built; setDefault is JVM-wide, so it is restored after
     * each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Months are Calendar's 0-based constants, read in the default zone at the time of the call,
     * so call it after setting the zone.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds; without it the current ones would leak into the
        // result.
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }

    /** Days and months in local time, across a month end and a daylight-saving change. */
    @Test
    public void daysAndMonthsInLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // 30 March 2025 has 23 hours there
        TimeRange day = TimeRange.dayRange(at(2025, Calendar.MARCH, 30, 15, 0));
        assertEquals(at(2025, Calendar.MARCH, 30, 0, 0), day.getStart());
        // Clocks skip from 2:00 to 3:00, so this day is 23 hours long.
        assertEquals(23 * 3600000L, day.getLength());
        assertTrue(day.contains(at(2025, Calendar.MARCH, 30, 23, 59)));
        assertFalse(day.contains(at(2025, Calendar.MARCH, 31, 0, 0)));
        // From 23:00 on the 29th to 01:00 on the 31st is only 25 hours, yet the dates are two
        // calendar days apart.
        assertEquals(2, TimeRange.daysBetween(at(2025, Calendar.MARCH, 29, 23, 0), at(2025, Calendar.MARCH, 31, 1, 0)));

        // 31 January plus one month is clamped to 28 February, since 2025 is not a leap year.
        assertEquals(at(2025, Calendar.FEBRUARY, 28, 10, 0), TimeRange.addMonths(at(2025, Calendar.JANUARY, 31, 10, 0), 1));
        assertEquals(at(2025, Calendar.MARCH, 1, 0, 0), TimeRange.startOfMonth(at(2025, Calendar.MARCH, 31, 12, 0)));
        // The day ends at the next midnight, which the day itself does not contain.
        assertEquals(at(2025, Calendar.APRIL, 1, 0, 0), TimeRange.endOfDay(at(2025, Calendar.MARCH, 31, 12, 0)));

        TimeRange month = TimeRange.thisMonth();
        assertTrue(month.containsNow());
        assertTrue(TimeRange.isInThisMonth(TimeRange.now()));
        assertTrue(TimeRange.isYesterday(TimeRange.addDays(TimeRange.now(), -1)));
        // The second argument is a length. The ranges overlap, yet the total is the plain sum,
        // 60000 + 120000.
        assertEquals(3 * 60000L, TimeRangeUtils.totalLength(Arrays.asList(new TimeRange(0, 60000L), new TimeRange(5, 120000L))));
    }

    /** Durations are told in their largest unit, rounded down, and in words. */
    @Test
    public void durationsInWords() {
        Context context = RuntimeEnvironment.getApplication();
        Duration d = Duration.fromMillis(90 * 60000L);
        // 90 minutes rounds down to its largest whole unit, one hour.
        assertEquals(3600000L, d.getMillis());
        assertEquals("1 hour", d.getPluralLabel(context));
        assertEquals("1 hr", d.getLabel(context, true));
        // 3 days and 5 s: the seconds are dropped.
        assertEquals("3 days", Duration.fromMillis(3 * 86400000L + 5000).getPluralLabel(context));
        // One day, 3 minutes and 500 ms: the part under a second is dropped.
        assertEquals("1 day, 3 minutes", TimeRangeUtils.formatDuration(context, 86400000L + 3 * 60000L + 500, false, false));
        // With the last flag set, only the largest unit is kept.
        assertEquals("1 day", TimeRangeUtils.formatDuration(context, 86400000L + 3 * 60000L, false, true));
        // Under one second there is nothing to tell, so the result is empty.
        assertEquals("", TimeRangeUtils.formatDuration(context, 999, false, false));
        // The argument is in seconds: 3909 s = 1 h 5 min 9 s.
        assertEquals("1:05:09", TimeRangeUtils.formatClock(java.util.Locale.US, 3909));
    }
}
