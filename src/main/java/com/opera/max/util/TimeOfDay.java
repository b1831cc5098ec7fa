/*
 * Holds an hour and minute, parses and prints them as "H:MM", and checks whether the current time
 * lies in a daily window, including one that wraps past midnight.
 */
package com.opera.max.util;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeOfDay {
    public final int hour;
    public final int minute;

    public TimeOfDay(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimeOfDay) {
            TimeOfDay other = (TimeOfDay) o;
            return hour == other.hour && minute == other.minute;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%d:%02d", hour, minute);
    }

    /**
     * Expects "hour:minute", e.g. "7:05" gives 7 and 5; null, missing parts or non-numbers return
     * defaultValue. Values are not range-checked.
     */
    public static TimeOfDay parse(String data, TimeOfDay defaultValue) {
        TimeOfDay result = defaultValue;
        try {
            String[] parts = data.split(":");
            result = new TimeOfDay(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isInRange(TimeOfDay startTime, TimeOfDay endTime) {
        long now = System.currentTimeMillis();
        long start = toMillisToday(startTime);
        long end = toMillisToday(endTime);
        // A start later than the end means the window crosses midnight, e.g. 22:00 to 06:00. At
        // 23:00, the span from today's 22:00 to tomorrow's 06:00 matches; at 03:00, the span from
        // yesterday's 22:00 to today's 06:00 matches.
        if (start > end) {
            return ((start - DateUtils.DAY_IN_MILLIS <= now && now < end) ||
                    (start <= now && now < end + DateUtils.DAY_IN_MILLIS));
        }
        return start <= now && now < end;
    }

    public static long toMillisToday(TimeOfDay timeOfDay) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, timeOfDay.hour);
        calendar.set(Calendar.MINUTE, timeOfDay.minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
