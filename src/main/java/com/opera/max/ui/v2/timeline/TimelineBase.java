/*
 * Shows a scrolling timeline of app usage, split into consecutive time-span groups. Subclasses
 * choose each group's span, its traffic monitor, how monitor data becomes segments, and the group
 * header views. setTimeSpan resets the list and starts group 0, and the adapter asks for one more
 * group each time its end comes near, until getTimeSpan returns null. Each GroupData rebuilds its
 * segments when its monitor changes or when the timeline raises forceRefresh or refreshPending;
 * notifyDataChanged then refreshes the adapter and wakes the outer Listener. Listeners on shared
 * managers are registered in onFinishInflate and removed on the REMOVE visibility event, while
 * SHOW and HIDE switch the group monitors on and off.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.NestedScrollingChild;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.opera.max.counters.ListenerHub;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.Dimmer;
import com.opera.max.ui.v2.GroupRecyclerAdapter;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.VisibilityContract;
import com.opera.max.ui.v2.timeline.TimelineBuilder.AppSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.SavingsSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.UsageSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.BrandingSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.InstallationSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.TopState;
import com.opera.max.ui.v2.timeline.TimelineBuilder.MilestoneSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.Segment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.TimelineResult;
import com.opera.max.ui.v2.timeline.TimelineBuilder.StateChangeSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.Listener;
import com.opera.max.ui.v2.timeline.TimelineBuilder.TopStateSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.UsageRecord;
import com.opera.max.ui.v6.custom_views.AutoOverScrollFadeRecyclerView;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.MessageDispatcher;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ActiveUidTracker;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppWhitelist;
import com.opera.max.web.CurrentAppWatcher;
import com.opera.max.web.IconCache;
import com.opera.max.web.IconCacheHolder;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.NetworkStateMonitor;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.UsageAccess;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply the group spans, the monitors, the header views and the segment building,
 * and they may override the click, long-click and background-usage hooks, which return null here.
 */
public abstract class TimelineBase extends AutoOverScrollFadeRecyclerView implements NestedScrollingChild, VisibilityContract {
    /**
     * The adapter maps these states to group view types 0 to 3 and maps them back in toGroupState.
     * A group starts as EMPTY, becomes FETCHING in startFetch, and takes one of the other values
     * only when updateItems completes a rebuild.
     */
    public enum GroupState {
        FETCHING,
        EMPTY,
        HAS_DATA,
        HAS_BACKGROUND_DATA_ONLY,
    }

    /**
     * Holds GroupData objects in group-index order. addGroup only appends and setTimeSpan clears,
     * so index i always holds the span getTimeSpan returned for i.
     */
    protected final List groups;
    private boolean visible;
    /**
     * Holds the last group index sent to the view listener. -1 means none, so after setTimeSpan
     * the next scroll report is always sent.
     */
    private int lastReportedPosition;
    private TimelineDataMode dataMode;
    private DateFormatListener dateFormatListener;
    private CurrentAppWatcher appListener;
    private TimelineListenerAdapter listener;
    private ViewListenerAdapter viewListener;
    /**
     * Base span handed to the subclass's getTimeSpan to derive the span of every group index.
     */
    protected TimeRange timeSpan;
    /**
     * Passed only to groups whose own span contains the current time; other groups get null.
     * GroupData then hands it to its monitor through setAlarm.
     */
    private TimeManager.TimeCallback timeSpanType;
    private ScrollListener scrollListener;
    private Dimmer dimmer;
    private HighlightFilter highlightFilter;
    protected final IconCacheHolder iconsCache;
    /**
     * Set by refreshTimeline and by a real top-state change, and cleared inside updateItems by the
     * first group that rebuilds. So within one loadGroupData pass, only that first ready group
     * rebuilds because of this flag; later groups rebuild only if their monitor is dirty or
     * refreshPending is set.
     */
    protected boolean forceRefresh;
    /**
     * Set when the set of active UIDs changes. Unlike forceRefresh, it stays set for the whole
     * loadGroupData pass and is cleared only once at least one group has rebuilt.
     */
    boolean refreshPending;
    /**
     * Compared by reference in updateTopState to decide whether the state changed.
     */
    private TopState topState;
    private final Handler handler;
    /**
     * Re-binds the adapter when run. cancelRefresh removes any pending run of it from the handler.
     */
    private final Runnable refreshRunnable;
    private final Settings2.NoOpListener settingsListener;
    private final ActiveUidTracker.ChangeListener updateListener;
    private final TetheringManager.TetheringListener tetheringListener;
    private final ThirdPartyVpnManager.VpnChangeListener thirdPartyVpnListener;
    private final VpnStateManager.StateListener vpnStateListener;
    private final VpnStateManager.StartCallback vpnStatusListener;
    private final NetworkStateMonitor.NetworkStateListener connectionStateListener;
    private final LocaleUtils.LocaleListener localeListener;
    private final AppWhitelist.WhitelistListener serviceListener;
    private final ManagerObserver appUpdateListener;
    private final ListenerHub.Listener dataListener;
    /**
     * Takes a recycled row out of the dimmer so the dimmer stops tracking a view that will be
     * rebound to another item. It is installed only while highlighting is enabled.
     */
    private RecyclerView.RecyclerListener recyclerListener;
    /**
     * Runs before each draw and hands the dimmer every visible row whose item passes the filter.
     * For example, with 2 headers and visible positions 1 to 4: position 1 is a header and is
     * skipped, and positions 2, 3 and 4 become data positions 0, 1 and 2. Returning true lets the
     * draw go ahead.
     */
    private ViewTreeObserver.OnPreDrawListener highlightDrawListener;

    public void initDataMode(TimelineDataMode mode) {
        this.dataMode = mode;
    }

    public TimelineDataMode getDataMode() {
        return this.dataMode;
    }

