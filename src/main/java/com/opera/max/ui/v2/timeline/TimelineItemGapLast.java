/*
 * Draws the final gap of the timeline as a dotted line in the inactive color, set up once at
 * inflation; the view holds no state and takes no updates.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.opera.max.ui.v2.timeline.TimelineSegment.LineStyle;
import com.opera.max.ui.v2.timeline.TimelineSegment.SegmentProps;
import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.drarino.safedata.R;

public class TimelineItemGapLast extends LinearLayout {
    public TimelineItemGapLast(Context context) {
        super(context);
    }

    public TimelineItemGapLast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemGapLast(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TimelineSegment segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        int color = TimelineStamps.getInstance(getContext()).getColor(StampType.INACTIVE);
        segment.setProps(SegmentProps.ofLineParts(LineStyle.DOTTED, color, color, 0));
    }
}
