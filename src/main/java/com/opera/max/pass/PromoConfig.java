/*
 * Holds the rules for when a pass promo popup may show: a priority for choosing among passes, the
 * minimum gap between shows, a show limit, a delay into the session, a minimum usage and an
 * optional intro text. parse reads these from a JSON object, converting seconds to milliseconds
 * and clamping out-of-range values, and defaultConfig gives the same defaults without JSON.
 * isEligible combines the stored show history with the current session's age and usage.
 */
package com.opera.max.pass;

import android.content.Context;
import android.util.JsonReader;

import com.opera.max.ui.v2.AppFlags;
import com.opera.max.util.JsonUtils;
import com.opera.max.web.ApplicationManager;
import com.drarino.safedata.R;

import java.io.IOException;

public class PromoConfig {
	private final int priority;
	private final long periodMillis;
	private final int maxRepeats;
	private final long delayMillis;
	private final long minUsage;
	private final String introText;

	public static PromoConfig defaultConfig() {
		// When AppFlags.isAppReady() is true, the period drops to 30 s, repeats become unlimited
		// (0) and the delay is removed.
		boolean testMode = AppFlags.isAppReady();

		long period = testMode ? 30 * 1000 : 12 * 3600 * 1000;
		int repeats = testMode ? 0 : 3;
		long delay = testMode ? 0 : 3000;
		long usage = testMode ? 1024 : 1024;

		return new PromoConfig(0, period, repeats, delay, usage, null);
	}

	/**
	 * Returns null when the object has "enable": false, after handing the reader to
	 * JsonUtils.skipObject. Unknown names are skipped.
	 */
	public static PromoConfig parse(JsonReader reader, String textKey, String defaultText) throws IOException {
		boolean testMode = AppFlags.isAppReady();

		int priority = 0;
		long period = testMode ? 30 * 1000 : 12 * 3600 * 1000;
		int repeats = testMode ? 0 : 3;
		long delay = testMode ? 0 : 3000; // 3 seconds
		long usage = testMode ? 1024 : 1024;
		String intro = null;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("enable")) {
				if (!reader.nextBoolean()) {
					JsonUtils.skipObject(reader);
					return null;
				}
			} else if (name.equals("priority")) {
				priority = reader.nextInt();
			} else if (name.equals("period")) {
				period = reader.nextLong() * 1000; // Convert JSON seconds to millis
			} else if (name.equals("repeat")) {
				repeats = reader.nextInt();
			} else if (name.equals("delay")) {
				delay = reader.nextLong() * 1000; // Convert JSON seconds to millis
			} else if (name.equals("usage")) {
				usage = reader.nextLong();
			} else if (name.equals("intro")) {
				intro = JsonUtils.readLocalizedString(reader, textKey, defaultText, true);
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

		// Example: "period": 60 gives 60000 ms, which is positive but under 300000, so it is
		// raised to 300000. A period of 0 stays 0 and disables the gap check, and a negative
		// period becomes 0. The floor is 0 when isAppReady() is true.
		long minPeriod = testMode ? 0 : 5 * 60 * 1000; // 5 min
		period = (period < 0 ? 0 : (period > 0 && period < minPeriod ? minPeriod : period));
		repeats = (repeats < 0 ? 0 : repeats);
		delay = (delay < 0 ? 0 : delay);
		usage = (usage < 0 ? 0 : usage);

		return new PromoConfig(priority, period, repeats, delay, usage, intro);
	}

	private PromoConfig(int priority, long periodMillis, int maxRepeats, long delayMillis, long minUsage, String introText) {
		this.priority = priority;
		this.periodMillis = periodMillis;
		this.maxRepeats = maxRepeats;
		this.delayMillis = delayMillis;
		this.minUsage = minUsage;
		this.introText = introText;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * With no configured intro, the default string is built from the pass name and the app label.
	 * A missing app entry gives an empty label, since the assert only fires when assertions are
	 * enabled.
	 */
	public String getIntroText(Context context, int appId, Pass pass) {
		if (introText == null) {
			ApplicationManager appManager = ApplicationManager.getInstance(context);
			ApplicationManager.AppEntry entry = appManager.getEntry(appId);
			assert (entry != null);

			String appName = entry != null ? entry.getLabel() : "";
			return context.getString(R.string.v2_app_pass_default_promo_intro, pass.name, appName);
		} else {
			return introText;
		}
	}

	/**
	 * A limit that is zero or negative disables its check, and -1 (never shown) passes the gap
	 * check. Example with the defaults: 2 shows, the last 13 h ago, a 4 s session and 2048 bytes
	 * give true; a third show makes shownCount 3, and every later call returns false.
	 */
	public boolean isEligible(long sinceLastShown, int shownCount, long sessionTime, long usage) {
		return (sinceLastShown <= 0 || periodMillis <= 0 || sinceLastShown >= periodMillis) &&
				(maxRepeats <= 0 || shownCount < maxRepeats) &&
				(delayMillis <= 0 || sessionTime >= delayMillis) &&
				(minUsage <= 0 || usage >= minUsage);
	}
}
