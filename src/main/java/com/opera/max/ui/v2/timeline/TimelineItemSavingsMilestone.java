/*
 * Renders a savings milestone on the timeline: a time stamp, a centered dot on the rail, and a
 * title built from a localized template with the savings amount inserted and styled. update caches
 * the last time, savings, active and faded values, and it touches a view only when that view's own
 * input changes. After the share-reminder tracker has its cooldown reset or is muted, the timeline
 * set through setTimeline is refreshed. Subclasses reach these two actions through protected
 * methods.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;
import com.drarino.safedata.R;

public class TimelineItemSavingsMilestone extends LinearLayout {
	private TextView stampView;
	private TimelineSegment segment;
	private TextView titleView;
	private int inactiveColor;
	private String savedMoreThanText;
	private int placeholderIndex;

	/**
	 * Both fields start at -1, a value that update never stores after clamping, so the first call
	 * always renders the stamp and the title.
	 */
	private long stampTime = -1;
	private long savings = -1;
	private boolean active;
	private boolean faded;
	private String lastSavingsText;

	private TimelineBase timeline;

	public TimelineItemSavingsMilestone(Context context) {
		super(context);
	}

	public TimelineItemSavingsMilestone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemSavingsMilestone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		stampView = (TextView)findViewById(R.id.v2_timeline_item_stamp);
		segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
		titleView = (TextView)findViewById(R.id.v2_timeline_item_event_title);

		inactiveColor = TimelineStamps.getInstance(getContext()).getColor(TimelineStamps.StampType.INACTIVE);

		savedMoreThanText = getResources().getString(R.string.v2_saved_more_than);
		// This is the position of the placeholder in the template. When the placeholder is
		// missing, the template is shown verbatim once and update never rewrites the title.
		placeholderIndex = savedMoreThanText.indexOf("%1$s");
		assert placeholderIndex >= 0;
		if (placeholderIndex < 0) {
			titleView.setText(savedMoreThanText);
		}

		// Draws the rail for the default not-faded state, because update redraws it only when
		// active or faded change.
		updateSegment();

		UiUtils.TextGravity.setGravityByLayoutDirection(stampView);
	}

	public void setTimeline(TimelineBase timeline) {
		this.timeline = timeline;
	}

	protected void endSavingsSession() {
		ShareReminderTracker.getInstance(getContext()).resetCooldown();
		assert timeline != null;
		if (timeline != null) {
			timeline.refreshTimeline();
		}
	}

	protected void mute() {
		ShareReminderTracker.getInstance(getContext()).mute();
		assert timeline != null;
		if (timeline != null) {
			timeline.refreshTimeline();
		}
	}

	protected long getSavings() {
		return savings;
	}

	public void update(long time, long savings, boolean active, boolean faded) {
		assert time >= 0 && savings >= 0;
		if (time < 0) {
			time = 0;
		}
		if (savings < 0) {
			savings = 0;
		}

		if (stampTime != time) {
			stampTime = time;
			SpannableString timeCharSequence = LocaleUtils.formatStampTime(getContext(), time,
					R.style.v2_text_appearance_timeline_stamp_time_designator);
			if (!StringUtils.equalsNullSafe(timeCharSequence.toString(), stampView.getText().toString())) {
				stampView.setText(timeCharSequence, TextView.BufferType.SPANNABLE);
			}
		}

		if (this.active != active || this.faded != faded) {
			this.active = active;
			this.faded = faded;
			updateSegment();
		}

		if (this.savings != savings) {
			this.savings = savings;
			if (placeholderIndex >= 0) {
				String savingsString = DataSizeFormatter.formatBytesWithUnit(savings);
				// The formatted text is compared as well, since different byte counts can format
				// to the same string and then need no new spans.
				if (!StringUtils.equalsNullSafe(lastSavingsText, savingsString)) {
					lastSavingsText = savingsString;
					// Drop the space before the unit; the unit part is shown smaller below
					int dividerIndex = savingsString.lastIndexOf(' ');
					assert dividerIndex > 0;
					if (dividerIndex > 0) {
						savingsString = savingsString.substring(0, dividerIndex) + savingsString.substring(dividerIndex + 1);
					}

					// Example: a formatted value "1.5 MB" has its last space at index 3 and
					// becomes "1.5MB". The savings appearance span then covers its five characters
					// after placeholderIndex, and the 0.7 relative-size span covers offsets 3 to
					// 5, which is the unit.
					SpannableStringBuilder spannable = new SpannableStringBuilder(savedMoreThanText);
					spannable.replace(placeholderIndex, placeholderIndex + "%1$s".length(), savingsString);
					spannable.setSpan(new TextAppearanceSpan(getContext(),
							R.style.v2_text_appearance_timeline_item_event_title_savings),
							placeholderIndex, placeholderIndex + savingsString.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (dividerIndex > 0) {
						spannable.setSpan(new RelativeSizeSpan(0.7f),
								placeholderIndex + dividerIndex,
								placeholderIndex + savingsString.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					titleView.setText(spannable, TextView.BufferType.SPANNABLE);
				}
			}
		}
	}

	private final void updateSegment() {
		// A faded item passes color 0 for the line below the dot; that color has zero alpha and is
		// therefore not drawn.
		int overlayColor = faded ? 0 : inactiveColor;
		segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(),
				TimelineStamps.StampType.INACTIVE, inactiveColor, overlayColor));
	}
}
