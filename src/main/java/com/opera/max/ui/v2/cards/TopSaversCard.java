/*
 * A dashboard card that lists apps sorted by UsageComparator's BY_FREE mode, keeping only those
 * with at least 1 MiB of traffic since tracking began. Its descriptor holds the card at score 0
 * until a per-mode settings flag is set, and a background check sets that flag once some app
 * reaches the threshold. The view builds an adapter and a list, then opens a traffic monitor whose
 * change notifications re-sort the apps and reload the adapter. A data-set observer adjusts the
 * divider, the See more button and the card's own visibility. The lifecycle methods enable,
 * disable and finally release the monitor.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AppsUsageActivity;
import com.opera.max.ui.v2.FixedElemCountListView;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.IconCache;
import com.opera.max.web.UsageComparator;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TopSaversCard extends FrameLayout implements CardLifecycle {
    public static String TAG = "TopSaversCard";
    public static CardSelector.Card SAVER_DESCRIPTOR = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            return TAG;
        }

        @Override
        public float getScore(final Context context, MeterType meterType) {
            final TimelineDataMode mode = meterType.getTimelineType();
            if (!isEnabledFor(context, mode))
                return 0;
            return CardSelector.cardColors.get(TAG)[meterType
                    .ordinal()];
        }

        // Mobile reads topSaversHasMobile; every other mode, Both included, reads
        // topSaversHasWifi.
        private boolean isEnabledFor(final Context context, TimelineDataMode
                mode) {
            return (mode == TimelineDataMode.Mobile
                    ? Settings2.getInstance(context).topSaversHasMobile
                    : Settings2.getInstance(context).topSaversHasWifi).getValue();
        }

        @Override
        public void prepare(final Context context, MeterType meterType) {
            final Context appContext = context.getApplicationContext();
            final TimelineDataMode mode = meterType.getTimelineType();
            // The check runs only while the flag is off, and the task only ever sets it to true,
            // so once it is on it stays on and the check is skipped. The application context is
            // captured because the task can outlive the caller.
            if (!isEnabledFor(appContext, mode)) {
                // Fetch the stats and see if the current traffic meets the minimum threshold
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        long startTime = getStartTime(appContext);
                        // The second argument plus startTime is exactly Long.MAX_VALUE, so the
                        // range has no upper limit and the sum cannot overflow.
                        TimeRange range = new TimeRange(startTime, Long.MAX_VALUE - startTime);


                        // This call passes no notifier, and the monitor is released right after
                        // one listUids read.
                        WebMonitors.UidTrafficMonitor usageTracker = WebUsageManager.getInstance
                                (appContext).fetchAppStats(range, WebMonitors.TrafficFilter
                                .forBearers(mode.getCarriers()), null);
                        List<WebMonitors.UidTraffic> stats = usageTracker.listUids(false);
                        usageTracker.release();


                        // A single app at or above 1 MiB is enough; the break stops the loop after
                        // the first write.
                        for (WebMonitors.UidTraffic app : stats) {
                            if (app.getTotalBytes() >= MIN_BYTES_THRESHOLD) {
                                (mode == TimelineDataMode.Mobile
                                        ? Settings2.getInstance(appContext).topSaversHasMobile
                                        : Settings2.getInstance(appContext).topSaversHasWifi).setValue(true);
                                break;
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public List<CardSelector.CardType> getItems() {
            return Arrays.asList(CardSelector.CardType.BoostedApps);
        }
    };

    private final int MAX_LIST_ELEM_COUNT = 3;

    /**
     * 1024 * 1024 = 1,048,576 bytes, the floor used both by the prepare check and by refreshList.
     */
    private static final long MIN_BYTES_THRESHOLD = 1024 * 1024;
    private Button seeMoreButton;
    private AppStripAdapter adapter;
    private int minListSize;
    private IconCache statsLoader;
    /**
     * The same mode is used by the adapter, the monitor filter and the See more launch; it starts
     * as Both.
     */
    private TimelineDataMode timelineType = TimelineDataMode.Both;
    private long startTime;

    private WebMonitors.UidTrafficMonitor usageTracker;

    @Keep
    public TopSaversCard(Context context) {
        super(context);
        initView();
    }

    public TopSaversCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TopSaversCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @SuppressLint("NewApi")
    public TopSaversCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        minListSize = 0;

        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_top_savers, this, true);
        seeMoreButton = (Button) findViewById(R.id.v2_card_primary_button);

        // The overlay, not the button, takes the clicks. The launch and both click logs run 250 ms
        // later through postDelayed on this view.
        findViewById(R.id.v2_card_top_savers_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppsUsageActivity.launchTopSavings(getContext(), timelineType);
                        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.TOP_SAVERS, CardEvent.CardAction.POSITIVE_CLICK));
                        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_TOP_SAVERS_SEE_MORE_CLICKED);
                    }
                }, 250);
            }
        });

        startTime = getStartTime(getContext());

        // Shared with the adapter, and released in onDestroy.
        statsLoader = new IconCache(getContext(), 3);
        adapter = new AppStripAdapter(getContext(), statsLoader, AppStripAdapter.ChartMode
                .Savings, timelineType);

        final FixedElemCountListView listView = (FixedElemCountListView) findViewById(R
                .id.v2_top_savers_list);
        // The list shows at most three rows, however many items the adapter holds.
        listView.setMaxElemCount(MAX_LIST_ELEM_COUNT);
        listView.setAdapter(adapter);

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Example: with 5 qualifying apps the list shows 3 rows, draws a divider after the
                // last one and shows See more; with 2 apps there is no trailing divider and the
                // button is gone. Either way the card's visibility is then checked against
                // minListSize.
                if (adapter.getCount() <= MAX_LIST_ELEM_COUNT) {
                    listView.drawDividerAfterLastItem(false);
                    seeMoreButton.setVisibility(View.GONE);
                } else {
                    listView.drawDividerAfterLastItem(true);
                    seeMoreButton.setVisibility(View.VISIBLE);
                }
                updateVisibility();
            }
        });
        // Must come after the adapter setup, because change notifications call refreshList, which
        // writes to the adapter.
        startUsageTracking();

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.TOP_SAVERS_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.TOP_SAVERS, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_TOP_SAVERS_DISPLAYED);
    }

    /**
     * Takes the earlier of the install time and the tracked time, or the install time when the
     * tracked time is 0 or less, and rounds it down to the start of that day. Example: installed
     * on day 10 at 15:00 and tracked from day 8 at 09:00 gives the start of day 8.
     */
    private static long getStartTime(Context context) {
        long installTime = Settings2.getInstance(context).getFirstInstallTime();
        long trackedStartTime = WebUsageManager.getInstance(context).getTrackedTime();
        if (trackedStartTime <= 0) {
            trackedStartTime = installTime;
        } else {
            trackedStartTime = Math.min(installTime, trackedStartTime);
        }
        return TimeRange.startOfDay(trackedStartTime);
    }

    private void startUsageTracking() {
        TimeRange range = new TimeRange(startTime, Long.MAX_VALUE - startTime);
        // Each change the monitor reports reloads the list through refreshList.
        usageTracker = WebUsageManager.getInstance(getContext()).fetchAppStats(range,
                WebMonitors.TrafficFilter.forBearers(timelineType.getCarriers()), new WebMonitors.Notifier() {
                    @Override
                    public void onMonitorChanged(WebMonitors.Monitor usageTracker) {
                        refreshList();
                    }
                });
    }

    @Override
    public void onCreate(Object callback) {

    }

    @Override
    public void onResume() {
        resumeTracking();
    }

    /**
     * Re-enables the monitor and reloads only when isDirty reports pending changes.
     */
    private void resumeTracking() {
        usageTracker.setEnabled(true);
        if (usageTracker.isDirty()) {
            refreshList();
        }
    }

    @Override
    public void onPause() {
        pauseTracking();
    }

    private void pauseTracking() {
        usageTracker.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        // After this, usageTracker and statsLoader are null, so onResume, onPause and refreshList
        // must not run again.
        releaseTracking();
        statsLoader.release();
        statsLoader = null;
    }

    private void releaseTracking() {
        usageTracker.release();
        usageTracker = null;
    }

    private void refreshList() {
        // Sorts by BY_FREE, then keeps only the items before the first app under 1 MiB; if no app
        // falls below, the whole list stays. Example: 5 MiB, 2 MiB, 512 KiB, 100 KiB gives two
        // apps. An empty list passes through unchanged.
        List<WebMonitors.UidTraffic> stats = usageTracker.listUids(false);

        Collections.sort(stats, new UsageComparator(getContext(), UsageComparator.SortMode.BY_FREE));
        for (int i = 0; i < stats.size(); i++) {
            if (stats.get(i).getTotalBytes() < MIN_BYTES_THRESHOLD) {
                stats = stats.subList(0, i);
                break;
            }
        }

        adapter.setItems(stats);
    }

    public void setMinListSize(int minSize) {
        // The default of 0 always shows the card; a value of 2 hides it while the adapter holds 0
        // or 1 items.
        minListSize = minSize;
        updateVisibility();
    }

    private void updateVisibility() {
        if (adapter != null) {
            if (adapter.getCount() < minListSize)
                setVisibility(GONE);
            else
                setVisibility(VISIBLE);
        }
    }
}
