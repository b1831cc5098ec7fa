/*
 * Posts notifications while ignoring SecurityException, and finds the platform's default colors
 * for notification title and text. detectColors builds a throwaway notification with marker texts,
 * inflates its content view, and walks the view tree for TextViews showing those markers. Their
 * colors go into one static NotificationColors object that later calls reuse.
 */
package com.opera.max.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public class NotificationUtils {

	private static NotificationColors cachedColors = new NotificationColors();

	/**
	 * A SecurityException from notify drops the notification silently.
	 */
	public static void notifySafely(NotificationManager notificationManager, int id, Notification notification) {
		try {
			notificationManager.notify(id, notification);
		}
		catch (SecurityException ex) {
			// Do nothing
		}
	}

	public static class NotificationColors {
		public Integer titleColor;
		public Integer contentColor;
	}

	// Intercept build process and search for TextViews needed
	public static NotificationColors detectColors(Context context) {
		// The cached object is returned only once both colors are known. A partial result from an
		// earlier attempt stays in the shared object, and the search is retried.
		if (cachedColors.titleColor != null && cachedColors.contentColor != null) {
			return cachedColors;
		}

		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			String testTitle = "SOME_TEST_TITLE";
			String testContent = "SOME_TEST_CONTENT";

			builder.setContentTitle(testTitle);
			builder.setContentText(testContent);

			RemoteViews rv = builder.build().contentView;

			LinearLayout ll = new LinearLayout(context);
			View remotePreview = rv.apply(context, ll);

			boolean found = findTextColors((ViewGroup) remotePreview);

			ll.removeAllViews();

			if (!found) {
				return null;
			}
		}
		catch (Exception ex) {
			// Any exception while building or inflating the preview yields null.
			return null;
		}

		return cachedColors;
	}

	/**
	 * Depth-first search that returns true as soon as both colors are set, which can be on the
	 * first match if the other color was cached earlier.
	 */
	private static boolean findTextColors(ViewGroup root) {
		for (int i = 0, count = root.getChildCount(); i < count; ++i) {
			if (root.getChildAt(i) instanceof TextView) {
				TextView tv = (TextView) root.getChildAt(i);
				String text = tv.getText().toString();
				if ("SOME_TEST_TITLE".equals(text)) {
					cachedColors.titleColor = tv.getTextColors().getDefaultColor();
				}
				else if ("SOME_TEST_CONTENT".equals(text)) {
					cachedColors.contentColor = tv.getTextColors().getDefaultColor();
				}

				if (cachedColors.titleColor != null && cachedColors.contentColor != null) {
					return true;
				}
			}
			else if (root.getChildAt(i) instanceof ViewGroup) {
				if (findTextColors((ViewGroup) root.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
