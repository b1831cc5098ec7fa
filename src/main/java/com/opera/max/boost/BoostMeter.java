/*
 * Tracks one meter's level and whether a boost is running. The level runs 0 to 100, and listeners
 * hear of each change. The boost start is stored as wall-clock millis in a per-type long
 * preference, where -1 means no boost. The constructor turns a stored start into the
 * elapsedRealtime base, so getBoostDuration carries on across process restarts. startBoost writes
 * both clocks and sets the level to 100.
 */
package com.opera.max.boost;

import android.os.SystemClock;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;

public class BoostMeter {

	public interface MeterLevelListener {
		public void onMeterLevelChanged(BoostMeter meter);
	}

	private class LevelChangedNotification extends CallbackWrapper {
		public LevelChangedNotification(MeterLevelListener listener) {
			super(listener);
		}

		@Override
		protected void invoke() {
			((MeterLevelListener)getTarget()).onMeterLevelChanged(BoostMeter.this);
		}
	}

	private final CallbackList listeners;

	private final MeterType meterType;
	private final Settings2.LongPref preference;
	private int level;
	private long startTime;

	protected BoostMeter(MeterType meterType) {
		this.listeners = new CallbackList();
		this.meterType = meterType;
		// The key carries the meter type, e.g. PREF_BOOST_TIME_WiFiDataMeter, and reads -1 when
		// unset.
		this.preference = AppSettings.getSettings().getLongPref("PREF_BOOST_TIME_" + meterType.name(), -1L);

		long now = elapsedRealtime();
		long prefTime = preference.get();
		long wallClock = wallClockMillis();
		if (prefTime == -1) {
			startTime = now;
		} else if (prefTime > wallClock) {
			preference.set(-1L);
			startTime = now;
		} else {
			// Example: stored 1,000,000, wall clock 1,060,000 and elapsedRealtime 500,000 give
			// startTime 440,000, so the duration reads 60,000 ms.
			long elapsed = wallClock - prefTime;
			startTime = now - elapsed;
		}
	}

	public MeterType getType() {
		return meterType;
	}

	public int getLevel() {
		return level;
	}

	public boolean isBoosting() {
		return preference.get() != -1L;
	}

	public long getBoostDuration() {
		return elapsedRealtime() - startTime;
	}

	public void addListener(MeterLevelListener listener) {
		listeners.add(new LevelChangedNotification(listener));
	}

	public void removeListener(MeterLevelListener listener) {
		listeners.remove(listener);
	}

	public boolean startBoost() {
		startTime = elapsedRealtime();
		preference.set(wallClockMillis());
		setLevel(100);
		return true;
	}

	protected void setLevel(int value) {
		// Clamps into 0..100, e.g. 150 becomes 100; listeners fire only when the clamped value
		// differs from the current level.
		value = Math.max(0, value);
		value = Math.min(100, value);
		if (level != value) {
			this.level = value;
			listeners.notifyCallbacks();
		}
	}

	protected boolean isLevelLocked() { return false; }

	private static long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	private static long wallClockMillis() {
		return System.currentTimeMillis();
	}
}
