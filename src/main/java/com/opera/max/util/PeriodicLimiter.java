/*
 * Counts uses per key within a repeating period, stored in SharedPreferences named after the
 * concrete subclass. isAllowed resets the count once more than one period has passed since the
 * stored start, a start the subclass may align, for example to the start of a day. tryIncrement
 * adds one only when the use is allowed.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

public abstract class PeriodicLimiter {

	private enum PeriodKey {
		PERIOD_START_TIMESTAMP;
	}

	private final SharedPreferences prefs;

	protected PeriodicLimiter() {
		this.prefs = BoostApplication.getAppContext().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}

	protected abstract long getPeriodMillis();

	protected abstract long getCurrentTimeMillis();

	public boolean tryIncrement(String prefKey, int periodLimit) {
		boolean result = isAllowed(prefKey, periodLimit);
		if (result) {
			int periodCount = prefs.getInt(prefKey, 0);
			prefs.edit().putInt(prefKey, ++periodCount).apply();
		}
		return result;
	}

	public boolean isAllowed(String prefKey, int periodLimit) {
		boolean result = true;
		String periodKey = PeriodKey.PERIOD_START_TIMESTAMP.name() + '-' + prefKey;

		if (System.currentTimeMillis() - prefs.getLong(periodKey, 0) > getPeriodMillis()) {
			prefs.edit()
					.putLong(periodKey, getCurrentTimeMillis())
					.putInt(prefKey, 0)
					.apply();
		}
		else {
			// With a limit of 3, counts 0, 1 and 2 pass and 3 is refused. A call that resets the
			// count always passes.
			result = prefs.getInt(prefKey, 0) < periodLimit;
		}

		return result;
	}
}
