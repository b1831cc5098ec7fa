package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineBuilder.TimelineResult;
import com.opera.max.util.TimeRange;
import com.opera.max.web.WebMonitors.Notifier;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.TrafficSnapshotMonitor;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.List;
import java.util.Map;

/**
 * Timeline of one app with one group per calendar day, newest first; the app's records are merged
 * into usage segments with gaps between them.
 */
public class AppDailyTimeline extends TimelineBase {
    /**
     * -3 means no app is set yet, and no stats are fetched until one is.
     */
    private int appId = -3;

    private class GroupData extends TimelineBase.GroupData {
        @Override
        protected TimelineResult buildResult(Map records, List states) {
            return AppDailyTimeline.this.buildResult(records, states);
        }
    }

    public AppDailyTimeline(Context context) {
        super(context);
    }

    public AppDailyTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppDailyTimeline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fetches the stats of every group again for the new app.
     */
    public void setAppId(int appId) {
        // The same id again fetches nothing new.
        if (this.appId != appId) {
            this.appId = appId;
            refreshStats();
        }
    }

    /** The segments of one group's records. */
    protected TimelineResult buildResult(Map records, List states) {
        return TimelineBuilder.buildTimelineWithGroups(records, states, getDataMode());
    }

    /** The start of the group that lies groupIndex groups before the one holding the time. */
    protected long groupStart(long time, int groupIndex) {
        // groupIndex 2 gives the start of the day two days before the one holding time; -1 gives
        // the next day's start.
        return TimeRange.addDays(TimeRange.startOfDay(time), -groupIndex);
    }

    @Override
    protected TimelineBase.GroupData createGroupData() {
        return new GroupData();
    }

    @Override
    protected TimelineStamps.Granularity getFormat() {
        return TimelineStamps.Granularity.DAILY;
    }

    /**
     * Group i is the i-th group before the base span's; past groups before the timeline origin get
     * no group.
     */
    @Override
    protected TimeRange getTimeSpan(TimeRange baseSpan, int groupIndex) {
        TimeRange groupSpan = null;
        if (baseSpan != null) {
            long start = groupStart(baseSpan.getStart(), groupIndex);
            // The length runs up to the next group's start instead of a fixed day length, so
            // consecutive groups meet without gap or overlap.
            groupSpan = new TimeRange(start, groupStart(start, -1) - start);
            long origin = getTimelineOrigin();
            // Group 0 is always kept; a past group is dropped when the origin is unknown (0 or
            // less) or the group ends before it.
            if (groupIndex > 0 && (origin <= 0L || groupSpan.getEnd() < origin)) {
                groupSpan = null;
            }
        }
        return groupSpan;
    }

    @Override
    protected TrafficSnapshotMonitor createStats(TimeRange timeSpan, Notifier notifier) {
        // With no app set there is nothing to fetch, so no monitor is created.
        if (appId == -3) {
            return null;
        }
        // Traffic is limited to this app and to the carriers of the current data mode.
        TrafficFilter filter = TrafficFilter.forProfile(appId, getDataMode().getCarriers());
        return WebUsageManager.getInstance(getContext()).fetchDailyStats(timeSpan, filter, notifier);
    }

    @Override
    protected View getGroupHeaderView(LayoutInflater inflater, ViewGroup parent, GroupState state) {
        // A plain TextView; the group state does not change the header.
        return new TextView(getContext());
    }

    @Override
    protected void updateGroupHeaderView(View headerView, int groupIndex, TimelineBase.GroupData group) {
        long start = group.getTimeSpan().getStart();
        // Today and yesterday get word labels; older days show the date.
        String date = TimeRange.isToday(start) ? getContext().getString(R.string.v2_label_today)
                : TimeRange.isYesterday(start) ? getContext().getString(R.string.v2_label_yesterday)
                : DateUtils.formatDateTime(getContext(), start, DateUtils.FORMAT_SHOW_DATE);
        ((TextView) headerView).setText(date);
    }
}
