/*
 * Shows savings detail as tabs of daily, monthly and all-time pages, each identified by a page id
 * from 0 to 5. Ids 0, 1 and 4 are the mobile daily, monthly and all-time pages; 2, 3 and 5 are the
 * Wi-Fi ones. createPage, createTabView and getPageTrackingInfo all switch on these ids, and
 * getPageIds picks which set is shown. The day and month pickers forward selected ranges to the
 * attached mobile fragments, while fragments report their spans back so the pickers display them.
 * An intent's tab.index is stored and applied once on the next resume.
 */
package com.opera.max.ui.v6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.opera.max.statistics.GotoFunctionEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AllTimeFragment;
import com.opera.max.ui.v2.DailyFragment;
import com.opera.max.ui.v2.DayPicker;
import com.opera.max.ui.v2.HintManager;
import com.opera.max.ui.v2.MonthPicker;
import com.opera.max.ui.v2.MonthlyFragment;
import com.opera.max.ui.v2.PickerUtils;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityContract;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.util.ViewUtils;
import com.opera.max.web.VpnStateManager;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SavingDetailActivity extends BaseTabActivity
        implements DailyFragment.DailyListener, MonthlyFragment.MonthlyListener {
    /**
     * Page id lists in tab order; getPageIds returns one of them, and handleIntent checks
     * requested tabs against it.
     */
    private static final List mobileTabs;
    private static final List wifiTabs;

    static {
        mobileTabs = Arrays.asList(new Integer[] {0, 1, 4});
        wifiTabs = Arrays.asList(new Integer[] {2, 3, 5});
    }

    private DayPicker dayPicker;
    private MonthPicker monthPicker;
    private View allTimeView;
    private DailyFragment mobileDailyTab;
    private MonthlyFragment mobileMonthlyTab;
    private DailyFragment wifiDailyTab;
    private MonthlyFragment wifiMonthlyTab;
    private int selectedTab;
    /**
     * Fixed at Mobile, so getPageIds returns mobileTabs.
     */
    private final TimelineDataMode networkType = TimelineDataMode.Mobile;

    /**
     * Opens the activity on the given page id, e.g. 1 for the mobile monthly tab; the slide
     * animation runs only when called from an Activity.
     */
    public static void start(Context context, int tabIndex) {
        Intent intent;

        intent = new Intent(context, SavingDetailActivity.class);
        intent.putExtra("tab.index", tabIndex);
        context.startActivity(intent);
        if ((context instanceof Activity))
            UiUtils.animateSlideForward((Activity) context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dayPicker = (DayPicker) inflateView(inflater, R.layout.v2_day_picker);
        // Range picks go only to the mobile daily fragment, and are dropped while none is
        // attached.
        dayPicker.setListener(new PickerUtils.SelectionListener() {
            @Override
            public void onSelected(TimeRange timerange) {
                if (mobileDailyTab != null)
                    mobileDailyTab.setTimeSpan(timerange);
            }
        });
        dayPicker.init(TimelineDataMode.Mobile);
        monthPicker = (MonthPicker) inflateView(inflater, R.layout.v2_month_picker);
        // As with the day picker, month ranges reach only the mobile monthly fragment.
        monthPicker.setListener(new PickerUtils.SelectionListener() {
            @Override
            public void onSelected(TimeRange timerange) {
                if (mobileMonthlyTab != null)
                    mobileMonthlyTab.setTimeSpan(timerange);
            }
        });
        monthPicker.init(TimelineDataMode.Mobile);
        monthPicker.setEnabled(false);
        allTimeView = createFeatureTabView(inflater, R.string.v2_tab_title_all_time, HintManager.EMPTY);
        // Default landing page, which handleIntent may replace before the first resume.
        selectedTab = 0;
        handleIntent(getIntent());
    }

    @Override
    protected List getPageIds() {
        // The wifi list is used only when networkType is not Mobile.
        return networkType != TimelineDataMode.Mobile ? wifiTabs : mobileTabs;
    }

    @Override
    protected android.support.v4.app.Fragment createPage(int page) {
        android.support.v4.app.Fragment fragment;
        switch (page) {
            case 0:
                fragment = DailyFragment.newInstance(TimelineDataMode.Mobile);
                break;
            case 1:
                fragment = MonthlyFragment.newInstance(TimelineDataMode.Mobile);
                break;
            case 2:
                fragment = DailyFragment.newInstance(TimelineDataMode.Wifi);
                break;
            case 3:
                fragment = MonthlyFragment.newInstance(TimelineDataMode.Wifi);
                break;
            case 4:
                fragment = AllTimeFragment.newInstance(TimelineDataMode.Mobile);
                break;
            case 5:
                fragment = AllTimeFragment.newInstance(TimelineDataMode.Wifi);
                break;
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    protected View createTabView(int page) {
        View view;
        switch (page) {
            case 0:
            case 2:
                view = dayPicker;
                break;
            case 1:
            case 3:
                view = monthPicker;
                break;
            case 4:
            case 5:
                view = allTimeView;
                break;
            default:
                view = null;
                break;
        }
        return view;
    }

    @Override
    protected int getBoostColor() {
        return ViewUtils.getColor2(this, R.color.v6_color_primary);
    }

    @Override
    protected int getBoostBackgroundColor() {
        return ViewUtils.getColor2(this, R.color.v6_color_primary_dark);
    }

    @Override
    protected boolean hasBoostButton() {
        return false;
    }

    @Override
    protected StatisticsTracker.EventName getPageTrackingInfo(int page) {
        StatisticsTracker.EventName trackingInfo;
        switch (page) {
            case 0:
                trackingInfo = StatisticsTracker.EventName.MOBILE_DAILY_TAB_DISPLAYED;
                break;
            case 1:
                trackingInfo = StatisticsTracker.EventName.MOBILE_MONTHLY_TAB_DISPLAYED;
                break;
            case 2:
                trackingInfo = StatisticsTracker.EventName.WIFI_DAILY_TAB_DISPLAYED;
                break;
            case 3:
                trackingInfo = StatisticsTracker.EventName.WIFI_MONTHLY_TAB_DISPLAYED;
                break;
            case 4:
                trackingInfo = StatisticsTracker.EventName.MOBILE_ALL_TIME_TAB_DISPLAYED;
                break;
            case 5:
                trackingInfo = StatisticsTracker.EventName.WIFI_ALL_TIME_TAB_DISPLAYED;
                break;
            default:
                trackingInfo = null;
                break;
        }
        return trackingInfo;
    }

    /**
     * Called by a daily fragment so the day picker shows its span.
     */
    @Override
    public void onDailyTimeSpanChanged(long timespan) {
        // The assert only fires with assertions enabled; the null check still guards normal runs.
        assert dayPicker != null;
        if(dayPicker != null)
            dayPicker.display(timespan);
    }

    @Override
    public void onAttached(DailyFragment fragment) {
        // Remembers the fragment by data mode so the picker listeners and onResume can reach it.
        switch (fragment.getDataMode()) {
            case Mobile:
                mobileDailyTab = fragment;
                break;
            case Wifi:
                wifiDailyTab = fragment;
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetached(DailyFragment fragment) {
        switch (fragment.getDataMode()) {
            case Mobile:
                // Clears only if this is the stored instance, so a stale fragment detaching after
                // a newer one attached does not wipe the newer reference.
                if(mobileDailyTab == fragment)
                    mobileDailyTab = null;
                break;
            case Wifi:
                if(wifiDailyTab == fragment)
                    wifiDailyTab = null;
                break;
            default:
                break;
        }
    }

    /**
     * MonthlyFragment's span callback; the month picker displays the span.
     */
    @Override
    public void onTimeSpanChanged(long timespan) {
        assert monthPicker != null;
        if(monthPicker != null)
            monthPicker.display(timespan);
    }

    @Override
    public void onAttached(MonthlyFragment fragment) {
        switch (fragment.getDataMode()) {
            case Mobile:
                mobileMonthlyTab = fragment;
                break;
            case Wifi:
                wifiMonthlyTab = fragment;
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetached(MonthlyFragment fragment) {
        switch (fragment.getDataMode()) {
            case Mobile:
                if(mobileMonthlyTab == fragment)
                    mobileMonthlyTab = null;
                break;
            case Wifi:
                if(wifiMonthlyTab == fragment)
                    wifiMonthlyTab = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-back animation after finishing, pairing with the slide-forward in start.
        UiUtils.animateSlideBack(this);
    }

    @Override
    protected Map getAnalyticsParams() {
        Map params = super.getAnalyticsParams();
        // Adds the VPN state's enum name under the boost-status key.
        params.put(StatisticsTracker.DimensionKey.BOOST_STATUS, VpnStateManager.getInstance(this).getState().name());
        return params;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // selectedTab is -1 once applied, so only the first resume after creation or a new intent
        // jumps to a page.
        if(selectedTab >= 0) {
            setCurrentPage(selectedTab, false);
            // All-time pages 4 and 5 only switch page; they get no scroll reset.
            switch(selectedTab) {
            case 0:
                if(mobileDailyTab != null)
                    mobileDailyTab.scrollToTop();
                break;

            case 1:
                if(mobileMonthlyTab != null)
                    mobileMonthlyTab.scrollToTop();
                break;

            case 2:
                if(wifiDailyTab != null)
                    wifiDailyTab.scrollToTop();
                break;

            case 3:
                if(wifiMonthlyTab != null)
                    wifiMonthlyTab.scrollToTop();
                break;
            }
            selectedTab = -1;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return this intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if(intent != null) {
            if(intent.hasExtra("tab.index")) {
                selectedTab = intent.getIntExtra("tab.index", 0);
                // Boxed to Integer for contains; an id not in the current list falls back to 0,
                // e.g. 2 while the mobile tabs are shown.
                if(!getPageIds().contains(selectedTab))
                    selectedTab = 0;
            }
            // A from value of 0 records a timeline visit from the notification bar.
            if(intent.hasExtra("com.opera.max.from") && intent.getExtras().getInt("com.opera.max.from", -1) == 0)
                DrarinoStatsReporter.getInstance().recordEvent(new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.timeline, GotoFunctionEvent.GotoWhere.notif_bar));
        }
    }

    @Override
    protected void onBoostVisibilityEvent(VisibilityContract.VisibilityAction event) {
        super.onBoostVisibilityEvent(event);
        // Visibility events go to both pickers, whichever tab is shown.
        if(dayPicker != null)
            dayPicker.onVisibilityEvent(event);
        if(monthPicker != null)
            monthPicker.onVisibilityEvent(event);
    }

}
