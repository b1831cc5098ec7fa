package com.opera.max.web;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.opera.max.cache.TrafficDatabase;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records per-uid traffic into time slots and buffers it in pendingRecords until flushPending
 * writes it to the database in one transaction.
 */
public class TrafficRecorder {

    /**
     * Per-uid cache of the slot range and key last used for that uid, so later records can reuse a
     * range found by an older-slot search.
     */
    private static class SparseEntryCache {
        private final SparseArray<CachedEntry> entries = new SparseArray<CachedEntry>();

        public void putIfBetter(WebMonitors.RecordKey key, SlotRange range, boolean meteredOnly) {

            // Only keys with savings on are cached; with meteredOnly set, non-mobile bearers are
            // skipped, and background keys are kept only for system uids.
            if (!key.isSavingsOn() || (!key.getBearer().isCellular() && meteredOnly) || !key.isForeground()
                    && !ApplicationManager.getInstance().isSystemUid(key.getUid())) {
                return;
            }
            int uid = key.getUid();

            // A head-slot range always replaces the entry; a merged range replaces it only when it
            // starts or ends later than the cached one.
            if (!range.merged) {
                entries.put(uid, new CachedEntry(range, key));
            } else {
                CachedEntry existing = entries.get(uid);
                if (existing == null || range.start > existing.range.start
                        || range.end > existing.range.end) {
                    entries.put(uid, new CachedEntry(range, key));
                }
            }
        }

        /**
         * Returns null when the uid has no entry or the cached range starts or ends after now,
         * which drops the entry.
         */
        public CachedEntry lookupEntry(WebMonitors.RecordKey key, long now) {
            int uid = key.getUid();

            CachedEntry entry = entries.get(uid);
            if (entry != null) {
                if (entry.range.start > now || entry.range.end > now) {
                    entries.delete(uid);
                    entry = null;
                }
            }

            if (entry != null) {
                // Use connection type specific by key, but the rest is the same from cached key.
                int connType = (key.isCompressed() ? 3 : 0) | 1;

                // Byte counts come from the incoming key; bearer and roaming come from the cached
                // key, and the foreground flag is forced true.
                WebMonitors.RecordKey updatedKey = new WebMonitors.RecordKey(uid,
                        entry.key.getBearer(), entry.key.getRoaming(),
                        true, connType, key.getReceived(), key.getOriginal(), key.getSent());
                entry = new CachedEntry(entry.range, updatedKey);
            }

            return entry;
        }
    }

    private static class CachedEntry {
        public final SlotRange range;
        public final WebMonitors.RecordKey key;

        public CachedEntry(SlotRange range, WebMonitors.RecordKey key) {
            this.range = range;
            this.key = key;
        }
    }

    /**
     * Start and end of the slot a record is filed under; merged is true when the range came from
     * an older network state, not the head.
     */
    private static class SlotRange {
        public final long start;
        public final long end;
        public final boolean merged;

        public SlotRange(long start, long end, boolean merged) {
            this.start = start;
            this.end = end;
            this.merged = merged;
        }
    }

    /**
     * Network states ordered newest first, with at most one state for which sameAs holds.
     */
    private static class TimeSlotTracker {

        private final List<NetworkTypes.NetworkState> slots = new ArrayList<NetworkTypes.NetworkState>();

        public void addSlot(NetworkTypes.NetworkState slot) {
            // Nothing changes when the head already matches; otherwise any matching older copy is
            // removed and the new state becomes the head.
            if (slots.isEmpty() || !slots.get(0).sameAs(slot)) {
                // Remove slot if exists, to have only one copy.
                for (int i = 0; i < slots.size(); i++) {
                    if (slots.get(i).sameAs(slot)) {
                        slots.remove(i);
                        break;
                    }
                }
                slots.add(0, slot);
            }
        }

        /**
         * Replaces the head with a copy of itself, so the list no longer refers to the old object.
         */
        public void refreshHead() {
            if (!slots.isEmpty()) {
                NetworkTypes.NetworkState oldState = slots.get(0);
                NetworkTypes.NetworkState newState = oldState.copy();
                slots.set(0, newState);
            }
        }

