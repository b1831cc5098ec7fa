/*
 * Shows the item at the top of the timeline: an image, a message, and a solid inactive line below
 * them that starts the rail. setContent takes resource ids and sets each view only when its id
 * differs from the cached one.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarino.safedata.R;

public class TimelineItemTopState extends LinearLayout {
	private ImageView imageView;
	private TextView messageView;

	private int imageRes;
	private int messageRes;

	public TimelineItemTopState(Context context) {
		super(context);
	}

	public TimelineItemTopState(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemTopState(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		TimelineSegment segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment_bottom);
		segment.setProps(TimelineSegment.SegmentProps.ofLine(TimelineSegment.LineStyle.SOLID,
				TimelineStamps.getInstance(getContext()).getColor(TimelineStamps.StampType.INACTIVE)));

		imageView = (ImageView)findViewById(R.id.v2_timeline_item_top_state_image);
		messageView = (TextView)findViewById(R.id.v2_timeline_item_top_state_message);
	}

	public void setContent(int imageRes, int messageRes) {
		// The cached ids start at 0, so a first call with an id of 0 leaves that view as it was
		// inflated.
		if (this.imageRes != imageRes) {
			this.imageRes = imageRes;
			imageView.setImageResource(imageRes);
		}

		if (this.messageRes != messageRes) {
			this.messageRes = messageRes;
			messageView.setText(messageRes);
		}
	}
}
