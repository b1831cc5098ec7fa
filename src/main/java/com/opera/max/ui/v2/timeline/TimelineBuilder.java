/*
 * Turns per-app traffic records and a history of network states into a list of timeline segments
 * plus a total span. buildWithGrouper sorts the states newest first. It hands each included
 * state's window of records to a SegmentGrouper, which either groups records per app with traffic
 * thresholds and stacking, or merges all records of one app. It then walks the states from newest
 * to oldest and packs those segments into RunBuilders together with roaming, turbo and
 * operator-brand changes. buildDailyTimeline instead buckets records into one segment per calendar
 * day. Each builder returns its segments newest first, with GAP segments between them.
 */
package com.opera.max.ui.v2.timeline;

import android.util.SparseArray;

import com.opera.max.OperatorBranding;
import com.opera.max.ui.v2.timeline.ShareReminderTracker.Reminder;

import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.opera.max.util.TimeRange;
import com.opera.max.util.TimeRangeUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkTypes.NetworkState;
import com.opera.max.web.NetworkTypes.RoamingState;
import com.opera.max.web.WebMonitors.TrafficRecord;
import com.opera.max.web.WebMonitors.TrafficTotals;
import com.opera.max.web.WebMonitors.UidTraffic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimelineBuilder {
    /**
     * All three shared comparators sort ascending (oldest first); the grouping code below depends
     * on that order when it scans only the last group or uses prefix sums.
     */
    private static final UsageComparator usageComparator = new UsageComparator(true);
    private static final EndComparator endComparator = new EndComparator(true);
    private static final StartComparator startComparator = new StartComparator(true);

    /**
     * Turns the records of one network-state window into segments ordered newest first; pending
     * and gaps are the same lists for every window of one build.
     */
    private interface SegmentGrouper {
        List reversedSegments(List apps, NetworkState lastState, NetworkState lastCriticalState, List pending, List gaps, TimelineDataMode mode);
    }

    /**
     * Per-app grouping: drops low-traffic runs, stacks overlapping apps and folds pending
     * leftovers using the next newer included state.
     */
    private static final SegmentGrouper appGrouper = new SegmentGrouper() {
        @Override
        public List reversedSegments(List apps, NetworkState lastState, NetworkState lastCriticalState, List pending, List gaps, TimelineDataMode mode) {
            return TimelineBuilder.groupAppSegments(apps, lastState, lastCriticalState, pending, gaps, mode);
        }
    };

    /**
     * Merges all records into plain standalone segments; the pending list and the next included
     * state are not used.
     */
    private static final SegmentGrouper singleAppGrouper = new SegmentGrouper() {
        @Override
        public List reversedSegments(List apps, NetworkState lastState, NetworkState lastCriticalState, List pending, List gaps, TimelineDataMode mode) {
            return TimelineBuilder.buildSingleAppSegments(apps, lastState, gaps, mode);
        }
    };

    /**
     * Uses the per-app grouper, so segments are split by uid and filtered by traffic totals.
     */
    public static TimelineResult buildTimeline(Map timeline, List states, TimelineDataMode mode) {
        return buildWithGrouper(appGrouper, timeline, states, mode);
    }

    /**
     * Uses the single-app grouper: records are merged by time only, with no uid split and no
     * traffic threshold.
     */
    public static TimelineResult buildTimelineWithGroups(Map timeline, List states, TimelineDataMode mode) {
        return buildWithGrouper(singleAppGrouper, timeline, states, mode);
    }

    /**
     * Two passes over the states. The first, from oldest to newest, collects each window's
     * segments. The second, from newest to oldest, packs them into runs with the state changes
     * between neighbouring states. The result's span is the total length of the ranges that the
     * groupers add to gaps.
     */
    private static TimelineResult buildWithGrouper(SegmentGrouper grouper, Map timeline, List states, TimelineDataMode mode) {
        // Sorts the caller's list in place, newest first; every index below relies on lower index
        // meaning newer state.
        Collections.sort(states, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByTimestampDesc((NetworkState) lhs, (NetworkState) rhs);
            }

            public int compareByTimestampDesc(NetworkState lhs, NetworkState rhs) {
                // Compares instead of subtracting, because a long difference cast to int could
                // overflow and flip the sign.
                return lhs.timestamp == rhs.timestamp ? 0 : lhs.timestamp < rhs.timestamp ? 1 : -1;
            }
        });
        // Holds one entry per state, null for states whose carrier is excluded or whose window is
        // empty. It is filled oldest first and reversed afterwards, so index i matches
        // states.get(i).
        List reversedSegmentRuns = new ArrayList();
        List pending = new ArrayList();
        List gaps = new ArrayList();
        int childCount = states.size();
        // Goes from oldest to newest so that pending, which is shared across calls, passes from
        // each window to the next newer one.
        for (int i = childCount - 1; i >= 0; i--) {
            NetworkState networkState = (NetworkState) states.get(i);
            List segments = null;
            if (mode.isCarrierIncluded(networkState.carrier)) {
                // The window ends at the nearest newer state whose carrier is included; lower
                // indices are newer, so the search walks j downward.
                NetworkState lastCriticalState = null;
                int j = i - 1;
                while (j >= 0) {
                    NetworkState candidate = (NetworkState) states.get(j);
                    if (mode.isCarrierIncluded(candidate.carrier)) {
                        lastCriticalState = candidate;
                        break;
                    }
                    j--;
                }
                // -1 leaves the window open-ended. For example, included states at 100, 200 and
                // 300 get windows [100,200), [200,300) and [300,∞).
                long criticalTimestamp = -1;
                if (lastCriticalState != null) {
                    criticalTimestamp = lastCriticalState.timestamp;
                }
                segments = collectSegments(grouper, timeline, networkState.timestamp, criticalTimestamp, networkState, lastCriticalState, pending, gaps, mode);
                // An empty result is stored as null so the second pass treats it like an excluded
                // state.
                if (segments.isEmpty()) {
                    segments = null;
                }
            }
            reversedSegmentRuns.add(segments);
        }
        Collections.reverse(reversedSegmentRuns);
        assert pending.isEmpty();
        // currentRun collects segments and state changes until the next state that has segments,
        // or a brand change, closes it.
        RunBuilder currentRun = new RunBuilder();
        ArrayList segmentRuns = new ArrayList();
        for (int i = 0; i < states.size(); i++) {
            List segments = (List) reversedSegmentRuns.get(i);
            if (segments != null) {
                // A run that already holds segments or active trackers is closed first, so changes
                // accumulated after it stay with it.
                if (currentRun.hasContent()) {
                    segmentRuns.add(currentRun);
                    currentRun = new RunBuilder();
                }
                currentRun.addSegments(segments);
            }
            if (i + 1 < states.size()) {
                // The newer state i is passed as before and the older state i+1 as after.
                currentRun.accumulate((NetworkState) states.get(i), (NetworkState) states.get(i + 1), mode);
                // Brand changes are tracked only in Mobile mode. A change closes the current run,
                // becomes a run of its own, and later states start in a fresh builder.
                RunBuilder run = mode == TimelineDataMode.Mobile ? RunBuilder.brandChangeOf((NetworkState) states.get(i), (NetworkState) states.get(i + 1)) : null;
                if (run != null) {
                    if (currentRun.hasContent()) {
                        segmentRuns.add(currentRun);
                    }
                    currentRun = new RunBuilder();
                    if (run != null) {
                        segmentRuns.add(run);
                    }
                }
            }
        }
        List reversedSegments = new ArrayList();
        Iterator it = segmentRuns.iterator();
        while (it.hasNext()) {
            ((RunBuilder) it.next()).emit(reversedSegments, false);
        }
        // The still-open run is emitted last, so its items land at the oldest end of the list.
        currentRun.emit(reversedSegments, true);
        List result = reversedSegments;
        // The span is the summed length of the rounded app-segment ranges, not the distance from
        // first to last segment.
        return new TimelineResult(result, TimeRangeUtils.totalLength(gaps));
    }

    /**
     * Map keys are compared as timestamps. A record list is taken when its key lies in
     * [lastTimestamp, lastCriticalTimestamp), or at or after lastTimestamp when the bound is
     * negative. Every key is checked on each call, so each state costs a full pass over the map.
     */
    private static List collectSegments(SegmentGrouper grouper, Map timeline, long lastTimestamp, long lastCriticalTimestamp, NetworkState lastNetworkState, NetworkState lastCriticalState, List pending, List gaps, TimelineDataMode mode) {
        List apps = new ArrayList();
        for (Long key : (Set<Long>) timeline.keySet()) {
            if (lastTimestamp <= key.longValue() && (lastCriticalTimestamp < 0 || key.longValue() < lastCriticalTimestamp)) {
                apps.addAll((Collection) timeline.get(key));
            }
        }
        return grouper.reversedSegments(apps, lastNetworkState, lastCriticalState, pending, gaps, mode);
    }

    /**
     * Lists here are newest first, so the last element is the oldest so far and currentStart is
     * the end of the older item about to follow. A gap is added only when the two are at least a
     * minute apart and the last element is not a milestone or top-state marker. Example: the last
     * element starts at 10:05 and the next ends at 10:02, so a 10:02–10:05 gap is added; if the
     * next ends at 10:04:30, no gap is added.
     */
    private static void addTrailingGap(List segments, long currentStart) {
        if (!segments.isEmpty()) {
            Segment lastSegment = (Segment) segments.get(segments.size() - 1);
            if (!lastSegment.isMilestone() && !lastSegment.isTopState()) {
                long lastStart = lastSegment.getStart();
                if (lastStart >= 60000 + currentStart) {
                    segments.add(new Segment(currentStart, lastStart));
                }
            }
        }
    }

    /**
     * Works in ascending time order throughout and reverses only at the end. Records are merged
     * per uid into app segments and low-traffic ones are dropped. Overlapping segments are stacked
     * into groups with gaps between them, and the pending leftovers are folded in as placeholder
     * segments.
     */
    private static List groupAppSegments(List apps, NetworkState lastState, NetworkState lastCriticalState, List pending, List gaps, TimelineDataMode mode) {
        assert lastState != null;
        SparseArray appGroups = new SparseArray();
        Iterator it = apps.iterator();
        while (it.hasNext()) {
            TrafficRecord usageRecord = (TrafficRecord) it.next();
            int uid = usageRecord.key.getUid();
            // Placeholder uids are dropped here, so every record that reaches the merge loop has a
            // real uid.
            if (!ApplicationManager.isPlaceholderUid(uid)) {
                List list = (List) appGroups.get(uid);
                if (list == null) {
                    list = new ArrayList();
                    appGroups.put(uid, list);
                }
                list.add(usageRecord);
            }
        }
        List appSegments = new ArrayList();
        for (int i = 0; i < appGroups.size(); i++) {
            List group = (List) appGroups.valueAt(i);
            if (!group.isEmpty()) {
                // Sorting each uid's records by start lets the merge compare each record only with
                // the end of the running segment.
                Collections.sort(group, usageComparator);
                AppSegment appSegment = AppSegment.fromGroup((TrafficRecord) group.get(0), lastState, mode);
                boolean hasMobileUsage = ((TrafficRecord) group.get(0)).key.isMobile();
                for (int j = 1; j < group.size(); j++) {
                    TrafficRecord nextRecord = (TrafficRecord) group.get(j);
                    // The allowed idle time depends on the previous record: 5 minutes after a
                    // mobile record, 1 minute after others.
                    if (isNearby(appSegment, nextRecord, ((TrafficRecord) group.get(j - 1)).key.isMobile() ? 300000 : 60000)) {
                        hasMobileUsage |= nextRecord.key.isMobile();
                        appSegment.addGroupUsage(nextRecord);
                    } else {
                        // A finished segment is kept only when its total reaches 15360 if any
                        // merged record was mobile, or 102400 otherwise. Example: a wifi-only
                        // segment totalling 90000 is dropped, but with one mobile record a total
                        // of 20000 is kept.
                        long minTotalTraffic = hasMobileUsage ? 15360 : 102400;
                        if (appSegment.getAllUsage().getTotal() >= minTotalTraffic) {
                            appSegments.add(appSegment);
                            // Only segments with positive duration add a rounded range to gaps, so
                            // zero-length segments add nothing to the span.
                            if (appSegment.getDuration() > 0) {
                                gaps.add(new TimeRange(appSegment.getStart(), TimelineStamps.getRoundedSpan(appSegment.getStart(), appSegment.getEnd())));
                            }
                        }
                        appSegment = AppSegment.fromGroup(nextRecord, lastState, mode);
                        hasMobileUsage = nextRecord.key.isMobile();
                    }
                }
                // The last open segment of the uid gets the same threshold check as segments
                // closed inside the loop.
                long minTotalTraffic = hasMobileUsage ? 15360 : 102400;
                if (appSegment.getAllUsage().getTotal() >= minTotalTraffic) {
                    appSegments.add(appSegment);
                    if (appSegment.getDuration() > 0) {
                        gaps.add(new TimeRange(appSegment.getStart(), TimelineStamps.getRoundedSpan(appSegment.getStart(), appSegment.getEnd())));
                    }
                }
            }
        }
        List segmentGroups = new ArrayList();
        if (!appSegments.isEmpty()) {
            // Segments are sorted by start, and overlap is strict. A group's span ends no later
            // than the start of any segment after it, so a segment that misses the last group also
            // misses every earlier one.
            Collections.sort(appSegments, startComparator);
            segmentGroups.add(new SegmentGroup((AppSegment) appSegments.get(0)));
            for (int i = 1; i < appSegments.size(); i++) {
                final AppSegment segment = (AppSegment) appSegments.get(i);
                if (!((SegmentGroup) segmentGroups.get(segmentGroups.size() - 1)).tryAdd(segment)) {
                    segmentGroups.add(new SegmentGroup(segment));
                }
            }
        }
        List segments = new ArrayList();
        for (int i = 0; i < segmentGroups.size(); i++) {
            final SegmentGroup segmentGroup = (SegmentGroup) segmentGroups.get(i);
            // The gap is taken before flushTo because flushTo clears the group's span and members.
            Segment gap = i + 1 < segmentGroups.size() ? segmentGroup.gapTo((SegmentGroup) segmentGroups.get(i + 1)) : null;
            segmentGroup.flushTo(segments);
            if (gap != null) {
                segments.add(gap);
            }
        }
        // Fold low-traffic segments left over from earlier states into stacked placeholders
        if (!pending.isEmpty()) {
            // Both flags compare the current state with the next newer included state, and both
            // are false when there is none. They set how much leftover traffic is needed before it
            // is folded.
            boolean sameRoaming = lastCriticalState != null && lastState.roaming.isAbroad() == lastCriticalState.roaming.isAbroad();
            boolean sameCompression = lastCriticalState != null && lastState.isVisibleIn(mode) == lastCriticalState.isVisibleIn(mode);
            boolean unchanged = sameRoaming && sameCompression;
            // Sorted by end, which indexAfterTime and the prefix sums below require.
            Collections.sort(pending, endComparator);
            long usage;
            // With no own segments, every pending item is folded into one standalone placeholder
            // when the state changed and there is no next state or the total reaches 51200 (same
            // roaming) or 15360 (roaming changed), or the total reaches 256000 in any case.
            // Example: roaming unchanged, compression changed, total 60000, so it folds; with both
            // unchanged and a total of 200000, everything stays pending.
            if (segments.isEmpty()) {
                usage = 0;
                for (AppSegment s : (List<AppSegment>) pending) {
                    usage += s.getAllUsage().getTotal();
                }
                if ((!unchanged && (lastCriticalState == null || usage >= ((long) (sameRoaming ? 51200 : 15360))) ? 1 : 0) != 0 || usage >= 256000) {
                    // The placeholder sits at the later of the last pending end and this state's
                    // start, but never past the next state's start.
                    long maxEnd = Math.max(((AppSegment) pending.get(pending.size() - 1)).getEnd(), lastState.timestamp);
                    if (lastCriticalState != null) {
                        maxEnd = Math.min(maxEnd, lastCriticalState.timestamp);
                    }
                    segments.add(mergeToStacked(pending, true, maxEnd, lastState, mode));
                    pending.clear();
                }
            } else {
                // cumulativeUsage[j] is the sum of the first j+1 totals, so any slice sum is one
                // subtraction. Example: totals 100, 50, 200 give [100,150,350].
                long[] cumulativeUsage = new long[pending.size()];
                usage = 0;
                for (int j = 0; j < cumulativeUsage.length; j++) {
                    usage += ((AppSegment) pending.get(j)).getAllUsage().getTotal();
                    cumulativeUsage[j] = usage;
                }
                // idx counts the pending items that end strictly before the first segment's start
                // extent.
                int idx = indexAfterTime(pending, 0, ((Segment) segments.get(0)).getStartExtent() - 1);
                int insertPos;
                // Number of pending segments already merged into the timeline
                int consumed;
                // That prefix is folded in front when every pending item precedes the segments and
                // no newer state exists, or when the prefix reaches 256000.
                if (idx > 0 && ((idx == pending.size() && lastCriticalState == null) || sumRange(cumulativeUsage, 0, idx) >= 256000)) {
                    segments.add(0, mergeToStacked(pending.subList(0, idx), true, Math.max(((AppSegment) pending.get(idx - 1)).getEnd(), lastState.timestamp), lastState, mode));
                    // appendGap on a one-element view inserts into segments at index 1. insertPos
                    // then skips the placeholder and the gap when one was added.
                    if (appendGap(segments.subList(0, 1), ((Segment) segments.get(1)).getStart())) {
                        insertPos = 2;
                    } else {
                        insertPos = 1;
                    }
                    consumed = idx;
                } else {
                    insertPos = 0;
                    consumed = 0;
                }
                if (consumed < pending.size()) {
                    // Walks the remaining segments and tries to absorb more pending items at each
                    // gap, stack start or trailing standalone segment.
                    while (insertPos < segments.size()) {
                        Segment seg = (Segment) segments.get(insertPos);
                        // With no newer included state, standalone segments are handled in the
                        // else branch, which folds only when all remaining pending items fit.
                        if (lastCriticalState != null || !seg.isStandalone()) {
                            if (seg.isGap()) {
                                // A gap is replaced by gap, placeholder, gap when the pending
                                // items ending inside it are all that remain without a newer
                                // state, or when they reach 256000.
                                idx = indexAfterTime(pending, idx, seg.getEnd());
                                if (idx > consumed && ((idx == pending.size() && lastCriticalState == null) || sumRange(cumulativeUsage, consumed, idx) >= 256000)) {
                                    segments.remove(insertPos);
                                    // After the removal insertPos points at the element before the
                                    // gap, so inserts through the view land at insertPos+1.
                                    // insertPos ends on the last inserted item, and the loop
                                    // increment moves past it.
                                    insertPos--;
                                    AppSegment aggregated = mergeToStacked(pending.subList(consumed, idx), true, Math.max(((AppSegment) pending.get(idx - 1)).getEnd(), seg.getStart()), lastState, mode);
                                    List segs = segments.subList(0, insertPos + 1);
                                    if (appendGap(segs, aggregated.getStart())) {
                                        insertPos++;
                                    }
                                    segs.add(aggregated);
                                    insertPos++;
                                    if (appendGap(segs, seg.getEnd())) {
                                        insertPos++;
                                    }
                                    consumed = idx;
                                }
                            } else if (seg.isStacked() && (insertPos == 0 || !((Segment) segments.get(insertPos - 1)).isStacked())) {
                                int stackEndIdx = insertPos + 1;
                                while (stackEndIdx < segments.size() && ((Segment) segments.get(stackEndIdx)).isStacked()) {
                                    stackEndIdx++;
                                }
                                Segment lastSegment = (Segment) segments.get(stackEndIdx - 1);
                                // When the stack is the last segment and no newer state exists,
                                // pending items ending up to a minute after the stack still count.
                                idx = indexAfterTime(pending, idx, (stackEndIdx == segments.size() && lastCriticalState == null ? 60000 : 0) + lastSegment.getEndExtent());
                                if (idx > consumed && ((idx == pending.size() && lastCriticalState == null) || sumRange(cumulativeUsage, consumed, idx) >= 256000)) {
                                    // A stacked placeholder goes in front of the stack at its
                                    // start extent. stackEndIdx moves with the shift, and the last
                                    // member's end extent is widened to cover the folded items.
                                    segments.add(insertPos, mergeToStacked(pending.subList(consumed, idx), false, seg.getStartExtent(), lastState, mode));
                                    stackEndIdx++;
                                    lastSegment.extendEndTo(Math.max(((AppSegment) pending.get(idx - 1)).getEnd(), lastSegment.getEndExtent()));
                                    consumed = idx;
                                }
                                // Moves to the last stack member so the loop increment moves past
                                // the whole stack.
                                insertPos = stackEndIdx - 1;
                            }
                        } else {
                            // A standalone segment absorbs pending items only if that takes all of
                            // them, ending by its end, or up to a minute later when it is the
                            // final segment. The placeholder and the segment then form a stack.
                            idx = indexAfterTime(pending, idx, seg.getEnd() + (insertPos + 1 == segments.size() ? 60000 : 0));
                            if (idx == pending.size()) {
                                segments.add(insertPos, mergeToStacked(pending.subList(consumed, idx), false, seg.getStartExtent(), lastState, mode));
                                insertPos++;
                                seg.type = SegmentType.APP_STACKED;
                                seg.extendEndTo(Math.max(((AppSegment) pending.get(idx - 1)).getEnd(), seg.getEndExtent()));
                                consumed = idx;
                            }
                        }
                        // Stops as soon as nothing is left to place.
                        if (consumed == pending.size()) {
                            break;
                        }
                        insertPos++;
                    }
                    // Leftovers use the same fold rule as the no-segment case and are appended
                    // after the last segment with a gap. The end is clamped to the next state's
                    // start.
                    if (consumed < pending.size()) {
                        int endIdx = pending.size();
                        long unusedUsage = sumRange(cumulativeUsage, consumed, endIdx);
                        if ((!unchanged && (lastCriticalState == null || unusedUsage >= ((long) (sameRoaming ? 51200 : 15360))) ? 1 : 0) != 0 || unusedUsage >= 256000) {
                            long maxEnd = Math.max(((AppSegment) pending.get(endIdx - 1)).getEnd(), ((Segment) segments.get(segments.size() - 1)).getEndExtent());
                            if (lastCriticalState != null) {
                                maxEnd = Math.min(maxEnd, lastCriticalState.timestamp);
                            }
                            AppSegment last = mergeToStacked(pending.subList(consumed, endIdx), true, maxEnd, lastState, mode);
                            appendGap(segments, last.getStart());
                            segments.add(last);
                            consumed = endIdx;
                        }
                    }
                }
                // Only the consumed prefix is removed; the rest stays in pending for the next
                // newer window.
                if (consumed == pending.size()) {
                    pending.clear();
                } else {
                    pending.subList(0, consumed).clear();
                }
            }
        }
        // Reversed so the caller gets the segments newest first.
        Collections.reverse(segments);
        return segments;
    }

    /**
     * Needs segments sorted by end. It returns the first index at or after `after` whose end is
     * later than timestamp, or size. Example: ends [5,8,12], after 0, timestamp 8, returns 2.
     */
    private static int indexAfterTime(List segments, int after, long timestamp) {
        int i = after;
        while (i < segments.size() && ((AppSegment) segments.get(i)).getEnd() <= timestamp) {
            i++;
        }
        return i;
    }

    /**
     * Sums the half-open slice [startIndex, endIndex) from prefix sums; an empty slice gives 0.
     */
    private static long sumRange(long[] cumulative, int startIndex, int endIndex) {
        assert startIndex >= 0 && startIndex <= endIndex && endIndex <= cumulative.length;
        if (startIndex >= endIndex) {
            return 0;
        }
        long endValue = cumulative[endIndex - 1];
        long startValue = startIndex > 0 ? cumulative[startIndex - 1] : 0;
        return endValue - startValue;
    }

    /**
     * Builds one zero-length placeholder at timestamp from a non-empty slice and returns null for
     * an empty one. Compression and roaming come from networkState, not from the members. The
     * first member's totals seed the segment and later members add only to its all-usage totals.
     */
    private static PlaceholderSegment mergeToStacked(List apps, boolean standalone, long timestamp, NetworkState networkState, TimelineDataMode mode) {
        PlaceholderSegment mergedSegment = null;
        Iterator it = apps.iterator();
        while (it.hasNext()) {
            AppSegment app = (AppSegment) it.next();
            if (mergedSegment == null) {
                mergedSegment = new PlaceholderSegment(standalone, timestamp, app.getAllUsage(), networkState.isVisibleIn(mode), networkState.roaming.isAbroad());
            } else {
                mergedSegment.addUsageSet(app.getAllUsage());
            }
        }
        return mergedSegment;
    }

    /**
     * The time from the segment's end to the record's start must be under maxDelta; overlapping
     * records give a negative difference and count as nearby. Placeholder uids other than -1 are
     * never nearby.
     */
    private static boolean isNearby(AppSegment segment, TrafficRecord usageRecord, long maxDelta) {
        int uid = usageRecord.key.getUid();
        if (!ApplicationManager.isPlaceholderUid(uid) || uid == -1) {
            if (((long) (usageRecord.getStart() - segment.getEnd())) < maxDelta) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a gap from the end of the last element to rightEdge when they are at least a minute
     * apart. It returns whether it added one so callers can shift indices, and returns false on an
     * empty list.
     */
    private static boolean appendGap(List segments, long rightEdge) {
        if (!segments.isEmpty()) {
            Segment lastSegment = (Segment) segments.get(segments.size() - 1);
            long leftEdge = lastSegment.getEnd();
            if (rightEdge >= 60000 + leftEdge) {
                segments.add(new Segment(leftEdge, rightEdge));
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the records by start and turns each into a standalone segment. It merges them in place
     * when the next one starts within the idle limit of the previous kept segment's end. It then
     * interleaves gaps and returns the list newest first.
     */
    public static List buildSingleAppSegments(List usage, NetworkState networkState, List gaps, TimelineDataMode mode) {
        assert networkState != null;
        Collections.sort(usage, usageComparator);
        List segments = new ArrayList();
        Iterator it = usage.iterator();
        while (it.hasNext()) {
            TrafficRecord usageRecord = (TrafficRecord) it.next();
            segments.add(AppSegment.fromGroup(usageRecord, networkState, mode));
        }
        if (!segments.isEmpty()) {
            int lastIndex = 0;
            for (int i = 1; i < segments.size(); i++) {
                AppSegment segment = (AppSegment) segments.get(i);
                AppSegment prevSegment = (AppSegment) segments.get(lastIndex);
                // The limit is 5 minutes after a mobile record and 1 minute otherwise. It is read
                // from the previous raw record in sorted order, not from the merged segment.
                long minDelta = Math.max(((TrafficRecord) usage.get(i - 1)).key.isMobile() ? 300000 : 60000, 60000);
                // Example: wifi records [0s,10s], [30s,40s] and [200s,210s]. 30s is less than
                // 10s+60s, so the first two merge into [0s,40s]. 200s is not less than 40s+60s, so
                // the third starts a new segment.
                if (segment.getStart() < prevSegment.getEnd() + minDelta) {
                    prevSegment.mergeFrom(segment);
                } else {
                    lastIndex++;
                    // Compaction in place: kept segments move to the front, and the tail is cut
                    // off after the loop.
                    segments.set(lastIndex, segment);
                }
            }
            int segmentCount = lastIndex + 1;
            if (segmentCount < segments.size()) {
                segments.subList(segmentCount, segments.size()).clear();
            }
        }
        List out = new ArrayList();
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = (Segment) segments.get(i);
            if (segment.getDuration() > 0) {
                gaps.add(new TimeRange(segment.getStart(), TimelineStamps.getRoundedSpan(segment.getStart(), segment.getEnd())));
            }
            if (i > 0) {
                // Each pair of kept segments is separated by a gap; after merging, these gaps are
                // at least one idle limit long.
                out.add(new Segment(((AppSegment) segments.get(i - 1)).getEnd(), segment.getStart()));
            }
            out.add(segment);
        }
        Collections.reverse(out);
        return out;
    }

    /**
     * Buckets every record into one segment per calendar day. boundary and lastAppSegment cache
     * the current day, so runs of records in the same day skip the map lookup. Gaps are inserted
     * only where whole days are missing. The span counts each day as 86400000 milliseconds.
     */
    public static TimelineResult buildDailyTimeline(Map usage, List states) {
        TimeRange boundary = null;
        AppSegment lastAppSegment = null;
        Map dailyUsage = new HashMap();
        Iterator it = usage.values().iterator();
        while (it.hasNext()) {
            for (TrafficRecord record : (List<TrafficRecord>) it.next()) {
                if (boundary != null && boundary.contains(record.getStart())) {
                    lastAppSegment.addUsageRecord(record.key, record.key.isCompressed(), record.key.getRoaming().isAbroad(), record.key.isMobile());
                } else {
                    long start = TimeRange.startOfDay(record.getStart());
                    lastAppSegment = (AppSegment) dailyUsage.get(Long.valueOf(start));
                    if (lastAppSegment != null) {
                        boundary = new TimeRange(lastAppSegment.getStart(), lastAppSegment.getDuration());
                        lastAppSegment.addUsageRecord(record.key, record.key.isCompressed(), record.key.getRoaming().isAbroad(), record.key.isMobile());
                    } else {
                        // The day's end comes from TimeRange.addDays rather than a fixed 86400000.
                        boundary = new TimeRange(start, TimeRange.addDays(start, 1) - start);
                        // A new day segment is standalone and carries the uid of the first record
                        // seen for that day.
                        lastAppSegment = new AppSegment(true, boundary.getStart(), boundary.getEnd(), record.key.getUid(), new TrafficTotals(record.key), record.key.isCompressed(), record.key.getRoaming().isAbroad(), record.key.isMobile(), record.key.isMobile());
                        dailyUsage.put(Long.valueOf(start), lastAppSegment);
                    }
                }
            }
        }
        ArrayList daySegments = new ArrayList();
        if (!dailyUsage.isEmpty()) {
            daySegments.addAll(dailyUsage.values());
            Collections.sort(daySegments, startComparator);
        }
        List segments = new ArrayList();
        for (int i = 0; i < daySegments.size(); i++) {
            Segment segment = (Segment) daySegments.get(i);
            if (i > 0) {
                AppSegment prevSegment = (AppSegment) daySegments.get(i - 1);
                // Consecutive days touch, so a gap appears only when at least one day has no
                // records.
                if (prevSegment.getEnd() < segment.getStart()) {
                    segments.add(new Segment(prevSegment.getEnd(), segment.getStart()));
                }
            }
            segments.add(segment);
        }
        Collections.reverse(segments);
        return new TimelineResult(segments, ((long) daySegments.size()) * 86400000);
    }

    /**
     * One run of the timeline: either a single brand change, or pending segments plus at most one
     * roaming tracker and one turbo tracker.
     */
    private static class RunBuilder {
        private BrandChange brandChange;
        private RoamingTracker roaming;
        private List pending;
        private TurboTracker turbo;

        private RunBuilder() {
        }

        /**
         * before is the newer state and after the older one, so fromBrand is the older account,
         * toBrand the newer one, and the change is placed at the newer state's timestamp.
         */
        public static RunBuilder brandChangeOf(NetworkState before, NetworkState after) {
            RunBuilder built = null;
            if (!OperatorBranding.equalsNullSafe(before.account, after.account) && !OperatorBranding.sameOperator(before.account, after.account)) {
                built = new RunBuilder();
                built.brandChange = new BrandChange(before.timestamp, after.account, before.account);
            }
            return built;
        }

        /**
         * Inactive trackers and a brand change do not count as content.
         */
        public boolean hasContent() {
            return hasRoaming() || hasTurbo() || this.pending != null;
        }

        private boolean hasRoaming() {
            return this.roaming != null && this.roaming.isActive();
        }

        private boolean hasTurbo() {
            return this.turbo != null && this.turbo.isActive();
        }

        /**
         * Drops trackers collected so far. In buildWithGrouper this removes only inactive
         * trackers, because a builder with active ones already has content and is replaced first.
         */
        public void addSegments(List segments) {
            if (!segments.isEmpty()) {
                this.turbo = null;
                this.roaming = null;
                if (this.pending == null) {
                    this.pending = new ArrayList();
                }
                // Adds a gap between the already pending segments and the new batch, measured to
                // the end of the batch's first (newest) segment.
                TimelineBuilder.addTrailingGap(this.pending, ((Segment) segments.get(0)).getEnd());
                this.pending.addAll(segments);
            }
        }

        /**
         * The first change between neighbouring states creates a tracker; later pairs only update
         * it, passing the older state.
         */
        public void accumulate(NetworkState before, NetworkState after, TimelineDataMode mode) {
            if (this.turbo == null) {
                this.turbo = TurboTracker.create(before, after, mode);
            } else {
                this.turbo.update(after);
            }
            if (this.roaming == null) {
                this.roaming = RoamingTracker.create(before, after, mode);
            } else {
                this.roaming.update(after);
            }
        }

        /**
         * Appends in newest-first order: a brand change alone, or pending segments followed by
         * active state changes, each preceded by a gap where needed.
         */
        public void emit(List segments, boolean isRightMost) {
            if (this.brandChange != null) {
                assert !hasContent();
                TimelineBuilder.addTrailingGap(segments, this.brandChange.getStartTime());
                segments.add(new BrandingSegment(this.brandChange.getStartTime(), this.brandChange.getFromBrand(), this.brandChange.getToBrand()));
                return;
            }
            if (this.pending != null) {
                TimelineBuilder.addTrailingGap(segments, ((Segment) this.pending.get(0)).getEnd());
                segments.addAll(this.pending);
            }
            List states = new ArrayList();
            if (hasRoaming()) {
                states.add(new StateChangeSegment(this.roaming.getStartTime(), StateChangeSegment.StateKind.ROAMING, this.roaming.isRoaming(), this.roaming.isMobile()));
            }
            if (hasTurbo()) {
                StateChangeSegment turboSegment = new StateChangeSegment(this.turbo.getStartTime(), StateChangeSegment.StateKind.TURBO, this.turbo.isTurbo(), this.turbo.isMobile());
                // Keeps the two state changes newest first. Example: roaming at 500 and turbo at
                // 700 give [turbo, roaming].
                if (states.isEmpty() || this.roaming.getStartTime() >= this.turbo.getStartTime()) {
                    states.add(turboSegment);
                } else {
                    states.add(0, turboSegment);
                }
            }
            Iterator it = states.iterator();
            while (it.hasNext()) {
                Segment state = (Segment) it.next();
                TimelineBuilder.addTrailingGap(segments, state.getStart());
                segments.add(state);
            }
        }
    }

    /**
     * Records the first roaming change between neighbouring states and stays active while later
     * states keep the changed value.
     */
    private static class RoamingTracker {
        private boolean active;
        private final boolean mobile;
        private final boolean roaming;
        private final long startTime;

        private RoamingTracker(long startTime, boolean isRoaming, boolean isMobile) {
            this.active = true;
            this.startTime = startTime;
            this.roaming = isRoaming;
            this.mobile = isMobile;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public boolean isRoaming() {
            return this.roaming;
        }

        public boolean isMobile() {
            return this.mobile;
        }

        public boolean isActive() {
            return this.active;
        }

        /**
         * An unknown state on either side never counts as a change.
         */
        private static boolean differs(RoamingState before, RoamingState after) {
            return (before == after || before.isUnknown() || after.isUnknown()) ? false : true;
        }

        /**
         * The opposite of the recorded state, which is the value after the change.
         */
        private RoamingState expectedState() {
            return this.roaming ? RoamingState.ROAMING_HOME : RoamingState.ROAMING_ABROAD;
        }

        /**
         * Returns null when the two states do not differ, so no tracker exists until a real change
         * is seen.
         */
        public static RoamingTracker create(NetworkState before, NetworkState after, TimelineDataMode mode) {
            if (!differs(before.roaming, after.roaming)) {
                return null;
            }
            return new RoamingTracker(before.timestamp, before.roaming.isAbroad(), before.isVisibleIn(mode));
        }

        /**
         * Turns inactive when a later state differs from the changed value and active again when
         * one matches it, so the latest state passed in decides.
         */
        public void update(NetworkState after) {
            boolean isDifferent;
            if (differs(expectedState(), after.roaming)) {
                isDifferent = true;
            } else {
                isDifferent = false;
            }
            if (isDifferent && this.active) {
                this.active = false;
            } else if (!isDifferent && !this.active) {
                this.active = true;
            }
        }
    }

    /**
     * Works like RoamingTracker but on whether a state is selected in the mode.
     */
    private static class TurboTracker {
        private boolean active;
        private final TimelineDataMode mode;
        private final boolean mobile;
        private final long startTime;
        private final boolean turbo;

        private TurboTracker(long startTime, boolean isTurbo, boolean isMobile, TimelineDataMode mode) {
            this.active = true;
            this.startTime = startTime;
            this.turbo = isTurbo;
            this.mobile = isMobile;
            this.mode = mode;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public boolean isTurbo() {
            return this.turbo;
        }

        public boolean isMobile() {
            return this.mobile;
        }

        public boolean isActive() {
            return this.active;
        }

        private static boolean differs(boolean before, boolean after) {
            return before != after;
        }

        public static TurboTracker create(NetworkState before, NetworkState after, TimelineDataMode mode) {
            if (!differs(before.isSelectedIn(mode), after.isSelectedIn(mode))) {
                return null;
            }
            return new TurboTracker(before.timestamp, before.isSelectedIn(mode), before.isVisibleIn(mode), mode);
        }

        public void update(NetworkState after) {
            boolean isDifferent;
            // differs(!turbo, x) is true when x equals the recorded selection, meaning the later
            // state has reverted, which turns the tracker inactive.
            if (differs(!this.turbo, after.isSelectedIn(this.mode))) {
                isDifferent = true;
            } else {
                isDifferent = false;
            }
            if (isDifferent && this.active) {
                this.active = false;
            } else if (!isDifferent && !this.active) {
                this.active = true;
            }
        }
    }

    private static class BrandChange {
        private final OperatorBranding fromBrand;
        private final long startTime;
        private final OperatorBranding toBrand;

        private BrandChange(long startTime, OperatorBranding fromBrand, OperatorBranding toBrand) {
            this.startTime = startTime;
            this.fromBrand = fromBrand;
            this.toBrand = toBrand;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public OperatorBranding getFromBrand() {
            return this.fromBrand;
        }

        public OperatorBranding getToBrand() {
            return this.toBrand;
        }
    }

    /**
     * A set of app segments whose time ranges overlap; span is the union of their ranges.
     */
    private static class SegmentGroup {
        private final List members = new ArrayList();
        private TimeRange span;

        public SegmentGroup(AppSegment segment) {
            this.span = new TimeRange(segment.getStart(), segment.getDuration());
            this.members.add(segment);
        }

        public Segment gapTo(SegmentGroup nextGroup) {
            Segment gap = null;
            if (!this.members.isEmpty()) {
                if (nextGroup.span.getEnd() + 60000 <= this.span.getStart()) {
                    gap = new Segment(nextGroup.span.getEnd(), this.span.getStart());
                } else if (this.span.getEnd() + 60000 <= nextGroup.span.getStart()) {
                    gap = new Segment(this.span.getEnd(), nextGroup.span.getStart());
                }
            }
            return gap;
        }

        /**
         * Touching ranges do not overlap. Example: span [10,20] accepts [15,30] and grows to
         * [10,30], but rejects [20,25]. On a join the first member and the new one become stacked.
         */
        public boolean tryAdd(AppSegment segment) {
            if (this.members.isEmpty()) {
                this.span = new TimeRange(segment.getStart(), segment.getDuration());
                this.members.add(segment);
                return true;
            }

            if (!overlaps(this.span.getStart(), this.span.getEnd(), segment.getStart(), segment.getEnd())) {
                return false;
            }

            long groupStart = Math.min(this.span.getStart(), segment.getStart());
            long groupEnd = Math.max(this.span.getEnd(), segment.getEnd());
            this.span = new TimeRange(groupStart, groupEnd - groupStart);
            if (this.members.size() == 1) {
                ((AppSegment) this.members.get(0)).type = SegmentType.APP_STACKED;
            }
            segment.type = SegmentType.APP_STACKED;
            this.members.add(segment);
            return true;
        }

        /**
         * Appends the members sorted by end and resets the group to empty. The extents of the
         * first and last members are stretched to the group span, or short standalone neighbours
         * within a minute are stacked together.
         */
        public void flushTo(List out) {
            Collections.sort(this.members, TimelineBuilder.endComparator);
            Segment prevSegment = out.isEmpty() ? null : (Segment) out.get(out.size() - 1);
            if (this.members.size() > 1) {
                // The first member's start extent is pulled back to the group start unless the
                // previous element is a short standalone ending at most a minute before the group;
                // in that case the previous element joins the stack.
                if (prevSegment == null || !prevSegment.isShortStandalone() || this.span.getStart() < prevSegment.getEnd() || this.span.getStart() - prevSegment.getEnd() >= 60000) {
                    ((AppSegment) this.members.get(0)).extendStartTo(this.span.getStart());
                } else {
                    prevSegment.type = SegmentType.APP_STACKED;
                }
                ((AppSegment) this.members.get(this.members.size() - 1)).extendEndTo(this.span.getEnd());
            } else if (this.members.size() == 1) {
                AppSegment segment = (AppSegment) this.members.get(0);
                // A lone short standalone starting within a minute after a short standalone or
                // stacked element is stacked with it, and the previous element's end extent is
                // reset to its end.
                if (prevSegment != null && segment.isShortStandalone() && ((prevSegment.isShortStandalone() || prevSegment.isStacked()) && this.span.getStart() >= prevSegment.getEndExtent() && this.span.getStart() - prevSegment.getEndExtent() < 60000)) {
                    prevSegment.type = SegmentType.APP_STACKED;
                    prevSegment.extendEndTo(prevSegment.getEnd());
                    segment.type = SegmentType.APP_STACKED;
                }
            }
            out.addAll(this.members);
            this.span = null;
            this.members.clear();
        }

        /**
         * Strict on both sides, so ranges that only share an endpoint do not overlap.
         */
        private static boolean overlaps(long aStart, long aEnd, long bStart, long bEnd) {
            return aEnd > bStart && aStart < bEnd;
        }
    }

    /**
     * Returns -1, 0 or 1 by start time instead of subtracting longs; ascending false reverses the
     * order.
     */
    private static class StartComparator implements Comparator {
        private final boolean ascending;

        public StartComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareStart(Segment lhs, Segment rhs) {
            int cmp = -1;
            long lStart = lhs.getStart();
            long rStart = rhs.getStart();
            if (lStart == rStart) {
                return 0;
            }
            if (lStart < rStart) {
                if (!this.ascending) {
                    cmp = 1;
                }
                return cmp;
            }
            if (!this.ascending) {
                return -1;
            }

            return 1;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareStart((Segment) lhs, (Segment) rhs);
        }
    }

    /**
     * Same as StartComparator but on end time.
     */
    private static class EndComparator implements Comparator {
        private final boolean ascending;

        public EndComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareEnd(Segment lhs, Segment rhs) {
            int cmp = -1;
            long lEnd = lhs.getEnd();
            long rEnd = rhs.getEnd();
            if (lEnd == rEnd) {
                return 0;
            }
            if (lEnd < rEnd) {
                if (!this.ascending) {
                    cmp = 1;
                }
                return cmp;
            }

            if (!this.ascending) {
                return -1;
            }

            return 1;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEnd((Segment) lhs, (Segment) rhs);
        }
    }

    /**
     * Orders TrafficRecords by start time, with the same -1, 0, 1 scheme.
     */
    private static class UsageComparator implements Comparator {
        private final boolean ascending;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareUsage((TrafficRecord) lhs, (TrafficRecord) rhs);
        }

        public UsageComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareUsage(TrafficRecord lhs, TrafficRecord rhs) {
            int cmp = -1;
            long lStart = lhs.getStart();
            long rStart = rhs.getStart();
            if (lStart == rStart) {
                return 0;
            }
            if (lStart < rStart) {
                if (!this.ascending) {
                    cmp = 1;
                }
                return cmp;
            }
            if (!this.ascending) {
                return -1;
            }

            return 1;
        }
    }

    /**
     * A time range [start, end] with separate extents. The extents begin equal to start and end
     * and can be widened without changing the duration.
     */
    public static class Segment {
        private long end;
        private long endExtent;
        private long start;
        private long startExtent;
        SegmentType type;

        protected Segment(SegmentType segType, long start, long end) {
            // A null type falls back to GAP and end before start is clamped to a zero-length
            // segment when assertions are off.
            assert segType != null && end >= start;
            this.type = segType == null ? SegmentType.GAP : segType;
            this.startExtent = start;
            this.start = start;
            if (end < start) {
                end = start;
            }
            this.endExtent = end;
            this.end = end;
        }

        /**
         * The two-argument form always creates a GAP.
         */
        public Segment(long start, long end) {
            this(SegmentType.GAP, start, end);
        }

        public SegmentType getType() {
            return this.type;
        }

        public boolean isGap() {
            return this.type.isGap();
        }

        public boolean isCoBranding() {
            return this.type.isCoBranding();
        }

        public boolean isStacked() {
            return this.type.isStacked();
        }

        public boolean isStandalone() {
            return this.type.isStandalone();
        }

        public boolean isApp() {
            return this.type.isApp();
        }

        public boolean isStateChange() {
            return this.type.isStateChange();
        }

        public boolean isInstallation() {
            return this.type.isInstallation();
        }

        public boolean isMilestone() {
            return this.type.isMilestone();
        }

        public boolean isAllBackground() {
            return this.type.isAllBackground();
        }

        public boolean isTopState() {
            return this.type.isTopState();
        }

        public boolean isAvgSavings() {
            return this.type.isAvgSavings();
        }

        /**
         * True only for GAP segments of at least 15 minutes.
         */
        public boolean isLongAppSegment() {
            return isGap() && getDuration() >= 900000;
        }

        /**
         * Shorter than one minute; zero-length markers count as short.
         */
        public boolean isShort() {
            return getDuration() < 60000;
        }

        public boolean isShortStandalone() {
            return isShort() && isStandalone();
        }

        public long getStart() {
            return this.start;
        }

        public long getEnd() {
            return this.end;
        }

        public long getStartExtent() {
            return this.startExtent;
        }

        public long getEndExtent() {
            return this.endExtent;
        }

        public long getDuration() {
            return this.end - this.start;
        }

        /**
         * Sets the extent to the smaller of start and timestamp, so it can also shrink back to
         * start.
         */
        public void extendStartTo(long timestamp) {
            this.startExtent = Math.min(this.start, timestamp);
        }

        /**
         * Sets the extent to the larger of end and timestamp; passing end resets it.
         */
        public void extendEndTo(long timestamp) {
            this.endExtent = Math.max(this.end, timestamp);
        }

        /**
         * Widens the real range and keeps the extents at least as wide as it.
         */
        protected void extend(long start, long end) {
            this.start = Math.min(start, this.start);
            this.end = Math.max(end, this.end);
            this.startExtent = Math.min(this.startExtent, this.start);
            this.endExtent = Math.max(this.endExtent, this.end);
        }

        public StampType getStyle() {
            return StampType.INACTIVE;
        }
    }

    /**
     * App traffic over a time range, with combined totals split into mobile and wifi buckets;
     * characteristic picks the bucket for the initial usage.
     */
    public static class AppSegment extends Segment {
        private final int appId;
        private final TrafficTotals allUsage;
        private final TrafficTotals mobileUsage;
        private final TrafficTotals wifiUsage;
        private boolean compressed;
        private boolean roaming;
        private final boolean mobile;
        private boolean selected;

        public AppSegment(boolean standAlone, long start, long end, int appId, TrafficTotals usage, boolean compressed, boolean roaming, boolean mobile, boolean characteristic) {
            super(standAlone ? SegmentType.APP_STANDALONE : SegmentType.APP_STACKED, start, end);
            this.allUsage = TrafficTotals.zero();
            this.mobileUsage = TrafficTotals.zero();
            this.wifiUsage = TrafficTotals.zero();
            this.selected = false;
            this.appId = appId;
            this.allUsage.addTotals(usage);
            this.compressed = compressed;
            this.roaming = roaming;
            this.mobile = mobile;
            if (characteristic) {
                this.mobileUsage.addTotals(usage);
            } else {
                this.wifiUsage.addTotals(usage);
            }
        }

        /**
         * Compression and roaming flags come from the network state, the mobile flag from the
         * mode, and the bucket from the record's own network.
         */
        public static AppSegment fromGroup(TrafficRecord usageRecord, NetworkState networkState, TimelineDataMode mode) {
            return new AppSegment(true, usageRecord.getStart(), usageRecord.getEnd(), usageRecord.key.getUid(), usageRecord.key, networkState.isVisibleIn(mode), networkState.roaming.isAbroad(), mode == TimelineDataMode.Mobile, usageRecord.key.isMobile());
        }

        public int getAppId() {
            return this.appId;
        }

        public TrafficTotals getAllUsage() {
            return this.allUsage;
        }

        public TrafficTotals getMobileUsage() {
            return this.mobileUsage;
        }

        public TrafficTotals getWifiUsage() {
            return this.wifiUsage;
        }

        public boolean isCompressed() {
            return this.compressed;
        }

        public boolean isRoaming() {
            return this.roaming;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Only app types get traffic styles; a compressed segment wins over the mobile or wifi
         * style.
         */
        @Override
        public StampType getStyle() {
            if (!isStacked() && !isStandalone()) {
                return super.getStyle();
            }
            if (this.compressed) {
                return StampType.COMPRESSED;
            }
            return this.mobile ? StampType.SAVINGS_OFF_MOBILE : StampType.SAVINGS_OFF_WIFI;
        }

        /**
         * Picks the bucket from the record's network and widens the range; the compression and
         * roaming flags are left unchanged.
         */
        public void addGroupUsage(TrafficRecord usageRecord) {
            this.allUsage.addTotals(usageRecord.key);
            if (usageRecord.key.isMobile()) {
                this.mobileUsage.addTotals(usageRecord.key);
            } else {
                this.wifiUsage.addTotals(usageRecord.key);
            }
            extend(usageRecord.getStart(), usageRecord.getEnd());
        }

        public void mergeFrom(AppSegment segment) {
            this.allUsage.addTotals(segment.allUsage);
            this.mobileUsage.addTotals(segment.mobileUsage);
            this.wifiUsage.addTotals(segment.wifiUsage);
            extend(segment.getStart(), segment.getEnd());
        }

        /**
         * Ors in the flags but leaves the range unchanged, which fits day segments that already
         * span the whole day.
         */
        public void addUsageRecord(UidTraffic usage, boolean compressed, boolean roaming, boolean characteristic) {
            this.allUsage.addTotals(usage);
            this.compressed |= compressed;
            this.roaming |= roaming;
            if (characteristic) {
                this.mobileUsage.addTotals(usage);
            } else {
                this.wifiUsage.addTotals(usage);
            }
        }

        /**
         * Adds to the combined totals only, not to the mobile or wifi buckets.
         */
        public void addUsageSet(TrafficTotals usage) {
            this.allUsage.addTotals(usage);
        }
    }

    /**
     * Zero-length segment for folded traffic with app id -3; it is not mobile, so its first totals
     * land in the wifi bucket.
     */
    public static class PlaceholderSegment extends AppSegment {
        public PlaceholderSegment(boolean standalone, long timestamp, TrafficTotals usage, boolean compressed, boolean roaming) {
            super(standalone, timestamp, timestamp, -3, usage, compressed, roaming, false, false);
        }

        public static boolean isPlaceholderId(int appId) {
            return appId == -3;
        }
    }

    /**
     * Zero-length marker; addTrailingGap adds no gap after it.
     */
    public static class TopStateSegment extends Segment {
        private final TopState state;

        public TopStateSegment(long timestamp, TopState state) {
            super(SegmentType.TOP_STATE, timestamp, timestamp);
            this.state = state;
        }

        public TopState getState() {
            return this.state;
        }
    }

    /**
     * Zero-length marker whose kind and value come from the reminder's variant and threshold.
     */
    public static class MilestoneSegment extends Segment {
        private final Reminder milestone;

        public MilestoneSegment(long timestamp, Reminder milestone) {
            super(SegmentType.SAVINGS_MILESTONE, timestamp, timestamp);
            assert milestone != null;
            this.milestone = milestone;
        }

        public MilestoneKind getKind() {
            return this.milestone.variant;
        }

        public long getValue() {
            return this.milestone.threshold;
        }
    }

    /**
     * Zero-length marker holding an average savings value.
     */
    public static class SavingsSegment extends Segment {
        private final float savings;

        public static SavingsSegment create(long timestamp, float savings) {
            return new SavingsSegment(timestamp, savings);
        }

        public SavingsSegment(long timestamp, float savings) {
            super(SegmentType.AVG_SAVINGS, timestamp, timestamp);
            this.savings = savings;
        }

        public float getSavings() {
            return this.savings;
        }
    }

    public static class InstallationSegment extends Segment {
        private final int appId;

        /**
         * Uses the same -3 id as PlaceholderSegment.
         */
        public static InstallationSegment create(long timestamp) {
            return new InstallationSegment(timestamp, -3);
        }

        public InstallationSegment(long timestamp, int appId) {
            super(SegmentType.APP_INSTALLATION, timestamp, timestamp);
            this.appId = appId;
        }

        public boolean isPlaceholderApp() {
            return this.appId == -3;
        }
    }

    /**
     * Zero-length marker for a roaming or turbo change, told apart by StateKind.
     */
    public static class StateChangeSegment extends Segment {
        private final boolean roaming;
        private final boolean turbo;
        private final StateKind usage;

        public enum StateKind {
            ROAMING,
            TURBO
        }

        public StateChangeSegment(long timestamp, StateKind type, boolean isRoaming, boolean isTurbo) {
            super(SegmentType.STATE_CHANGE, timestamp, timestamp);
            this.usage = type;
            this.roaming = isRoaming;
            this.turbo = isTurbo;
        }

        public StateKind getUsage() {
            return this.usage;
        }

        public boolean isRoaming() {
            return this.roaming;
        }

        public boolean isTurbo() {
            return this.turbo;
        }
    }

    /**
     * Zero-length marker for a switch between operator brands.
     */
    public static class BrandingSegment extends Segment {
        private final OperatorBranding fromBrand;
        private final OperatorBranding toBrand;

        public BrandingSegment(long timestamp, OperatorBranding fromBrand, OperatorBranding toBrand) {
            super(SegmentType.CO_BRANDING, timestamp, timestamp);
            this.fromBrand = fromBrand;
            this.toBrand = toBrand;
        }

        public OperatorBranding getFromBrand() {
            return this.fromBrand;
        }

        public OperatorBranding getToBrand() {
            return this.toBrand;
        }

        /**
         * True when the old brand has an operator name and the new one does not.
         */
        public boolean isLeavingBrand() {
            return this.fromBrand.hasOperatorName() && !this.toBrand.hasOperatorName();
        }

        /**
         * Equal when both brands match, with null brands compared null-safely.
         */
        public boolean matches(BrandingSegment e) {
            if (e == null) {
                return false;
            }

            if (e == this) {
                return true;
            }

            return OperatorBranding.equalsNullSafe(this.toBrand, e.getToBrand()) && OperatorBranding.equalsNullSafe(this.fromBrand, e.getFromBrand());
        }
    }

    public enum SegmentType {
        GAP,
        APP_STACKED,
        APP_STANDALONE,
        STATE_CHANGE,
        APP_INSTALLATION,
        SAVINGS_MILESTONE,
        ALL_BACKGROUND_USAGE,
        TOP_STATE,
        AVG_SAVINGS,
        CO_BRANDING;

        public boolean isGap() {
            return this == GAP;
        }

        public boolean isCoBranding() {
            return this == CO_BRANDING;
        }

        public boolean isStacked() {
            return this == APP_STACKED;
        }

        public boolean isStandalone() {
            return this == APP_STANDALONE;
        }

        /**
         * Covers both stacked and standalone app segments.
         */
        public boolean isApp() {
            return this == APP_STACKED || this == APP_STANDALONE;
        }

        public boolean isStateChange() {
            return this == STATE_CHANGE;
        }

        public boolean isInstallation() {
            return this == APP_INSTALLATION;
        }

        public boolean isMilestone() {
            return this == SAVINGS_MILESTONE;
        }

        public boolean isAllBackground() {
            return this == ALL_BACKGROUND_USAGE;
        }

        public boolean isTopState() {
            return this == TOP_STATE;
        }

        public boolean isAvgSavings() {
            return this == AVG_SAVINGS;
        }
    }

    public interface Listener {
        void onChanged();
    }

    public enum MilestoneKind {
        RATE_US,
        SHARE;

        public boolean isRateUs() {
            return this == RATE_US;
        }

        public boolean isShare() {
            return this == SHARE;
        }
    }

    /**
     * segments are ordered newest first. span is either the summed rounded app ranges or the day
     * count times 86400000, depending on the builder.
     */
    public static class TimelineResult {
        public final List segments;
        public final long span;

        public TimelineResult(List segments, long span) {
            this.segments = segments;
            this.span = span;
        }
    }

    /**
     * Zero-length marker carrying background usage data.
     */
    public static class UsageSegment extends Segment {
        private final UsageRecord usage;

        public UsageSegment(long timestamp, UsageRecord usage) {
            super(SegmentType.ALL_BACKGROUND_USAGE, timestamp, timestamp);
            assert usage != null;
            this.usage = usage;
        }

        public UsageRecord getUsage() {
            return this.usage;
        }
    }

    /**
     * Holder for app and group totals, a count and a per-key breakdown; the three objects are
     * asserted non-null.
     */
    public static class UsageRecord {
        private final TrafficTotals appInfo;
        private final SparseArray breakdown;
        private final int count;
        private final TrafficTotals groupInfo;
        private final long timestamp;

        public UsageRecord(TrafficTotals appInfo, TrafficTotals groupInfo, long timestamp, int count, SparseArray breakdown) {
            assert appInfo != null && groupInfo != null && breakdown != null;
            this.appInfo = appInfo;
            this.groupInfo = groupInfo;
            this.timestamp = timestamp;
            this.count = count;
            this.breakdown = breakdown;
        }

        public TrafficTotals getAppInfo() {
            return this.appInfo;
        }

        public TrafficTotals getGroupInfo() {
            return this.groupInfo;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public int getCount() {
            return this.count;
        }

        public SparseArray getBreakdown() {
            return this.breakdown;
        }
    }

    public enum TopState {
        NO_CONNECTION
    }
}
