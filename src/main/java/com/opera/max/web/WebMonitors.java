/*
 * Groups network traffic samples into monitors, each bound to an optional time window. A sample is
 * a TrafficRecord: a time span plus a RecordKey holding uid, bearer, roaming state, flag bits and
 * byte counts. Batches arrive as maps from time to record lists. MonitorGroup.refreshAll hands
 * each batch to every monitor's evaluate, which counts records whose end time lies in the window
 * and pass the TrafficFilter; a monitor that returns false is dropped from the group. Changes set
 * a dirty flag, and the first change after the flags are cleared posts onMonitorChanged through
 * the Notifier's Handler when the monitor is enabled. Monitors count nothing until initialized,
 * and readers such as listUids, copyTo and detach clear the flags.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.OperatorBranding;
import com.opera.max.util.ArrayUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.NetworkTypes.CarrierType;
import com.opera.max.web.NetworkTypes.NetworkState;
import com.opera.max.web.NetworkTypes.RoamingState;
import com.opera.max.web.NetworkTypes.TriState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static nested types and two static sum helpers; it has no instance state of its own.
 */
public class WebMonitors {

    public static enum ProcessState {
        ANY, BACKGROUND, FOREGROUND;

        public boolean matches(boolean foreground) {
            // ANY matches both values, FOREGROUND only true and BACKGROUND only false.
            return this == ANY || (foreground && this == FOREGROUND) || (!foreground && this == BACKGROUND);
        }

        public static boolean matchesState(ProcessState ps, boolean foreground) {
            // A null state matches both values, the same as ANY.
            return ps == null || ps.matches(foreground);
        }
    };

    /**
     * One sample over the span start..end; after construction start and end can only widen.
     */
    public static class TrafficRecord {
        private long start;
        private long end;
        public final RecordKey key;

        public TrafficRecord(long start, long end, RecordKey key, boolean copy) {
            this.start = start;
            this.end = end;
            // With copy false the record shares the caller's key, so later merges into this record
            // also change that key's byte counts.
            this.key = copy ? new RecordKey(key) : key;
        }

        public TrafficRecord(long start, long end, RecordKey key) {
            // Copies the key by default, so merges never touch the caller's key.
            this(start, end, key, true);
        }

        public TrafficRecord(long point, RecordKey key) {
            this(point, point, key);
        }

