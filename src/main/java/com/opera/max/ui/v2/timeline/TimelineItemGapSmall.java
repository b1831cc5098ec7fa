/*
 * Draws a small gap in the timeline. Once the layout is inflated, it finds the child segment view
 * and makes it a solid vertical line in the inactive stamp color, so the gap carries the rail on
 * without a dot.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drarino.safedata.R;

public class TimelineItemGapSmall extends LinearLayout {
	public TimelineItemGapSmall(Context context) {
		super(context);
	}

	public TimelineItemGapSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemGapSmall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		TimelineSegment segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
		segment.setProps(TimelineSegment.SegmentProps.ofLine(TimelineSegment.LineStyle.SOLID,
				TimelineStamps.getInstance(getContext()).getColor(TimelineStamps.StampType.INACTIVE)));
	}
}
