/*
 * Names the four boost meters and resolves each one to its meter in the MeterManager singleton. It
 * also maps a meter to a timeline data mode and passes it through an Intent extra.
 */
package com.opera.max.boost;

import android.content.Intent;

import com.opera.max.ui.v2.timeline.TimelineDataMode;

import java.io.Serializable;

public enum MeterType {
	MobileDataMeter,
	WiFiProtectMeter,
	AdBlockMeter,
	WiFiDataMeter;

	public BoostMeter getMeter() {
		return MeterManager.getInstance().getMeter(this);
	}

	public TimelineDataMode getTimelineType() {
		switch (this) {
		case MobileDataMeter:
			return TimelineDataMode.Mobile;
		case WiFiProtectMeter:
		case WiFiDataMeter:
			return TimelineDataMode.Wifi;
		default:
			break;
		}

		// AdBlockMeter reaches here through the default branch and gets the mobile mode.
		return TimelineDataMode.Mobile;
	}

	public void attachTo(Intent intent) {
		intent.putExtra(MeterIdKey, this);
	}

	public static MeterType fromIntent(Intent intent, MeterType defaultValue) {
		Object obj = null;
		if (intent != null) {
			obj = intent.getSerializableExtra(MeterIdKey);
		}

		// A null intent, a missing extra or a value that is not a MeterType all return
		// defaultValue.
		if (obj == null || !(obj instanceof MeterType)) return defaultValue;

		return (MeterType) obj;
	}

	private static final String MeterIdKey = "MeterId";
}
