/*
 * Shows a card that lists each app's data usage over a time span, with a summary header, a sort
 * menu and an overflow menu. setTimeSpan starts two traffic queries, one for foreground traffic
 * and one for background traffic. Their change callbacks, and the listeners registered in
 * onFinishInflate, lead to refreshUsage. refreshUsage merges both result lists by uid into
 * AppUsage rows, folds placeholder uids into one row, sorts, may group small apps, and hands the
 * rows to the list view. The shared flags needsReload and needsRefresh decide whether a rebuild
 * happens and how the list applies it. The expected call order is: inflate, initDataMode,
 * setTimeSpan, then visibility events.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.opera.max.counters.ListenerHub;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.cards.CardDataBinder;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppWhitelist;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CurrentAppWatcher;
import com.opera.max.web.ExemptUidSet;
import com.opera.max.web.IconCache;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Receives three kinds of callbacks: item selections from both smart menus, display changes from
 * the summary card, and visibility events from its host.
 */
public class AppsUsageCard extends FrameLayout implements SmartMenu.OnItemSelectedListener, SummaryCard.DisplayPropsListener, VisibilityContract {
    private AppsUsageCardList appsList;
    private ImageView sortIcon;
    private TextView infoText;
    private TextView sortModeText;
    /**
     * Last state applied by setState. It starts null, so the first setState call always updates
     * the info text.
     */
    private CardState state;
    private TimelineDataMode dataMode;
    private TimeRange timeSpan;
    /**
     * Created by setTimeSpan; null before that call and after REMOVE. refreshUsage null-checks
     * only foregroundQuery, so both queries must be set and cleared together.
     */
    private WebMonitors.UidTrafficMonitor foregroundQuery;
    private WebMonitors.UidTrafficMonitor backgroundQuery;
    private List<AppUsage> appUsageList;
    /**
     * Set when the time span, sort or visibility changes. Passed to setItems and cleared after
     * each rebuild.
     */
    private boolean needsReload;
    /**
     * Makes refreshUsage rebuild even when neither query reports itself dirty. Cleared after each
     * rebuild.
     */
    private boolean needsRefresh;
    /**
     * Queries are enabled only while this is true, so a hidden card does no query work.
     */
    private boolean visible;
    private SmartMenu sortMenu;
    private SortMode sortMode = SortMode.BY_USED;
    /**
     * While true, app manager changes trigger a refresh, and an empty list is shown instead of the
     * no-data message.
     */
    private boolean showAll = false;
    /**
     * Turns on groupSmallApps. It is reset to false whenever the sort mode changes, show-all is
     * turned on, or the grouped row is tapped.
     */
    private boolean collapseSmall = false;

    private ManagerObserver appWatcher;
    private CardDataBinder summaryController;
    private SummaryCard summaryCard;
    private CurrentAppWatcher statsWatcher;

    private DataSizeFormatter.DisplayMode displayMode = DataSizeFormatter.DisplayMode.USAGE_AND_SAVINGS;
    private DataSizeFormatter.ValueUnit displayUnit = DataSizeFormatter.ValueUnit.BYTES;
    /**
     * Id of the checked sort item. onSmartItemSelected and updateMenuVisibility keep it in step
     * with sortMode.
     */
    private int sortMenuId = R.id.v2_sort_total_usage;
    /**
     * Maps each sort item id to whether that item is shown. Filled in initWatchers and picked by
     * display mode.
     */
    private final SparseBooleanArray basicMenuItems = new SparseBooleanArray(5);
    private final SparseBooleanArray dataMenuItems = new SparseBooleanArray(5);

    private enum CardState {
        FETCHING_DATA,
        NO_DATA_USAGE,
        DISPLAY_USAGE
    }

    /**
     * Extends the base traffic with the bytes used while the app was in the foreground and in the
     * background. mergeUsage fills these from each query's rx-with-overhead value.
     */
    public static class AppUsage extends WebMonitors.UidTraffic {
        protected long foregroundUsage;
        protected long backgroundUsage;

        public AppUsage(WebMonitors.UidTraffic uidTraffic, long foregroundUsage, long backgroundUsage) {
            super(uidTraffic);
            this.foregroundUsage = foregroundUsage;
            this.backgroundUsage = backgroundUsage;
        }

        public AppUsage(int uid, long rxBytes, long txBytes, long overheadBytes, long foregroundUsage, long backgroundUsage) {
            super(uid, rxBytes, txBytes, overheadBytes);
            this.foregroundUsage = foregroundUsage;
            this.backgroundUsage = backgroundUsage;
        }

