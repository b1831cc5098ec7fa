package com.opera.max.util;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formatting of time spans in words, and sums over lists of TimeRange.
 */
public class TimeRangeUtils {
    /**
     * Milliseconds per day, hour, minute and second, aligned by index with UNITS and largest
     * first, as the division loop needs.
     */
    private static final long[] UNIT_MILLIS = {24 * 3600000L, 3600000L, 60000L, 1000L};
    private static final MeasureUnit[] UNITS = {MeasureUnit.DAY, MeasureUnit.HOUR, MeasureUnit.MINUTE, MeasureUnit.SECOND};

    /** The summed length of a list of TimeRange. */
    public static long totalLength(List ranges) {
        // Overlapping ranges are counted twice; every element must be a TimeRange or the cast
        // throws.
        long total = 0;
        for (Object range : ranges) {
            total += ((TimeRange) range).getLength();
        }
        return total;
    }

    /** As formatDurationWithOptions, seconds included. */
    public static String formatDuration(Context context, long millis, boolean abbreviated, boolean largestUnitOnly) {
        return formatDurationWithOptions(context, millis, abbreviated, true, largestUnitOnly);
    }

    /** As formatDuration, abbreviated: "2 hr, 5 min". */
    public static String formatShortDuration(Context context, long millis, boolean largestUnitOnly) {
        return formatDurationWithOptions(context, millis, true, true, largestUnitOnly);
    }

    /**
     * Words for a span, in days, hours, minutes and, when asked, seconds; units that are zero are
     * left out ("1 day, 3 minutes"), and with largestUnitOnly only the first unit is given. A span
     * shorter than the smallest unit gives "".
     */
    public static String formatDurationWithOptions(Context context, long millis, boolean abbreviated,
                                                   boolean withSeconds, boolean largestUnitOnly) {
        List<Measure> measures = new ArrayList<Measure>();
        // A negative span counts as zero and so gives "".
        long rest = Math.max(0, millis);
        // Without seconds the loop stops at minutes and leftover seconds are dropped: 90 000 ms
        // gives "1 minute".
        int unitCount = withSeconds ? UNITS.length : UNITS.length - 1;
        for (int i = 0; i < unitCount; i++) {
            long amount = rest / UNIT_MILLIS[i];
            // The remainder carries down: 90 061 000 ms is 1 day, and the 3 661 000 left give 1
            // hour, 1 minute, 1 second.
            rest -= amount * UNIT_MILLIS[i];
            if (amount > 0) {
                measures.add(new Measure(amount, UNITS[i]));
                // Keeps the first nonzero unit without rounding: 1 hour 59 minutes gives "1 hour".
                if (largestUnitOnly) {
                    break;
                }
            }
        }
        if (measures.isEmpty()) {
            return "";
        }
        MeasureFormat format = MeasureFormat.getInstance(Duration.getLocale(context),
                abbreviated ? MeasureFormat.FormatWidth.SHORT : MeasureFormat.FormatWidth.WIDE);
        return format.formatMeasures(measures.toArray(new Measure[measures.size()]));
    }

    /** A clock reading of a number of seconds: "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatClock(Locale locale, long seconds) {
        // Hours are not wrapped at 24: 90 000 seconds gives "25:00:00".
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(locale, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(locale, "%d:%02d", minutes, secs);
    }
}
