/*
 * PeriodicLimiter whose period is the given number of days, with time read as the start of today.
 */
package com.opera.max.util;

public class DaysTimeout extends PeriodicLimiter {
    private int days;

    public DaysTimeout(int days) {
        this.days = days;
    }

    @Override
    protected long getPeriodMillis() {
        // Casting before multiplying keeps large counts from overflowing int; 25 days is
        // 2,160,000,000 ms.
        return ((long) this.days) * 86400000;
    }

    @Override
    protected long getCurrentTimeMillis() {
        return TimeRange.startOfToday();
    }
}
