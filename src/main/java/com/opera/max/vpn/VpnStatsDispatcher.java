/*
 * Keeps one StatsAggregator in a static field and ties its lifetime to VpnController.
 * startCollecting starts the controller and then installs a fresh aggregator. stopCollecting
 * flushes and drops the aggregator before it stops the controller. The add methods use the field
 * without a null check, so they may only be called between a start and a stop.
 */
package com.opera.max.vpn;

import android.content.Context;

import com.opera.max.counters.state.VpnController;

public class VpnStatsDispatcher {
    private static StatsAggregator statsCollector;

    public static void startCollecting(Context context, VpnController.Callback callback) {
        VpnController.start(context, callback);
        assert statsCollector == null;
        // If start is called twice, the old aggregator's pending data is flushed before it is
        // replaced.
        if (statsCollector != null) {
            statsCollector.flushPending(context);
            statsCollector = null;
        }
        statsCollector = new StatsAggregator(context);
    }

    public static void stopCollecting(Context context, boolean keepConnectionStats) {
        assert statsCollector != null;
        if (statsCollector != null) {
            statsCollector.flushPending(context);
            statsCollector = null;
        }
        VpnController.stop(context, keepConnectionStats);
    }

    public static void setConnectionState(Context context, boolean directMode) {
        VpnController.setDirectMode(context, directMode);
    }

    public static void clearNativeState(Context context) {
        VpnController.setPaused(context);
    }

    public static void addUsageSamples(long[] ids) {
        statsCollector.addSamples(ids);
    }

    public static void addBlockedIds(int[] ids) {
        statsCollector.addIds(ids);
    }

}
