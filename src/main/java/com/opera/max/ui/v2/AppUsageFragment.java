/*
 * Lists per-app traffic for one time span and data mode, sorted by a mode the user picks from a
 * sort menu. Setup comes from the newInstance arguments, then from saved state, and onCreateView
 * builds the list and its adapter. A WebUsageManager query is created lazily, enabled in onResume,
 * disabled in onPause and released in onDestroy. Each change it reports is sorted into the adapter
 * through refreshApps. The adapter draws each app as a strip chart scaled to the largest app, and
 * whitelist changes only redraw rows without fetching again.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.menu.SmartMenu.OnItemSelectedListener;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineStamps;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppWhitelist;
import com.opera.max.web.IconCache;
import com.opera.max.web.UsageComparator;
import com.opera.max.web.UsageComparator.SortMode;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebMonitors.ProcessState;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.Collections;
import java.util.List;

public class AppUsageFragment extends android.support.v4.app.Fragment implements OnItemSelectedListener {
    /**
     * Size handed to each IconCache built in onCreateView.
     */
    private static int maxAppCount = 25;

    private static class AppUsageAdapter extends BaseAdapter {
        /**
         * Holds a row's views and stores itself as the row's tag, so recycled rows skip the
         * lookups.
         */
        private static class ViewHolder {
            public StripChart strips;
            public TextView nameText;
            public ImageView icon;
            public TextView totalText;
            public TextView savingsText;

            ViewHolder(View v) {
                strips = (StripChart) v.findViewById(R.id.v2_card_apps_usage_item_strips);
                nameText = (TextView) v.findViewById(R.id.v2_card_apps_usage_item_name);
                icon = (ImageView) v.findViewById(R.id.v2_card_apps_usage_item_image);
                totalText = (TextView) v.findViewById(R.id.v2_card_apps_usage_item_left_text);
                savingsText = (TextView) v.findViewById(R.id.v2_card_apps_usage_item_right_text);
                v.setTag(this);
            }
        }

        private final TimelineDataMode timelineMode;
        private final Context context;
        private final LayoutInflater inflater;
        private final ApplicationManager appManager;
        private final TimelineStamps usageFormatter;
        private final IconCache iconsCache;

        /**
         * Comparator mode used by setApps and setSortOrder; the constructor replaces this default.
         */
        private SortMode sortOrder = SortMode.BY_USAGE;
        /**
         * Empty until the first query result, so the list shows its empty view.
         */
        private List<WebMonitors.UidTraffic> apps = Collections.emptyList();
        /**
         * Largest total among the current apps; every row's bars are scaled against it.
         */
        private long maxBytes;
        /**
         * Index 0 is received traffic in the mode's color, 1 is excess sent traffic, and 2 is the
         * filler up to maxBytes.
         */
        final int[] stripColors = new int[3]; // set in constructor

        AppUsageAdapter(Context context, IconCache iconsCache, SortMode sortOrder,
                TimelineDataMode timelineMode) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.appManager = ApplicationManager.getInstance(context);
            this.iconsCache = iconsCache;
            this.sortOrder = sortOrder;
            this.timelineMode = timelineMode;

            usageFormatter = TimelineStamps.getInstance(context);
            stripColors[0] = context.getResources().getColor(timelineMode == TimelineDataMode.Mobile
                    ? R.color.v2_material_blue_primary
                    : R.color.v2_material_teal_primary);
            stripColors[1] = context.getResources().getColor(R.color.v2_green);
            stripColors[2] = context.getResources()
                    .getColor(R.color.v2_timeline_item_app_strips_padding);
        }

        public void setApps(List<WebMonitors.UidTraffic> apps) {
            // Sorts the given list in place, so it must be modifiable; the max is recomputed
            // before the rows redraw.
            Collections.sort(apps, new UsageComparator(context, sortOrder));
            this.apps = apps;
            updateMaxBytes();
            this.notifyDataSetChanged();
        }

        public void setSortOrder(SortMode sortOrder) {
            // Re-sorts the existing list only when the mode changes; the max does not depend on
            // order and is kept.
            if (this.sortOrder != sortOrder) {
                this.sortOrder = sortOrder;
                Collections.sort(this.apps, new UsageComparator(context, sortOrder));
                this.notifyDataSetChanged();
            }
        }

        private void updateMaxBytes() {
            // An empty list leaves the max at 0.
            maxBytes = 0L;
            for (WebMonitors.UidTraffic app : apps) {
                maxBytes = Math.max(maxBytes, app.getTotalBytes());
            }
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return getApp(position);
        }

        public WebMonitors.UidTraffic getApp(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are app uids.
            return apps.get(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Freshly inflated rows get one-time setup: strip colors and gap, the data-mode icon
            // and text color, a hidden no-data marker and a disabled state. Recycled rows keep all
            // of this.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.v2_card_apps_usage_item, parent, false);
                Resources resources = convertView.getResources();

                StripChart strips = (StripChart) convertView
                        .findViewById(R.id.v2_card_apps_usage_item_strips);
                strips.initStrips(stripColors);
                strips.setGapColor(resources
                        .getColor(R.color.v2_timeline_item_app_strips_padding));
                strips.setGapWidth(resources
                        .getDimensionPixelSize(R.dimen.v2_width_timeline_item_app_strips_gap));

                TextView totalText = (TextView) convertView
                        .findViewById(R.id.v2_card_apps_usage_item_left_text);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(totalText,
                        /*startDrawable*/timelineMode == TimelineDataMode.Mobile
                                ? R.drawable.v2_mobile_data_small
                                : R.drawable.v2_wifi_data_small,
                        /*topDrawable*/0, /*endDrawable*/0, /*bottomDrawable*/0);
                totalText.setTextColor(stripColors[0]);
                convertView.findViewById(R.id.v2_card_apps_usage_item_no_data_used).setVisibility(
                        View.GONE);
                convertView.setEnabled(false);
            }

            ViewHolder holder = getHolder(convertView);
            WebMonitors.UidTraffic app = getApp(position);

            final String appName = appManager.getDisplayName(app.getUid());
            holder.nameText.setText(appName);
            holder.icon.setImageDrawable(iconsCache.getIcon(app.getUid()));
            holder.strips.setStripValue(0, app.getRxWithOverhead());
            holder.strips.setStripValue(1, app.getTxExcess());
            // Filler strip of maxBytes minus the app's total; for example, with maxBytes at 100 MB
            // and an app total of 40 MB the filler is 60 MB, and the largest app gets 0.
            holder.strips.setStripValue(2, maxBytes - app.getTotalBytes());

            final String total = usageFormatter.formatPrimary(app, maxBytes);
            final CharSequence totalSpannable = DataSizeFormatter.styleSmallSize(true,
                    total, context.getResources().getDimensionPixelSize(
                            R.dimen.v2_size_timeline_item_app_bytes_suffix));
            // styleSmallSize may return null, in which case the plain text is shown.
            if (totalSpannable != null) {
                holder.totalText.setText(totalSpannable, BufferType.SPANNABLE);
            } else {
                holder.totalText.setText(total);
            }

            // When ignoreSmallTraffic gives 0 or less, the savings text is hidden and the second
            // strip is zeroed; INVISIBLE keeps the text's space in the row layout.
            if (DataSizeFormatter.ignoreSmallTraffic(app) > 0) {
                holder.savingsText.setVisibility(View.VISIBLE);
                String savings = UiUtils.withApproxPrefix(app.getUid(), usageFormatter.formatSecondary(app, maxBytes));
                final CharSequence savingsSpannable = DataSizeFormatter.styleSmallSize(true,
                        savings, context.getResources().getDimensionPixelSize(
                                R.dimen.v2_size_timeline_item_app_bytes_suffix));
                if (savingsSpannable != null) {
                    holder.savingsText.setText(savingsSpannable, BufferType.SPANNABLE);
                } else {
                    holder.savingsText.setText(savings);
                }
            } else {
                holder.savingsText.setVisibility(View.INVISIBLE);
                holder.strips.setStripValue(1, 0.0f);
            }

            return convertView;
        }

        private ViewHolder getHolder(View convertView) {
            // Rows get their holder on first use, and the holder's constructor tags the view.
            return convertView.getTag() != null
                    ? (ViewHolder) convertView.getTag()
                    : new ViewHolder(convertView);
        }

    }

    /**
     * These keys are shared by the arguments and the saved state, so restoreState can read both.
     */
    private final static String SAVED_STATE_SORT_MODE_ID = "SORT_MODE_ID";
    private final static String SAVED_STATE_ENABLE_SORT_OPTIONS = "ENABLE_SORT_OPTIONS";
    private final static String EXTRA_TIMESTAMP_START = "TIMESTAMP.START";
    private final static String EXTRA_TIMESTAMP_DURATION = "TIMESTAMP.DURATION";

    private AppUsageAdapter adapter;
    private ListView listView;
    private IconCache iconsCache;

    /**
     * Replaced with Mobile in onCreate before any bundle is read.
     */
    private TimelineDataMode timelineMode = TimelineDataMode.Both;

    private TimeRange timeSpan = null;
    private int sortMode = R.id.v2_sort_total_usage;
    private WebMonitors.UidTrafficMonitor usageQuery;
    private SmartMenu sortMenu;
    private ImageView sortIcon;

    /**
     * A null mode, a null span and a sort id of -1 are left out of the bundle, so onCreate's
     * defaults apply; the sort options flag is always stored.
     */
    public static AppUsageFragment newInstance(TimelineDataMode timelineMode,
            TimeRange timeSpan, int sortModeId, boolean enableSortOptions) {

        Bundle args = new Bundle();
        if (timelineMode != null) {
            timelineMode.putInBundle(args);
        }
        if (timeSpan != null) {
            args.putLong(EXTRA_TIMESTAMP_START, timeSpan.getStart());
            args.putLong(EXTRA_TIMESTAMP_DURATION, timeSpan.getLength());
        }
        if (sortModeId != -1) {
            args.putInt(SAVED_STATE_SORT_MODE_ID, sortModeId);
        }
        args.putBoolean(SAVED_STATE_ENABLE_SORT_OPTIONS, enableSortOptions);

        AppUsageFragment fragment = new AppUsageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are set first, then the arguments, then the saved state; later bundles win for
        // the values they carry.
        timelineMode = TimelineDataMode.Mobile;
        // The default span starts at 0 with the largest possible length.
        timeSpan = new TimeRange(0L, Long.MAX_VALUE);
        sortMode = R.id.v2_sort_total_usage;

        restoreState(getArguments());
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle state) {
        if (state != null) {
            timelineMode = TimelineDataMode.fromBundle(state, timelineMode);
            // The span is replaced only when both start and length are present; it is rebuilt as a
            // start plus a length.
            if (state.containsKey(EXTRA_TIMESTAMP_START)
                    && state.containsKey(EXTRA_TIMESTAMP_DURATION)) {
                long startTimestamp = state.getLong(EXTRA_TIMESTAMP_START);
                long spanDuration = state.getLong(EXTRA_TIMESTAMP_DURATION);
                this.timeSpan = new TimeRange(startTimestamp, spanDuration);
            }

            // A missing or unknown sort id becomes total usage.
            sortMode = validateSortMode(
                    state.getInt(SAVED_STATE_SORT_MODE_ID, R.id.v2_sort_total_usage));
            // A missing flag means the sort menu is shown.
            setHasOptionsMenu(state.getBoolean(SAVED_STATE_ENABLE_SORT_OPTIONS, true));
        }
    }

    private int validateSortMode(int sortMode) {
        // Only total usage, savings and alphabetical pass; any other id, including background and
        // foreground usage, becomes total usage.
        switch (sortMode) {
            case R.id.v2_sort_total_usage:
            case R.id.v2_sort_savings:
            case R.id.v2_sort_lexicographically:
                return sortMode;
            default:
                return R.id.v2_sort_total_usage;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A fresh icon cache is made for each view, and onDestroyView releases it.
        iconsCache = new IconCache(getActivity(), maxAppCount);

        View view = inflater.inflate(R.layout.v2_app_usage_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        adapter = new AppUsageAdapter(getActivity(), iconsCache, toSortOrder(sortMode), timelineMode);
        listView.setAdapter(adapter);
        // Removed in onDestroyView, so it is paired with this view.
        AppWhitelist.getInstance().addListener(dataListener);

        TextView emptyView = (TextView) view.findViewById(R.id.empty);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(/*left*/0,
                        timelineMode == TimelineDataMode.Mobile ? R.drawable.v2_icon_mobile_off_40 : R.drawable.v2_icon_wireless_off_40,
                        /*right*/0,/*bottom*/0);

        emptyView.setText(timelineMode == TimelineDataMode.Mobile ? R.string.v2_summary_view_usage_empty_prompt
                : R.string.v2_summary_view_usage_empty_prompt_wifi);
        // The list shows this text, with a mode-specific icon and message, while the adapter has
        // no rows.
        listView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        super.onCreateOptionsMenu(m, inflater);
        inflater.inflate(R.menu.v2_menu_app_usage, m);
        View actionView = m.findItem(R.id.v2_sort_by).getActionView();
        // The sort menu is inflated once and reused whenever the options menu is rebuilt; its
        // background and foreground entries stay hidden.
        if (this.sortMenu == null) {
            sortMenu = (SmartMenu) getActivity().getLayoutInflater()
                    .inflate(R.layout.v2_smart_menu_sort, null);
            sortMenu.setItemSelectedListener(this);
            sortMenu.showItem(R.id.v2_sort_foreground_usage, false);
            sortMenu.showItem(R.id.v2_sort_background_usage, false);
        }
        // Without an action view the menu has no anchor and no icon, but the checked item is still
        // set.
        if (actionView != null) {
            sortIcon = (ImageView) actionView
                    .findViewById(R.id.v2_smart_menu_action_view_icon);
            updateSortIcon();
            sortMenu.attachToAnchorView(actionView);
        }
        sortMenu.setChecked(sortMode, true);
    }

    @Override
    public void onPrepareSmartMenu() {
    }

    @Override
    public void onSmartItemSelected(int itemId) {
        // Picking the current mode does nothing.
        if (itemId != sortMode) {
            changeSortMode(itemId);
            updateSortIcon();
        }
    }

    private void changeSortMode(int newSortMode) {
        int oldSortMode = this.sortMode;
        // The query filters by process state, so it is rebuilt only when the old and new ids map
        // to different filters; the adapter then re-sorts the rows it already has.
        this.sortMode = validateSortMode(newSortMode);

        if (toAppFilter(oldSortMode) != toAppFilter(this.sortMode)) {
            recreateQuery();
        }

        SortMode newSortOrder = toSortOrder(this.sortMode);
        adapter.setSortOrder(newSortOrder);
    }

    private void updateSortIcon() {
        if (sortIcon != null) {
            switch (sortMode) {
                case R.id.v2_sort_total_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_total_usage_white_24);
                    break;
                case R.id.v2_sort_background_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_background_usage_white_24);
                    break;
                case R.id.v2_sort_foreground_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_foreground_usage_white_24);
                    break;
                case R.id.v2_sort_savings:
                    sortIcon.setImageResource(R.drawable.v2_sort_savings_white_24);
                    break;
                case R.id.v2_sort_lexicographically:
                    sortIcon.setImageResource(R.drawable.v2_sort_alphabetical_white_24);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Background and foreground ids sort like total usage; any unlisted id sorts by name.
     */
    SortMode toSortOrder(int sortId) {
        switch (sortId) {
            case R.id.v2_sort_total_usage:
            case R.id.v2_sort_background_usage:
            case R.id.v2_sort_foreground_usage:
                return SortMode.BY_USAGE;
            case R.id.v2_sort_savings:
                return SortMode.BY_FREE;
            default:
                return SortMode.BY_NAME;
        }
    }

    /**
     * Only the background and foreground ids narrow the query; all other ids count any process
     * state.
     */
    private ProcessState toAppFilter(int sortId) {
        switch (sortId) {
            case R.id.v2_sort_background_usage:
                return ProcessState.BACKGROUND;
            case R.id.v2_sort_foreground_usage:
                return ProcessState.FOREGROUND;
            default:
                return ProcessState.ANY;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Creates the query on the first resume if needed, then enables it.
        setQueryActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setQueryActive(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The sort mode and sort options flag are saved; the mode and span come back from the arguments.
        outState.putInt(SAVED_STATE_SORT_MODE_ID, sortMode);
        // Without arguments the flag is saved as true, matching restoreState's default.
        Bundle args = getArguments();
        outState.putBoolean(SAVED_STATE_ENABLE_SORT_OPTIONS,
                args == null || args.getBoolean(SAVED_STATE_ENABLE_SORT_OPTIONS, true));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppWhitelist.getInstance().removeListener(dataListener);
        // The query outlives the view and is released in onDestroy.
        iconsCache.release();
        iconsCache = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseQuery();
    }

    private void createQuery() {
        ProcessState appFilter = toAppFilter(sortMode);
        // Built from the current span, the data mode's carriers and the process filter for the
        // sort mode; each monitor change refreshes the list.
        usageQuery = WebUsageManager.getInstance(getActivity())
                .fetchAppStats(timeSpan,
                        TrafficFilter.forBearersAndState(
                                timelineMode.getCarriers(),
                                appFilter),
                        new WebMonitors.Notifier() {
                            @Override
                            public void onMonitorChanged(WebMonitors.Monitor monitor) {
                                refreshApps();
                            }
                        });
    }

    /**
     * Does nothing when no query exists; the field is nulled so that setQueryActive builds a new
     * one.
     */
    private void releaseQuery() {
        if (usageQuery != null) {
            usageQuery.release();
            usageQuery = null;
        }
    }

    private void recreateQuery() {
        // Expects an existing query; the new query gets the same enabled state as the old one.
        boolean wasActive = usageQuery.isEnabled();
        releaseQuery();
        createQuery();
        setQueryActive(wasActive);
    }

    private void setQueryActive(boolean active) {
        // Builds the query lazily, so the first resume creates it.
        if (usageQuery == null) {
            createQuery();
        }
        usageQuery.setEnabled(active);
        // A ready query fills the list at once; otherwise rows appear on the next notifier call.
        if (active && usageQuery.isReady()) {
            refreshApps();
        }
    }

    private void refreshApps() {
        // Results that arrive with no view are dropped; a later activation or change fills the
        // list.
        if (getView() != null) {
            List<WebMonitors.UidTraffic> apps = usageQuery.listUids(false);
            adapter.setApps(apps);
        }
    }

    private final AppWhitelist.WhitelistListener dataListener =
            new AppWhitelist.WhitelistListener() {
                @Override
                public void onChanged() {
                    // Redraws rows from the current data without querying again.
                    adapter.notifyDataSetChanged();
                }
            };

}
