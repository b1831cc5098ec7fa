/*
 * Shows a screen listing apps ranked by data savings over a time range, with a header that gives
 * the range and the total saved. onCreate reads the range, the bearer choice and the back-button
 * flag from Intent extras and builds the toolbar. It also starts a WebUsageManager app-stats query
 * whose change notifier calls refreshSavings, and sets a SavingsAdapter on the list.
 * refreshSavings pulls the uid list from the query only when the query reports it is dirty, then
 * switches between the empty view and the optional footer. Tapping the header or any row flips all
 * rows between byte and percent display.
 */
package com.opera.max.global.sdk.modes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.StripChart;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.UsageComparator;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopSavingsActivity extends BaseActivity {

    /**
     * getAnalyticsParams records this as the launch-context dimension, choosing the value from
     * whether the back button was requested.
     */
    public enum LaunchContext {
        CONTEXT_DEFAULT,
        CONTEXT_BACK_BUTTON_ENABLED,
    }

    private static final String EXTRA_PREFIX = "extra.";

    /**
     * Start and duration take effect only together; getSavingsRange falls back to
     * TimeRange.forever() when either one is missing.
     */
    public static final String EXTRA_START = EXTRA_PREFIX + "start";
    public static final String EXTRA_DURATION = EXTRA_PREFIX + "duration";
    public static final String EXTRA_INCLUDE_MOBILE = EXTRA_PREFIX + "include.mobile";
    public static final String EXTRA_INCLUDE_WIFI = EXTRA_PREFIX + "include.wifi";
    public static final String EXTRA_ENABLE_BACK = EXTRA_PREFIX + "enable.back";

    private static int pageSize = 25;

    private DataSizeFormatter.ValueUnit displayMode = DataSizeFormatter.ValueUnit.BYTES;
    private TopSavingsActivity.SavingsAdapter adapter;
    private IconCache iconLoader;
    private WebMonitors.UidTrafficMonitor usageQuery;
    private ListView listView;
    private TextView footerText;
    private TextView savingsText;
    private TextView emptyView;
    /**
     * Tracks whether emptyView is currently added as a list footer, so it is never added twice or
     * removed when absent.
     */
    private boolean emptyViewAttached;
    /**
     * Set only when the OEM footer text is non-empty and the back button is off; refreshSavings
     * makes the footer visible only when this is true.
     */
    private boolean showFooter;
    private boolean backEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_top_savings);

        // Without extras, Wi-Fi defaults to off and mobile to on, and mobile is forced on whenever
        // Wi-Fi is off, so at least one bearer is always chosen. No extras gives Mobile, wifi=true
        // with mobile=false gives Wifi, both true gives Both, and both false gives Mobile.
        boolean includeWifi = includeWifi(getIntent());
        boolean includeMobile = includeMobile(getIntent()) || !includeWifi;

        TimelineDataMode dataMode =
                (!includeMobile || !includeWifi) ?
                        (includeMobile ? TimelineDataMode.Mobile : TimelineDataMode.Wifi) :
                        TimelineDataMode.Both;

        TimeRange savingsRange = getSavingsRange(getIntent());
        backEnabled = enableBackButton(getIntent());

        PreinstallHandler.OemBranding oemBranding = PreinstallHandler.getInstance(this).getOemBranding();
        String titleBrand = oemBranding.getStringOrResource(this, "oem_branding_top_savings_title", R.string.v2_savings);
        String footerBrand = oemBranding.getString2("oem_branding_top_savings_footer");
        String emptyBrand = oemBranding.getString2("oem_branding_top_savings_empty");

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);

        // The toolbar must be installed before getSupportActionBar() is used, since the calls below configure the
        // bar it provides.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        if (backEnabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setIcon(R.drawable.v2_toolbar_zipper);
        }
        getSupportActionBar().setTitle(titleBrand);

        UiUtils.applyTimelineColors(this, dataMode);

        iconLoader = new IconCache(this, pageSize);
        // The notifier calls refreshSavings on every change, and refreshSavings reloads the list
        // only when the query is dirty.
        usageQuery = WebUsageManager.getInstance(this).fetchAppStats(
            savingsRange, WebMonitors.TrafficFilter.forBearersAndScreen(dataMode.getCarriers(), NetworkTypes.TriState.ON), new WebMonitors.Notifier() {

                @Override
                public void onMonitorChanged(WebMonitors.Monitor monitor) {
                    refreshSavings();
                }
            });

        listView = (ListView) findViewById(R.id.v2_list);
        footerText = (TextView) findViewById(R.id.v2_footer);
        if (!StringUtils.isEmpty(footerBrand)) {
            showFooter = !backEnabled;
            footerText.setText(footerBrand);
        }

        // The header is inflated with listView as parent but left unattached, then added as a
        // non-selectable header. It takes list position 0, which the click handlers below never
        // read.
        View header = LayoutInflater.from(this).inflate(R.layout.v2_activity_top_savings_header, listView, false);
        listView.addHeaderView(header, null, false);

        savingsText = (TextView) header.findViewById(R.id.v2_header_savings);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDisplayMode();
            }
        });

        // Row taps open nothing; like header taps, they only toggle between byte and percent
        // display.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleDisplayMode();
            }
        });

        TextView dateView = (TextView) header.findViewById(R.id.v2_header_date);
        // A range ending at Long.MAX_VALUE is treated as open and labelled as all time.
        if (savingsRange.getEnd() < Long.MAX_VALUE) {
            long start = savingsRange.getStart();
            long end = savingsRange.getEnd();
            // A range that crosses a month boundary shows only month and year.
            if (TimeRange.startOfMonth(start) != TimeRange.startOfMonth(end)) {
                dateView.setText(DateUtils.formatDateRange(this, start, end,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));

            } else if (TimeRange.startOfDay(start) != TimeRange.startOfDay(end) &&
                    end != (TimeRange.startOfDay(start) + DateUtils.DAY_IN_MILLIS)) {
                dateView.setText(DateUtils.formatDateRange(this, start, end,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            } else {
                // Just use the start time.
                // If it's today or yesterday, use the relative format.
                if (TimeRange.isToday(start)) {
                    dateView.setText(R.string.v2_label_today);
                } else if (TimeRange.isYesterday(start)) {
                    dateView.setText(R.string.v2_label_yesterday);
                } else {
                    dateView.setText(DateUtils.formatDateTime(this, start,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
                }
            }
        } else {
            dateView.setText(R.string.v2_tab_title_all_time);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        // showEmptyView adds this view to the list as a footer when the adapter has no rows.
        emptyView = (TextView) inflater.inflate(R.layout.v2_topsavings_empty_view, listView, false);
        if (!StringUtils.isEmpty(emptyBrand)) {
            emptyView.setText(emptyBrand);
        }

        emptyView.setOnClickListener(null);
        emptyView.setEnabled(false);

        adapter = new SavingsAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected Map getAnalyticsParams() {
        Map params = new HashMap();
        LaunchContext backBtnParams = backEnabled ? LaunchContext.CONTEXT_BACK_BUTTON_ENABLED : LaunchContext.CONTEXT_DEFAULT;
        params.put(StatisticsTracker.DimensionKey.LAUNCH_CONTEXT, backBtnParams.name());
        return params;
    }


    private static TimeRange getSavingsRange(Intent intent) {
        TimeRange range = TimeRange.forever();
        // Both extras must be present; a start alone or a duration alone is ignored and the range
        // stays forever.
        if (intent != null && intent.hasExtra(EXTRA_START) && intent.hasExtra(EXTRA_DURATION)) {
            range = TimeRange.create(intent.getLongExtra(EXTRA_START, 0), intent.getLongExtra(EXTRA_DURATION, 0));
        }
        return range;
    }

    private static boolean includeMobile(Intent intent) {
        return intent != null ? intent.getBooleanExtra(EXTRA_INCLUDE_MOBILE, true) : true;
    }

    private static boolean includeWifi(Intent intent) {
        return intent != null ? intent.getBooleanExtra(EXTRA_INCLUDE_WIFI, false) : false;
    }

    private static boolean enableBackButton(Intent intent) {
        return intent != null ? intent.getBooleanExtra(EXTRA_ENABLE_BACK, false) : false;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The query stays disabled while the activity is paused and is enabled again in onResume.
        usageQuery.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        usageQuery.setEnabled(true);
        // refreshSavings is called directly so the list is filled on first show and on return,
        // without waiting for a change notification.
        refreshSavings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With adapter cleared, refreshSavings does nothing from here on, because its first check
        // fails before usageQuery, which is nulled below, is used.
        adapter = null;
        emptyView = null;
        listView = null;
        savingsText = null;
        footerText = null;
        if (usageQuery != null) {
            usageQuery.stop();
            usageQuery = null;
        }
        if (iconLoader != null) {
            iconLoader.release();
            iconLoader = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                // The toolbar's home item closes the screen; it shows as an up arrow only when the
                // back button was requested.
                case android.R.id.home:
                    finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void showEmptyView() {
        if (!emptyViewAttached) {
            listView.addFooterView(emptyView);
            emptyViewAttached = true;
        }
    }

    private void hideEmptyView() {
        if (emptyViewAttached) {
            listView.removeFooterView(emptyView);
            emptyViewAttached = false;
        }
    }

    private void refreshSavings() {
        // Nothing is rebuilt unless the query reports new data, so repeated calls from onResume
        // and from the notifier do no extra work.
        if (adapter != null && usageQuery.isDirty()) {
            // setItems sorts this list in place and may replace it with a shorter sublist.
            adapter.setItems(usageQuery.listUids(false));
            if (adapter.isEmpty()) {
                showEmptyView();
                // The footer is hidden whenever there are no rows, even when showFooter is set.
                footerText.setVisibility(View.GONE);
            } else {
                hideEmptyView();
                if (showFooter) {
                    footerText.setVisibility(View.VISIBLE);
                }
            }

            // The header total is the adapter's sum of savings after small-traffic filtering, not
            // of the raw per-app figures.
            String text = DataSizeFormatter.formatBytesWithUnit(adapter.getTotalSavings());
            CharSequence range = DataSizeFormatter.styleText(true, text);
            // styleText can return null, and the unstyled text is used in that case.
            if (range != null) {
                savingsText.setText(range, TextView.BufferType.SPANNABLE);
            } else {
                savingsText.setText(text);
            }
        }
    }

    private void toggleDisplayMode() {
        // BYTES switches to PERCENTS; PERCENTS or any other value switches back to BYTES.
        switch (displayMode) {
            case BYTES:
                displayMode = DataSizeFormatter.ValueUnit.PERCENTS;
                break;
            case PERCENTS:
            default:
                displayMode = DataSizeFormatter.ValueUnit.BYTES;
                break;
        }

        // Only the rows redraw, and the header total stays in bytes.
        adapter.notifyDataSetChanged();
    }

    private class SavingsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ApplicationManager appManager;
        private List items;
        private long maxBytes;
        private long totalSavings;
        private final int[] stripColors;

        public SavingsAdapter() {
            this.inflater = LayoutInflater.from(TopSavingsActivity.this);
            this.appManager = ApplicationManager.getInstance(TopSavingsActivity.this);
            this.items = Collections.emptyList();
            // Index 0 colours the saved part of each row's strip, and index 1 colours the rest up
            // to maxBytes.
            this.stripColors = new int[] {
                    getResources().getColor(R.color.v2_material_green_primary),
                    getResources().getColor(R.color.v2_card_apps_usage_item_strip_empty) };
        }

        /**
         * The list is sorted in place with BY_FREE and then scanned in sorted order, adding the
         * ignoreSmallTraffic values into maxBytes and totalSavings. At the first zero value the
         * list is cut, which drops that entry and every later one from both display and totals.
         * For example, values 500, 200, 0, 40 give maxBytes 500, totalSavings 700 and two rows.
         */
        public void setItems(List items) {
            this.items = items;
            maxBytes = 0;
            totalSavings = 0;
            Collections.sort(this.items, new UsageComparator(TopSavingsActivity.this, UsageComparator.SortMode.BY_FREE));
            for(int i = 0; i < this.items.size(); i++) {
                long currentSaving = DataSizeFormatter.ignoreSmallTraffic((WebMonitors.TrafficTotals) this.items.get(i));
                if (currentSaving > maxBytes) {
                    maxBytes = currentSaving;
                }
                totalSavings += currentSaving;

                // Remove zero traffic items
                if (currentSaving == 0) {
                    this.items = this.items.subList(0, i);
                    break;
                }
            }

            notifyDataSetChanged();
        }

        public long getTotalSavings() {
            return totalSavings;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        public WebMonitors.UidTraffic getEntry(int position) {
            return (WebMonitors.UidTraffic) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getEntry(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            View item = convertView;
            if (item == null) {
                item = inflater.inflate(R.layout.v2_activity_top_savings_item, parent, false);
            }
            holder = getHolder(item);

            WebMonitors.UidTraffic entry = getEntry(position);
            holder.icon.setImageDrawable(iconLoader.getIcon(entry.getUid()));
            holder.name.setText(appManager.getDisplayName(entry.getUid()));
            // Strip 0 holds this app's saving and strip 1 the gap to the largest saving, so bars
            // scale to the top app. With maxBytes 500 and 200 saved, the strips get 200 and 300.
            holder.strips.setStripValue(0, entry.getTxExcess());
            holder.strips.setStripValue(1, maxBytes - entry.getTxExcess());

            switch (displayMode) {
                case PERCENTS:
                    holder.savings.setText(StringUtils.formatPercent(entry.getTxPercent()));
                    break;
                case BYTES:
                default:
                    String text = DataSizeFormatter.formatBytes(entry.getTxExcess(), maxBytes);
                    CharSequence range = DataSizeFormatter.styleText(true, text);
                    if (range != null) {
                        holder.savings.setText(range, TextView.BufferType.SPANNABLE);
                    } else {
                        holder.savings.setText(text);
                    }
                    break;
            }

            return item;
        }

        private ItemHolder getHolder(View view) {
            // A recycled row carries its ItemHolder in the view tag. A freshly inflated row has no
            // tag, and the new ItemHolder sets the tag in its constructor.
            return (view.getTag() != null) ? ((ItemHolder) view.getTag()) : (new ItemHolder(view));
        }


        private class ItemHolder {
            public final ImageView icon;
            public final TextView name;
            public final StripChart strips;
            public final TextView savings;

            public ItemHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.v2_item_image);
                name = (TextView) view.findViewById(R.id.v2_item_name);
                strips = (StripChart) view.findViewById(R.id.v2_item_strips);
                // Each inflated row gets its holder once, so strip colours and gap width are set
                // once and stay in place when the row is recycled.
                strips.initStrips(stripColors);
                strips.setGapWidth(0);
                savings = (TextView) view.findViewById(R.id.v2_item_savings);
                view.setTag(this);
            }
        }
    }
}
