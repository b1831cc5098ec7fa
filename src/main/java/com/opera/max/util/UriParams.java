/*
 * Reads query parameters and launch extras into timeline and statistics enums, falling back to a
 * default for missing or unknown values.
 */
package com.opera.max.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineStamps;

public class UriParams {

	/**
	 * Any exception, such as the UnsupportedOperationException an opaque URI raises, gives null.
	 */
	public static String getQueryParam(Uri uri, String itemKey) {
		try {
			return uri.getQueryParameter(itemKey);
		}
		catch (Exception ignore) {
			return null;
		}
	}

	public static TimelineDataMode parseTimelineMode(Uri uri, TimelineDataMode defaultMode) {
		// Only "wifi" and "mobile" change the result; any other value, or a missing one, returns
		// defaultMode.
		String modeStr = UriParams.getQueryParam(uri, "mode");
		if (StringUtils.equalsNullSafe(modeStr, "wifi")) {
			defaultMode = TimelineDataMode.Wifi;
		}
		else if (StringUtils.equalsNullSafe(modeStr, "mobile")) {
			defaultMode = TimelineDataMode.Mobile;
		}
		return defaultMode;
	}

	public static TimelineStamps.Granularity parseTimelineFormat(Uri uri, TimelineStamps.Granularity defaultFormat) {
		String formatStr = UriParams.getQueryParam(uri, "format");
		if (StringUtils.equalsNullSafe(formatStr, "daily")) {
			defaultFormat = TimelineStamps.Granularity.DAILY;
		}
		else if (StringUtils.equalsNullSafe(formatStr, "monthly")) {
			defaultFormat = TimelineStamps.Granularity.MONTHLY;

		}
		return defaultFormat;
	}

	/**
	 * The extra must hold a ContextSource constant name exactly as declared, since valueOf is
	 * case-sensitive. A missing extra or an unknown name yields CONTEXT_FROM_EXTERNAL_URI.
	 */
	public static StatisticsTracker.ContextSource parseLaunchContext(Intent intent) {
		StatisticsTracker.ContextSource context;
		Bundle extras = intent.getExtras();
		if (extras != null){
			String contextFlat = extras.getString("launch_context");
			if (!StringUtils.isEmpty(contextFlat)){
				try {
					context = StatisticsTracker.ContextSource.valueOf(contextFlat);
					return context;
				}
				catch (IllegalArgumentException ignore){
				}
			}
		}
		context = StatisticsTracker.ContextSource.CONTEXT_FROM_EXTERNAL_URI;
		return context;
	}
}