        /**
         * Goes through the three-argument constructor, which copies the key, so the copy and the
         * source don't share byte counts.
         */
        public TrafficRecord(TrafficRecord copy) {
            this(copy.start, copy.end, copy.key);
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        /**
         * Only moves end later; an earlier time is ignored and start never changes here.
         */
        public void extendEnd(long time) {
            if (time > end)
                end = time;
        }

        public boolean mergeIfSameKey(TrafficRecord other) {
            // Short-circuits: when the keys differ, absorb is not called and nothing changes.
            return key.sameKeyAs(other.key) && absorb(other);
        }

        public boolean absorb(TrafficRecord other) {
            // addTotals adds only positive counts and returns false when it added none, so the
            // span widens only when bytes arrive. Example: [100,200] rx 10 absorbing [50,300] rx 5
            // becomes [50,300] rx 15; absorbing an all-zero key returns false and stays [100,200].
            boolean res = key.addTotals(other.key);
            if (res) {
                start = Math.min(start, other.start);
                end = Math.max(end, other.end);
            }
            return res;
        }

        /**
         * Returns 0 when nothing is stored, 1 when merged into a same-key record already listed
         * under time, and 2 when added as a new entry, in the existing list or in a new bucket.
         * TrafficSnapshotMonitor.evaluate switches on this code.
         */
        public int addTo(Map<Long, List<TrafficRecord>> trafficMap, long time, boolean copy) {

            // All-zero keys are skipped, so buckets never gain a record without bytes.
            if (key.isZero())
                return 0;

            boolean merged = false;
            List<TrafficRecord> records = trafficMap.get(time);
            if (records != null) {
                for (TrafficRecord currentRecord : records) {
                    // Only the first same-key record in the bucket is merged; the loop then stops.
                    if (currentRecord.key.sameKeyAs(key)) {
                        currentRecord.mergeIfSameKey(this);
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    records.add(copy ? new TrafficRecord(this) : this);
                    return 2;
                }
                // Returns 1 whenever a same-key record was found, even if the merge added no
                // bytes.
                return 1;
            } else {
                records = new ArrayList<TrafficRecord>();
                // With copy false the map holds this very instance, so later merges into the
                // bucket change it.
                records.add(copy ? new TrafficRecord(this) : this);
                trafficMap.put(time, records);
                return 2;
            }
        }

        public int addTo(Map<Long, List<TrafficRecord>> trafficMap, long time) {
            return addTo(trafficMap, time, true);
        }
    }

    /**
     * Identifies a traffic bucket by uid, bearer, roaming state, metered flag and flag bits; the
     * byte counts come from the parent classes.
     */
    public static class RecordKey extends UidTraffic {
        protected final CarrierType bearer;
        protected final RoamingState carrier;
        protected final boolean metered;
        /**
         * Only the two lowest bits are read, by the two test helpers below.
         */
        private final int flags;

        public static int toInt(boolean value) {
            return value ? 1 : 0;
        }

        public RecordKey(int uid, CarrierType bearer, RoamingState carrier, boolean metered, int flags,
                long rx, long tx, long overhead) {
            super(uid, rx, tx, overhead);
            this.bearer = bearer;
            this.carrier = carrier;
            this.metered = metered;
            this.flags = flags;
        }

        public RecordKey(RecordKey copy) {
            super(copy.uid, copy.rxBytes, copy.txBytes, copy.overheadBytes);
            bearer = copy.bearer;
            carrier = copy.carrier;
            metered = copy.metered;
            flags = copy.flags;
        }

        public CarrierType getBearer() {
            return bearer;
        }
        /** Same as getBearer. */
        public CarrierType getCarrier() {
            return bearer;
        }
        public RoamingState getRoaming() {
            return carrier;
        }
        /** Same as getUid: the app's id in ApplicationManager. */
        public int getAppId() {
            return uid;
        }
        public boolean isMobile() {
            return bearer.isCellular();
        }
        /** Traffic of the app in the foreground. */
        public boolean isForeground() {
            return metered;
        }
        public boolean isCompressed() {
            return testCompressedBit(flags);
        }
        public boolean isSavingsOn() {
            return testSavingsBit(flags);
        }

        /**
         * Byte counts are not compared, and flag bits other than the two tested ones are ignored,
         * so flags 3 and 7 give the same key.
         */
        public boolean sameKeyAs(RecordKey other) {
            return uid == other.uid
                    && bearer == other.bearer
                    && carrier == other.carrier
                    && metered == other.metered
                    && isCompressed() == other.isCompressed()
                    && isSavingsOn() == other.isSavingsOn();
        }

        /**
         * Compares bearer with the state's carrier and the roaming state with its roaming, then
         * applies the flag rule below.
         */
        public boolean matchesRecord(NetworkState record) {
            return bearer == record.carrier
                    && carrier == record.roaming
                    && matchesFlags(record.isScreenOn(), record.isBackground());
        }

        /**
         * For a cellular bearer the savings bit must equal screenOn; otherwise it must equal
         * background. Example: a cellular key with flags 1 matches a state with the screen on, a
         * non-cellular key with flags 1 matches a background state.
         */
        private boolean matchesFlags(boolean screenOn, boolean background) {
            if (bearer.isCellular()) {
                return isSavingsOn() == screenOn;
            } else {
                return isSavingsOn() == background;
            }
        }

        /**
         * Bit value 2 marks compressed traffic and bit value 1 traffic with savings on; compressed
         * records carry 3.
         */
        private static boolean testCompressedBit(int value) {
            // Flags 3 pass both tests, flags 2 only this one, flags 1 only the savings test.
            return (value & 2) == 2;
        }
        private static boolean testSavingsBit(int value) {
            return (value & 1) == 1;
        }
    }

    /**
     * Byte counts tagged with a uid; no setter exists here, so only subclasses or the constructors
     * set it.
     */
    public static class UidTraffic extends TrafficTotals {
        protected int uid;

        public UidTraffic(int uid, long rx, long tx, long overhead) {
            super(rx, tx, overhead);
            this.uid = uid;
        }

        public UidTraffic(UidTraffic copy) {
            super(copy.rxBytes, copy.txBytes, copy.overheadBytes);
            uid = copy.uid;
        }

        public int getUid() {
            return uid;
        }
    }

    /**
     * Three byte counters; set skips negative arguments and add skips non-positive ones.
     */
    public static class TrafficTotals {
        protected long rxBytes;
        protected long txBytes;
        protected long overheadBytes;

        public static TrafficTotals zero() {
            return new TrafficTotals(0L, 0L, 0L);
        }
        public static TrafficTotals copyOf(TrafficTotals other) {
            return new TrafficTotals(other);
        }

        /**
         * Fields start at 0 and set skips negatives, so new TrafficTotals(-5, 7, 0) holds 0, 7, 0.
         */
        public TrafficTotals(long rx, long tx, long overhead) {
            set(rx, tx, overhead);
        }

        public TrafficTotals(TrafficTotals copy) {
            set(copy.rxBytes, copy.txBytes, copy.overheadBytes);
        }

        public long getRxBytes() {
            return rxBytes;
        }
        public long getTxBytes() {
            return txBytes;
        }
        public long getOverheadBytes() {
            return overheadBytes;
        }

        /** The bytes received: rx. */
        public long getReceived() {
            return rxBytes;
        }
        /** The bytes the received ones stand for before compression: tx. */
        public long getOriginal() {
            return txBytes;
        }
        /** The bytes sent: overhead. */
        public long getSent() {
            return overheadBytes;
        }

        public long getRxWithOverhead() {
            return rxBytes + overheadBytes;
        }
        /**
         * Example: rx 100 and tx 250 give 150; rx 100 and tx 80 give 0.
         */
        public long getTxExcess() {
            return txBytes > rxBytes ? txBytes - rxBytes : 0;
        }
        /**
         * Example: rx 100, tx 250, overhead 20 give 120 + 150 = 270.
         */
        public long getTotal() {
            return getRxWithOverhead() + getTxExcess();
        }

        /** Same as getTotal. */
        public long getTotalBytes() {
            return getTotal();
        }

        /**
         * A negative argument leaves that field as it is; returns true only if some field changed.
         * Example: from (5,5,5), set(5,-1,9) changes only overhead and returns true, while
         * set(5,5,5) returns false.
         */
        public boolean set(long rx, long tx, long overhead) {
            boolean res = false;
            if (rx >= 0 && rxBytes != rx) {
                rxBytes = rx;
                res = true;
            }
            if (tx >= 0 && txBytes != tx) {
                txBytes = tx;
                res = true;
            }
            if (overhead >= 0 && overheadBytes != overhead) {
                overheadBytes = overhead;
                res = true;
            }
            return res;
        }

        /**
         * Skips zero and negative deltas; returns true if any delta was added. Example: add(10, 0,
         * -3) raises only rx by 10.
         */
        public boolean add(long rx, long tx, long overhead) {
            boolean res = false;
            if (rx > 0) {
                rxBytes += rx;
                res = true;
            }
            if (tx > 0) {
                txBytes += tx;
                res = true;
            }
            if (overhead > 0) {
                overheadBytes += overhead;
                res = true;
            }
            return res;
        }

        public boolean addTotals(TrafficTotals other) {
            // Uses only the byte counts of other; a uid or key fields it carries are ignored.
            return add(other.getRxBytes(), other.getTxBytes(), other.getOverheadBytes());
        }

        public boolean isZero() {
            return rxBytes == 0 && txBytes == 0 && overheadBytes == 0;
        }

        /**
         * Whole percent of the total that is tx excess, capped at 99. Example: excess 150 of total
         * 270 gives 15000 / 270 = 55, truncated; a zero total or no excess gives 0.
         */
        public int getTxPercent() {
            long tx = getTxExcess();
            long total = getTotal();
            return total > 0 && tx > 0 ? Math.min(99, (int)(tx * 100 / total)) : 0;
        }
    }

    /**
     * Sums bytes per uid over in-window records that pass the filter, and remembers the latest
     * in-window network state.
     */
    public static class UidTrafficMonitor extends Monitor {

        /**
         * Keyed by uid; load and copyFrom replace the whole array rather than filling it.
         */
        protected SparseArray<UidTraffic> uidTraffic;

        private final TrafficFilter filter;
        private NetworkTypes.NetworkState lastRecord;

        public UidTrafficMonitor(TimeRange window, TrafficFilter filter) {
            super(window);
            this.uidTraffic = new SparseArray<UidTraffic>();
            this.filter = filter;
        }

        /**
         * Returns copies, so callers can't change the monitor's totals; placeholder uids are
         * skipped unless inclPlaceholders. Clearing the flags lets the next change mark dirty and
         * post again.
         */
        public synchronized List<UidTraffic> listUids(boolean inclPlaceholders) {
            List<UidTraffic> result = new ArrayList<UidTraffic>();
            for (int i = 0; i < uidTraffic.size(); ++i) {
                UidTraffic ut = uidTraffic.valueAt(i);
                if (inclPlaceholders || !ApplicationManager.isPlaceholderUid(ut.getUid()))
                    result.add(new UidTraffic(ut.getUid(), ut.getRxBytes(), ut.getTxBytes(), ut.getOverheadBytes()));
            }
            clearFlags();
            return result;
        }

        public synchronized OperatorBranding detach() {
            // Null until a state is recorded or loaded; neither the flags nor lastRecord are
            // cleared here.
            return lastRecord == null ? null : lastRecord.account;
        }

        public List<UidTraffic> listAllUids() {
            return listUids(true);
        }

        /**
         * Takes effect only before initialization; later calls are ignored. The map is stored as
         * given, not copied, and lastRecord is null for an empty list. initialize then marks the
         * monitor dirty.
         */
        public synchronized void load(SparseArray<UidTraffic> newTrafficMap, List<NetworkState> newRecords) {
            assert !isInitialized() && uidTraffic.size() == 0;
            if (!isInitialized()) {
                uidTraffic = newTrafficMap;
                lastRecord = newRecords.isEmpty() ? null : newRecords.get(newRecords.size() - 1);
                initialize();
            }
        }

        /**
         * Moves rather than copies: other is left with a fresh empty array and a null lastRecord,
         * so the two never share the array.
         */
        public synchronized void copyFrom(UidTrafficMonitor other) {
            assert !isInitialized() && uidTraffic.size() == 0;
            if (!isInitialized()) {
                uidTraffic = other.uidTraffic;
                lastRecord = other.lastRecord;
                other.uidTraffic = new SparseArray<UidTraffic>();
                other.lastRecord = null;
                initialize();
            }
        }

        /**
         * Negative counts are clamped to 0 and all-zero input returns false; for example rx -4
         * with tx 0 and overhead 0 records nothing. A new uid gets its own entry and, with
         * notifyOnNew, marks a pending notice.
         */
        private boolean recordUid(int uid, long rx, long tx, long overhead, boolean notifyOnNew) {
            if (rx < 0)
                rx = 0;
            if (tx < 0)
                tx = 0;
            if (overhead < 0)
                overhead = 0;
            if (rx == 0 && tx == 0 && overhead == 0)
                return false;
            UidTraffic ut = uidTraffic.get(uid);
            if (ut != null) {
                ut.add(rx, tx, overhead);
            } else {
                uidTraffic.put(uid, new UidTraffic(uid, rx, tx, overhead));
                if (notifyOnNew)
                    markPending();
            }
            return true;
        }

        /**
         * Returns false once any record ends at a time neither within the window nor before its
         * start, and refreshAll then drops this monitor. Before initialization it returns true
         * without counting, so those records never reach the totals.
         */
        @Override
        protected synchronized boolean evaluate(Map<Long, List<TrafficRecord>> trafficMap) {

            if (!isInitialized())
                return true;

            boolean dirty = false;
            boolean outstanding = false;

            for (Map.Entry<Long, List<TrafficRecord>> entry : trafficMap.entrySet()) {
                for (TrafficRecord record : entry.getValue()) {
                    // The end time alone decides membership, so a record that starts before the
                    // window but ends inside it counts in full.
                    long checkTime = record.getEnd();
                    if (isWithin(checkTime)) {
                        if (TrafficFilter.accepts(filter, record)) {
                            if (recordUid(record.key.getUid(), record.key.getRxBytes(), record.key.getTxBytes(),
                                    record.key.getOverheadBytes(), true))
                                dirty = true;
                        }
                    } else if (!startsAfter(checkTime)) {
                        // Records ending before the window start are skipped without setting this.
                        outstanding = true;
                    }
                }
            }

            // markDirty posts only on the first change after the flags were cleared.
            if (dirty)
                markDirty();

            return !outstanding;
        }

        @Override
        protected synchronized void onRecord(NetworkState rec) {
            if (isWithin(rec.timestamp)) {
                lastRecord = rec;
                markDirty();
            }
        }
    }

    /**
     * Keeps copies of in-window records that pass the filter, bucketed by end time, plus in-window
     * network states, for callers to copy out.
     */
    public static class TrafficSnapshotMonitor extends Monitor {

        private Map<Long, List<TrafficRecord>> trafficMap;
        private List<NetworkState> records;

        private final TrafficFilter filter;

        public TrafficSnapshotMonitor(TimeRange window, TrafficFilter filter) {
            super(window);
            this.trafficMap = new HashMap<Long, List<TrafficRecord>>();
            this.records = new ArrayList<NetworkState>();
            this.filter = filter;
        }

        /**
         * Both destination containers are cleared first. Records are copied together with their
         * keys, network states are added by reference, and empty buckets are left out. The flags
         * are cleared afterwards.
         */
        public synchronized void copyTo(Map<Long, List<TrafficRecord>> newTrafficMap, List<NetworkState> newRecords) {
            newTrafficMap.clear();
            newRecords.clear();
            for (Map.Entry<Long, List<TrafficRecord>> entry : trafficMap.entrySet()) {
                List<TrafficRecord> newTraffic = new ArrayList<TrafficRecord>();
                for (TrafficRecord rec : entry.getValue())
                    newTraffic.add(new TrafficRecord(rec));
                if (!newTraffic.isEmpty())
                    newTrafficMap.put(entry.getKey(), newTraffic);
            }
            newRecords.addAll(records);
            clearFlags();
        }

        /**
         * Takes both containers as given, without copying; ignored once initialized.
         */
        public synchronized void load(Map<Long, List<TrafficRecord>> newTrafficMap, List<NetworkState> newRecords) {
            assert !isInitialized() && trafficMap.size() == 0;
            if (!isInitialized()) {
                trafficMap = newTrafficMap;
                records = newRecords;
                initialize();
            }
        }

        /**
         * Moves both containers; other is left with fresh empty ones.
         */
        public synchronized void copyFrom(TrafficSnapshotMonitor other) {
            assert !isInitialized() && trafficMap.size() == 0;
            if (!isInitialized()) {
                trafficMap = other.trafficMap;
                records = other.records;
                other.trafficMap = new HashMap<Long, List<TrafficRecord>>();
                other.records = new ArrayList<NetworkState>();
                initialize();
            }
        }

        /**
         * Uses the same window and completion rule as UidTrafficMonitor.evaluate. Each record is
         * merged by key into the bucket for its end time through addTo, which copies it, so
         * records of inMap are never stored here.
         */
        @Override
        protected synchronized boolean evaluate(Map<Long, List<TrafficRecord>> inMap) {

            if (!isInitialized())
                return true;

            boolean dirty = false;
            boolean outstanding = false;
            boolean modified = false;

            for (Map.Entry<Long, List<TrafficRecord>> entry : inMap.entrySet()) {
                for (TrafficRecord inRecord : entry.getValue()) {
                    long checkTime = inRecord.getEnd();
                    if (isWithin(checkTime)) {
                        if (TrafficFilter.accepts(filter, inRecord)) {
                            // Code 2 (new entry) sets pending and dirty, 1 (merge) only dirty, and
                            // 0 (all-zero key) nothing.
                            switch (inRecord.addTo(trafficMap, checkTime)) {
                                case 2: // New entry added
                                    modified = true;
                                    dirty = true;
                                    break;
                                case 1: // Merged into an existing entry
                                    dirty = true;
                            }
                        }
                    } else if (!startsAfter(checkTime)) {
                        outstanding = true;
                    }
                }
            }

            // A pending notice is raised only when a new entry appeared, not for merges.
            if (modified)
                markPending();
            if (dirty)
                markDirty();

            return !outstanding;
        }

        @Override
        protected synchronized void onRecord(NetworkState rec) {
            if (isWithin(rec.timestamp)) {
                // Appended in call order; duplicates are not checked.
                records.add(rec);
                markDirty();
            }
        }
    }

    /**
     * Keeps one running total of filtered in-window traffic.
     */
    public static class TotalMonitor extends Monitor {
        private TrafficTotals total;
        private TrafficFilter filter;

        /**
         * No window and a null filter: isWithin is always true, startsAfter always false and every
         * record passes, so once initialized it counts every record and evaluate never returns
         * false.
         */
        public TotalMonitor() {
            this.total = TrafficTotals.zero();
        }
        public TotalMonitor(TimeRange window, TrafficFilter filter) {
            super(window);
            this.total = TrafficTotals.zero();
            this.filter = filter;
        }

        /**
         * Takes effect only before initialization and copies the values into its own total;
         * negative parts stay 0 because set skips them.
         */
        public synchronized void setTotal(TrafficTotals newTotal) {
            assert !isInitialized() && total.isZero();
            if (!isInitialized()) {
                total.set(newTotal.getRxBytes(), newTotal.getTxBytes(), newTotal.getOverheadBytes());
                initialize();
            }
        }

        /**
         * Returns a copy and clears the flags, so the next change posts again.
         */
        public synchronized TrafficTotals detach() {
            TrafficTotals result = new TrafficTotals(total.rxBytes, total.txBytes, total.overheadBytes);
            clearFlags();
            return result;
        }

        /** Same as detach. */
        public TrafficTotals getTotals() {
            return detach();
        }

        @Override
        protected synchronized boolean evaluate(Map<Long, List<TrafficRecord>> newMap) {

            if (!isInitialized())
                return true;

            boolean dirty = false;
            boolean outstanding = false;

            for (Map.Entry<Long, List<TrafficRecord>> entry : newMap.entrySet()) {
                for (TrafficRecord record : entry.getValue()) {
                    long checkTime = record.getEnd();
                    if (isWithin(checkTime)) {
                        if (TrafficFilter.accepts(filter, record)) {
                            // addTotals returns true only when some count was positive, so
                            // all-zero records don't mark the monitor dirty.
                            if (total.addTotals(record.key))
                                dirty = true;
                        }
                    } else if (!startsAfter(checkTime)) {
                        outstanding = true;
                    }
                }
            }

            if (dirty)
                markDirty();

            return !outstanding;
        }
    }

    /**
     * Immutable record criteria; a null field means no restriction for that criterion.
     */
    public static class TrafficFilter {

        /**
         * Every default allows all; bearers come from the constructor, and with no setter for
         * carriers a built filter never restricts roaming.
         */
        public static class Builder {
            private Set<Integer> uids = null;
            private boolean metered = true;
            private boolean unmetered = true;
            private TriState screenState = TriState.IGNORE;
            private CarrierType[] bearers;
            private RoamingState[] carriers = null;
            private ProcessState processState = ProcessState.ANY;

            public Builder(CarrierType[] bearers) {
                this.bearers = bearers;
            }

            public TrafficFilter build() {
                // Goes through the normalizing constructor, so for example setScreenState(OFF)
                // forces metered to false.
                return new TrafficFilter(uids, metered, unmetered, screenState, bearers, carriers, processState);
            }

            /**
             * setUid(-3) removes the uid restriction, since uidSet returns null for it.
             */
            public Builder setUid(int uid) {
                uids = uidSet(uid);
                return this;
            }
            public Builder setMetered(boolean value) {
                metered = value;
                return this;
            }
            public Builder setUnmetered(boolean value) {
                unmetered = value;
                return this;
            }
            public Builder setScreenState(TriState state) {
                screenState = state;
                return this;
            }
            public Builder setProcessState(ProcessState state) {
                processState = state;
                return this;
            }
        }

        public final Set<Integer> uids;
        public final boolean metered;
        public final boolean unmetered;
        public final TriState screenState;
        public final CarrierType[] bearers;
        public final RoamingState[] carriers;
        public final ProcessState processState;
        /**
         * -1 turns the account check in accepts off.
         */
        public final int profileId;

        /**
         * Returns null for -3 and a one-element set for any other value.
         */
        private static Set<Integer> uidSet(int singleUid) {
            Set<Integer> uids = null;
            // -3 leaves the set empty so that every uid passes
            if (singleUid != -3) {
                uids = new HashSet<Integer>();
                uids.add(singleUid);
            }
            return uids;
        }

        public TrafficFilter(int uid, boolean metered, boolean unmetered, TriState screenState,
                CarrierType[] bearers, NetworkTypes.RoamingState[] roamingStates, ProcessState processState) {
            // Passes profileId -1, so the account check is off.
            this(uid, metered, unmetered, screenState, bearers, roamingStates, processState, -1);
        }
        public TrafficFilter(int uid, boolean metered, boolean unmetered, TriState screenState,
                CarrierType[] bearers, NetworkTypes.RoamingState[] roamingStates, ProcessState processState,
                int profileId) {
            this(uidSet(uid), metered, unmetered, screenState, bearers, roamingStates, processState, profileId);
        }
        public TrafficFilter(Set<Integer> uids, boolean metered, boolean unmetered, TriState screenState,
                CarrierType[] bearers, NetworkTypes.RoamingState[] roamingStates, ProcessState processState) {
            this(uids, metered, unmetered, screenState, bearers, roamingStates, processState, -1);
        }
        public TrafficFilter(Set<Integer> uids, boolean metered, boolean unmetered, TriState screenState,
                CarrierType[] bearers, RoamingState[] roamingStates, ProcessState processState,
                int profileId) {
            // An empty set becomes null and so restricts nothing, unlike a set with members.
            this.uids = uids == null || !uids.isEmpty() ? uids : null;
            // Screen state OFF forces metered off, so compressed records are rejected. Example:
            // metered true with OFF stores false.
            this.metered = metered && screenState != TriState.OFF;
            this.unmetered = unmetered;
            this.screenState = screenState;
            // Empty arrays become null and so restrict nothing.
            this.bearers = bearers == null || bearers.length != 0 ? bearers : null;
            this.carriers = roamingStates == null || roamingStates.length != 0 ? roamingStates : null;
            // A null process state becomes ANY.
            this.processState = processState != null ? processState : ProcessState.ANY;
            this.profileId = profileId;
        }

        /**
         * These static getters give allow-all values for a null filter: null sets and arrays, true
         * for both metering flags, IGNORE, ANY and -1.
         */
        public static Set<Integer> getUids(TrafficFilter filter) {
            return filter == null ? null : filter.uids;
        }
        public static boolean allowsMetered(TrafficFilter filter) {
            return filter == null || filter.metered;
        }
        public static boolean allowsUnmetered(TrafficFilter filter) {
            return filter == null || filter.unmetered;
        }
        public static TriState getScreenState(TrafficFilter filter) {
            return filter == null ? TriState.IGNORE : filter.screenState;
        }
        public static CarrierType[] getBearers(TrafficFilter filter) {
            return filter == null ? null : filter.bearers;
        }
        public static RoamingState[] getCarriers(TrafficFilter filter) {
            return filter == null ? null : filter.carriers;
        }
        public static ProcessState getProcessState(TrafficFilter filter) {
            return filter == null ? ProcessState.ANY : filter.processState;
        }
        public static int getProfileId(TrafficFilter filter) {
            return filter == null ? -1 : filter.profileId;
        }

        /**
         * Checks uid, bearer, roaming, screen state against the savings bit and process state
         * against isForeground, then account and metering; the first failure returns false.
         * Example with screenState OFF: flags 3 fail the screen test, flags 2 pass it but are
         * compressed while metered is forced off, and flags 0 pass.
         */
        public boolean accepts(TrafficRecord record) {
            if (uids != null && !uids.contains(record.key.getUid())
                    || bearers != null && !ArrayUtils.contains(bearers, record.key.getBearer())
                    || carriers != null && !ArrayUtils.contains(carriers, record.key.getRoaming())
                    || !(screenState == TriState.IGNORE
                            || screenState == TriState.ON && record.key.isSavingsOn()
                            || screenState == TriState.OFF && !record.key.isSavingsOn())
                    || !ProcessState.matchesState(processState, record.key.isForeground()))
                return false;
            // Only when a profile id is set; the current account usage is read from
            // WebUsageManager on each call.
            if (profileId != -1 && profileId != WebUsageManager.getCurrentInstance().getCurrentAccountUsage())
                return false;
            // With both metering flags off every record is rejected here or below.
            if (!metered && record.key.isCompressed())
                return false;
            if (!unmetered && !record.key.isCompressed())
                return false;
            return true;
        }

        public static boolean accepts(TrafficFilter filter, TrafficRecord record) {
            // A null filter accepts every record.
            return filter == null || filter.accepts(record);
        }

        /**
         * Uid -3 means any uid; these factories leave roaming unrestricted and profileId -1.
         */
        public static TrafficFilter forBearers(CarrierType[] bearers) {
            return new TrafficFilter(-3, true, true, TriState.IGNORE, bearers, null,
                    ProcessState.ANY);
        }

        public static TrafficFilter forBearersAndScreen(CarrierType[] bearers, TriState screenState) {
            return new TrafficFilter(-3, true, true, screenState, bearers, null,
                    ProcessState.ANY);
        }

        public static TrafficFilter forBearersAndState(CarrierType[] bearers, ProcessState state) {
            return new TrafficFilter(-3, true, true, TriState.IGNORE, bearers, null, state);
        }

        /**
         * Restricts to the one given uid, unless it is -3.
         */
        public static TrafficFilter forProfile(int uid, CarrierType[] bearers) {
            return new TrafficFilter(uid, true, true, TriState.IGNORE, bearers, null,
                    ProcessState.ANY);
        }

        public static TrafficFilter forUids(Set<Integer> uids, CarrierType[] bearers) {
            return new TrafficFilter(uids, true, true, TriState.IGNORE, bearers, null,
                    ProcessState.ANY);
        }
    }

    /**
     * Base for windowed monitors: keeps enabled, dirty, pending and initialized flags, plus an
     * optional alarm and notifier. The flag helpers take no lock and are called from the
     * subclasses' synchronized methods.
     */
    public static abstract class Monitor {

        /**
         * A null window is unbounded: every time is within it and nothing starts after it.
         */
        public final TimeRange window;
        private Notifier notifier;
        /**
         * Created by setAlarm; it runs only while the monitor is initialized and enabled.
         */
        private TimeManager.TimeChangeScheduler alarm;
        private boolean enabled = false;
        private boolean dirty = false;
        private boolean notifyPending = false;
        private boolean initialized = false;

        public Monitor() {
            this.window = null;
        }
        public Monitor(TimeRange window) {
            this.window = window;
        }

        /**
         * Only the alarm is dropped here; the notifier stays attached and the enabled flag is
         * unchanged.
         */
        public void stop() {
            setAlarm(null);
            WebUsageManager.getCurrentInstance().hasRecord(this);
        }

        /** Same as stop. */
        public void release() {
            stop();
        }

        /** True once the monitor holds its loaded state. */
        public synchronized boolean isReady() {
            return initialized;
        }

        public synchronized boolean isDirty() {
            return dirty;
        }
        public synchronized boolean isEnabled() {
            return enabled;
        }
        /**
         * Disabling cancels a callback already posted for this monitor; once initialized, the
         * alarm follows the enabled state.
         */
        public synchronized void setEnabled(boolean value) {
            enabled = value;
            if (!value && notifier != null)
                notifier.cancel(this);
            updateAlarm();
        }

        /**
         * Clears dirty so the next change posts again; initialized is left set.
         */
        public synchronized void reset() {
            clearFlags();
        }

        /**
         * Does nothing without a window. Any old alarm is stopped first, and a null callback just
         * removes it. A new alarm starts at once only if initialized and enabled; otherwise
         * initialize or setEnabled starts it later.
         */
        public synchronized void setAlarm(TimeManager.TimeCallback callback) {
            if (window == null)
                return;

            if (alarm != null) {
                alarm.stop();
                alarm = null;
            }

            if (callback != null) {
                alarm = new TimeManager.TimeChangeScheduler(window, callback);
                updateAlarm();
            }
        }

        /**
         * Called from MonitorGroup.add.
         */
        private synchronized void attach(Notifier notifier) {
            assert(notifier != null);
            this.notifier = notifier;
        }

        /**
         * Called from MonitorGroup.remove; cancels any posted callback before dropping the
         * notifier.
         */
        private synchronized void detach() {
            if (notifier != null) {
                notifier.cancel(this);
                notifier = null;
            }
        }

        /**
         * Posts only on the change from clean to dirty, so several changes before the flags are
         * cleared give one notification. A change made while disabled or unattached sets dirty
         * without posting, and later changes don't post until clearFlags runs.
         */
        protected void markDirty() {
            if (!dirty) {
                dirty = true;
                notifyChange();
            }
        }

        protected void notifyChange() {
            // Needs both an attached notifier and the enabled flag.
            if (notifier != null && enabled)
                notifier.scheduleNotify(this);
        }

        protected void markPending() {
            notifyPending = true;
        }

        /**
         * Called by readers such as listUids, copyTo and detach, and by reset.
         */
        protected void clearFlags() {
            dirty = false;
            notifyPending = false;
        }

        /**
         * initialized is set first so updateAlarm can start the alarm; markDirty then posts the
         * first notification if enabled and attached.
         */
        protected void initialize() {
            initialized = true;
            updateAlarm();
            markDirty();
        }

        protected boolean isInitialized() {
            return initialized;
        }

        /**
         * Does nothing before initialization, so an alarm set earlier waits for initialize.
         */
        private void updateAlarm() {
            if (alarm == null || !initialized)
                return;
            if (enabled)
                alarm.start();
            else
                alarm.stop();
        }

        /**
         * Overridden by monitors that track network states.
         */
        protected void onRecord(NetworkState rec) {
            // NOP by default
        }

        protected boolean isWithin(long checkTime) {
            return window == null || window.contains(checkTime);
        }

        protected boolean startsAfter(long checkTime) {
            // False for a null window, so a monitor without a window never counts a record as
            // outstanding.
            return window != null && window.getStart() > checkTime;
        }

        /**
         * Returning false makes MonitorGroup.refreshAll remove the monitor; true keeps it.
         */
        protected abstract boolean evaluate(Map<Long, List<TrafficRecord>> newMap);
    }

    /**
     * Delivers monitor changes on the Handler's thread, using each monitor as its callback token.
     */
    public static abstract class Notifier {
        private final Handler handler;

        public Notifier() {
            // Android's no-argument Handler binds to the constructing thread's Looper, so that
            // thread needs a Looper and callbacks run on it.
            handler = new Handler();
        }
        public Notifier(Handler handler) {
            this.handler = handler;
        }

        /**
         * Cancelling first keeps at most one pending callback per monitor; it is posted for the
         * current uptime, so it runs as soon as the queue reaches it.
         */
        private synchronized void scheduleNotify(final Monitor monitor) {
            cancel(monitor);
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    onMonitorChanged(monitor);
                }
            }, monitor, SystemClock.uptimeMillis());
        }

