package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineBuilder.TimelineResult;
import com.opera.max.util.TimeRange;

import java.util.List;
import java.util.Map;

/**
 * Timeline of one app with one group per calendar month, newest first; each day with usage is one
 * segment.
 */
public class AppMonthlyTimeline extends AppDailyTimeline {
    public AppMonthlyTimeline(Context context) {
        super(context);
    }

    public AppMonthlyTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppMonthlyTimeline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected TimelineResult buildResult(Map records, List states) {
        // Segments stay one per day as in the daily timeline; only groupStart gathers them into
        // months.
        return TimelineBuilder.buildDailyTimeline(records, states);
    }

    @Override
    protected long groupStart(long time, int groupIndex) {
        // Group 0 starts at the first of the month holding time, and group n starts n months
        // earlier. For example, a time of 15 March with groupIndex 2 gives 1 January.
        return TimeRange.addMonths(TimeRange.startOfMonth(time), -groupIndex);
    }

    @Override
    protected TimelineStamps.Granularity getFormat() {
        return TimelineStamps.Granularity.MONTHLY;
    }

    @Override
    protected void updateGroupHeaderView(View headerView, int groupIndex, TimelineBase.GroupData group) {
        ((TextView) headerView).setText(DateUtils.formatDateTime(getContext(), group.getTimeSpan().getStart(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
    }
}
