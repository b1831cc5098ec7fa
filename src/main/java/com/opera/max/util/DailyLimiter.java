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
		// The period spans one day, measured from the start of the current day.
		return 86400000L;
	}

	@Override
	protected long getCurrentTimeMillis() {
		return TimeRange.startOfToday();
	}
}
