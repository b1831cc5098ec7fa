package com.opera.max.util;

import java.util.Calendar;

/**
 * A span of time given by its start and its length, both in milliseconds; the end is
 * exclusive. Also holds the day and month arithmetic that the reports use, in local time.
 */
public class TimeRange {
    private final long start;
    private final long length;

    public TimeRange(long start, long length) {
        this.start = start;
        this.length = length;
    }

    public static TimeRange create(long start, long length) {
        return new TimeRange(start, length);
    }

    /** The range that covers all time. */
    public static TimeRange forever() {
        // start + length is exactly Long.MAX_VALUE, so getEnd does not overflow and contains holds
        // for every time from 0 on.
        return new TimeRange(0L, Long.MAX_VALUE);
    }

    /** Today from midnight to the next midnight. */
    public static TimeRange today() {
        return dayRange(now());
    }

    /** The calendar month that holds now, from its first midnight to the next month's. */
    public static TimeRange thisMonth() {
        long start = startOfThisMonth();
        // Measured between the two first-midnights, so the length follows the month: 28 to 31
        // days.
        return new TimeRange(start, addMonths(start, 1) - start);
    }

    /** The calendar day that holds the given time. */
    public static TimeRange dayRange(long time) {
        long start = startOfDay(time);
        // Measured between midnights rather than a fixed 24 hours, so a daylight-saving day is 23
        // or 25 hours long.
        return new TimeRange(start, addDays(start, 1) - start);
    }

    public long getStart() {
        return start;
    }

    public long getLength() {
        return length;
    }

    public long getEnd() {
        return start + length;
    }

    public boolean contains(long time) {
        // Start included, end not, so two adjacent ranges never both contain a time.
        return time >= start && time < getEnd();
    }

    public boolean containsNow() {
        return contains(now());
    }

    /** Whether the range starts after now. */
    public boolean isFuture() {
        return start > now();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** A calendar set to the last midnight. */
    public static Calendar midnightCalendar() {
        // Only the time fields are reset, in the default time zone; the date stays today's.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static long startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** The next midnight after the given time (the exclusive end of its day). */
    public static long endOfDay(long time) {
        return addDays(startOfDay(time), 1);
    }

    public static long startOfToday() {
        return startOfDay(now());
    }

    public static long startOfMonth(long time) {
        Calendar cal = Calendar.getInstance();
        // The day's start is taken first, so setting the day of month leaves midnight on the 1st.
        cal.setTimeInMillis(startOfDay(time));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    public static long startOfThisMonth() {
        return startOfMonth(now());
    }

    /** Today's day of the month, 1 for the first. */
    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** Moves the time by whole calendar days, keeping its time of day. */
    public static long addDays(long time, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Adding calendar days, not 86 400 000 ms, keeps the clock time across a daylight-saving
        // change.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTimeInMillis();
    }

    /** Moves the time by whole calendar months. */
    public static long addMonths(long time, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Calendar clamps the day when the target month is shorter: 31 January plus one month
        // gives the last day of February.
        cal.add(Calendar.MONTH, months);
        return cal.getTimeInMillis();
    }

    /** Calendar days from the day of {@code from} to the day of {@code to}. */
    public static long daysBetween(long from, long to) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(startOfDay(from));
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(startOfDay(to));
        // Whole days, rounded, so a daylight-saving change does not lose one.
        long offsetA = a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
        long offsetB = b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
        // Adding each midnight's own offset cancels a daylight-saving hour: a 23-hour gap becomes
        // 24 hours, exactly 1 day. Negative when to's day comes before from's.
        return Math.round(((b.getTimeInMillis() + offsetB) - (a.getTimeInMillis() + offsetA)) / 86400000.0);
    }

    public static boolean isToday(long time) {
        // Compares midnights, so any time within the same local day matches.
        return startOfDay(time) == startOfToday();
    }

    public static boolean isYesterday(long time) {
        // addDays keeps midnight across a daylight-saving change, so yesterday's midnight is
        // matched exactly.
        return startOfDay(time) == addDays(startOfToday(), -1);
    }

    public static boolean isInThisMonth(long time) {
        return startOfMonth(time) == startOfThisMonth();
    }
}
