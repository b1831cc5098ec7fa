/*
 * Shows a large gap in the timeline as a dotted inactive line, with a text telling how long the
 * gap lasted. The format string is loaded in every constructor and the line is fixed at inflation,
 * so setDuration only rewrites the text.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineSegment.LineStyle;
import com.opera.max.ui.v2.timeline.TimelineSegment.SegmentProps;
import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRangeUtils;
import com.drarino.safedata.R;

public class TimelineItemGapLarge extends LinearLayout {
    private String detailsFormat;
    private TextView detailsView;

    public TimelineItemGapLarge(Context context) {
        super(context);
        loadDetailsFormat(context);
    }

    public TimelineItemGapLarge(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDetailsFormat(context);
    }

    public TimelineItemGapLarge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadDetailsFormat(context);
    }

    private void loadDetailsFormat(Context context) {
        detailsFormat = context.getString(R.string.v2_timeline_item_large_gap_details);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        detailsView = (TextView) findViewById(R.id.v2_timeline_item_large_gap_details);
        TimelineSegment segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        segment.setProps(SegmentProps.ofLine(LineStyle.DOTTED, TimelineStamps.getInstance(getContext()).getColor(StampType.INACTIVE)));
    }

    public void setDuration(long duration) {
        // An empty formatted duration is shown as it is rather than wrapped by the details format,
        // and the view is set only when the final text differs from what it shows.
        String text = TimeRangeUtils.formatDuration(getContext(), duration, false, true);
        if (!text.isEmpty()) {
            text = String.format(detailsFormat, text);
        }
        if (!StringUtils.equalsNullSafe(text, detailsView.getText().toString())) {
            detailsView.setText(text);
        }
    }
}
