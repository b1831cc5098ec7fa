/*
 * Sends daily usage pings for user interaction, timeline entry and daily activity, each skipped
 * once its stored timestamp falls today. After start, traffic records from WebUsageManager reach a
 * throttled listener that triggers a background check of today's mobile and Wi-Fi timeline. When
 * that finds app usage, the timeline-entry ping is sent and the listener is muted until the day
 * ends. stop unregisters the listener and cancels pending work.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.UserInteractionEvent;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.ui.v2.timeline.TimelineBuilder.Segment;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.NetworkTypes.NetworkState;
import com.opera.max.web.WebMonitors.RecordKey;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.TrafficRecord;
import com.opera.max.web.WebMonitors.TrafficSnapshotMonitor;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsageStats2 {

    private static UsageStats2 instance;

    public static synchronized UsageStats2 getInstance() {
        if (instance == null) {
            instance = new UsageStats2(BoostApplication.getAppContext());
        }
        return instance;
    }

    public UsageStats2(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Returns at once if an interaction is already stamped today; the second apply persists the
     * stamp that pingDailyActiveUser may add to the shared editor.
     */
    public void onUserInteraction() {
        if (isInteractionToday())
            return;

        prefsEditor.putLong(emptyKeyA, TimeRange.now());
        // Applied before the daily active check, which reads the stored stamps
        prefsEditor.apply();
        DrarinoStatsReporter.getInstance().recordEvent(new UserInteractionEvent());

        StatisticsTracker.logVpnAction(context, StatisticsTracker.EventName.PING_USER_INTERACTION);

        pingDailyActiveUser();

        prefsEditor.apply();
    }

    public boolean isInteractionToday() {
        long timestamp = prefs.getLong(emptyKeyA, 0);
        return TimeRange.isToday(timestamp);
    }

    private void recordTimelineEntry() {
        if (isTimelineEntryToday())
            return;

        prefsEditor.putLong(emptyKeyB, TimeRange.now());
        // Applied before the daily active check, which reads the stored stamps
        prefsEditor.apply();

        StatisticsTracker.logVpnAction(context, StatisticsTracker.EventName.PING_TIMELINE_ENTRY);

        pingDailyActiveUser();

        prefsEditor.apply();
    }

    public boolean isTimelineEntryToday() {
        long timestamp = prefs.getLong(emptyKeyB, 0);
        return TimeRange.isToday(timestamp);
    }

    /**
     * Sends the ping only if none was stamped today and there was an interaction or timeline entry
     * today; the caller applies the editor afterwards.
     */
    private void pingDailyActiveUser() {
        long timestamp = prefs.getLong(emptyKeyC, 0);

        if (TimeRange.isToday(timestamp))
            return;

        if (!isInteractionToday() && !isTimelineEntryToday())
            return;

        prefsEditor.putLong(emptyKeyC, TimeRange.now());

        StatisticsTracker.logVpnAction(context, StatisticsTracker.EventName.PING_DAILY_ACTIVE_USER);
    }

    /**
     * Skipped once today's entry is recorded or while a check is already running, so only one task
     * runs at a time.
     */
    private void startTrafficCheck() {
        if (isTimelineEntryToday() || activeTask != null)
            return;

        activeTask = new TrafficCheckTask();
        activeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from onPostExecute on the main thread; the task reference is cleared first so a later
     * refresh can start a new check.
     */
    private void onTrafficCheckFinished(boolean hasTraffic) {
        activeTask = null;

        if (!hasTraffic)
            return;

        recordTimelineEntry();

        if (listener != null) {
            // Time left in today's range is added to elapsedRealtime, the clock the listener
            // compares with; e.g. 3 hours before the range ends, records are ignored for 3 hours.
            long nextMidnight =  TimeRange.today().getEnd() - TimeRange.now();
            listener.setNextAllowedTime(nextMidnight + SystemClock.elapsedRealtime());
        }
    }

    /**
     * Must precede stop, which unregisters the listener created here; if today's entry already
     * exists, the listener starts muted until the day ends.
     */
    public void start() {
        listener = new ThrottledUpdateListener();

        if (isTimelineEntryToday()) {
            long nextMidnight =  TimeRange.today().getEnd() - TimeRange.now();
            listener.setNextAllowedTime(nextMidnight + SystemClock.elapsedRealtime());
        }

        WebUsageManager.getCurrentInstance().addListener(listener);
    }

    public void stop() {
        WebUsageManager.getCurrentInstance().removeListener(listener);
        refreshHandler.cancel2();

        // A cancelled AsyncTask does not call onPostExecute, so the reference is cleared here
        // instead.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
    }

    private class TrafficCheckTask extends AsyncTask<Void, Void, Void> {

        volatile boolean hasTraffic;

        @Override
        protected Void doInBackground(Void... params) {
            hasTraffic = hasSignificantUsage(TimelineDataMode.Mobile)
                    || hasSignificantUsage(TimelineDataMode.Wifi);

            return null;
        }

        /**
         * Fetches today's stats for the carriers of the mode, builds the timeline from them, and
         * reports whether any segment is an app segment.
         */
        private boolean hasSignificantUsage(TimelineDataMode dataMode) {
            TrafficFilter filter = TrafficFilter.forBearers(dataMode.getCarriers());
            TrafficSnapshotMonitor monitor = WebUsageManager.getInstance(context)
                    .fetchDailyStats(TimeRange.today(), filter, null);

            HashMap<Long, List<TrafficRecord>> rxBytesMap = new HashMap<>();
            ArrayList<NetworkState> timestampedKeys = new ArrayList<>();
            monitor.copyTo(rxBytesMap, timestampedKeys);

            for (Segment segment : (List<Segment>) TimelineBuilder
                    .buildTimeline(rxBytesMap, timestampedKeys, dataMode).segments) {
                if (segment.isApp()) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Void result) {
            onTrafficCheckFinished(hasTraffic);
        }
    }

    class ThrottledUpdateListener implements WebUsageManager.UsageListener {

        /**
         * Compared with elapsedRealtime, so wall-clock changes do not affect throttling; starting
         * at 0 lets the first record through.
         */
        private volatile long nextAllowedTime;

        @Override
        public void onRecord(RecordKey recordKey) {
            // At most one refresh per 10 minutes (600000 ms): a record within that time of the
            // last accepted one is ignored.
            final long throttleMillis = 600000;
            long now = SystemClock.elapsedRealtime();
            if (nextAllowedTime < now) {
                nextAllowedTime = now + throttleMillis;
                refreshHandler.post2();
            }
        }

        public void setNextAllowedTime(long time) {
            nextAllowedTime = time;
        }
    }

    private final String prefsName = "stats_pref";
    /**
     * Preference key for the last user-interaction timestamp.
     */
    private final String emptyKeyA = "";
    /**
     * Preference key for the last timeline-entry timestamp.
     */
    private final String emptyKeyB = "";
    /**
     * Preference key for the last daily-active-user ping timestamp.
     */
    private final String emptyKeyC = "";

    private Context context;
    private SharedPreferences prefs;
    /**
     * A single editor shared by the ping methods, so values put by one are committed by whichever
     * apply runs next.
     */
    private SharedPreferences.Editor prefsEditor;

    private ThrottledUpdateListener listener;
    private TrafficCheckTask activeTask;

    private final RepeatableTask refreshHandler = new RepeatableTask(Looper.getMainLooper()) {
        @Override
        protected void execute2() {
            startTrafficCheck();
        }
    };

}
