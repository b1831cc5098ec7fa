package com.opera.max.util;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A span of time as a whole number of its largest unit (days, hours, minutes or seconds),
 * rounded down: 90 minutes is 1 hour. getMillis gives the span that the label tells.
 */
public class Duration {
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final long amount;
    private final MeasureUnit unit;
    private final long unitMillis;

    private Duration(long amount, MeasureUnit unit, long unitMillis) {
        this.amount = amount;
        this.unit = unit;
        this.unitMillis = unitMillis;
    }

    public static Duration fromMillis(long millis) {
        if (millis >= DAY) {
            return new Duration(millis / DAY, MeasureUnit.DAY, DAY);
        } else if (millis >= HOUR) {
            return new Duration(millis / HOUR, MeasureUnit.HOUR, HOUR);
        } else if (millis >= MINUTE) {
            return new Duration(millis / MINUTE, MeasureUnit.MINUTE, MINUTE);
        }
        return new Duration(Math.max(0, millis) / SECOND, MeasureUnit.SECOND, SECOND);
    }

    public long getMillis() {
        return amount * unitMillis;
    }

    /** The amount alone, as the label writes it (for example "3"). */
    public String formatAmount(Context context) {
        return NumberFormat.getInstance(getLocale(context)).format(amount);
    }

    /** Amount and unit, for example "3 hours", or "3 hr" when abbreviated. */
    public String getLabel(Context context, boolean abbreviated) {
        MeasureFormat format = MeasureFormat.getInstance(getLocale(context),
                abbreviated ? MeasureFormat.FormatWidth.SHORT : MeasureFormat.FormatWidth.WIDE);
        return format.format(new Measure(amount, unit));
    }

    /** Amount and unit in full words, the plural form as the amount calls for: "1 day", "3 days". */
    public String getPluralLabel(Context context) {
        return getLabel(context, false);
    }

    static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
