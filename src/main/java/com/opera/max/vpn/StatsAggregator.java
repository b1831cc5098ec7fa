/*
 * Batches traffic samples and blocked ids queued through VpnStatsDispatcher and turns them into
 * per-app usage and name lists for VpnController. Each add method appends its array under that
 * list's lock and posts the matching flusher only when the list grows from empty to one entry, so
 * one flush handles a whole burst. A flush copies and clears its list under the lock, then decodes
 * and resolves names outside it. flushPending cancels both scheduled flushes and runs both at
 * once; the dispatcher calls it when collection stops or restarts.
 */
package com.opera.max.vpn;

import android.content.Context;

import com.opera.max.counters.state.VpnController;
import com.opera.max.counters.UsageMath.UidEntry;
import com.opera.max.counters.UsageMath.UidStats;
import com.opera.max.counters.UsageMath.UsageSnapshot;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StatsAggregator {
    /**
     * Guarded by its own monitor; each element is one array from addIds.
     */
    private final List<int[]> pendingIds = new ArrayList<>();

    private final RepeatableTask idsFlusher = new RepeatableTask() {
        @Override
        protected void execute2() {
            flushIds();
        }
    };

    private final List<long[]> pendingSamples = new ArrayList<>();
    private final RunningProcessMatcher statsTracker;

    private final RepeatableTask samplesFlusher = new RepeatableTask() {
        @Override
        protected void execute2() {
            flushSamples();
        }
    };

    public StatsAggregator(Context context) {
        statsTracker = new RunningProcessMatcher(context);
    }

    public void flushPending(Context context) {
        samplesFlusher.cancel2();
        flushSamples();

        idsFlusher.cancel2();
        flushIds();
    }

    public void addSamples(long[] samples) {
        // An array shorter than 3 cannot hold one header and its two values, so it is dropped.
        boolean ok = samples != null && samples.length >= 3;
        assert ok;
        if (!ok) {
            return;
        }
        synchronized (pendingSamples) {
            pendingSamples.add(samples);
            // Later adds join the batch until the flush empties the list, and the next add after
            // that posts again.
            if (pendingSamples.size() == 1) {
                samplesFlusher.post2();
            }
        }
    }

    public void addIds(int[] ids) {
        boolean ok = ids != null && ids.length > 0;
        assert ok;
        if (!ok) {
            return;
        }
        synchronized (pendingIds) {
            pendingIds.add(ids);
            if (pendingIds.size() == 1) {
                idsFlusher.post2();
            }
        }
    }

    private void flushSamples() {
        List<long[]> samplesWork = new ArrayList<>();

        synchronized (pendingSamples) {
            // Copying and clearing inside the lock lets adds made during decoding start a new
            // batch.
            samplesWork.addAll(pendingSamples);
            pendingSamples.clear();
        }

        UidStats uidStats = new UidStats();

        for (long[] ids : samplesWork) {
            // A malformed array ends the whole flush with return, so nothing gathered in this
            // batch reaches VpnController.
            if (ids == null || ids.length < 3) {
                return;
            }

            for (int i = 0; i < ids.length; i++) {
                // Each header packs flags in the high 32 bits and the uid in the low 32; e.g. (1L
                // << 32) | 10050 gives flags 1 and uid 10050. Flags other than 0 or 1, or a uid
                // with its top bit set (negative as an int), are rejected.
                int flags = (int) ((ids[i] >> 32) & 0x00000000FFFFFFFFL);
                int uid = (int) (ids[i] & 0x00000000FFFFFFFFL);
                boolean ok = (flags == 0 || flags == 1) && uid >= 0;
                assert ok;
                if (!ok) {
                    return;
                }

                // The ++i reads consume the values in order, so the loop's i++ lands on the next
                // header; e.g. [10050, 500, 200] gives addTraffic(10050, 500, 200), and flag 1
                // takes three values instead.
                if ((flags & 0x01) != 0) {
                    // Flag set: the entry carries three values
                    assert i + 3 < ids.length;
                    if (i + 3 >= ids.length) {
                        return;
                    }

                    uidStats.addTrafficLimited(uid, ids[++i], ids[++i], ids[++i]);
                } else {
                    assert i + 2 < ids.length;
                    if (i + 2 >= ids.length) {
                        return;
                    }

                    uidStats.addTraffic(uid, ids[++i], ids[++i]);
                }
            }
        }
        if (!uidStats.isEmpty()) {
            UsageSnapshot usage = new UsageSnapshot();
            int[] uids = uidStats.keys();
            // names is aligned with uids by index.
            String[] names = lookupNames(uids);
            assert uids.length == names.length;

            for (int i = 0; i < uids.length; i++) {
                UidEntry entry = uidStats.byUid.get(uids[i]);
                assert entry != null;
                if (entry != null) {
                    String name = names[i];
                    usage.addUsage(name, entry.totals.getPrimaryBytes(), entry.totals.getSecondaryBytes());
                    usage.addLimitedUsage(name, entry.limited.getPrimaryBytes(), entry.limited.getLimitedBytes(),
                            entry.limited.getSecondaryBytes());
                }
            }

            if (!usage.isEmpty()) {
                VpnController.applySettings(usage);
            }
        }
    }

    private void flushIds() {
        // The set removes ids that repeat across arrays; its order is arbitrary, but names are
        // looked up from the array built below, so the two stay aligned.
        Set<Integer> idsWork = new HashSet<>();

        synchronized (pendingIds) {
            for (int[] ids : pendingIds) {
                for (int id : ids) {
                    idsWork.add(id);
                }
            }

            pendingIds.clear();
        }

        if (!idsWork.isEmpty()) {
            int[] ids = new int[idsWork.size()];
            int i = 0;
            for (int id : idsWork) {
                ids[i++] = id;
            }

            String[] names = lookupNames(ids);
            assert ids.length == names.length;

            VpnController.setAppNames(names);
        }
    }

    private String[] lookupNames(int[] ids) {
        // Names come first from VpnController, then from running processes, and last from a per-id
        // fallback.
        String[] names = VpnController.appNames(ids);
        statsTracker.fillProcessNames(ids, names);

        fillMissingNames(names, ids);

        return names;
    }

    private void fillMissingNames(String[] names, int[] ids) {
        for (int i = 0; i < names.length; i++) {
            // Only entries still empty by StringUtils.isEmpty get the per-id fallback.
            if (StringUtils.isEmpty(names[i])) {
                names[i] = VpnController.appName(ids[i]);
            }
        }
    }
}
