/*
 * Holds the rules for the reminder toast: a priority for choosing among active passes, the toast
 * duration, the minimum gap between shows, a delay into the session and an optional message. parse
 * reads them from JSON, converting seconds to milliseconds and clamping the ranges, while
 * defaultConfig supplies a 7 s toast and a 30 s period. Unlike promos, reminders have no show
 * limit and no usage threshold.
 */
package com.opera.max.pass;

import android.content.Context;
import android.util.JsonReader;

import com.opera.max.ui.v2.AppFlags;
import com.opera.max.util.JsonUtils;
import com.opera.max.web.ApplicationManager;
import com.drarino.safedata.R;

import java.io.IOException;

public class ReminderConfig {
	private final int priority;
	private final long durationMillis;
	private final long periodMillis;
	private final long delayMillis;
	private final String message;

	public static long defaultDurationMillis() {
		return 7000;
	}

	public static ReminderConfig defaultConfig() {
		boolean testMode = AppFlags.isAppReady();
		long duration = defaultDurationMillis();
		long period = testMode ? 30 * 1000 : 30 * 1000;
		return new ReminderConfig(0, duration, period, 0, null);
	}

	public static ReminderConfig parse(JsonReader reader, String textKey, String defaultText) throws IOException {
		boolean testMode = AppFlags.isAppReady();

		int priority = 0;
		long duration = defaultDurationMillis();
		long period = testMode ? 30 * 1000 : 30 * 1000;
		long delay = 0;
		String message = null;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("enable")) {
				// A disabled reminder yields null after the rest of the object is passed to
				// JsonUtils.skipObject.
				if (!reader.nextBoolean()) {
					JsonUtils.skipObject(reader);
					return null;
				}
			} else if (name.equals("priority")) {
				priority = reader.nextInt();
			} else if (name.equals("duration")) {
				duration = reader.nextLong() * 1000;
			} else if (name.equals("period")) {
				period = reader.nextLong() * 1000;
			} else if (name.equals("delay")) {
				delay = reader.nextLong() * 1000;
			} else if (name.equals("message")) {
				message = JsonUtils.readLocalizedString(reader, textKey, defaultText, true);
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

		long minDuration = 2000;
		long maxDuration = 25000;
		// Duration is clamped to 2–25 s. Example: "duration": 30 gives 30000 ms, which becomes
		// 25000; "duration": 1 gives 1000 ms, which becomes 2000.
		duration = (duration < minDuration ? minDuration : (duration > maxDuration ? maxDuration : duration));

		long minPeriod = testMode ? 0 : 30 * 1000; // 30 seconds
		// A positive period under 30 s is raised to 30 s, 0 disables the gap check, and a negative
		// period becomes 0; there is no floor when isAppReady() is true.
		period = (period < 0 ? 0 : (period > 0 && period < minPeriod ? minPeriod : period));

		delay = (delay < 0 ? 0 : delay);

		return new ReminderConfig(priority, duration, period, delay, message);
	}

	private ReminderConfig(int priority, long durationMillis, long periodMillis, long delayMillis, String messageText) {
		this.priority = priority;
		this.durationMillis = durationMillis;
		this.periodMillis = periodMillis;
		this.delayMillis = delayMillis;
		this.message = messageText;
	}

	public int getPriority() {
		return priority;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	/**
	 * With no configured message, the default text names the app, or uses an empty label when no
	 * entry is found and assertions are off.
	 */
	public String getMessageText(Context context, int appId) {
		if (message == null) {
			ApplicationManager appManager = ApplicationManager.getInstance(context);
			ApplicationManager.AppEntry entry = appManager.getEntry(appId);
			assert (entry != null);
			String appName = entry != null ? entry.getLabel() : "";
			return context.getString(R.string.v2_app_pass_default_reminder_message, appName);
		} else {
			return message;
		}
	}

	/**
	 * Example with a 30000 ms period and no delay: a last show 20000 ms ago gives false, while
	 * 45000 ms ago, or never shown (-1), gives true.
	 */
	public boolean isEligible(long sinceLastShown, long sessionTime) {
		return (sinceLastShown <= 0 || periodMillis <= 0 || sinceLastShown >= periodMillis) &&
				(delayMillis <= 0 || sessionTime >= delayMillis);
	}
}
