/*
 * Shows the timeline card for the installation event. After inflation it fills the shared
 * event-card layout with a fixed background, icon, title and prompt, and hides the card menu. It
 * also sets the rail to a centered dot. Callers then pass the event time and the timeline
 * granularity to update, which writes the stamp label as a date or as a time of day.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;
import com.drarino.safedata.R;

public class TimelineItemMaxInstalled extends LinearLayout {
	private TextView stampView;
	private TimelineSegment segment;

	public TimelineItemMaxInstalled(Context context) {
		super(context);
	}

	public TimelineItemMaxInstalled(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemMaxInstalled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		findViewById(R.id.v2_timeline_item_event_layout).setBackgroundResource(R.drawable.v2_card_arrow_dark_gray);
		findViewById(R.id.v2_timeline_item_event_menu).setVisibility(GONE);
		((ImageView)findViewById(R.id.v2_timeline_item_event_icon)).setImageResource(R.drawable.v2_icon_download);
		((TextView)findViewById(R.id.v2_timeline_item_event_title)).setText(R.string.v2_timeline_opera_max_installed_title);
		((TextView)findViewById(R.id.v2_timeline_item_event_prompt)).setText(R.string.v2_timeline_opera_max_installed_prompt);

		stampView = (TextView)findViewById(R.id.v2_timeline_item_stamp);
		segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
		// The line above the dot uses the inactive color. The line below gets color 0, whose zero
		// alpha makes TimelineSegment skip it, so the rail ends at this item's dot.
		segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(), TimelineStamps.StampType.UNCOMPRESSED,
				TimelineStamps.getInstance(getContext()).getColor(TimelineStamps.StampType.INACTIVE), 0));

		UiUtils.TextGravity.setGravityByLayoutDirection(stampView);
	}

	public void update(long time, TimelineStamps.Granularity granularity, boolean forceUpdate) {
		if (granularity.isMonthly()) {
			String dateString = DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
			// Text is set only when it differs, which avoids redundant setText calls on repeated
			// updates for the same day.
			if (!StringUtils.equalsNullSafe(dateString, stampView.getText().toString())) {
				stampView.setText(dateString);
			}
		} else {
			// With assertions off, any granularity that is not monthly takes this path and is
			// shown as a time of day.
			assert granularity.isDaily();
			SpannableString timeCharSequence = LocaleUtils.formatStampTime(getContext(), time,
					R.style.v2_text_appearance_timeline_stamp_time_designator);
			if (!StringUtils.equalsNullSafe(timeCharSequence.toString(), stampView.getText().toString())) {
				stampView.setText(timeCharSequence, TextView.BufferType.SPANNABLE);
			}
		}
	}
}
