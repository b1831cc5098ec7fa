package com.opera.max.ui.v2.timeline;

import com.opera.max.util.TimeRange;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.WebMonitors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimelineBuilderTest {
    /**
     * Milliseconds in a minute; records and expected rows are given in minutes from the start of
     * day.
     */
    private static final long MIN = 60000L;
    /**
     * Ten days back at midnight, so every minute used here, up to 84 hours on, lies in the past.
     */
    private final long day = TimeRange.addDays(TimeRange.startOfDay(TimeRange.now()), -10);
    private final Map<Long, List<WebMonitors.TrafficRecord>> records = new HashMap<>();

    /**
     * On mobile, an app's records less than 5 minutes apart make one row, a row needs 15 KB, and
     * rows of apps that overlap in time are stacked; rows are newest first with the gaps between.
     */
    @Test
    public void appRowsMergeSplitAndStack() {
        // App 10 at 540-545 and 548-550 are 3 minutes apart, under 5, so they make one row of
        // 540-550 with 20000 + 20000 = 40000 bytes.
        add(10, 9 * 60, 9 * 60 + 5, 20000);
        add(10, 9 * 60 + 8, 9 * 60 + 10, 20000);
        // This is 20 minutes after that row, so it starts a new row. It overlaps app 11's 572-580,
        // so both are stacked with the later start first.
        add(10, 9 * 60 + 30, 9 * 60 + 35, 20000);
        add(11, 9 * 60 + 32, 9 * 60 + 40, 30000);
        // 10000 bytes is under 15 KB, so app 12 gets no row.
        add(12, 11 * 60, 11 * 60 + 1, 10000);
        List<NetworkTypes.NetworkState> states = new ArrayList<>();
        // One cellular home state from 08:00 covers every record, so all of them count as mobile.
        states.add(new NetworkTypes.NetworkState(day + 8 * 60 * MIN, NetworkTypes.CarrierType.CARRIER_CELLULAR,
                NetworkTypes.RoamingState.ROAMING_HOME, null, true, true));

        List segments = TimelineBuilder.buildTimeline(records, states, TimelineDataMode.Mobile).segments;
        assertEquals("APP_STACKED 11 572-580, APP_STACKED 10 570-575, GAP 550-570, APP_STANDALONE 10 540-550",
                describe(segments));
        assertEquals(40000, ((TimelineBuilder.AppSegment) segments.get(3)).getAllUsage().getTotal());
    }

    /** A month's timeline has a row per day with usage, and a gap only between days that do not touch. */
    @Test
    public void oneRowPerDay() {
        // Minutes 540 and 1200 are both on day 0 (20000 + 30000 = 50000); 2160 is day 1 at 12:00
        // and 5040 is day 3 at 12:00.
        add(10, 9 * 60, 9 * 60 + 5, 20000);
        add(10, 20 * 60, 20 * 60 + 5, 30000);
        add(10, 36 * 60, 36 * 60 + 20, 40000);
        add(10, 84 * 60, 84 * 60 + 20, 60000);

        // No network states are passed, yet all four records still show.
        List segments = TimelineBuilder.buildDailyTimeline(records, new ArrayList()).segments;
        assertEquals("APP_STANDALONE 10 day 3, GAP day 2-3, APP_STANDALONE 10 day 1, APP_STANDALONE 10 day 0",
                describeDays(segments));
        assertEquals(50000, ((TimelineBuilder.AppSegment) segments.get(3)).getAllUsage().getTotal());
    }

    /**
     * Adds one record of the app from fromMinute to toMinute of day, keyed by its start; records
     * starting in the same minute share one list.
     */
    private void add(int appId, long fromMinute, long toMinute, long total) {
        WebMonitors.RecordKey key = new WebMonitors.RecordKey(appId, NetworkTypes.CarrierType.CARRIER_CELLULAR,
                NetworkTypes.RoamingState.ROAMING_HOME, true, 3, 5000, total, 0);
        long slot = day + fromMinute * MIN;
        List<WebMonitors.TrafficRecord> list = records.get(slot);
        if (list == null) {
            list = new ArrayList<>();
            records.put(slot, list);
        }
        list.add(new WebMonitors.TrafficRecord(day + fromMinute * MIN, day + toMinute * MIN, key));
    }

    /** Type, app and start-end in minutes of the day. */
    private String describe(List segments) {
        StringBuilder text = new StringBuilder();
        for (Object o : segments) {
            TimelineBuilder.Segment segment = (TimelineBuilder.Segment) o;
            text.append(text.length() > 0 ? ", " : "").append(segment.getType());
            if (segment.isApp()) {
                text.append(' ').append(((TimelineBuilder.AppSegment) segment).getAppId());
            }
            // Printed in whole minutes after day, so 09:00 shows as 540.
            text.append(' ').append((segment.getStart() - day) / MIN).append('-').append((segment.getEnd() - day) / MIN);
        }
        return text.toString();
    }

    private String describeDays(List segments) {
        StringBuilder text = new StringBuilder();
        for (Object o : segments) {
            TimelineBuilder.Segment segment = (TimelineBuilder.Segment) o;
            text.append(text.length() > 0 ? ", " : "").append(segment.getType());
            if (segment.isApp()) {
                text.append(' ').append(((TimelineBuilder.AppSegment) segment).getAppId()).append(" day ")
                        .append(TimeRange.daysBetween(day, segment.getStart()));
            } else {
                text.append(" day ").append(TimeRange.daysBetween(day, segment.getStart())).append('-')
                        .append(TimeRange.daysBetween(day, segment.getEnd()));
            }
        }
        return text.toString();
    }
}
