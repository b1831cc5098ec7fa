package com.opera.max.util;

public class DailyLimiter extends PeriodicLimiter {

	private static DailyLimiter instance = null;

	public static synchronized DailyLimiter getInstance() {
		if (instance == null) {
			instance = new DailyLimiter();
		}
		return instance;
	}

	private DailyLimiter() {
		super();
	}

	@Override
	protected long getPeriodMillis() {
		// The period spans the days elapsed this month, for example 15 days on the 15th, measured
		// from the start of the month.
		return 86400000L * TimeRange.getDayOfMonth();
	}

	@Override
	protected long getCurrentTimeMillis() {
		return TimeRange.startOfThisMonth();
	}
}
