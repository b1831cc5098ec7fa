package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The alive ping: while the app runs it adds up the data of every traffic record, and once the
 * server's alive-ping interval has passed since the last ping, rollOverAndSend reports that period
 * (its start and end and the data used) as PING_ALIVE and starts a new one. The open period is
 * kept in the preferences, so it survives a restart.
 */
public class UsageReporter implements WebUsageManager.UsageListener {
    private static final String PREFS_NAME = "usage_reporter";
    private static final String KEY_START = "period_start";
    private static final String KEY_BYTES = "period_bytes";

    private static UsageReporter instance;

    private final Context context;
    private final SharedPreferences prefs;
    private long periodStart;
    private long periodBytes;

    public static synchronized UsageReporter getInstance(Context context) {
        if (instance == null) {
            instance = new UsageReporter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private: getInstance passes the application context, so the singleton keeps no activity
     * alive.
     */
    private UsageReporter(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        periodStart = prefs.getLong(KEY_START, 0);
        // 0 marks a period never opened: the first run opens one now and stores it, so the
        // interval counts from that moment.
        if (periodStart == 0) {
            periodStart = TimeRange.now();
            prefs.edit().putLong(KEY_START, periodStart).apply();
        }
        // The bytes of an open period carry over a restart; none stored means 0.
        periodBytes = prefs.getLong(KEY_BYTES, 0);
        WebUsageManager.getInstance(context).addListener(this);
    }

    @Override
    public synchronized void onRecord(WebMonitors.RecordKey record) {
        periodBytes += record.getRxWithOverhead();
        // Stored on every record, so the running total survives a restart.
        prefs.edit().putLong(KEY_BYTES, periodBytes).apply();
    }

    /** Sends the open period and starts the next one, once the alive-ping interval has passed. */
    public synchronized void rollOverAndSend() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        long now = TimeRange.now();
        // alivePingInterval is in minutes: 60 means 3 600 000 ms since periodStart. The 1000L
        // makes the product a long, so it cannot overflow int. Before then the call does nothing.
        if (now - periodStart < config.alivePingInterval * 60 * 1000L) {
            return;
        }
        Map<StatisticsTracker.MetricKey, Float> metrics = new HashMap<StatisticsTracker.MetricKey, Float>();
        metrics.put(StatisticsTracker.MetricKey.DATE_FROM, (float) periodStart);
        metrics.put(StatisticsTracker.MetricKey.DATE_TO, (float) now);
        metrics.put(StatisticsTracker.MetricKey.DATA_USAGE, (float) periodBytes);
        StatisticsTracker.logVpnActionWithParams(context, StatisticsTracker.EventName.PING_ALIVE,
                StatisticsTracker.uiParams, metrics);

        // The new period starts exactly where the reported one ended, so no span is counted twice
        // or skipped.
        periodStart = now;
        periodBytes = 0;
        // Start and bytes go in one edit, so the stored pair never mixes two periods.
        prefs.edit().putLong(KEY_START, periodStart).putLong(KEY_BYTES, 0).apply();
    }
}