        /**
         * Finds the range a record at time belongs to, preferring the head state, then the newest
         * older state the key matches.
         */
        public SlotRange findSlot(long time, WebMonitors.RecordKey key) {
            assert (!slots.isEmpty());

            // Reached only with assertions off; the range runs from the start of the current
            // 15-minute slot to time.
            if (slots.isEmpty()) {
                return new SlotRange(floorToSlot(time), time, false);
            }

            NetworkTypes.NetworkState top = slots.get(0);
            // An earlier time than the head means the clock went back, so history is dropped and
            // the head is restamped to time.
            if (time < top.timestamp) {
                // Host clock turned back, discard all duplication on this top slot and start there.
                top = new NetworkTypes.NetworkState(time, top.carrier, top.roaming, top.account, top.screenOn, top.backgroundAllowed);
                slots.clear();
                slots.add(top);
            }

            SlotRange result;
            // First search head of the list to catch consecutive traffic on the same network
            if (key.matchesRecord(top)) {
                result = new SlotRange(maxAligned(top.timestamp, time), time, false);
            } else {
                // if not found, search older entries one by one
                int i = 1;
                while (i < slots.size()) {
                    NetworkTypes.NetworkState older = slots.get(i);
                    if (key.matchesRecord(older)) {
                        break;
                    }

                    i++;
                }

                if (i < slots.size()) {
                    // Found in older entries, switch back to it
                    NetworkTypes.NetworkState older = slots.get(i);
                    NetworkTypes.NetworkState newer = slots.get(i - 1);
                    // The range ends just before the next newer state began and is clipped to that
                    // 15-minute slot. Example: older at 0, newer at 1,000,000 gives start 900,000
                    // and end 999,999.
                    long rangeStart = maxAligned(older.timestamp, newer.timestamp - 1);
                    // Math.max keeps end at or after start when the older state began after the
                    // last slot boundary.
                    return new SlotRange(rangeStart, Math.max(newer.timestamp - 1, rangeStart),
                            true);

                } else {
                    // no slot found, use the head
                    result = new SlotRange(maxAligned(top.timestamp, time), time, false);
                }
            }

            return result;
        }

        private static long floorToSlot(long time) {
            // Rounds down to a 15-minute boundary (900000 ms). Example: 1,000,000 becomes 900,000.
            return time - time % 900000L;
        }

        private static long maxAligned(long a, long b) {
            return Math.max(a, floorToSlot(b));
        }
    }

    /**
     * Pending records are written after at most one minute, checked only when flushPending runs.
     */
    private static final long FLUSH_TIME_LIMIT = 60 * 1000;
    /**
     * Pending records are written once 256 KiB of traffic has built up.
     */
    private static final long WARNING_SIZE_LIMIT = 256 * 1024;

    private final Settings2 settings;
    private final Map<Long, List<WebMonitors.TrafficRecord>> pendingRecords = new HashMap<Long, List<WebMonitors.TrafficRecord>>();
    private final TimeSlotTracker slotTracker = new TimeSlotTracker();
    private final SparseEntryCache entryCache = new SparseEntryCache();

    private long lastFlushTime;
    private long pendingBytes;
    private TrafficDatabase store;

    public TrafficRecorder(Context context) {
        store = new TrafficDatabase(context);

        this.settings = Settings2.getInstance(context);
    }

    public void open() {
        store.open();
    }

