/*
 * Orders per-uid traffic records for display by one of four sort modes. Usage, excess transmitted
 * bytes and saved percentage sort from highest to lowest. Equal values fall back to the app's
 * display name compared without case, then to the uid, so two distinct uids never compare equal.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.util.SystemUtil;
import com.opera.max.web.WebMonitors.UidTraffic;

import java.util.Comparator;

public class UsageComparator implements Comparator {
	public static enum SortMode {
		BY_USAGE,
		BY_FREE,
		BY_NAME,
		BY_SAVINGS
	}

	private final ApplicationManager appManager;
	private final SortMode sortMode;

	public UsageComparator(Context context, SortMode sortMode) {
		appManager = ApplicationManager.getInstance(context);
		this.sortMode = sortMode;
	}

	@Override
	public int compare(Object object1, Object object2) {
		// The raw Comparator casts both arguments, so sorting a list with anything but UidTraffic
		// throws ClassCastException.
		return compareTraffic((UidTraffic)object1, (UidTraffic)object2);
	}

	public int compareTraffic(UidTraffic a, UidTraffic b) {
		int comparisonResult = 0;

		switch (sortMode) {
			case BY_USAGE:
				comparisonResult = compareByUsage(a, b);
				break;
			case BY_FREE:
				comparisonResult = compareByFree(a, b);
				break;
			case BY_SAVINGS:
				comparisonResult = compareBySavings(a, b);
				break;
			default:
				// BY_NAME and any other mode share this branch.
				comparisonResult = compareByName(a, b);
		}

		return comparisonResult;
	}

	private int compareByUsage(UidTraffic a, UidTraffic b) {
		long bytes1 = a.getTotalBytes();
		long bytes2 = b.getTotalBytes();

		// The sign is reversed so larger values come first: 500 against 200 total bytes returns
		// -1, putting the 500-byte app ahead.
		if (bytes1 == bytes2) {
			return compareByName(a, b);
		} else if (bytes1 < bytes2) {
			return 1;
		} else {
			return -1;
		}
	}

	private int compareByFree(UidTraffic a, UidTraffic b) {
		long bytes1 = a.getTxExcess();
		long bytes2 = b.getTxExcess();

		if (bytes1 == bytes2) {
			return compareByName(a, b);
		} else if (bytes1 < bytes2) {
			return 1;
		} else {
			return -1;
		}
	}

	private int compareBySavings(UidTraffic a, UidTraffic b) {
		int savedPercentage1 = a.getTxPercent();
		int savedPercentage2 = b.getTxPercent();

		// Equal percentages, such as 40 and 40, are decided by name instead of returning 0.
		if (savedPercentage1 == savedPercentage2) {
			return compareByName(a, b);
		} else if (savedPercentage1 < savedPercentage2) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Display names come from ApplicationManager; when two apps have the same name regardless of
	 * case, comparing the uids keeps the order stable.
	 */
	private int compareByName(UidTraffic a, UidTraffic b) {
		int compare = appManager.getDisplayName(a.getUid()).compareToIgnoreCase(appManager.getDisplayName(b.getUid()));
		if (compare == 0) {
			compare = SystemUtil.compareLongs(a.getUid(), b.getUid());
		}
		return compare;
	}
}
