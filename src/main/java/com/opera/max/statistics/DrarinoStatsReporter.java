package com.opera.max.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.opera.max.BoostApplication;
import com.opera.max.profile.ServerUrls;
import com.opera.max.util.HttpClientProvider;
import com.opera.max.web.ConnectivityMonitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Queues statistics events and posts them, with what the registered providers add, as one report
 * (see StatisticsJsonBuilder) to the stats server once an interval while started. The queue is
 * kept in preferences, so events recorded offline or before a failed upload go out later.
 */
public class DrarinoStatsReporter {

    /**
     * Adds events computed at report time, covering the time since the last successful report.
     */
    public interface EventProvider {
        /**
         * The items must be StatisticEvents, because upload casts each one.
         */
        List getEvents(long lastEventTime);
    }

    /**
     * One hour.
     */
    private static final long REPORT_INTERVAL = 60 * 60 * 1000L;
    /** The oldest queued events are dropped beyond this many. */
    private static final int MAX_QUEUED_EVENTS = 500;

    private static final String KEY_PENDING = "pending";
    private static final String KEY_LAST_REPORT = "last_report";
    private static final String KEY_FAIL_TIMES = "fail_times";

    private static DrarinoStatsReporter instance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * The report task, and so every upload, runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<JSONObject> mPending = new ArrayList<JSONObject>();
    private final List<EventProvider> mProviders = new ArrayList<EventProvider>();
    private long mLastReportTime;
    private int mFailTimes;
    private boolean mStarted;
    private boolean mUploading;

    private final Runnable mReportTask = new Runnable() {
        @Override
        public void run() {
            upload();
            // The next run is due an interval later, whether this one sent anything or not.
            mHandler.postDelayed(this, REPORT_INTERVAL);
        }
    };

    public static synchronized DrarinoStatsReporter getInstance() {
        if (instance == null) {
            instance = new DrarinoStatsReporter(BoostApplication.getAppContext());
        }
        return instance;
    }

    private DrarinoStatsReporter(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("stats_reporter", Context.MODE_PRIVATE);
        if (!mPrefs.contains(KEY_LAST_REPORT)) {
            // On first run the last report counts as now, so providers are not asked for all past
            // time and the first report waits a full interval.
            mPrefs.edit().putLong(KEY_LAST_REPORT, System.currentTimeMillis()).apply();
        }
        mLastReportTime = mPrefs.getLong(KEY_LAST_REPORT, System.currentTimeMillis());
        mFailTimes = mPrefs.getInt(KEY_FAIL_TIMES, 0);
        try {
            JSONArray saved = new JSONArray(mPrefs.getString(KEY_PENDING, "[]"));
            for (int i = 0; i < saved.length(); ++i) {
                mPending.add(saved.getJSONObject(i));
            }
        } catch (JSONException e) {
            // An unreadable saved queue is dropped whole, including the events already read from
            // it.
            mPending.clear();
        }
    }

    /**
     * Queues the event for the next report. An event whose toJson fails is dropped.
     */
    public synchronized void recordEvent(StatisticEvent event) {
        JSONObject json;
        try {
            json = event.toJson();
        } catch (JSONException e) {
            json = null;
        }
        if (json == null) {
            return;
        }
        // An aggregate event replaces the queued events with the same "name", so only the latest
        // one is sent.
        if (event.isAggregate()) {
            for (int i = mPending.size() - 1; i >= 0; --i) {
                if (event.getEventName().equals(mPending.get(i).optString("name"))) {
                    mPending.remove(i);
                }
            }
        }
        mPending.add(json);
        // The oldest events go first. Event 501 pushes out the one at index 0.
        while (mPending.size() > MAX_QUEUED_EVENTS) {
            mPending.remove(0);
        }
        // Saved on every change, so the queue survives the process being killed.
        savePending();
    }

    /** Same as recordEvent. */
    public void report(StatisticEvent event) {
        recordEvent(event);
    }

    public synchronized void registerProvider(EventProvider provider) {
        // A provider registered twice would add its events twice.
        if (!mProviders.contains(provider)) {
            mProviders.add(provider);
        }
    }

    public synchronized void unregisterProvider(EventProvider provider) {
        mProviders.remove(provider);
    }

    /**
     * Reports once the interval since the last report is over, and once an interval from then on.
     */
    public synchronized void start() {
        if (!mStarted) {
            mStarted = true;
            // Clamped to 0..REPORT_INTERVAL. A last report 20 minutes ago waits 40 minutes, and
            // one due in the past runs at once. One that lies in the future, because the clock
            // moved back, waits at most an interval.
            long due = mLastReportTime + REPORT_INTERVAL - System.currentTimeMillis();
            mHandler.postDelayed(mReportTask, Math.max(0, Math.min(due, REPORT_INTERVAL)));
        }
    }

    public synchronized void stop() {
        // An upload already under way still finishes and updates the state.
        mStarted = false;
        mHandler.removeCallbacks(mReportTask);
    }

    /**
     * Posts the queued events and the providers' events. Offline, or while an upload is under
     * way, nothing is sent and the queue stays. On success the sent events leave the queue and the
     * next report starts from now; on failure the fail count goes up and goes with the next one.
     */
    private synchronized void upload() {
        if (mUploading || !ConnectivityMonitor.getInstance(mContext).isConnected()) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Only this snapshot is removed on success.
        final List<JSONObject> queued = new ArrayList<JSONObject>(mPending);
        // Provider events are never queued. After a failure they are computed again from the same
        // mLastReportTime.
        List<JSONObject> events = new ArrayList<JSONObject>(mPending);
        for (EventProvider provider : mProviders) {
            List provided = provider.getEvents(mLastReportTime);
            if (provided == null) {
                continue;
            }
            for (Object item : provided) {
                try {
                    JSONObject json = ((StatisticEvent) item).toJson();
                    if (json != null) {
                        events.add(json);
                    }
                } catch (JSONException e) {
                    // This event is left out of the report.
                }
            }
        }
        // With nothing to send, the last report time stays, so providers cover the longer span
        // next time.
        if (events.isEmpty()) {
            return;
        }

        String report = StatisticsJsonBuilder.buildReport(now, mLastReportTime, mFailTimes, events);
        AsyncHttpClient client = HttpClientProvider.createClient();
        // Cleared in onUploaded on every path, including an exception thrown by post.
        mUploading = true;
        try {
            client.post(mContext, ServerUrls.getStatsUrl(), new StringEntity(report, "UTF-8"),
                    "application/json", new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            onUploaded(true, now, queued);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response,
                                Throwable throwable) {
                            onUploaded(false, now, queued);
                        }
                    });
        } catch (Exception e) {
            onUploaded(false, now, queued);
        }
    }

    private synchronized void onUploaded(boolean success, long reportTime, List<JSONObject> sent) {
        mUploading = false;
        if (success) {
            // Events recorded during the upload stay queued.
            mPending.removeAll(sent);
            // The next span starts at the time the report was built, not at the time it arrived.
            mLastReportTime = reportTime;
            mFailTimes = 0;
            savePending();
        } else {
            ++mFailTimes;
        }
        // On failure this saves the unchanged time along with the higher fail count.
        mPrefs.edit().putLong(KEY_LAST_REPORT, mLastReportTime).putInt(KEY_FAIL_TIMES, mFailTimes).apply();
    }

    private void savePending() {
        mPrefs.edit().putString(KEY_PENDING, new JSONArray(mPending).toString()).apply();
    }
}