    /**
     * Merges key into the record with the same key in the list for metricKey, or adds a new
     * record. referenceList is reused when metricKey matches referenceKey, which skips the map
     * lookup for runs of keys in the same slot.
     */
    private static List<WebMonitors.TrafficRecord> addRecord(Map<Long, List<WebMonitors.TrafficRecord>> map, long metricKey,
                                                             long time, WebMonitors.RecordKey key, List<WebMonitors.TrafficRecord> referenceList, long referenceKey) {
        List<WebMonitors.TrafficRecord> list;

        if (referenceList != null && metricKey == referenceKey) {
            list = referenceList;
        } else {
            list = map.get(metricKey);
        }

        if (list != null) {
            boolean mergedTraffic = false;
            for (WebMonitors.TrafficRecord record : list) {
                if (record.key.sameKeyAs(key)) {
                    record.key.addTotals(key);
                    record.extendEnd(time);
                    mergedTraffic = true;
                    break;
                }
            }

            if (!mergedTraffic) {
                list.add(new WebMonitors.TrafficRecord(time, key));
            }

        } else {
            list = new ArrayList<WebMonitors.TrafficRecord>();
            list.add(new WebMonitors.TrafficRecord(time, key));
            map.put(metricKey, list);
        }

        return list;
    }

    // Logs traffic activity at the snapshot time.
    // Returns snapshot traffic in the returned map, each entry containing a list that may contain
    // multiple records for the same time slot.
    public Map<Long, List<WebMonitors.TrafficRecord>> collectTrafficNow(List<WebMonitors.RecordKey> trafficList) {
        return collectTraffic(TimeRange.now(), trafficList);
    }

    // Logs a batch of traffic activity occurred at the same time.
    // Returns snapshot traffic in the returned map, each entry containing a list that may contain
    // multiple records for the same time slot.
    public Map<Long, List<WebMonitors.TrafficRecord>> collectTraffic(long now, List<WebMonitors.RecordKey> trafficList) {
        // With direct mode on wifi, only mobile-bearer ranges are cached.
        boolean directReports = settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
        boolean firstRecords = pendingRecords.size() == 0;

        long lastSnapshotKey = 0;
        List<WebMonitors.TrafficRecord> snapshot = null;
        List<WebMonitors.TrafficRecord> pendingList = null;
        Map<Long, List<WebMonitors.TrafficRecord>> map = new HashMap<Long, List<WebMonitors.TrafficRecord>>();

        for (WebMonitors.RecordKey recordKey : trafficList) {
            WebMonitors.RecordKey finalKey = recordKey;

            SlotRange range = null;

            // Only download-heavy keys use the cache: no bytes sent, or at least 256 KiB received
            // at a 25:1 or higher receive-to-send ratio. The second test runs only when sent is
            // nonzero, so the division cannot be by zero.
            if (recordKey.getReceived() > 0
                    && (recordKey.getSent() == 0 || ((recordKey.getReceived() >= 256 * 1024) && (recordKey.getReceived() / recordKey.getSent() >= 25)))) {
                CachedEntry cachedEntry = entryCache.lookupEntry(finalKey, now);
                if (cachedEntry != null) {
                    range = cachedEntry.range;
                    finalKey = cachedEntry.key;
                }
            }

            if (range == null) {
                range = slotTracker.findSlot(now, finalKey);
                entryCache.putIfBetter(finalKey, range, directReports);
            }

            // The same record goes into the pending buffer and into the map returned to the
            // caller, with the last used list and slot key passed to each.
            pendingList = addRecord(pendingRecords, range.start, range.end, finalKey, pendingList, lastSnapshotKey);
            snapshot = addRecord(map, range.start, range.end, finalKey, snapshot, lastSnapshotKey);
            lastSnapshotKey = range.start;
            pendingBytes += finalKey.getTotalBytes();
        }

        // lastFlushTime is set only when the buffer was empty and otherwise only moves back, so
        // the one-minute limit counts from the oldest unflushed batch.
        lastFlushTime = firstRecords ? now : Math.min(now, lastFlushTime);

        flushPending(false);

        return map;
    }

    // Stores a traffic state snapshot
    public void storeSnapshot(NetworkTypes.NetworkState state) {
        store.beginTransaction();
        try {
            store.insertState(state);
            store.setTransactionSuccessful();

            // The state becomes a slot even if the insert threw, because endTransaction runs in
            // the finally block.
            slotTracker.addSlot(state);
        } finally {
            store.endTransaction();
        }
    }

