/*
 * A card that lists the top apps by data saved or data used for the given meter. cardSpec scores 2
 * when the meter's BoostController yields a DataSaved, AppsBoosted or DataUsed result, and 0
 * otherwise. bindView then calls showTopSavers, which chooses a chart mode and fills an
 * AppStripAdapter with sorted traffic entries. It also sets the header and wires row taps to
 * AppDetailsActivity. The see-more button opens SavingDetailActivity and is shown only when there
 * are more than three entries. onDestroy releases the icon cache, so showTopSavers must not run
 * afterwards.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.boost.BoostController;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v2.FixedElemCountListView;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.IconCache;
import com.opera.max.web.UsageComparator;
import com.opera.max.web.WebMonitors;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BoostedAppsCard extends LinearLayout implements CardLifecycle {

    private Button primaryButton;
    private IconCache iconLoader;
    /**
     * Limits both the number of visible rows and the size of the icon cache.
     */
    private final int maxElems = 3;
    private TimelineDataMode timeline;

    public static CardSelector.Card cardSpec = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            ResultActivity.ResultInfo info = getResultInfo(context, meterType);
            float ret = 0;
            if (info != null) {
                // Result types not listed here, or a null result, keep the score at 0.
                switch (info.type) {
                    case DataSaved:
                    case AppsBoosted:
                    case DataUsed:
                        ret = 2;
                        break;
                }
            }
            return ret;
        }

        @Override
        public void bindView(View view, MeterType meterType) {
            ResultActivity.ResultInfo info = getResultInfo(view.getContext(), meterType);
            if (info != null) {
                BoostedAppsCard boostedAppsCard = (BoostedAppsCard) view;
                boostedAppsCard.showTopSavers(meterType, info.type);
            }
        }

        @Override
        public List getItems() {
            return Arrays.asList(
                    CardSelector.CardType.TopSavers
            );
        }

        private ResultActivity.ResultInfo getResultInfo(Context context, MeterType meterType) {
            BoostController boostController = null;
            // Meters other than mobile and Wi-Fi leave the controller null, so getResultInfo
            // returns null and the card scores 0.
            switch (meterType) {
                case MobileDataMeter:
                    boostController = MeterManager.getInstance().getMobileDataMeter();
                    break;
                case WiFiDataMeter:
                    boostController = MeterManager.getInstance().getWifiDataMeter();
                    break;
            }
            ResultActivity.ResultInfo resultInfo = null;
            if (boostController != null) {
                resultInfo = ResultActivity.buildResult(context, boostController);
            }
            return resultInfo;
        }

        @Override
        public String getKey() {
            return "BoostedAppsCard";
        }
    };

    @Keep
    public BoostedAppsCard(Context context) {
        super(context);
        initViews();
    }

    public BoostedAppsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BoostedAppsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_top_savers, this, true);
        primaryButton = (Button) findViewById(R.id.v2_card_primary_button);
        primaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SavingDetailActivity.start(getContext(), 0);

                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.BOOSTED_APPS, CardEvent.CardAction.POSITIVE_CLICK));
                StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_BOOSTED_APPS_SEE_MORE_CLICKED);
            }
        });

        iconLoader = new IconCache(getContext(), maxElems);

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.BOOSTED_APPS_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.BOOSTED_APPS, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_BOOSTED_APPS_DISPLAYED);
    }

    public void showTopSavers(MeterType meterType, ResultActivity.ResultType resultType) {
        AppStripAdapter.ChartMode chartMode;
        // DataUsed selects usage charts. Every other result type, including DataSaved and
        // AppsBoosted, selects savings charts.
        if (resultType == ResultActivity.ResultType.DataUsed) {
            chartMode = AppStripAdapter.ChartMode.Usage;
        }
        else {
            chartMode = AppStripAdapter.ChartMode.Savings;
        }
        // Stored in a field because the row click handler reads it later.
        this.timeline = meterType.getTimelineType();
        final AppStripAdapter adapter = new AppStripAdapter(getContext(), iconLoader, chartMode, timeline);
        final FixedElemCountListView topSaversList = (FixedElemCountListView) findViewById(R.id.v2_top_savers_list);
        topSaversList.setMaxElemCount(maxElems);
        topSaversList.setAdapter(adapter);
        topSaversList.setSelector(R.drawable.v2_card_overlay);

        BoostController boostController = null;
        switch (meterType) {
            case MobileDataMeter:
                boostController = MeterManager.getInstance().getMobileDataMeter();
                break;
            case WiFiDataMeter:
                boostController = MeterManager.getInstance().getWifiDataMeter();
                break;
        }
        if (boostController != null) {
            // Copying into a new ArrayList means the sort does not reorder the controller's own
            // collection. Savings mode sorts by free data and usage mode sorts by usage.
            List boostItems = new ArrayList(boostController.getPreviousApps(true));
            Collections.sort(boostItems, new UsageComparator(getContext(), (chartMode == AppStripAdapter.ChartMode.Savings) ? UsageComparator.SortMode.BY_FREE : UsageComparator.SortMode.BY_USAGE));
            int index = 0;
            // Keeps the entries before the first one whose count is zero and drops the rest.
            // Savings mode counts getTxExcess and usage mode counts getRxWithOverhead. For
            // example, counts 50, 20, 0, 5 stop at index 2 and keep two entries.
            for (; index < boostItems.size(); index++) {
                WebMonitors.UidTraffic item = (WebMonitors.UidTraffic) boostItems.get(index);
                long count = chartMode == AppStripAdapter.ChartMode.Savings ? item.getTxExcess() : item.getRxWithOverhead();
                if (count == 0) {
                    break;
                }
            }
            boostItems = boostItems.subList(0, index);
            adapter.setItems(boostItems);
        }

        // With three or fewer entries everything fits, so the button and the trailing divider are
        // hidden. For example, three entries hide the button, while four show it below the three
        // visible rows.
        if (adapter.getCount() <= maxElems) {
            topSaversList.drawDividerAfterLastItem(false);
            primaryButton.setVisibility(GONE);
            topSaversList.setOverscrollFooter(new ColorDrawable(getResources().getColor(R.color.transparent)));
        } else {
            topSaversList.drawDividerAfterLastItem(true);
            primaryButton.setVisibility(VISIBLE);
        }

        // The value -1 marks an unmatched result type, which leaves the header text unchanged.
        int titleResId = -1;
        switch (resultType) {
            case DataSaved:
                titleResId = R.string.v2_savings;
                break;
            case AppsBoosted:
                titleResId = R.string.v2_apps_boosted;
                break;
            case DataUsed:
                titleResId = R.string.v2_see_timeline_card_title;
                break;
        }

        if (titleResId != -1) {
            TextView titleView = (TextView) findViewById(R.id.v2_top_savers_header);
            titleView.setText(titleResId);
        }

        topSaversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter back from the list and maps the tapped position to its
                // UidTraffic. It then opens that app's details from the start of today on the
                // stored timeline.
                AppStripAdapter adapter = (AppStripAdapter) topSaversList.getAdapter();

                WebMonitors.UidTraffic uidTraffic = adapter.getEntry(position);

                AppDetailsActivity.start(getContext(), timeline, uidTraffic.getUid(), TimeRange.startOfToday(), true);
            }
        });
    }


    @Override
    public void onCreate(Object host) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // The field is cleared after release, so a later showTopSavers call would hand null to a
        // new adapter.
        iconLoader.release();
        iconLoader = null;
    }
}
