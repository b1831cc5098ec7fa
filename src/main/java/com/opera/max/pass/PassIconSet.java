/*
 * Holds the icons for a pass, either as local drawable resources or as a server URL. The local
 * constructor fills one normal and one alternate resource id per IconSize, indexed by ordinal; the
 * URL constructor leaves both arrays at zero. getDrawable2 picks the alternate resource when the
 * icon is expired and returns a drawable only for local sets; callers fetch server icons through
 * getUrl.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class PassIconSet {

	public enum IconSource {
		LOCAL, SERVER;

		public boolean isLocal() {
			return this == LOCAL;
		}

		public boolean isServer() {
			return this == SERVER;
		}
	}

	public enum IconSize {
		TINY, SMALL, MEDIUM, LARGE, LARGE_DOUBLE_WIDTH;
	}

	public enum IconValidity {
		VALID, EXPIRED;

		public boolean isExpired() {
			return this == EXPIRED;
		}
	}

	private final IconSource source;

	/**
	 * Both arrays are sized from IconSize.values(), so adding an IconSize also needs a new slot
	 * filled in the local constructor.
	 */
	private final int[] iconResIds = new int[IconSize.values().length];
	private final int[] alternateIconResIds = new int[IconSize.values().length];

	private final String url;

	public PassIconSet(
			int tinyIconRes,
			int smallIconRes,
			int mediumIconRes,
			int largeIconRes,
			int largeDoubleWidthIconRes,
			int alternateTinyRes,
			int alternateSmallRes,
			int alternateMediumRes,
			int alternateLargeRes,
			int alternateLargeDoubleWidthRes) {

		this.source = IconSource.LOCAL;

		this.iconResIds[IconSize.TINY.ordinal()] = tinyIconRes;
		this.iconResIds[IconSize.SMALL.ordinal()] = smallIconRes;
		this.iconResIds[IconSize.MEDIUM.ordinal()] = mediumIconRes;
		this.iconResIds[IconSize.LARGE.ordinal()] = largeIconRes;
		this.iconResIds[IconSize.LARGE_DOUBLE_WIDTH.ordinal()] = largeDoubleWidthIconRes;

		this.alternateIconResIds[IconSize.TINY.ordinal()] = alternateTinyRes;
		this.alternateIconResIds[IconSize.SMALL.ordinal()] = alternateSmallRes;
		this.alternateIconResIds[IconSize.MEDIUM.ordinal()] = alternateMediumRes;
		this.alternateIconResIds[IconSize.LARGE.ordinal()] = alternateLargeRes;
		this.alternateIconResIds[IconSize.LARGE_DOUBLE_WIDTH.ordinal()] = alternateLargeDoubleWidthRes;

		this.url = null;
	}

	public PassIconSet(String url) {
		this.source = IconSource.SERVER;

		this.url = url;
	}

	public IconSource getSource() {
		return source;
	}

	public String getUrl() {
		return url;
	}

	@SuppressWarnings("deprecation")
	public Drawable getDrawable2(Context context, IconSize size,
			IconValidity validity) {
		Drawable result = null;

		if (source.isLocal()) {
			Resources resources = context.getResources();

			// Example: MEDIUM with EXPIRED reads alternateIconResIds at ordinal 2; a
			// server-sourced set skips this and the method returns null.
			int resId = validity.isExpired() ? alternateIconResIds[size
					.ordinal()] : iconResIds[size.ordinal()];
			result = resources.getDrawable(resId);
		}

		return result;
	}

}
