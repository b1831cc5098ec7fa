/*
 * Shows all-time usage for one data mode taken from the fragment arguments (Mobile when absent),
 * counted from the start of the day of the earlier of install time and tracked time. A
 * CardDataBinder feeds the summary card a span from that start to the end of today, and rebinds a
 * new span whenever its TimeManager callback fires. A per-app traffic query over the same start
 * drives the top-usage count. The top savers card in cardList receives the fragment's lifecycle
 * calls. The query is created in onCreateView, toggled in onResume and onPause, and stopped in
 * onDestroyView, so those calls must come in that order.
 */
package com.opera.max.ui.v2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.ui.v2.cards.CardDataBinder;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.cards.TopSaversCard;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.IconCache;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimelineWatcher;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AllTimeFragment extends Fragment {

    private IconCache iconCache;
    /**
     * Capacity given to the IconCache created for each view.
     */
    private static int maxAppCount = 15;
    private View topUsageCard;
    private TextView topUsageMsg;
    private TextView topUsageCounter;

    private WebUsageManager usageData;
    private long startTime;
    private WebMonitors.UidTrafficMonitor usageQuery;

    private SummaryCard summaryCard;
    private CardDataBinder timelineCards;
    private TopSaversCard topSaversCard;
    TimelineDataMode timelineMode = TimelineDataMode.Mobile;

    /**
     * Filled by the bind methods in onCreateView and cleared in onDestroyView, so a recreated view
     * does not collect duplicate cards.
     */
    private List cardList = new ArrayList();

    public static AllTimeFragment newInstance(TimelineDataMode mode) {
        AllTimeFragment fragment = new AllTimeFragment();
        Bundle arguments = mode.toBundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timelineMode = TimelineDataMode.fromBundle(getArguments(), TimelineDataMode.Mobile);
        usageData = WebUsageManager.getInstance(getActivity());
        startTime = computeStartTime();
    }

    /**
     * A tracked time of zero or less counts as absent, and then the install time is used alone.
     * Example: install on day 10 at 15:00 and tracked on day 8 at 09:00 give the minimum, day 8 at
     * 09:00, which is rounded back to day 8 at 00:00.
     */
    final long computeStartTime() {
        long install = Settings2.getInstance(getActivity()).getFirstInstallTime();
        long tracked = WebUsageManager.getInstance(getActivity()).getTrackedTime();

        long sharedTime = tracked > 0
                ? Math.min(install, tracked)
                : install;
        return TimeRange.startOfDay(sharedTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        timelineCards = new CardDataBinder();
        timelineCards.setDataMode(timelineMode);
        timelineCards.setPeriod(-3);
        // The second argument is a length, so the span runs from the start day through the end of
        // today.
        timelineCards.bindTimeSpan(new TimeRange(startTime, TimeRange.endOfDay(TimeRange.now())
                - startTime), timeManagerListener);

        iconCache = new IconCache(getActivity(), maxAppCount);

        View view = inflater.inflate(R.layout.v2_all_time_fragment, container, false);

        bindSummaryCard(view);
        bindShareButton(view);
        bindTopUsageCard(view);
        bindTopSaversCard(view);

        // Cards get onCreate only after every bind method has added its card.
        Iterator i = cardList.iterator();
        while (i.hasNext()) {
            CardLifecycle card = (CardLifecycle) i.next();
            card.onCreate(this);
        }

        startUsageQuery();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Iterator i = cardList.iterator();
        while (i.hasNext()) {
            CardLifecycle card = (CardLifecycle) i.next();
            card.onResume();
        }

        // Cards are resumed before the summary card is re-attached, and onPause() detaches it in reverse
        // order.
        summaryCard.checkUsageAccess();
        timelineCards.setActive(true);
        timelineCards.setCard(summaryCard);

        resumeUsageQuery();
    }

    @Override
    public void onPause() {
        super.onPause();

        Iterator i = cardList.iterator();
        while (i.hasNext()) {
            CardLifecycle card = (CardLifecycle) i.next();
            card.onPause();
        }

        timelineCards.removeCard(summaryCard);
        timelineCards.setActive(false);
        pauseUsageQuery();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Iterator i = cardList.iterator();
        while (i.hasNext()) {
            CardLifecycle card = (CardLifecycle) i.next();
            card.onDestroy();
        }

        cardList.clear();

        releaseUsageQuery();

        // The summary card is unbound and the icon cache is released here, so both live exactly as
        // long as the view.
        timelineCards.clearCard();
        iconCache.release();
        iconCache = null;
    }

    private void bindSummaryCard(View view) {

        summaryCard = (SummaryCard) view.findViewById(R.id.v2_card_summary);
        summaryCard.setAllTimeSpanFormat(true);
        summaryCard.setListener(new SummaryCard.DisplayPropsListener() {

            @Override
            public void onDisplayPropsChanged(DataSizeFormatter.DisplayMode mode, DataSizeFormatter.ValueUnit unit) {
                // Any change of display mode or unit marks the binder so it redraws its cards.
                timelineCards.setDisplayChange(true);
            }

        });
    }

    private void bindShareButton(View view) {
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsTracker.logUiActionWithDimension(getActivity(), StatisticsTracker.EventName.ALL_TIME_SHARE_CLICKED,
                        StatisticsTracker.DimensionKey.MODE, timelineMode.toString());
                // The shared figure always comes from the mobile timeline, whatever timelineMode
                // is, with small traffic filtered out by ignoreSmallTraffic.
                long totalSavings = DataSizeFormatter.ignoreSmallTraffic(TimelineWatcher.getInstance(getActivity())
                        .getMobileTimeline());
                ShareDialog.show(getActivity(), totalSavings);
            }
        };

        final View shareAllView = view.findViewById(R.id.v2_rate_and_share);
        // Swaps the combined rate-and-share control for the single share button.
        shareAllView.setVisibility(View.GONE);

        final View shareView = view.findViewById(R.id.v2_share_single);
        shareView.setVisibility(View.VISIBLE);
        shareView.setOnClickListener(clickListener);
    }

    private void bindTopUsageCard(View view) {

        topUsageCard = view.findViewById(R.id.v2_top_usage_card);

        final View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                StatisticsTracker.logUiActionWithDimension(getActivity(),
                        StatisticsTracker.EventName.ALL_TIME_TOP_APPS_SEE_DETAILS_CLICKED,
                        StatisticsTracker.DimensionKey.MODE, timelineMode.toString());
                AppsUsageActivity.launchAppUsage(getActivity(), timelineMode);
            }
        };

        view.findViewById(R.id.v2_see_details_button).setOnClickListener(onClickListener);
        topUsageMsg = (TextView) view.findViewById(R.id.v2_all_time_top_usage_msg);
        topUsageCounter = (TextView) view.findViewById(R.id.v2_all_time_top_usage_counter);
    }

    /**
     * An empty list hides the card. Otherwise the app count is formatted with the locale's number
     * format, for example 1234 becomes "1,234" in US English, and is inserted into the message
     * together with the localized start date.
     */
    private void updateTopUsage(List appusagelist) {

        if (appusagelist.size() == 0) {
            topUsageCard.setVisibility(View.GONE);
        } else {

            topUsageCard.setVisibility(View.VISIBLE);

            final String period = NumberFormat.getInstance().format(appusagelist.size());
            final String szDate = DateFormat.getDateFormat(getActivity()).format(new Date(startTime));
            String title = String.format(getString(R.string.v2_all_time_apps_usage_card_text), period,
                    szDate);

            topUsageMsg.setText(title);
            topUsageCounter.setText(period);
        }
    }

    /**
     * Each firing recomputes the span up to the end of the current day and hands this same
     * callback back to the binder with it.
     */
    TimeManager.TimeCallback timeManagerListener = new TimeManager.TimeCallback() {

        @Override
        public void onFire() {
            timelineCards.bindTimeSpan(new TimeRange(startTime, TimeRange.endOfDay(TimeRange.now())
                    - startTime), timeManagerListener);
        }
    };

    private void bindTopSaversCard(View view) {
        topSaversCard = (TopSaversCard) view.findViewById(R.id.v2_top_savers_card);
        topSaversCard.setMinListSize(2);
        cardList.add(topSaversCard);

    }

    private void startUsageQuery() {
        // Holds a length, not a count of days: startTime plus this value equals Long.MAX_VALUE
        // exactly, so the range is open-ended without overflowing for any non-negative start.
        long dayCount = Long.MAX_VALUE - startTime;
        TimeRange alltime = new TimeRange(startTime, dayCount);
        usageQuery = usageData.fetchAppStats(alltime,
                WebMonitors.TrafficFilter.forBearers(timelineMode.getCarriers()), new WebMonitors.Notifier() {
                    @Override
                    public void onMonitorChanged(WebMonitors.Monitor monitor) {
                        refreshUsage();
                    }
                });
    }

    public void pauseUsageQuery() {
        // While disabled, the query's changes are not reported; resumeUsageQuery catches up
        // through isDirty.
        usageQuery.setEnabled(false);
    }

    public void resumeUsageQuery() {
        usageQuery.setEnabled(true);
        if (usageQuery.isDirty()) {
            refreshUsage();
        }
    }

    public void releaseUsageQuery() {
        // usageQuery is null afterwards, so pause and resume need a new onCreateView before they
        // are called again.
        usageQuery.stop();
        usageQuery = null;
    }

    private void refreshUsage() {
        // updateTopUsage writes to views, so a notification that arrives when no view exists is
        // dropped.
        if (getView() != null) {
            List uids = usageQuery.listUids(false);

            updateTopUsage(uids);
        }
    }
}