    {
        // The instance initializer runs after the super constructor and before setup, so every
        // listener exists before onFinishInflate registers it, and getContext() is already
        // available to ManagerObserver.
        this.groups = new ArrayList();
        this.lastReportedPosition = -1;
        // A Handler made with no arguments binds to the looper of the thread that builds the view.
        this.handler = new Handler();
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                TimelineBase.this.notifyDataChanged();
            }
        };
        // Stays Mobile until initDataMode is called. App rows read the mode only when they are
        // created.
        this.dataMode = TimelineDataMode.Mobile;
        // Only these two boolean settings trigger a top-state recheck; every other setting change
        // is ignored.
        this.settingsListener = new Settings2.NoOpListener() {
            @Override
            public void onBooleanChanged(Settings2.BooleanSetting s,
                    boolean newValue) {
                if (s == Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED
                        || s == Settings2.BooleanSetting.DISCONNECTED_BY_USER) {
                    TimelineBase.this.onTopStateChanged();
                }
            }
        };
        // Rebuilds are normally gated on a dirty monitor. Setting refreshPending lets groups
        // rebuild anyway, so the selected flags set by updateActiveApps follow the new set of
        // active UIDs.
        this.updateListener = new ActiveUidTracker.ChangeListener() {
            @Override
            public void onChanged() {
                TimelineBase.this.refreshPending = true;
                TimelineBase.this.loadGroupData();
            }
        };
        this.tetheringListener = new TetheringManager.TetheringListener() {
            @Override
            public void onTetheringChanged() {
                TimelineBase.this.onTopStateChanged();
            }
        };
        this.thirdPartyVpnListener = new ThirdPartyVpnManager.VpnChangeListener() {
            @Override
            public void onVpnChanged() {
                TimelineBase.this.onTopStateChanged();
            }
        };
        // Only re-caches the top state. It does not force a reload, so the new state appears at
        // the next rebuild of the current group.
        this.vpnStateListener = new VpnStateManager.StateListener() {
            @Override
            public void onStateChanged() {
                TimelineBase.this.updateTopState();
            }
        };
        this.vpnStatusListener = new VpnStateManager.StartCallback() {
            @Override
            public void onCallback() {
                TimelineBase.this.updateTopState();
            }
        };
        this.connectionStateListener = new NetworkStateMonitor.NetworkStateListener() {
            @Override
            public void onStateChanged() {
                TimelineBase.this.onTopStateChanged();
            }
        };
        // A locale change, like whitelist or app-list changes, only re-binds the existing
        // segments; nothing is rebuilt from the monitors.
        this.localeListener = new LocaleUtils.LocaleListener() {
            @Override
            public void onLocaleChanged() {
                TimelineBase.this.notifyDataChanged();
            }
        };
        this.serviceListener = new AppWhitelist.WhitelistListener() {
            @Override
            public void onChanged() {
                TimelineBase.this.notifyDataChanged();
            }
        };
        this.appUpdateListener = new ManagerObserver(getContext()) {
            @Override
            public void onManagerChanged(ApplicationManager manager) {
                TimelineBase.this.notifyDataChanged();
            }
        };
        this.dataListener = new ListenerHub.Listener() {
            @Override
            public void onEvent() {
                TimelineBase.this.notifyDataChanged();
            }
        };
        this.iconsCache = new IconCacheHolder(32);
        // The cast assumes every holder comes from a GroupRecyclerAdapter, which holds whenever
        // the adapter is the TimelineAdapter set by this class.
        this.recyclerListener = new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (TimelineBase.this.dimmer != null) {
                    TimelineBase.this.dimmer.removeView(((GroupRecyclerAdapter.GroupViewHolder) holder).getItemView());
                }
            }
        };
        this.highlightDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Nothing happens unless setHighlightEnabled has supplied both a dimmer and a
                // filter.
                if (TimelineBase.this.dimmer != null && TimelineBase.this.highlightFilter != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) TimelineBase.this.getLayoutManager();
                    int start = layoutManager.findFirstVisibleItemPosition();
                    int end = layoutManager.findLastVisibleItemPosition();
                    GroupRecyclerAdapter adapter = (GroupRecyclerAdapter) TimelineBase.this.getAdapter();
                    // -1 means nothing is laid out yet, so there is nothing to highlight.
                    if (!(start == -1 || end == -1 || adapter == null)) {
                        int i = start;
                        start = 0;
                        while (i <= end) {
                            Object data = null;
                            // Positions below the header count are header views, which carry no
                            // data item.
                            if (i >= adapter.getHeaderCount()) {
                                data = TimelineBase.this.getItemAtPosition(i - adapter.getHeaderCount());
                            }
                            if (data != null && TimelineBase.this.highlightFilter.accept(data)) {
                                TimelineBase.this.dimmer.addView(TimelineBase.this.getLayoutManager().findViewByPosition(i));
                            }
                            i++;
                            start++;
                        }
                    }
                }
                return true;
            }
        };
    }

    public TimelineBase(Context context) {
        super(context);
        setup(context);
    }

    public TimelineBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public TimelineBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * All three constructors funnel here. The LinearLayoutManager is required by the casts in the
     * pre-draw listener, reportVisibleGroup and addHeaderView.
     */
    private void setup(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        // Captures the 24-hour clock setting now, so later time events can be compared against it.
        this.dateFormatListener = new DateFormatListener(context);
        this.appListener = new CurrentAppWatcher(context) {
            @Override
            public void onValueChanged(ApplicationManager value) {
                TimelineBase.this.notifyDataChanged();
            }
        };
    }

    /**
     * Adapter rows read icons through the holder, so a cache set here is used at the next bind.
     */
    public void setIconsCache(IconCache iconsCache) {
        this.iconsCache.setIconCache(iconsCache);
    }

    /**
     * Registers listeners when the view is inflated from a layout. Each listener added to a shared
     * manager here has a matching removal in the REMOVE branch of onVisibilityEvent, thirteen in
     * all.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Settings2.getInstance(getContext()).addListener(this.settingsListener);
        LocaleUtils.getInstance().addListener(this.localeListener);
        AppWhitelist.getInstance().addListener(this.serviceListener);
        this.appUpdateListener.register();
        ApplicationManager.getInstance(getContext()).addNetworkListener(this.dataListener);
        TimeManager.getInstance().addListener(this.dateFormatListener);
        this.appListener.register();
        ActiveUidTracker.getInstance().addListener(this.updateListener);
        setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Every scroll step re-checks which group sits at the top; reportVisibleGroup
                // sends a message only when that group changes.
                TimelineBase.this.reportVisibleGroup();
            }
        });
        TetheringManager.getInstance(getContext()).addListener(this.tetheringListener);
        ThirdPartyVpnManager.getInstance().addListener(this.thirdPartyVpnListener);
        VpnStateManager.getInstance(getContext()).addStateListener(this.vpnStateListener);
        VpnStateManager.getInstance(getContext()).addStartCallback(this.vpnStatusListener);
        NetworkStateMonitor.getInstance(getContext()).addListener(this.connectionStateListener);
    }

    /**
     * Returns the earlier of the first-install time and the tracked time, ignoring non-positive
     * values. For example, 1000 and 5000 give 1000, while 0 and 5000 give 5000. If both are
     * non-positive, the tracked value is returned, and updateItems treats a result of zero or less
     * as no origin.
     */
    protected long getTimelineOrigin() {
        long installed = Settings2.getInstance(getContext()).getFirstInstallTime();
        long tracked = WebUsageManager.getInstance(getContext()).getTrackedTime();
        long origin = 0;
        if (installed <= 0 || tracked <= 0) {
            if (installed > 0) {
                origin = installed;
            } else {
                origin = tracked;
            }
        } else {
            origin = Math.min(installed, tracked);
        }
        return origin;
    }

    /**
     * SHOW turns the group monitors on and reloads, so changes that arrived while hidden are
     * picked up. HIDE only turns the monitors off. REMOVE detaches every shared-manager listener,
     * stops all monitors, releases the icon cache and drops highlighting.
     */
    public void onVisibilityEvent(VisibilityContract.VisibilityAction event) {
        switch (event) {
            case SHOW:
                this.visible = true;
                setGroupsVisible(true);
                showGroups();
                loadGroupData();
                break;
            case HIDE:
                this.visible = false;
                setGroupsVisible(false);
                break;
            case REMOVE:
                Settings2.getInstance(getContext()).removeListener(this.settingsListener);
                ApplicationManager.getInstance(getContext()).removeNetworkListener(this.dataListener);
                this.appUpdateListener.unregister();
                AppWhitelist.getInstance().removeListener(this.serviceListener);
                LocaleUtils.getInstance().removeListener(this.localeListener);
                TimeManager.getInstance().removeListener(this.dateFormatListener);
                this.appListener.unregister();
                VpnStateManager.getInstance(getContext()).removeStartCallback(this.vpnStatusListener);
                VpnStateManager.getInstance(getContext()).removeStateListener(this.vpnStateListener);
                ThirdPartyVpnManager.getInstance().removeListener(this.thirdPartyVpnListener);
                TetheringManager.getInstance(getContext()).removeListener(this.tetheringListener);
                NetworkStateMonitor.getInstance(getContext()).removeListener(this.connectionStateListener);
                ActiveUidTracker.getInstance().removeListener(this.updateListener);
                // Drops any queued refresh before the monitors are stopped.
                cancelRefresh();
                releaseGroupStats();
                this.iconsCache.releaseCache();
                disableHighlight();
                break;
        }
    }

    /**
     * Resets the timeline to a new base span. It stops the old monitors, empties the groups,
     * installs a fresh adapter and starts group 0. If getTimeSpan returns null for index 0, the
     * timeline stays empty.
     */
    public void setTimeSpan(TimeRange timeSpan, TimeManager.TimeCallback type) {
        this.timeSpan = timeSpan;
        this.timeSpanType = type;
        releaseGroupStats();
        this.groups.clear();
        cancelRefresh();
        this.lastReportedPosition = -1;
        setAdapter(new TimelineAdapter());
        addGroup();
    }

    /**
     * Passing the listener already set does nothing. Any other value cancels and drops the old
     * wrapper first, and null leaves no listener.
     */
    public void setListener(Listener listener) {
        if (this.listener != null) {
            if (this.listener.listener == listener) {
                return;
            }
            this.listener.cancel2();
            this.listener = null;
        }
        if (listener != null) {
            this.listener = new TimelineListenerAdapter(listener);
        }
    }

    /**
     * Same replacement rule as setListener. cancel removes queued group-visible messages, so the
     * old listener gets no late calls.
     */
    public void setViewListener(ViewListener listener) {
        if (this.viewListener != null) {
            if (this.viewListener.listener == listener) {
                return;
            }
            this.viewListener.cancel();
            this.viewListener = null;
        }
        if (listener != null) {
            this.viewListener = new ViewListenerAdapter(listener);
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * The assert runs only when assertions are enabled; at runtime an out-of-range index simply
     * returns null.
     */
    public TimeRange getGroupTimeSpan(int groupIndex) {
        assert groupIndex >= 0;
        return (groupIndex < 0 || groupIndex >= getGroupCount()) ? null : getGroupData(groupIndex).getTimeSpan();
    }

    /**
     * A timeline counts as empty only with no adapter or no groups. A group with no segments still
     * makes it non-empty.
     */
    public boolean isTimelineEmpty() {
        TimelineAdapter adapter = getUpdatesAdapter();
        return adapter == null || adapter.getGroupCount2() == 0;
    }

    /**
     * Expanding or collapsing a group turns its monitor on or off.
     */
    private void setGroupsVisible(boolean visible) {
        for (int i = 0; i < this.groups.size(); i++) {
            ((GroupData) this.groups.get(i)).setExpanded(visible);
        }
    }

    /**
     * Runs onShown on each group only when the usage-access permission is required; otherwise SHOW
     * leaves the display modes alone.
     */
    private void showGroups() {
        if (UsageAccess.getInstance().isPermissionRequired()) {
            for (int i = 0; i < this.groups.size(); i++) {
                ((GroupData) this.groups.get(i)).onShown();
            }
        }
    }

    private void releaseGroupStats() {
        for (int i = 0; i < this.groups.size(); i++) {
            ((GroupData) this.groups.get(i)).clearStats();
        }
    }

    /**
     * The new group's index is the current group count, and a null span from the subclass means no
     * further groups are added. The group starts expanded only if the timeline is visible, so a
     * hidden timeline does not run the new monitor. Any notify made inside startFetch happens
     * before the group is in the list, so the notify after add makes the adapter see the new
     * count.
     */
    private void addGroup() {
        int groupIndex = this.groups.size();
        TimeRange timeSpan = getTimeSpan(this.timeSpan, groupIndex);
        if (timeSpan != null) {
            GroupData groupData = createGroupData();
            groupData.setExpanded(this.visible);
            groupData.startFetch(timeSpan, timeSpan.containsNow() ? this.timeSpanType : null);
            this.groups.add(groupData);
            notifyDataChanged();
        }
    }

    /**
     * Only the assert checks the index, and only when assertions are on; otherwise an out-of-range
     * index fails inside List.get.
     */
    public GroupData getGroupData(int groupIndex) {
        assert groupIndex < this.groups.size();
        return (GroupData) this.groups.get(groupIndex);
    }

    /**
     * Called once by addGroup for every new group.
     */
    protected abstract GroupData createGroupData();

    /**
     * Chooses the installation row's time format and the minimum gap length that updateItems
     * checks.
     */
    protected abstract TimelineStamps.Granularity getFormat();

    /**
     * Returns the span for groupIndex derived from baseSpan, or null to end the list.
     */
    protected abstract TimeRange getTimeSpan(TimeRange baseSpan, int groupIndex);

    public int getGroupCount() {
        return this.groups.size();
    }

    /**
     * Builds one header view per group state; the adapter creates these through its extra view
     * types.
     */
    protected abstract View getGroupHeaderView(LayoutInflater inflater, ViewGroup parent, GroupState state);

    /**
     * Called on every header bind, after clickability has been cleared.
     */
    protected abstract void updateGroupHeaderView(View headerView, int groupIndex, GroupData item);

    /**
     * Returning null leaves the group with no monitor, so it stays in FETCHING and never rebuilds.
     * The monitor must call listener on change for the group to update.
     */
    protected abstract WebMonitors.TrafficSnapshotMonitor createStats(TimeRange timeSpan,
            WebMonitors.Notifier listener);

    private void cancelRefresh() {
        this.handler.removeCallbacks(this.refreshRunnable);
    }

    /**
     * Installs a TimelineAdapter if none is set, otherwise refreshes the current one, then asks
     * the outer listener's wrapper to run. Rebuilds, format changes and locale or app events all
     * funnel through here.
     */
    private void notifyDataChanged() {
        TimelineAdapter adapter = getUpdatesAdapter();
        if (adapter == null) {
            setAdapter(new TimelineAdapter());
        } else {
            adapter.refresh();
        }
        if (this.listener != null) {
            this.listener.post2();
        }
    }

    public void refreshTimeline() {
        this.forceRefresh = true;
        // Sets forceRefresh so the first group whose monitor is ready rebuilds even when the
        // monitor is not dirty.
        loadGroupData();
    }

    private void loadGroupData() {
        boolean refreshed = false;
        for (int i = 0; i < this.groups.size(); i++) {
            // The |= does not short-circuit, so every group runs updateItems even after one has
            // returned true. For example, with results false, true, false, the value ends true and
            // all three groups are checked.
            refreshed |= ((GroupData) this.groups.get(i)).updateItems();
        }
        if (refreshed) {
            this.refreshPending = false;
            notifyDataChanged();
        }
    }

    /**
     * Recreates the monitor of every group, since fetchStats stops the old one, and re-binds if
     * any expanded group rebuilt at once.
     */
    protected void refreshStats() {
        boolean refreshed = false;
        for (int i = 0; i < this.groups.size(); i++) {
            refreshed |= ((GroupData) this.groups.get(i)).fetchStats();
        }
        if (refreshed) {
            notifyDataChanged();
        }
    }

    private TimelineAdapter getUpdatesAdapter() {
        return (TimelineAdapter) getAdapter();
    }

    private TopState getTopState() {
        return null;
    }

    /**
     * Returns true only when the new state is a different object from the cached one.
     */
    private boolean updateTopState() {
        TopState oldState = this.topState;
        this.topState = getTopState();
        return this.topState != oldState;
    }

    /**
     * Forces a reload only on a real change, so repeated events with the same state cost nothing.
     */
    private void onTopStateChanged() {
        if (updateTopState()) {
            this.forceRefresh = true;
            loadGroupData();
        }
    }

    /**
     * Hook with no listener by default. bindChild then clears clickability on the row view.
     */
    protected View.OnClickListener getItemOnClickListener(Segment item, TimeRange groupTimeSpan) {
        return null;
    }

    /**
     * Same rule as the click hook, for long clicks.
     */
    protected View.OnLongClickListener getItemOnLongClickListener(Segment item, TimeRange groupTimeSpan) {
        return null;
    }

    /**
     * Returning null, or a record whose group info has a total of zero, means the group gets no
     * background-usage segment and never reaches HAS_BACKGROUND_DATA_ONLY.
     */
    protected UsageRecord getAllBackgroundUsage(List segments, Map providers) {
        return null;
    }

    public void setViewScrolledListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener gets the raw offsets from onScrollChanged, not adapter positions.
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            this.scrollListener.onScrolled(l, t);
        }
    }

    /**
     * Installs the recycler and pre-draw listeners that feed matching rows to the dimmer.
     * disableHighlight undoes both.
     */
    public void setHighlightEnabled(Dimmer dimmer, HighlightFilter highlightFilter) {
        this.dimmer = dimmer;
        this.highlightFilter = highlightFilter;
        setRecyclerListener(this.recyclerListener);
        getViewTreeObserver().addOnPreDrawListener(this.highlightDrawListener);
    }

    public void disableHighlight() {
        this.dimmer = null;
        this.highlightFilter = null;
        setRecyclerListener(null);
        getViewTreeObserver().removeOnPreDrawListener(this.highlightDrawListener);
    }

    /**
     * Data positions exclude the header views. For example, with 2 headers, data position 5
     * scrolls to adapter position 7.
     */
    public void scrollToDataPosition(int position) {
        if (getUpdatesAdapter() != null) {
            scrollToPosition(getUpdatesAdapter().getHeaderCount() + position);
            reportVisibleGroup();
        }
    }

    public void scrollToTop() {
        TimelineAdapter adapter = getUpdatesAdapter();
        // Skipped when the adapter has no items, so position 0 is never requested on an empty
        // list.
        if (adapter != null && adapter.getItemCount() > 0) {
            scrollToPosition(0);
            reportVisibleGroup();
        }
    }

    /**
     * The header goes in at index 0. The list then scrolls back to the adapter index it showed
     * before, so inserting the header does not move the view to the top by itself.
     */
    public void addHeaderView(View headerView) {
        GroupRecyclerAdapter adapter = getUpdatesAdapter();
        if (adapter != null) {
            int firstVisiblePosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            adapter.addHeader(0, headerView);
            if (firstVisiblePosition != -1) {
                scrollToPosition(firstVisiblePosition);
            }
            reportVisibleGroup();
        }
    }

    public void removeHeaderView(View headerView) {
        GroupRecyclerAdapter adapter = getUpdatesAdapter();
        if (adapter != null) {
            adapter.removeHeader(headerView);
        }
    }

    /**
     * Reports the adapter's item count, or 0 when no adapter is set.
     */
    public int getCount() {
        return getUpdatesAdapter() == null ? 0 : getUpdatesAdapter().getItemCount();
    }

    /**
     * Maps a data position, which does not count headers, to a GroupData for a group header row or
     * to a Segment for a child row. It returns null with no adapter or when the adapter finds no
     * position. HighlightFilter receives these same objects.
     */
    public Object getItemAtPosition(int dataPosition) {
        TimelineAdapter adapter = getUpdatesAdapter();
        Object data = null;
        if (adapter != null) {
            GroupRecyclerAdapter.ItemPosition position = adapter.getPosition(dataPosition);
            if (position != null) {
                if (position.isGroupHeader()) {
                    data = adapter.getGroup(position.getGroupIndex());
                } else {
                    data = adapter.getChild(position.getGroupIndex(), position.getChildIndex());
                }
            }
        }
        return data;
    }

    /**
     * Reports the group of the first visible row. A negative data position, meaning a header is on
     * top, reports group 0. For example, with 1 header and first visible position 0, dataPosition
     * becomes -1 and group 0 is sent, but only if it differs from lastReportedPosition.
     */
    private void reportVisibleGroup() {
        TimelineAdapter adapter = getUpdatesAdapter();
        if (adapter != null) {
            int dataPosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            if (dataPosition != -1) {
                int groupIndex = 0;
                dataPosition -= adapter.getHeaderCount();
                GroupRecyclerAdapter.ItemPosition position = dataPosition < 0 ? null : adapter.getPosition(dataPosition);
                if (position != null) {
                    groupIndex = position.getGroupIndex();
                }
                if (groupIndex >= 0 && groupIndex != this.lastReportedPosition) {
                    this.lastReportedPosition = groupIndex;
                    if (this.viewListener != null) {
                        // Message 0 carries the group index in arg1; ViewListenerAdapter turns it
                        // into onGroupVisible.
                        this.viewListener.sendMessage(0, groupIndex, 0, null);
                    }
                }
            }
        }
    }

    /**
     * Re-binds the timeline when the 24-hour clock setting flips, so time labels follow it.
     */
    private class DateFormatListener extends TimeManager.TimeListener {
        private boolean is24HourFormat;

        public DateFormatListener(Context context) {
            this.is24HourFormat = DateFormat.is24HourFormat(context);
        }

        @Override
        public void onTimeChanged(int changeType) {
            // Only change type 2 is considered, and only when the setting differs from the cached
            // one. Flipping the flag then matches the new setting without reading it again.
            if (changeType == 2 && this.is24HourFormat != DateFormat.is24HourFormat(TimelineBase.this.getContext())) {
                this.is24HourFormat = !this.is24HourFormat;
                TimelineBase.this.notifyDataChanged();
            }
        }
    }

    /**
     * One group per time span. It owns the monitor for that span, the segment list built from it,
     * the per-group maximums used to scale app rows, and the display mode and unit. As an inner
     * class, it reads and clears the timeline's refresh flags.
     */
    public abstract class GroupData {
        protected TimeRange timeSpan;
        private boolean expanded;
        private WebMonitors.TrafficSnapshotMonitor stats;
        private TimeManager.TimeCallback timeSpanType;
        private List segments;
        private long maxSavedBytes;
        private long maxTotalBytes;
        private GroupState state = GroupState.EMPTY;
        /**
         * The default format, which setExpanded(true) restores whenever the mode is not the
         * default.
         */
        private DataSizeFormatter.DisplayMode displayMode = DataSizeFormatter.DisplayMode.USAGE_AND_SAVINGS;
        private DataSizeFormatter.ValueUnit unit = DataSizeFormatter.ValueUnit.BYTES;
        /**
         * A monitor change rebuilds only this group and re-binds only if the rebuild happened.
         */
        private final WebMonitors.Notifier statsListener = new WebMonitors.Notifier() {
            @Override
            public void onMonitorChanged(WebMonitors.Monitor monitor) {
                if (GroupData.this.updateItems()) {
                    TimelineBase.this.notifyDataChanged();
                }
            }
        };

        /**
         * Marks the group FETCHING until the first rebuild, then creates the monitor. It re-binds
         * at once if the group is expanded and the monitor was already ready.
         */
        public void startFetch(TimeRange timeSpan, TimeManager.TimeCallback timeSpanType) {
            this.state = GroupState.FETCHING;
            this.timeSpan = timeSpan;
            this.timeSpanType = timeSpanType;
            if (fetchStats()) {
                TimelineBase.this.notifyDataChanged();
            }
        }

        public TimeRange getTimeSpan() {
            return this.timeSpan;
        }

        /**
         * segments stays null until the first rebuild. Callers bound the index by getSegmentCount,
         * which returns 0 in that case.
         */
        public Segment getSegment(int index) {
            assert index < this.segments.size();
            return (Segment) this.segments.get(index);
        }

        public GroupState getState() {
            return this.state;
        }

        public int getSegmentCount() {
            return this.segments == null ? 0 : this.segments.size();
        }

        public DataSizeFormatter.DisplayMode getDisplayMode() {
            return this.displayMode;
        }

        public DataSizeFormatter.ValueUnit getUnit() {
            return this.unit;
        }

        /**
         * Rebuilds only when the monitor exists, is ready, and something asks for a refresh: a
         * dirty monitor, forceRefresh or refreshPending. Subclass segments come first, then
         * synthetic ones: a top-state row at the head of the current group, and at the tail an
         * installation marker, a closing segment or a background-usage row. Returns true only when
         * a rebuild ran.
         */
        private boolean updateItems() {
            boolean updated;
            if (this.stats != null
                    && (this.stats.isDirty() || TimelineBase.this.forceRefresh || TimelineBase.this.refreshPending)
                    && this.stats.isReady()) {
                // Clearing here, before the build, means later groups in the same loadGroupData
                // pass do not see the flag.
                TimelineBase.this.forceRefresh = false;
                Map providers = new HashMap<>();
                ArrayList list = new ArrayList<>();
                // The monitor fills both containers, and they are handed to the subclass's
                // buildResult.
                this.stats.copyTo(providers, list);
                // The returned list is changed below with add, so buildResult must return a
                // mutable list.
                this.segments = buildResult(providers, list).segments;
                // Only the group covering the current time shows the top-state row, inserted at
                // index 0.
                if (isCurrent()) {
                    TimelineBase.this.updateTopState();
                    if (TimelineBase.this.topState != null) {
                        this.segments.add(0, new TopStateSegment(TimeRange.now(), TimelineBase.this.topState));
                    }
                }
                updateActiveApps();
                // The hook sees the segment list before any tail segments are added.
                UsageRecord allBackgroundUsage = TimelineBase.this.getAllBackgroundUsage(this.segments, providers);
                boolean hasBackgroundUsage = allBackgroundUsage != null && allBackgroundUsage.getGroupInfo() != null
                        && allBackgroundUsage.getGroupInfo().getTotal() > 0L;
                // Here background-only means there is background usage and the subclass built no
                // segments.
                boolean backgroundOnly = hasBackgroundUsage && this.segments.isEmpty();
                long timelineOrigin = TimelineBase.this.getTimelineOrigin();
                // True when this group's monitor window contains the origin, meaning this group is
                // where recorded history begins.
                boolean reachesOrigin = timelineOrigin > 0L && this.stats.window != null
                        && this.stats.window.contains(timelineOrigin);
                if (reachesOrigin) {
                    Context context = TimelineBase.this.getContext();
                    AvgSavingsManager avgSavingsManager = AvgSavingsManager.getInstance(context);
                    float avgSavings;
                    // Unless a subclass turns on showsAvgSavings, the value stays 0 and the 0.3
                    // test below never adds a savings segment.
                    if (showsAvgSavings()) {
                        avgSavings = avgSavingsManager.getMaxSavings();
                    } else {
                        avgSavings = 0.0F;
                    }
                    if (!this.segments.isEmpty()) {
                        Segment last = (Segment) this.segments.get(this.segments.size() - 1);
                        // min is the earlier of the origin and the last segment's start, so the
                        // installation marker is never placed after the last segment.
                        long min = Math.min(timelineOrigin, last.getStart());
                        // a gap is shown only if it lasts at least a minute (daily format) or a day
                        if (last.getStart() - min >= (TimelineBase.this.getFormat() == TimelineStamps.Granularity.DAILY
                                ? 60000L : 86400000L)
                                && (last.isApp() || last.isStateChange() || last.isInstallation() || last.isCoBranding())) {
                            // Worked case: a daily format, origin 1,000,000, last start 1,120,000.
                            // The difference of 120,000 is at least 60,000, so a gap segment from
                            // 1,000,000 to 1,120,000 is added if the last segment is an app, state
                            // change, installation or co-branding row.
                            this.segments.add(new Segment(min, last.getStart()));
                        }
                        if (avgSavings >= 0.3F && avgSavingsManager.hasActiveApps(context, false)) {
                            this.segments.add(SavingsSegment.create(min, avgSavings));
                        }
                        this.segments.add(InstallationSegment.create(min));
                    } else {
                        if (avgSavings >= 0.3F && avgSavingsManager.hasActiveApps(context, false)) {
                            this.segments.add(SavingsSegment.create(timelineOrigin, avgSavings));
                        }
                        this.segments.add(InstallationSegment.create(timelineOrigin));
                    }
                    // The group now shows an installation marker, so it is never background-only.
                    backgroundOnly = false;
                } else if (!providers.isEmpty() && (!backgroundOnly || isCurrent())) {
                    // The time falls back in order: last segment start, then monitor window start,
                    // then now.
                    long time = TimeRange.now();
                    if (!this.segments.isEmpty()) {
                        time = ((Segment) this.segments.get(this.segments.size() - 1)).getStart();
                    } else if (this.stats.window != null) {
                        time = this.stats.window.getStart();
                    }
                    this.segments.add(new Segment(time, time));
                    backgroundOnly = false;
                }
                // The background row goes last. In the group where history starts, it needs
                // getCount of at least 1.
                if (hasBackgroundUsage && (!reachesOrigin || allBackgroundUsage.getCount() >= 1)) {
                    long time = TimeRange.now();
                    if (!this.segments.isEmpty()) {
                        time = ((Segment) this.segments.get(this.segments.size() - 1)).getStart();
                    } else if (this.stats.window != null) {
                        time = this.stats.window.getStart();
                    }
                    UsageSegment backgroundSegment = new UsageSegment(time, allBackgroundUsage);
                    this.segments.add(backgroundSegment);
                }
                // A past group whose only segment is a placeholder installation marker counts as
                // EMPTY.
                boolean onlyInitialInstall = !isCurrent() && this.segments.size() == 1
                        && ((Segment) this.segments.get(0)).isInstallation()
                        && ((InstallationSegment) this.segments.get(0)).isPlaceholderApp();
                // For example, a past group with two app segments and no background usage is
                // HAS_DATA, while one with only a placeholder install segment is EMPTY.
                this.state = backgroundOnly ? GroupState.HAS_BACKGROUND_DATA_ONLY
                        : !this.segments.isEmpty() && !onlyInitialInstall ? GroupState.HAS_DATA : GroupState.EMPTY;
                // Both maximums are taken over app segments only and are passed to every app row
                // when it binds.
                computeMaxSavedBytes();
                computeMaxTotalBytes();
                updated = true;
            } else {
                updated = false;
            }
            return updated;
        }

        /**
         * Hook that is off by default; turning it on lets the group where history starts show an
         * average-savings segment when the value is at least 0.3 and active apps exist.
         */
        protected boolean showsAvgSavings() {
            return false;
        }

        /**
         * Runs only for the current group. For each app segment whose UID is not a placeholder,
         * the selected flag follows ActiveUidTracker. Once a UID is found active, later segments
         * of that UID are skipped, so they keep whatever flag they had. Apps missing from
         * ApplicationManager are marked not selected.
         */
        private void updateActiveApps() {
            if (isCurrent()) {
                Set activeUids = new HashSet<>();
                ApplicationManager manager = ApplicationManager.getInstance(TimelineBase.this.getContext());
                ActiveUidTracker tracker = ActiveUidTracker.getInstance();
                for (Segment segment : (List<Segment>) this.segments) {
                    if (segment.isApp()) {
                        AppSegment appSegment = (AppSegment) segment;
                        if (!ApplicationManager.isPlaceholderUid(appSegment.getAppId())
                                && !activeUids.contains(appSegment.getAppId())) {
                            ApplicationManager.AppEntry appEntry = manager.getEntry(appSegment.getAppId());
                            boolean active = false;
                            if (appEntry != null) {
                                active = tracker.isActive(appEntry.getId());
                            }
                            appSegment.setSelected(active);
                            if (active) {
                                activeUids.add(appSegment.getAppId());
                            }
                        }
                    }
                }
            }
        }

        /**
         * Replaces the monitor: stops the old one, asks the subclass for a new one and sets its
         * alarm. Only an expanded group enables the monitor and tries an immediate rebuild, and
         * the return value says whether that rebuild ran. A null timeSpan does nothing.
         */
        public boolean fetchStats() {
            boolean updated = false;
            if (this.timeSpan != null) {
                if (this.stats != null) {
                    this.stats.stop();
                    this.stats = null;
                }
                this.stats = TimelineBase.this.createStats(this.timeSpan, this.statsListener);
                if (this.stats != null) {
                    this.stats.setAlarm(this.timeSpanType);
                    if (this.expanded) {
                        this.stats.setEnabled(true);
                        updated = updateItems();
                    }
                }
            }
            return updated;
        }

        /**
         * Turns the monitor on or off to match. Expanding also resets any non-default display
         * format, which re-binds the timeline through setFormat.
         */
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
            if (this.stats != null) {
                this.stats.setEnabled(expanded);
            }
            if (expanded && !this.displayMode.isDefault()) {
                setFormat(DataSizeFormatter.DisplayMode.USAGE_AND_SAVINGS, DataSizeFormatter.ValueUnit.BYTES);
            }
        }

        /**
         * Drops a foreground-and-background display mode back to the default usage-and-savings
         * mode in bytes.
         */
        public void onShown() {
            if (this.displayMode.isFgAndBg()) {
                setFormat(DataSizeFormatter.DisplayMode.USAGE_AND_SAVINGS, DataSizeFormatter.ValueUnit.BYTES);
            }
        }

        /**
         * Stops and drops the monitor but keeps the last segments, so rows stay bound until the
         * group list is cleared.
         */
        public void clearStats() {
            if (this.stats != null) {
                this.stats.stop();
                this.stats = null;
            }
        }

        public long getMaxSavedBytes() {
            return this.maxSavedBytes;
        }

        /**
         * Takes the largest value ignoreSmallTraffic returns for the usage of any app segment; the
         * result is 0 when there are no app segments.
         */
        private void computeMaxSavedBytes() {
            this.maxSavedBytes = 0L;
            for (Segment segment : (List<Segment>) this.segments) {
                if (segment.isApp()) {
                    this.maxSavedBytes = Math.max(this.maxSavedBytes, DataSizeFormatter.ignoreSmallTraffic(((AppSegment) segment).getAllUsage()));
                }
            }
        }

        public long getMaxTotalBytes() {
            return this.maxTotalBytes;
        }

        /**
         * Largest total usage among app segments, or 0 when there are none.
         */
        private void computeMaxTotalBytes() {
            this.maxTotalBytes = 0L;
            for (Segment segment : (List<Segment>) this.segments) {
                if (segment.isApp()) {
                    this.maxTotalBytes = Math.max(this.maxTotalBytes, ((AppSegment) segment).getAllUsage().getTotal());
                }
            }
        }

        /**
         * A group without a span counts as current.
         */
        protected boolean isCurrent() {
            return this.timeSpan == null || this.timeSpan.containsNow();
        }

        public void setFormat(DataSizeFormatter.DisplayMode displayMode, DataSizeFormatter.ValueUnit unit) {
            assert unit != null;
            // && binds tighter than ||, so a change happens when a non-null unit differs or when
            // the mode differs. For example, the same mode with a new unit updates and re-binds,
            // while the same mode and unit does nothing.
            if (unit != null && this.unit != unit || this.displayMode != displayMode) {
                this.displayMode = displayMode;
                this.unit = unit;
                TimelineBase.this.notifyDataChanged();
            }
        }

        /**
         * Builds this group's segments from the providers and records the monitor copied out. The
         * result's segment list must allow add.
         */
        protected abstract TimelineResult buildResult(Map providers, List list);
    }

    /**
     * Turns message 0 into onGroupVisible with the group index from arg1. Any other message code
     * fails the assert and is not handled.
     */
    public class ViewListenerAdapter extends MessageDispatcher {
        private final ViewListener listener;

        public ViewListenerAdapter(ViewListener listener) {
            this.listener = listener;
        }

        @Override
        protected boolean handleMessage2(int what, int arg1, int arg2, Object obj) {
            boolean handled;
            switch (what) {
                case 0:
                    this.listener.onGroupVisible(arg1);
                    handled = true;
                    break;
                default:
                    assert false;
                    handled = false;
                    break;
            }
            return handled;
        }

        public void cancel() {
            removeMessages(0);
        }
    }

    /**
     * Runs Listener.onChanged when the task executes; notifyDataChanged triggers it and
     * setListener cancels it.
     */
    public class TimelineListenerAdapter extends RepeatableTask {
        private final Listener listener;

        public TimelineListenerAdapter(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected void execute2() {
            this.listener.onChanged();
        }
    }

    /**
     * Shows each GroupData as a group header followed by its segments as child rows. Child view
     * types run from 0 to 11, and group header types from 0 to 3 are served as extra view types.
     * Group and child counts are read live from the timeline's group list.
     */
    private class TimelineAdapter extends GroupRecyclerAdapter {
        private final LayoutInflater inflater = (LayoutInflater) TimelineBase.this.getContext()
                .getSystemService("layout_inflater");

        public TimelineAdapter() {
        }

        @Override
        public int getChildViewType(int groupIndex, int childIndex) {
            Segment segment = (Segment) getChild(groupIndex, childIndex);
            int type;
            switch (segment.getType()) {
                case GAP:
                    type = !isLastChild(groupIndex, childIndex) && !isLastBeforeBackgroundUsage(groupIndex, childIndex)
                            ? segment.isLongAppSegment() ? 2 : 1 : 3;
                    break;
                case CO_BRANDING:
                    type = 11;
                    break;
                case STATE_CHANGE:
                    type = 4;
                    break;
                case APP_INSTALLATION:
                    type = 5;
                    break;
                case SAVINGS_MILESTONE:
                    // Rate-us milestones get type 6 and other milestones type 7.
                    type = ((MilestoneSegment) segment).getKind().isRateUs() ? 6 : 7;
                    break;
                case ALL_BACKGROUND_USAGE:
                    type = 8;
                    break;
                case TOP_STATE:
                    type = 9;
                    break;
                case AVG_SAVINGS:
                    type = 10;
                    break;
                default:
                    assert segment.isApp();
                    type = 0;
                    break;
            }
            return type;
        }

        @Override
        public int getGroupViewType(int groupIndex) {
            GroupData groupData = (GroupData) getGroup(groupIndex);
            int type;
            switch (groupData.getState()) {
                case FETCHING:
                    type = 1;
                    break;
                case HAS_DATA:
                    type = 2;
                    break;
                case HAS_BACKGROUND_DATA_ONLY:
                    type = 3;
                    break;
                default:
                    type = 0;
                    break;
            }
            return type;
        }

        @Override
        public int getExtraViewTypeCount() {
            // Matches the four group header types, 0 to 3.
            return 4;
        }

        private GroupState toGroupState(int type) {
            GroupState state;
            switch (type) {
                case 1:
                    state = GroupState.FETCHING;
                    break;
                case 2:
                    state = GroupState.HAS_DATA;
                    break;
                case 3:
                    state = GroupState.HAS_BACKGROUND_DATA_ONLY;
                    break;
                default:
                    state = GroupState.EMPTY;
                    break;
            }
            return state;
        }

        @Override
        public View createExtraView(ViewGroup parent, int type) {
            return TimelineBase.this.getGroupHeaderView(this.inflater, parent, toGroupState(type));
        }

        @Override
        public void bindGroup(int groupIndex, View view, int type) {
            GroupData groupData = TimelineBase.this.getGroupData(groupIndex);
            view.setClickable(false);
            TimelineBase.this.updateGroupHeaderView(view, groupIndex, groupData);
        }

        @Override
        public View createChildView(ViewGroup parent, int type) {
            View view;
            switch (type) {
                case 1:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_small_gap, parent, false);
                    break;
                case 2:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_large_gap, parent, false);
                    break;
                case 3:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_last_gap, parent, false);
                    break;
                case 4:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_state_change, parent, false);
                    break;
                case 5:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_max_installed, parent, false);
                    break;
                case 6:
                    view = null;
                    break;
                case 7:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_share, parent, false);
                    ((TimelineItemSavingsMilestone) view).setTimeline(TimelineBase.this);
                    break;
                case 8:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_all_background_usage,
                            parent, false);
                    break;
                case 9:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_top_state, parent, false);
                    break;
                case 10:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_avg_savings, parent, false);
                    break;
                case 11:
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_co_branding_state_change,
                            parent, false);
                    break;
                default:
                    assert type == 0;
                    view = this.inflater.inflate(com.drarino.safedata.R.layout.v2_timeline_item_app, parent, false);
                    ((TimelineItemApp) view).initDataMode(TimelineBase.this.getDataMode());
                    break;
            }
            return view;
        }

        @Override
        public void bindChild(int groupIndex, int childIndex, View view, int type) {
            Segment segment = (Segment) getChild(groupIndex, childIndex);
            boolean isLast = isLastChild(groupIndex, childIndex) || isLastBeforeBackgroundUsage(groupIndex, childIndex);
            GroupData groupData = TimelineBase.this.getGroupData(groupIndex);
            View.OnClickListener itemOnClickListener = TimelineBase.this.getItemOnClickListener(segment,
                    groupData.getTimeSpan());
            if (itemOnClickListener != null) {
                view.setOnClickListener(itemOnClickListener);
            } else if (view.isClickable()) {
                view.setClickable(false);
            }
            View.OnLongClickListener itemOnLongClickListener = TimelineBase.this.getItemOnLongClickListener(segment,
                    groupData.getTimeSpan());
            if (itemOnLongClickListener != null) {
                view.setOnLongClickListener(itemOnLongClickListener);
            } else if (view.isLongClickable()) {
                view.setLongClickable(false);
            }
            if (segment.isLongAppSegment() && !isLast) {
                ((TimelineItemGapLarge) view).setDuration(segment.getDuration());
            } else if (segment.isCoBranding()) {
                ((TimelineItemCoBrandingStateChange) view).update((BrandingSegment) segment, childIndex == 0,
                        childIndex + 1 >= groupData.getSegmentCount());
            } else if (segment.isStateChange()) {
                ((TimelineItemStateChange) view).update((StateChangeSegment) segment, childIndex == 0,
                        childIndex + 1 >= groupData.getSegmentCount());
            } else if (segment.isInstallation()) {
                ((TimelineItemMaxInstalled) view).update(segment.getStart(), TimelineBase.this.getFormat(),
                        childIndex == 0);
            } else if (segment.isAvgSavings()) {
                ((TimelineItemAvgSavings) view).update((SavingsSegment) segment, childIndex == 0);
            } else if (segment.isTopState()) {
                // Only NO_CONNECTION sets content; other states leave the view as inflated.
                TopStateSegment topStateSegment = (TopStateSegment) segment;
                TimelineItemTopState state = (TimelineItemTopState) view;
                switch (topStateSegment.getState()) {
                    case NO_CONNECTION:
                        state.setContent(com.drarino.safedata.R.drawable.v2_icon_no_connection_bigger,
                                com.drarino.safedata.R.string.v2_timeline_item_no_connection);
                        break;
                    default:
                        break;
                }
            } else if (segment.isMilestone()) {
                // The flags passed tell the row whether it is the first or the last row of its
                // group.
                MilestoneSegment milestoneSegment = (MilestoneSegment) segment;
                ((TimelineItemSavingsMilestone) view).update(milestoneSegment.getStart(), milestoneSegment.getValue(),
                        childIndex == 0, childIndex + 1 >= groupData.getSegmentCount());
            } else if (segment.isApp()) {
                ((TimelineItemApp) view).update(groupData.getDisplayMode(), groupData.getUnit(), (AppSegment) segment,
                        groupData.getMaxSavedBytes(), groupData.getMaxTotalBytes(),
                        childIndex > 0 ? groupData.getSegment(childIndex - 1) : null,
                        childIndex + 1 < groupData.getSegmentCount() ? groupData.getSegment(childIndex + 1) : null,
                        TimelineBase.this.iconsCache.getIconCache(TimelineBase.this.getContext()),
                        isFirstAppItem(groupIndex, childIndex));
            } else if (segment.isAllBackground()) {
                // Passes the group's unit, whether the group is current, and the neighbouring
                // segments before and after, each null at the group's edges.
                UsageRecord usage = ((UsageSegment) segment).getUsage();
                ((TimelineItemAllBackgroundUsage) view).update(groupData.getUnit(), groupData.isCurrent(),
                        usage.getAppInfo(), usage.getGroupInfo(), usage.getTimestamp(), usage.getBreakdown(),
                        childIndex > 0 ? groupData.getSegment(childIndex - 1) : null,
                        childIndex + 1 < groupData.getSegmentCount() ? groupData.getSegment(childIndex + 1) : null);
            }
        }

        @Override
        public void onNearEnd() {
            TimelineBase.this.addGroup();
        }

        public void refresh() {
            super.refresh();
        }

        @Override
        public int getGroupCount2() {
            // Delegates to the timeline's group list, so a newly added group appears at the next
            // refresh.
            return TimelineBase.this.getGroupCount();
        }

        @Override
        public int getGroupChildCount(int groupIndex) {
            return TimelineBase.this.getGroupData(groupIndex).getSegmentCount();
        }

        public Object getGroup(int groupIndex) {
            return TimelineBase.this.getGroupData(groupIndex);
        }

        public Object getChild(int groupIndex, int childIndex) {
            return TimelineBase.this.getGroupData(groupIndex).getSegment(childIndex);
        }

        private boolean isLastChild(int groupIndex, int childIndex) {
            // True for the last segment of a group, e.g. child 4 in a group of 5.
            return groupIndex < getGroupCount() && childIndex + 1 == getGroupChildCount(groupIndex);
        }

        // true only for the first app segment of the first group
        private boolean isFirstAppItem(int groupIndex, int childIndex) {
            // Worked case with segments top state, app, app: child 1 gives true because the loop
            // sees no earlier app, and child 2 gives false because the loop finds the app at index
            // 1.
            boolean first = false;
            if (groupIndex <= 0) {
                GroupData groupData = TimelineBase.this.getGroupData(groupIndex);
                if (childIndex < groupData.getSegmentCount()) {
                    for (int i = 0; i < childIndex; i++) {
                        if (groupData.getSegment(i).isApp()) {
                            return first;
                        }
                    }
                    first = groupData.getSegment(childIndex).isApp();
                }
            }
            return first;
        }

        private boolean isLastBeforeBackgroundUsage(int groupIndex, int childIndex) {
            // True for the second-to-last row when the last row is a background-usage row (type
            // 8). For example, in a group of 5, child 3 qualifies if child 4 is background usage.
            return groupIndex < getGroupCount() && childIndex + 2 == getGroupChildCount(groupIndex)
                    && getChildViewType(groupIndex, childIndex + 1) == 8;
        }
    }

    /**
     * Receives what getItemAtPosition returns, a GroupData or a Segment, and decides whether its
     * row goes to the dimmer.
     */
    public interface HighlightFilter {
        boolean accept(Object item);
    }

    /**
     * Receives the horizontal and vertical offsets from onScrollChanged.
     */
    public interface ScrollListener {
        void onScrolled(int x, int y);
    }

    /**
     * Called with the index of the group at the top of the list, only when it differs from the
     * last one reported.
     */
    public interface ViewListener {
        void onGroupVisible(int groupIndex);

    }
}