        private synchronized void cancel(Monitor monitor) {
            // Removes only callbacks and messages posted with this monitor as token.
            handler.removeCallbacksAndMessages(monitor);
        }

        public abstract void onMonitorChanged(Monitor monitor);
    }

    public static class MonitorGroup {
        private final List<Monitor> monitors = new ArrayList<Monitor>();

        /**
         * Removes through the iterator while looping; a monitor that returns false gets no later
         * batches or network states.
         */
        public void refreshAll(Map<Long, List<TrafficRecord>> newMap) {
            Iterator<Monitor> iter = monitors.iterator();
            while (iter.hasNext()) {
                if (!iter.next().evaluate(newMap))
                    iter.remove();
            }
        }

        public void notifyRecord(NetworkState record) {
            for (Monitor monitor : monitors)
                monitor.onRecord(record);
        }

        public void add(Monitor monitor, Notifier notifier) {
            assert(!monitors.contains(monitor));
            // Joins the list only with a notifier and a window that is null, contains now or lies
            // in the future, so a monitor for a past window is never evaluated.
            if (notifier != null
                    && (monitor.window == null || (monitor.window.containsNow() || monitor.window.isFuture())))
                monitors.add(monitor);
            monitor.attach(notifier);
        }

        public boolean remove(Monitor monitor) {
            // Detaching first cancels a posted callback; returns false if the monitor was not in
            // the list, for example after refreshAll dropped it.
            monitor.detach();
            return monitors.remove(monitor);
        }
    }

    /**
     * Example: totals (rx 100, tx 250, overhead 20) and (rx 50, tx 10, overhead 5) give 120 + 55 =
     * 175.
     */
    public static long sumTotal(Iterable<? extends TrafficTotals> totalsSeq) {
        long sum = 0;
        for (TrafficTotals totals : totalsSeq)
            sum += totals.getRxWithOverhead();
        return sum;
    }

    /**
     * For the same two totals: 150 + 0 = 150; added to sumTotal this gives the sum of getTotal,
     * 325.
     */
    public static long sumExtra(Iterable<? extends TrafficTotals> totalsSeq) {
        long sum = 0;
        for (TrafficTotals totals : totalsSeq)
            sum += totals.getTxExcess();
        return sum;
    }

    /**
     * Running total of all Wi-Fi records, with no window or filter; it is initialized in the
     * constructor.
     */
    public static class WifiMonitor extends Monitor {
        private final TrafficTotals totals;

        public WifiMonitor() {
            this.totals = TrafficTotals.zero();
            // No notifier is attached yet, so the dirty flag set here posts nothing.
            initialize();
        }

        public synchronized TrafficTotals detach() {
            TrafficTotals result = new TrafficTotals(totals.rxBytes, totals.txBytes, totals.overheadBytes);
            clearFlags();
            return result;
        }

        /**
         * Resets to zero without marking dirty; returns true when any counter was non-zero.
         */
        public synchronized boolean clear() {
            return totals.set(0, 0, 0);
        }

        @Override
        protected synchronized boolean evaluate(Map<Long, List<TrafficRecord>> newMap) {
            // WiFi traffic monitor is never considered complete
            boolean dirty = false;
            for (Map.Entry<Long, List<TrafficRecord>> entry : newMap.entrySet()) {
                for (TrafficRecord record : entry.getValue()) {
                    // Tests the bearer with == against the Wi-Fi value only.
                    if (record.key.getBearer() == CarrierType.CARRIER_WIFI) {
                        // Bytes are added for every uid, but uid -1 doesn't mark dirty; a batch
                        // holding only uid -1 records grows the totals while dirty stays false.
                        if (totals.add(record.key.getRxBytes(), record.key.getTxBytes(), record.key.getOverheadBytes()))
                            if (record.key.getUid() != -1)
                                dirty = true;
                    }
                }
            }

            if (dirty)
                markDirty();

            return true;
        }
    }

    /**
     * Cellular counterpart of WifiMonitor, with the same flag and uid -1 rules.
     */
    public static class CellularMonitor extends Monitor {
        private final TrafficTotals totals;

        public CellularMonitor() {
            this.totals = TrafficTotals.zero();
            initialize();
        }

        public synchronized TrafficTotals detach() {
            TrafficTotals result = new TrafficTotals(totals.rxBytes, totals.txBytes, totals.overheadBytes);
            clearFlags();
            return result;
        }

        public synchronized boolean clear() {
            return totals.set(0, 0, 0);
        }

        @Override
        protected synchronized boolean evaluate(Map<Long, List<TrafficRecord>> newMap) {
            // Cellular traffic monitor is never considered complete
            boolean dirty = false;
            for (Map.Entry<Long, List<TrafficRecord>> entry : newMap.entrySet()) {
                for (TrafficRecord record : entry.getValue()) {
                    // Compares with == against CARRIER_CELLULAR rather than calling isCellular as
                    // RecordKey.isMobile does.
                    if (record.key.getBearer() == CarrierType.CARRIER_CELLULAR) {
                        if (totals.add(record.key.getRxBytes(), record.key.getTxBytes(), record.key.getOverheadBytes()))
                            if (record.key.getUid() != -1)
                                dirty = true;
                    }
                }
            }

            if (dirty)
                markDirty();

            return true;
        }
    }
}
