/*
 * Shows an average-savings row: a centre dot fixed at inflation, a clock stamp for the segment
 * start, and a title with the savings percentage. update keeps the last timestamp and percent, so
 * it rewrites a view only when its value changes. The selected flag is accepted but not read.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.opera.max.ui.v2.timeline.TimelineSegment.SegmentProps;
import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;
import com.drarino.safedata.R;

public class TimelineItemAvgSavings extends LinearLayout {
    private TextView stampView;
    private TimelineSegment segment;
    private TextView savingsTitleView;
    /**
     * Last rendered values; each is compared with the new one before the matching view is
     * rewritten.
     */
    private int lastPercent;
    private long lastTimestamp;

    public TimelineItemAvgSavings(Context context) {
        super(context);
    }

    public TimelineItemAvgSavings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemAvgSavings(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        stampView = (TextView) findViewById(R.id.v2_timeline_item_avg_savings_stamp);

        segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        int color = TimelineStamps.getInstance(getContext()).getColor(StampType.INACTIVE);
        // The segment shape is set once here, and update never changes it.
        segment.setProps(SegmentProps.ofDotCenter(getContext(), StampType.COMPRESSED, color, color));

        savingsTitleView = (TextView) findViewById(R.id.v2_timeline_item_avg_savings_title);
    }

    public void update(TimelineBuilder.SavingsSegment savings, boolean selected) {

        long timestamp = savings.getStart();
        if (lastTimestamp != timestamp) {
            lastTimestamp = timestamp;
            SpannableString text =
                    LocaleUtils.formatStampTime(getContext(), timestamp, R.style.v2_text_appearance_timeline_stamp_time_designator);
            stampView.setText(text, BufferType.SPANNABLE);
        }

        // Savings is a fraction truncated to a whole percent; for example, 0.456 gives 45.
        int percent = (int) (savings.getSavings() * 100.0f);
        if (lastPercent != percent) {
            lastPercent = percent;
            String percentText = StringUtils.formatPercent(percent);
            String text = getResources().getString(R.string.v2_timeline_avg_savings_title_fmt, percentText);
            savingsTitleView.setText(text);
        }
    }
}