        /**
         * Returns true if the base add reported a change or either extra value is positive.
         * Non-positive foreground or background values are ignored, so they can never lower those
         * counters.
         */
        public boolean addUsage(long rxBytes, long txBytes, long overheadBytes, long foregroundUsage, long backgroundUsage) {
            boolean outcome = add(rxBytes, txBytes, overheadBytes);
            if (foregroundUsage > 0) {
                this.foregroundUsage += foregroundUsage;
                outcome = true;
            }

            if (backgroundUsage > 0) {
                this.backgroundUsage += backgroundUsage;
                outcome = true;
            }

            return outcome;
        }

        public boolean addUsageFrom(WebMonitors.TrafficTotals usage, long foregroundUsage, long backgroundUsage) {
            return addUsage(usage.getRxBytes(), usage.getTxBytes(), usage.getOverheadBytes(), foregroundUsage, backgroundUsage);
        }

        /**
         * Merges another row, including its foreground and background counters. Used to sum
         * placeholder uids into the single uid -4 row.
         */
        public boolean addUsageOf(AppUsage usage) {
            return addUsageFrom(usage, usage.foregroundUsage, usage.backgroundUsage);
        }
    }

    private enum SortMode {
        BY_USED,
        BY_FREE,
        BY_NAME,
        BY_FOREGROUND,
        BY_BACKGROUND
    }

    public AppsUsageCard(Context context) {
        super(context);
        initWatchers();
    }

