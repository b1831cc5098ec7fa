/*
 * Shows a timeline item for a change of the savings or roaming state: a dot on the rail and a
 * title saying the feature was turned on or off. update compares the new state with the cached
 * one, and the enabled and highlighted flags with their cached values, and redraws only when
 * something differs.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.drarino.safedata.R;

public class TimelineItemStateChange extends LinearLayout {
	private int inactiveColor;
	private TimelineSegment segment;
	private TextView titleView;

	private TimelineBuilder.StateChangeSegment state;
	private boolean enabled;
	private boolean highlighted;

	public TimelineItemStateChange(Context context) {
		super(context);
	}

	public TimelineItemStateChange(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemStateChange(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		inactiveColor = TimelineStamps.getInstance(getContext()).getColor(TimelineStamps.StampType.INACTIVE);

		segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
		titleView = (TextView)findViewById(R.id.v2_timeline_item_state_change_title);
	}

	public void update(TimelineBuilder.StateChangeSegment state, boolean enabled, boolean highlighted) {

		// The null check makes the first call always draw. The state argument itself must be
		// non-null, since its fields are read both here and below.
		if (this.state == null || this.enabled != enabled || this.highlighted != highlighted
				|| this.state.getUsage() != state.getUsage()
				|| this.state.isRoaming() != state.isRoaming()
				|| this.state.isTurbo() != state.isTurbo()) {
			boolean isOn = state.isRoaming();
			// Highlighted items pass color 0 for the line below the dot, and TimelineSegment
			// leaves that line undrawn.
			int color =  highlighted ? 0 : inactiveColor;
			switch (state.getUsage()) {
				case TURBO:
					segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(),
							isOn ? StampType.ENABLED_SAVINGS : StampType.DISABLED_SAVINGS,
							inactiveColor, color));
					titleView.setText(isOn ? R.string.v2_savings_are_on : R.string.v2_savings_are_off);
					break;
				case ROAMING:
					segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(),
							isOn ? StampType.ENABLED_SAVINGS : StampType.DISABLED_SAVINGS,
							inactiveColor, color));
					titleView.setText(isOn ? R.string.v2_roaming_is_on : R.string.v2_roaming_is_off);
					break;
				// Other usage values leave the dot and the title as they were, yet the new state
				// is still cached below.
				default:
					break;
			}
		}
		this.state = state;
		this.enabled = enabled;
		this.highlighted = highlighted;
	}
}