    public void refreshLatest() {
        slotTracker.refreshHead();
    }

    public void flushPending(boolean force) {
        if (pendingRecords.size() != 0) {
            if (!force) {
                long timeNow = TimeRange.now();
                // Flush when delta size or time exceeds limits.
                // This effectively means that time limit is regularly checked according to traffic
                // recording calls.
                force = pendingBytes >= WARNING_SIZE_LIMIT ||
                        timeNow < lastFlushTime ||
                        timeNow - lastFlushTime >= FLUSH_TIME_LIMIT;
            }

            if (force) {
                store.beginTransaction();
                try {
                    for (Map.Entry<Long, List<WebMonitors.TrafficRecord>> entry : pendingRecords.entrySet()) {
                        long key = entry.getKey();
                        for (WebMonitors.TrafficRecord item : entry.getValue()) {
                            store.recordTraffic(key, item);
                        }
                    }
                    store.setTransactionSuccessful();
                } finally {
                    store.endTransaction();
                }

                // Counters are cleared only after the transaction ends; if recordTraffic throws,
                // the records stay pending.
                pendingBytes = 0;
                pendingRecords.clear();
            }
        }
    }

    public WebMonitors.UidTrafficMonitor buildTrafficInfo(TimeRange timeRange, WebMonitors.TrafficFilter filter) {
        WebMonitors.UidTrafficMonitor monitor = new WebMonitors.UidTrafficMonitor(timeRange, filter);
        monitor.load(store.getAppTraffic(timeRange, filter), store.getStates(timeRange));
        // Pending records not yet flushed are added to the database data.
        monitor.evaluate(pendingRecords);
        return monitor;
    }

    public String getRecordLabel(long time) {
        return store.getCobrandingAt(time);
    }

    // Returns the crisp totals for traffic done in the given time from the given bearers and accounts.
    public WebMonitors.TrafficTotals buildTrafficSummary(TimeRange timeRange, WebMonitors.TrafficFilter filter) {
        WebMonitors.TrafficTotals totals = store.getTrafficTotals(timeRange, filter);

        for (Map.Entry<Long, List<WebMonitors.TrafficRecord>> item : pendingRecords.entrySet()) {
            // A null timeRange accepts every pending slot.
            if (timeRange == null || timeRange.contains(item.getKey())) {
                for (WebMonitors.TrafficRecord trafficRecord : item.getValue()) {
                    if (WebMonitors.TrafficFilter.accepts(filter, trafficRecord)) {
                        totals.addTotals(trafficRecord.key);
                    }
                }
            }
        }

        return totals;
    }

    // Returns detailed records but otherwise like buildTrafficSummary.
    public WebMonitors.TrafficSnapshotMonitor buildTrafficDetail(TimeRange timeRange, WebMonitors.TrafficFilter filter) {
        WebMonitors.TrafficSnapshotMonitor monitor = new WebMonitors.TrafficSnapshotMonitor(timeRange, filter);
        monitor.load(store.getTrafficRecords(timeRange, filter), store.getStates(timeRange));
        monitor.evaluate(pendingRecords);
        return monitor;
    }

    // Returns foreground seconds used in the given time range, identified by the start-times
    // of each time slot
    public SparseIntArray getTrafficBetween(long startRangeInclusive, long endRangeExclusive) {
        return store.getForegroundSeconds(startRangeInclusive, endRangeExclusive);
    }

    public void reset() {
        pendingRecords.clear();
        pendingBytes = 0;
        store.deleteTraffic();
    }

    public int refreshStamp(String imsi) {
        int stamp = getStampOf(imsi);

        if (stamp != store.getImsiId()) {
            // Flush (and store) pending before switching to any other account
            flushPending(true);

            store.selectImsi(imsi);
        }

        return stamp;
    }

    public int getStampOf(String imsi) {
        return store.queryImsiId(imsi);
    }

    /**
     * Rounds time down to the start of its 15-minute slot.
     */
    public static long alignToSlot(long time) {
        return TimeSlotTracker.floorToSlot(time);
    }

}
