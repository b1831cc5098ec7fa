/*
 * Process-wide PeriodicLimiter with a one-day period (86400000 ms) that reads the current time as
 * the start of today from TimeRange, so time advances in whole days. getInstance() lazily creates
 * the single instance under the class lock.
 */
package com.opera.max.util;

public class DailyTimeout extends PeriodicLimiter {
    private static DailyTimeout instance;

    static {
        instance = null;
    }

    private DailyTimeout() {
    }

    public static synchronized DailyTimeout getInstance() {
        DailyTimeout dailyTimeout;
        synchronized (DailyTimeout.class) {
            if (instance == null) {
                instance = new DailyTimeout();
            }
            dailyTimeout = instance;
        }
        return dailyTimeout;
    }

    @Override
    protected long getPeriodMillis() {
        return 86400000;
    }

    @Override
    protected long getCurrentTimeMillis() {
        return TimeRange.startOfToday();
    }
}