    public AppsUsageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWatchers();
    }

    public AppsUsageCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWatchers();
    }

    /**
     * Called from every constructor so that both watchers and both menu maps exist before
     * onFinishInflate registers statsWatcher and reads the maps. appWatcher is registered only
     * while show-all is on.
     */
    private void initWatchers() {
        appWatcher = new ManagerObserver(getContext()) {
            @Override
            public void onManagerChanged(ApplicationManager settings) {
                requestRefresh();
            }
        };

        statsWatcher = new CurrentAppWatcher(getContext()) {
            @Override
            public void onValueChanged(ApplicationManager appManager) {
                requestRefresh();
            }
        };

        basicMenuItems.append(R.id.v2_sort_total_usage, true);
        basicMenuItems.append(R.id.v2_sort_savings, true);
        basicMenuItems.append(R.id.v2_sort_foreground_usage, false);
        basicMenuItems.append(R.id.v2_sort_background_usage, false);
        basicMenuItems.append(R.id.v2_sort_lexicographically, true);

        dataMenuItems.append(R.id.v2_sort_total_usage, true);
        dataMenuItems.append(R.id.v2_sort_savings, false);
        dataMenuItems.append(R.id.v2_sort_foreground_usage, true);
        dataMenuItems.append(R.id.v2_sort_background_usage, true);
        dataMenuItems.append(R.id.v2_sort_lexicographically, true);
    }

    /**
     * The foreground/background mode hides the savings sort and shows the foreground and
     * background sorts. The basic set does the reverse.
     */
    private SparseBooleanArray getAllowedMenuItems() {
        return displayMode.isFgAndBg() ? dataMenuItems : basicMenuItems;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Wires the list's click handlers, inflates the header and footer views, builds both smart
        // menus and registers all change listeners. REMOVE undoes each registration.
        appsList = (AppsUsageCardList) findViewById(R.id.v2_card_apps_usage_list);
        appsList.setOnItemClickListener(new AppsUsageCardList.OnItemClickListener() {
            @Override
            public void onItemClick(AppUsage appUsage) {
                final int uid = appUsage.getUid();
                // -3 is the row of grouped small apps, -4 the row of aggregated placeholder uids
                if (appUsage.getUid() == -3) {
                    // Tapping the grouped row expands it: clearing collapseSmall and forcing a
                    // reload rebuilds the list without grouping.
                    collapseSmall = false;
                    notifySortChanged();
                } else if (appUsage.getUid() != -4) {
                    // Uses 0 as the start time when no time span has been set yet.
                    long start = timeSpan != null ? timeSpan.getStart() : 0;
                    AppDetailsActivity.start(getContext(), dataMode, uid, start, false);
                }
            }
        });

        appsList.setOnItemLongClickListener(new AppsUsageCardList.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AppUsage appUsage, View itemView) {
                // Only rows that open the popup report the long press as handled. The grouped row
                // expands but still returns false, and the -4 row does nothing.
                boolean outcome = false;

                final int uid = appUsage.getUid();
                if (uid == -3) {
                    collapseSmall = false;
                    notifySortChanged();
                } else if (appUsage.getUid() != -4) {
                    final Context context = getContext();
                    ApplicationManager appManager = ApplicationManager.getInstance(context);
                    ApplicationManager.AppEntry appEntry = appManager.getEntry(uid);

                    View anchorItem = itemView.findViewById(R.id.v2_card_apps_usage_item_name);
                    PopupMenu contextMenu = new PopupMenu(context, anchorItem);

                    // The "open app" entry is offered only for a known single app, not a group,
                    // that has a launch intent. "See details" is always added.
                    if (appEntry != null && !appEntry.isGroup()) {
                        final Intent intent = IntentUtils.getLaunchIntent(context, appEntry.getPackageName());
                        if (intent != null) {
                            contextMenu.getMenu().add(context.getString(R.string.v2_app_pass_open_app)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    context.startActivity(intent);
                                    return true;
                                }
                            });
                        }
                    }

                    contextMenu.getMenu().add(context.getString(R.string.v2_see_details)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            long start = timeSpan != null ? timeSpan.getStart() : 0;
                            AppDetailsActivity.start(context, dataMode, uid, start, false);
                            return true;
                        }
                    });

                    contextMenu.show();
                    outcome = true;
                }

                return outcome;
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The view inflated from the footer layout goes into the list as its header. It holds the
        // info text used by setState, and it is disabled with its click listener cleared so it
        // does not act as a row.
        View footer = layoutInflater.inflate(R.layout.v2_card_apps_usage_footer, appsList, false);
        footer.setOnClickListener(null);
        footer.setEnabled(false);
        appsList.addHeader(footer);
        infoText = (TextView) footer.findViewById(R.id.v2_card_apps_usage_info);

        // The view inflated from the header layout goes into the list as its footer. It holds the
        // summary card, the sort mode text and both menu anchors.
        View header = layoutInflater.inflate(R.layout.v2_card_apps_usage_header, appsList, false);
        header.setOnClickListener(null);
        header.setEnabled(false);

        summaryCard = (SummaryCard) header.findViewById(R.id.v2_card_summary);
        summaryCard.setListener(this);
        summaryController = new CardDataBinder();
        summaryController.setPeriod(-3);

        appsList.addFooter(header);
        sortModeText = (TextView) header.findViewById(R.id.v2_card_apps_usage_sort_mode);

        SmartMenu overflowMenu = (SmartMenu) layoutInflater.inflate(R.layout.v2_smart_menu_apps_usage_card_overflow, null);
        overflowMenu.setItemSelectedListener(this);
        overflowMenu.attachToAnchorView((ImageView)header.findViewById(R.id.v2_card_apps_usage_menu_button));

        sortMenu = (SmartMenu) layoutInflater.inflate(R.layout.v2_smart_menu_sort, null);
        sortMenu.setItemSelectedListener(this);
        View actionView = header.findViewById(R.id.v2_smart_menu_action_view);
        sortIcon = (ImageView) actionView.findViewById(R.id.v2_smart_menu_action_view_icon);
        // Sets the icon before attaching the menu so the icon matches the initial sortMenuId.
        updateSortIcon();
        sortMenu.attachToAnchorView(actionView);
        sortMenu.setChecked(sortMenuId, true);

        // Applies item visibility for the current display mode. If the checked sort is hidden,
        // this may reset the sort to total usage.
        updateMenuVisibility();

        statsWatcher.register();

        LocaleUtils.getInstance().addListener(localeListener);
        AppWhitelist.getInstance().addListener(optionsListener);

        ApplicationManager.getInstance(getContext()).addExemptListener(appStateListener);
        ApplicationManager.getInstance(getContext()).addNetworkListener(networkListener);
    }

    @Override
    public void onSmartItemSelected(int id) {
        // The show-all item toggles the list. Any other id is stored as sortMenuId and updates the
        // icon, even if no case below matches it.
        if (id == R.id.v2_menu_item_apps_usage_card_show_all) {
            toggleShowAll();
        } else {
            sortMenuId = id;
            updateSortIcon();

            // Each case acts only when the mode actually changes, so selecting the current sort
            // again neither logs an event nor reloads.
            switch (id) {
                case R.id.v2_sort_total_usage:
                    if (sortMode != SortMode.BY_USED) {
                        sortMode = SortMode.BY_USED;
                        collapseSmall = false;
                        sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_used);
                        notifySortChanged();
                    }
                    break;
                case R.id.v2_sort_savings:
                    if (sortMode != SortMode.BY_FREE) {
                        sortMode = SortMode.BY_FREE;
                        collapseSmall = false;
                        sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_free);
                        notifySortChanged();
                    }
                    break;
                case R.id.v2_sort_lexicographically:
                    if (sortMode != SortMode.BY_NAME) {
                        sortMode = SortMode.BY_NAME;
                        collapseSmall = false;
                        sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_name);
                        notifySortChanged();
                    }
                    break;
                case R.id.v2_sort_foreground_usage:
                    if (sortMode != SortMode.BY_FOREGROUND) {
                        sortMode = SortMode.BY_FOREGROUND;
                        collapseSmall = false;
                        sortModeText.setText(R.string.v2_sort_mode_by_foreground);
                        notifySortChanged();
                    }
                    break;
                case R.id.v2_sort_background_usage:
                    if (sortMode != SortMode.BY_BACKGROUND) {
                        sortMode = SortMode.BY_BACKGROUND;
                        collapseSmall = false;
                        sortModeText.setText(R.string.v2_sort_mode_by_background);
                        notifySortChanged();
                    }
                    break;
            }
        }
    }

    @Override
    public void onPrepareSmartMenu() {
    }

    /**
     * Registers appWatcher only while showing all apps, so app manager changes trigger refreshes
     * only in that mode. Turning show-all on also drops grouping.
     */
    private void toggleShowAll() {
        showAll = !showAll;

        if (showAll) {
            collapseSmall = false;
            appWatcher.register();
        } else {
            appWatcher.unregister();
        }

        notifySortChanged();
    }

    /**
     * sortIcon is null until onFinishInflate assigns it. Ids not listed leave the icon unchanged.
     */
    private void updateSortIcon() {
        if (sortIcon != null) {
            switch (sortMenuId) {
                case R.id.v2_sort_total_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_total_usage_24);
                    break;
                case R.id.v2_sort_foreground_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_foreground_usage_24);
                    break;
                case R.id.v2_sort_background_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_background_usage_24);
                    break;
                case R.id.v2_sort_savings:
                    sortIcon.setImageResource(R.drawable.v2_sort_savings_24);
                    break;
                case R.id.v2_sort_lexicographically:
                    sortIcon.setImageResource(R.drawable.v2_sort_alphabetical_24);
                    break;
            }
        }
    }

    /**
     * Must run before setTimeSpan, which reads the carriers from dataMode to build the query
     * filters.
     */
    public void initDataMode(TimelineDataMode dataMode) {
        this.dataMode = dataMode;
        summaryController.setDataMode(dataMode);
        appsList.setDataMode(dataMode);
    }

    public void setIconsCache(IconCache cache) {
        appsList.setIconsCache(cache);
    }

    public void scrollToTop() {
        appsList.scrollToTop();
    }

    /**
     * Shared by both queries. It calls refreshUsage directly without setting needsRefresh, so a
     * rebuild happens only if a query reports itself dirty.
     */
    private final WebMonitors.Notifier usageListener = new WebMonitors.Notifier() {
        @Override
        public void onMonitorChanged(WebMonitors.Monitor m) {
            refreshUsage();
        }
    };

    /**
     * Locale, whitelist, exempt-set and network changes all force a rebuild through
     * requestRefresh, because they can change how rows are named or shown without any traffic
     * change.
     */
    private final LocaleUtils.LocaleListener localeListener = new LocaleUtils.LocaleListener() {
        @Override
        public void onLocaleChanged() {
            requestRefresh();
        }
    };

    private final AppWhitelist.WhitelistListener optionsListener = new AppWhitelist.WhitelistListener() {
        @Override
        public void onChanged() {
            requestRefresh();
        }
    };

    private final ExemptUidSet.Listener appStateListener = new ExemptUidSet.Listener() {
        @Override
        public void onChanged() {
            requestRefresh();
        }
    };

    private final ListenerHub.Listener networkListener = new ListenerHub.Listener() {
        @Override
        public void onEvent() {
            requestRefresh();
        }
    };

    /**
     * The list is notified first. SHOW and HIDE dereference both queries, so setTimeSpan must have
     * run and REMOVE must not have run yet.
     */
    public void onVisibilityEvent(VisibilityAction action) {
        appsList.onVisibilityEvent(action);

        switch (action) {
            case SHOW:
                visible = true;

                foregroundQuery.setEnabled(true);
                backgroundQuery.setEnabled(true);
                summaryController.setActive(true);
                summaryController.setCard(summaryCard);

                needsReload = true;

                // In the default display mode, applyDisplayProps switches to usage-and-savings in
                // bytes and refreshes on its own. Otherwise refreshUsage rebuilds only if a query
                // is dirty or needsRefresh is set.
                if (displayMode.isDefault()) {
                    applyDisplayProps(DataSizeFormatter.DisplayMode.USAGE_AND_SAVINGS, DataSizeFormatter.ValueUnit.BYTES);
                } else {
                    refreshUsage();
                }
                break;
            case HIDE:
                visible = false;

                foregroundQuery.setEnabled(false);
                backgroundQuery.setEnabled(false);
                summaryController.removeCard(summaryCard);
                summaryController.setActive(false);
                break;
            case REMOVE:
                ApplicationManager.getInstance(getContext()).removeNetworkListener(networkListener);
                ApplicationManager.getInstance(getContext()).removeExemptListener(appStateListener);
                AppWhitelist.getInstance().removeListener(optionsListener);
                LocaleUtils.getInstance().removeListener(localeListener);

                // appWatcher is registered only while show-all is on, so it is unregistered only
                // in that case.
                if (showAll) {
                    appWatcher.unregister();
                }

                statsWatcher.unregister();

                foregroundQuery.stop();
                backgroundQuery.stop();
                summaryController.clearCard();

                // Nulling the queries makes refreshUsage skip its work and stops setTimeSpan from
                // stopping them a second time.
                foregroundQuery = null;
                backgroundQuery = null;
                break;
        }
    }

    /**
     * Replaces any running queries with new foreground and background queries for the span. Both
     * share usageListener and the given alarm callback.
     */
    public void setTimeSpan(TimeRange timeSpan, TimeManager.TimeCallback callback) {
        this.timeSpan = timeSpan;
        summaryController.bindTimeSpan(timeSpan, null);

        if (foregroundQuery != null) {
            foregroundQuery.stop();
            foregroundQuery = null;
        }

        if (backgroundQuery != null) {
            backgroundQuery.stop();
            backgroundQuery = null;
        }

        // Clears the old rows so the previous span's data is not shown while the new queries
        // fetch.
        appsList.clearData();

        WebMonitors.TrafficFilter foregroundFilter = WebMonitors.TrafficFilter.forBearersAndState(dataMode.getCarriers(), WebMonitors.ProcessState.FOREGROUND);
        foregroundQuery = WebUsageManager.getInstance(getContext()).fetchAppStats(timeSpan, foregroundFilter, usageListener);
        foregroundQuery.setAlarm(callback);

        WebMonitors.TrafficFilter backgroundFilter = WebMonitors.TrafficFilter.forBearersAndState(dataMode.getCarriers(), WebMonitors.ProcessState.BACKGROUND);
        backgroundQuery = WebUsageManager.getInstance(getContext()).fetchAppStats(timeSpan, backgroundFilter, usageListener);
        backgroundQuery.setAlarm(callback);

        // While the card is hidden the new queries stay disabled; the SHOW event enables them
        // later.
        if (visible) {
            foregroundQuery.setEnabled(true);
            backgroundQuery.setEnabled(true);
        }

        needsReload = true;
        // The fetching message stays up until the first rebuild picks a data or no-data state.
        setState(CardState.FETCHING_DATA);

        if (visible) {
            refreshUsage();
        }
    }

    /**
     * Touches the info text only when the state changes. DISPLAY_USAGE hides it, and the other two
     * states show a message.
     */
    private void setState(CardState newState) {
        if (state != newState) {
            state = newState;

            switch (newState) {
                case FETCHING_DATA:
                    infoText.setVisibility(VISIBLE);
                    infoText.setText(R.string.v2_card_apps_usage_label_fetching_data);
                    break;
                case NO_DATA_USAGE:
                    infoText.setVisibility(VISIBLE);
                    infoText.setText(R.string.v2_card_apps_usage_label_no_data_used);
                    break;
                case DISPLAY_USAGE:
                    infoText.setVisibility(GONE);
                    break;
            }
        }
    }

    /**
     * Logs the current sort mode name, then forces a full reload of the list.
     */
    private void notifySortChanged() {
        StatisticsTracker.logUiActionWithDimension(getContext(), StatisticsTracker.EventName.APPLICATIONS_LIST_USAGE_MODE_CHANGED, StatisticsTracker.DimensionKey.MODE, sortMode.name());

        needsReload = true;
        requestRefresh();
    }

    /**
     * Forces the next refreshUsage to rebuild even if neither query is dirty.
     */
    private void requestRefresh() {
        needsRefresh = true;
        refreshUsage();
    }

    /**
     * Linear search that returns the first row with the uid, or null.
     */
    private AppUsage findItemById(List<AppUsage> list, int uid) {
        for (AppUsage uidTraffic : list) {
            if (uidTraffic.getUid() == uid) {
                return uidTraffic;
            }
        }
        return null;
    }

    /**
     * Example: foreground uid 10 with 300, background uid 10 with 200 and background uid 11 with
     * 50. The result is a uid 10 row with foreground 300, background 200 and summed base traffic,
     * plus a uid 11 row with foreground 0 and background 50. The cost grows with the product of
     * the two list sizes.
     */
    private List<AppUsage> mergeUsage(List<? extends WebMonitors.UidTraffic> foreground, List<? extends WebMonitors.UidTraffic> background) {
        List<AppUsage> result = new ArrayList<>();

        for (WebMonitors.UidTraffic fgUsage : foreground) {
            result.add(new AppUsage(fgUsage, fgUsage.getRxWithOverhead(), 0));
        }

        for (WebMonitors.UidTraffic bgUsage : background) {
            AppUsage item = findItemById(result, bgUsage.getUid());
            if (item != null) {
                item.addUsageFrom(bgUsage, 0, bgUsage.getRxWithOverhead());
            } else {
                result.add(new AppUsage(bgUsage, 0, bgUsage.getRxWithOverhead()));
            }
        }

        return result;
    }

    /**
     * Rebuilds only when the foreground query exists and is enabled, and either query is dirty or
     * a refresh was requested. Otherwise the flags stay set until a later call.
     */
    private void refreshUsage() {
        if (foregroundQuery != null && foregroundQuery.isEnabled() &&
                (foregroundQuery.isDirty() || backgroundQuery.isDirty() || needsRefresh)) {
            appUsageList = mergeUsage(
                    foregroundQuery.listUids(true),
                    backgroundQuery.listUids(true)
            );

            // This is checked before placeholder rows are removed, so a list holding only
            // placeholder uids still counts as data.
            setState(!showAll && appUsageList.isEmpty() ? CardState.NO_DATA_USAGE : CardState.DISPLAY_USAGE);

            // placeholder uids are summed up into a single row with uid -4
            AppUsage othersTraffic = new AppUsage(-4, 0, 0, 0, 0, 0);
            AppUsage item;
            // After each removal, i is decremented so the element that shifted into slot i is not
            // skipped.
            for (int i = 0; i < appUsageList.size(); i++) {
                item = appUsageList.get(i);
                if (ApplicationManager.isPlaceholderUid(item.getUid())) {
                    othersTraffic.addUsageOf(item);
                    appUsageList.remove(i);
                    i--;
                }
            }

            // Sorting happens after placeholders are pulled out, so the -4 row never takes part in
            // sorting and can be appended last.
            Collections.sort(appUsageList, new AppsUsageCard.UsageComparator());

            if (collapseSmall) {
                groupSmallApps(appUsageList);
            }

            // Appends the non-zero placeholder row at the end unless the list already ends with
            // the grouped -3 row.
            if (!othersTraffic.isZero() && (appUsageList.isEmpty() || appUsageList.get(appUsageList.size() - 1).getUid() != -3)) {
                appUsageList.add(othersTraffic);
            }

            boolean showAll = this.showAll;
            appsList.setItems(appUsageList, showAll, needsReload, displayMode, displayUnit);

            // Both flags are cleared only after a rebuild actually ran.
            needsReload = false;
            needsRefresh = false;
        }
    }

    /**
     * BY_NAME falls to the default, total usage. groupSmallApps never calls this in that mode.
     */
    private long getSortValue(AppUsage data, SortMode mode) {
        switch (mode) {
            case BY_FREE:
                return data.getTxExcess();
            case BY_USED:
                return data.getRxWithOverhead();
            case BY_BACKGROUND:
                return data.backgroundUsage;
            case BY_FOREGROUND:
                return data.foregroundUsage;
            default:
                return data.getRxWithOverhead();
        }
    }

    /**
     * Adds up the same per-row value getSortValue returns for the mode, giving the total that
     * grouping measures against.
     */
    private long sumSortValue(List<AppUsage> data, SortMode mode) {
        long result = 0;

        switch (mode) {
            case BY_FREE:
                for (AppUsage item: data) {
                    result += item.getTxExcess();
                }
                break;
            case BY_USED:
                for (AppUsage item: data) {
                    result += item.getRxWithOverhead();
                }
                break;
            case BY_BACKGROUND:
                for (AppUsage item: data) {
                    result += item.backgroundUsage;
                }
                break;
            case BY_FOREGROUND:
                for (AppUsage item: data) {
                    result += item.foregroundUsage;
                }
                break;
            default:
                for (AppUsage item: data) {
                    result += item.getRxWithOverhead();
                }
                break;
        }
        return result;
    }

    // Keeps the top apps covering 90% of the total and folds the rest into one row,
    // provided at least four apps remain to be folded.
    private void groupSmallApps(List<AppUsage> data) {
        // Grouping needs a numeric sort value, so name sorting is never grouped.
        boolean groupingEnabled = collapseSmall && (sortMode == SortMode.BY_FREE ||
                sortMode == SortMode.BY_USED || sortMode == SortMode.BY_BACKGROUND ||
                sortMode == SortMode.BY_FOREGROUND);

        if (!groupingEnabled) return;

        long total = sumSortValue(data, sortMode);
        // Example: a total of 100 gives a threshold of 90. For sorted values 50, 30, 10, 4, 3, 2,
        // 1 the running sum is 50, 80, 90, so the loop stops with i = 3.
        long grandTotal = (long) (total * 0.9f);
        long itemTotal = 0;
        int i = 0;

        for (AppUsage usage: data) {
            itemTotal += getSortValue(usage, sortMode);
            i++;
            if (itemTotal >= grandTotal) break;
        }

        // Continuing that example, the 4 remaining rows (4, 3, 2, 1) meet the minimum and become
        // one grouped row. With only 3 left, nothing would be folded.
        if (data.size() - i >= 4.0f) {
            AppUsage others = new OthersUsage();
            while (i < data.size()) {
                AppUsage usage = data.get(i);
                others.addUsage(usage.getRxBytes(), usage.getTxBytes(), usage.getOverheadBytes(),
                        usage.foregroundUsage, usage.backgroundUsage);
                // Removing at i shifts the next row into slot i, so the loop ends once the list
                // shrinks to i rows.
                data.remove(i);
            }
            data.add(others);
        }
    }

    /**
     * Orders rows with larger values first and breaks ties by other measures and then by name. It
     * reads sortMode and displayUnit on each comparison, so it must be used right after a mode
     * change.
     */
    private class UsageComparator implements Comparator {
        private final ApplicationManager appManager;

        public UsageComparator() {
            this.appManager = ApplicationManager.getInstance(getContext());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByMode((AppUsage) lhs, (AppUsage) rhs);
        }

        public int compareByMode(AppUsage e1, AppUsage e2) {
            switch (sortMode) {
                case BY_USED:
                    return compareTotal(e1, e2, true);
                case BY_FREE:
                    return compareByUnit(e1, e2, true);
                case BY_BACKGROUND:
                    return compareBackground(e1, e2, true);
                case BY_FOREGROUND:
                    return compareForeground(e1, e2, true);
                default:
                    assert (sortMode == SortMode.BY_NAME);
                    return compareByName(e1, e2);
            }
        }

        /**
         * Rows with equal background use are ordered by savings, without names, and then by
         * display name.
         */
        private int compareBackground(AppUsage e1, AppUsage e2, boolean compareName) {
            long bg1 = e1.backgroundUsage;
            long bg2 = e2.backgroundUsage;
            int compResult = 0;

            if (bg1 == bg2) {
                if (compareName) {
                    compResult = compareByUnit(e1, e2, false);
                    if (compResult == 0) {
                        compResult = compareByName(e1, e2);
                    }
                }
            } else if (bg1 < bg2) {
                compResult = 1;
            } else {
                compResult = -1;
            }
            return compResult;
        }

        private int compareForeground(AppUsage e1, AppUsage e2, boolean compareName) {
            long fg1 = e1.foregroundUsage;
            long fg2 = e2.foregroundUsage;
            int compResult = 0;

            if (fg1 == fg2) {
                if (compareName) {
                    compResult = compareByUnit(e1, e2, false);
                    if (compResult == 0) {
                        compResult = compareByName(e1, e2);
                    }
                }
            } else if (fg1 < fg2) {
                compResult = 1;
            } else {
                compResult = -1;
            }
            return compResult;
        }

        /**
         * When compareName is false, equal totals return 0. This keeps compareByUnit's tie-break
         * from looping back.
         */
        private int compareTotal(WebMonitors.UidTraffic e1, WebMonitors.UidTraffic e2, boolean compareName) {
            long used1 = e1.getRxWithOverhead();
            long used2 = e2.getRxWithOverhead();
            int compResult = 0;

            if (used1 == used2) {
                if (compareName) {
                    compResult = compareByUnit(e1, e2, false);
                    if (compResult == 0) {
                        compResult = compareByName(e1, e2);
                    }
                }
            } else if (used1 < used2) {
                compResult = 1;
            } else {
                compResult = -1;
            }
            return compResult;
        }

        /**
         * Compares the excess bytes in byte units and the percent value otherwise. When
         * compareName is true, ties go to total usage and then to name.
         */
        private int compareByUnit(WebMonitors.UidTraffic e1, WebMonitors.UidTraffic e2, boolean compareName) {
            long free1 = (displayUnit.isBytes() ? e1.getTxExcess() : e1.getTxPercent());
            long free2 = (displayUnit.isBytes() ? e2.getTxExcess() : e2.getTxPercent());
            int compResult = 0;

            if (free1 == free2) {
                if (compareName) {
                    compResult = compareTotal(e1, e2, false);
                    if (compResult == 0) {
                        compResult = compareByName(e1, e2);
                    }
                }
            } else if (free1 < free2) {
                compResult = 1;
            } else {
                compResult = -1;
            }
            return compResult;
        }

        /**
         * Case-insensitive comparison of the names the application manager reports for each uid.
         */
        private int compareByName(WebMonitors.UidTraffic e1, WebMonitors.UidTraffic e2) {
            String name1 = appManager.getDisplayName(e1.getUid());
            String name2 = appManager.getDisplayName(e2.getUid());
            return name1.compareToIgnoreCase(name2);
        }
    }

    /**
     * The grouped row that groupSmallApps builds. Its uid -3 is what the click handlers and
     * refreshUsage look for.
     */
    private static class OthersUsage extends AppUsage {
        private long groupTotal = 0;

        public OthersUsage() {
            super(-3, 0, 0, 0, 0, 0);
        }

        @Override
        public boolean add(long rxBytes, long txBytes, long overheadBytes) {
            boolean outcome = super.add(rxBytes, txBytes, overheadBytes);
            if (outcome) {
                // Counts only the tx bytes above rx. Example: rx 100, tx 150, overhead 10 gives
                // 100 + 10 + 50 = 160.
                txBytes = txBytes > rxBytes ? txBytes - rxBytes : 0;
                groupTotal = Math.max(groupTotal, rxBytes + overheadBytes + txBytes);
            }
            return outcome;
        }

        @Override
        public long getTotal() {
            return groupTotal;
        }
    }

    /**
     * Marks the change on the summary controller before applying it. The SHOW path calls
     * applyDisplayProps directly without that mark.
     */
    @Override
    public void onDisplayPropsChanged(DataSizeFormatter.DisplayMode displayMode, DataSizeFormatter.ValueUnit valueUnit) {
        summaryController.setDisplayChange(true);
        applyDisplayProps(displayMode, valueUnit);
    }

    /**
     * Always stores the unit. Only a new display mode changes which sort items are shown, and it
     * ends with a forced refresh because the sorting and labels depend on both values.
     */
    private void applyDisplayProps(DataSizeFormatter.DisplayMode displayMode, DataSizeFormatter.ValueUnit valueUnit) {
        summaryController.applyDisplayProps(displayMode, valueUnit);

        displayUnit = valueUnit;
        if (this.displayMode != displayMode) {
            this.displayMode = displayMode;
            updateMenuVisibility();
        }

        requestRefresh();
    }

    /**
     * get returns false for ids missing from the map, so a sortMenuId that is not listed also
     * falls back to total usage.
     */
    private void updateMenuVisibility() {
        SparseBooleanArray allowedItems = getAllowedMenuItems();

        for (int i = 0; i < allowedItems.size(); ++i) {
            sortMenu.showItem(allowedItems.keyAt(i), allowedItems.valueAt(i));
        }

        if (!allowedItems.get(sortMenuId)) {
            sortMenuId = R.id.v2_sort_total_usage;
            sortMode = SortMode.BY_USED;
            collapseSmall = false;
            sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_used);
            sortMenu.setChecked(sortMenuId, true);
            updateSortIcon();
        }
    }
}
