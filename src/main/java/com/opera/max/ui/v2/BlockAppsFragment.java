/*
 * Splits the device's apps into blocked and unblocked lists for one kind of blocking and orders
 * them by this month's traffic, savings or name. Users can block or unblock apps one at a time or
 * all at once. The abstract base owns the shared flow: onCreate opens a usage session, the
 * session's notifier fills usageByUid, and refreshLists re-partitions the app snapshot whenever
 * usage or the app manager changes. Subclasses choose which blocking state is read and written,
 * which traffic is queried, which preference stores the sort choice and how the list header looks.
 * The background subclass adds an alert header driven by stored check times and an ignored-alert
 * counter.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.SystemUtil;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppBlockManager;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppEntry;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.IconCache;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebMonitors.Monitor;
import com.opera.max.web.WebMonitors.Notifier;
import com.opera.max.web.WebMonitors.ProcessState;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.UidTraffic;
import com.opera.max.web.WebMonitors.UidTrafficMonitor;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BlockAppsFragment extends Fragment implements
		SmartMenu.OnItemSelectedListener, BlockAppsListHeader.OnHeaderActionListener,
		BlockAppsLists.BlockAppsListener {

	/**
	 * Sort choices are persisted by ordinal in a long preference, so each constant's position is
	 * part of the stored format; reordering or inserting constants changes what saved values mean.
	 */
	private enum SortOption {
		TOTAL_USAGE,
		BACKGROUND_USAGE,
		FOREGROUND_USAGE,
		ALPHABETICALLY,
		SAVINGS;

		/**
		 * Maps a stored ordinal back to a menu id. Any value outside the five ordinals, such as a
		 * never-written preference, yields defaultSortId. Example: BACKGROUND_USAGE.ordinal() is
		 * 1, so option 1 gives v2_sort_background_usage.
		 */
		public static int toSortId(int option, int defaultSortId) {
			int sortId = defaultSortId;

			if (option == BACKGROUND_USAGE.ordinal()) {
				sortId = R.id.v2_sort_background_usage;
			} else if (option == FOREGROUND_USAGE.ordinal()) {
				sortId = R.id.v2_sort_foreground_usage;
			} else if (option == TOTAL_USAGE.ordinal()) {
				sortId = R.id.v2_sort_total_usage;
			} else if (option == ALPHABETICALLY.ordinal()) {
				sortId = R.id.v2_sort_lexicographically;
			} else if (option == SAVINGS.ordinal()) {
				sortId = R.id.v2_sort_savings;
			}

			return sortId;
		}

		/**
		 * Inverse of toSortId, used when saving the user's choice; an id that is not one of the
		 * five sort items maps to defaultOption's ordinal instead of failing.
		 */
		public static int toOrdinal(int sortId, SortOption defaultOption) {
			int option;

			switch (sortId) {
				case R.id.v2_sort_total_usage:
					option = TOTAL_USAGE.ordinal();
					break;
				case R.id.v2_sort_background_usage:
					option = BACKGROUND_USAGE.ordinal();
					break;
				case R.id.v2_sort_foreground_usage:
					option = FOREGROUND_USAGE.ordinal();
					break;
				case R.id.v2_sort_savings:
					option = SAVINGS.ordinal();
					break;
				case R.id.v2_sort_lexicographically:
					option = ALPHABETICALLY.ordinal();
					break;
				default:
					option = defaultOption.ordinal();
					break;
			}

			return option;
		}
	}

    /**
     * Menu id of the active sort item. getComparator and getUsageFilter both derive from it, so
     * changing it can change both the ordering and which traffic the session queries.
     */
    protected int sortId = R.id.v2_sort_total_usage;
    /**
     * Created once in onCreateOptionsMenu and reused when the options menu is rebuilt; subclasses
     * remove sort items from it after calling super.
     */
    protected SmartMenu sortMenu;
    /**
     * Set in onCreateView and cleared in onDestroyView; null means no view exists, and
     * refreshLists and loadUsageEntries return early on it.
     */
    protected BlockAppsLists appsLists;

	private ImageView sortIconView;
    private ApplicationManager appManager;
    private ManagerObserver appsObserver;
    private IconCache appIconsCache;
    private WebUsageManager usageManager;
    /**
     * Current traffic query; replaced when the usage filter changes or its alarm fires, and
     * stopped in onDestroy.
     */
    private UidTrafficMonitor usageSession;
    /**
     * True between onStart and onStop; a session created in between is enabled at once with this
     * value.
     */
    private boolean visible;

    /**
     * Per-uid traffic for the current month, stored under UidTraffic.getUid() and looked up with
     * AppEntry.getId(); loadUsageEntries rebuilds it wholesale.
     */
    protected final SparseArray<UidTraffic> usageByUid = new SparseArray<UidTraffic>();

    /**
     * Returns -1 rather than 0 for an app with no traffic record, so the usage comparators place
     * such apps after apps that recorded zero bytes.
     */
    protected long getTotalUsage(int appId) {
        UidTraffic appTraffic = usageByUid.get(appId);
        return appTraffic == null ? -1L : appTraffic.getTotalBytes();
    }

    /**
     * Same -1 convention as getTotalUsage, but reads the transmit-excess figure that the savings
     * view shows as savings.
     */
    protected long getSavings(int appId) {
        UidTraffic appTraffic = usageByUid.get(appId);
        return appTraffic == null ? -1L : appTraffic.getTxExcess();
    }

    /**
     * Orders by usage descending, then label ignoring case, then id, so two distinct entries never
     * compare equal. Example: A at 500 bytes, B at 0 and C with no record (-1) sort as A, B, C.
     */
    protected final Comparator totalUsageComparator = new Comparator() {

        @Override
        public int compare(Object object1, Object object2) {
            return compareApps((AppEntry) object1, (AppEntry) object2);
        }

        public int compareApps(AppEntry app1, AppEntry app2) {
            long usage1 = getTotalUsage(app1.getId());
            long usage2 = getTotalUsage(app2.getId());

            int comparison;
            if (usage1 != usage2) {
                // The larger value returns -1 so it sorts first, giving descending order;
                // comparing rather than subtracting keeps long differences from overflowing an
                // int.
                comparison = usage1 < usage2 ? 1 : -1;
            } else {
                comparison = app1.getLabel().compareToIgnoreCase(app2.getLabel());
                if (comparison == 0) {
                    comparison = SystemUtil.compareLongs(app1.getId(), app2.getId());
                }
            }

            return comparison;
        }
    };

    /**
     * Same ordering rules as totalUsageComparator but keyed on getSavings: the largest saving
     * comes first and apps with no record come last.
     */
    protected final Comparator savingsComparator = new Comparator() {

        @Override
        public int compare(Object object1, Object object2) {
            return compareApps((AppEntry) object1, (AppEntry) object2);
        }

        public int compareApps(AppEntry app1, AppEntry app2) {
            long usage1 = getSavings(app1.getId());
            long usage2 = getSavings(app2.getId());

            int comparison;
            if (usage1 != usage2) {
                comparison = usage1 < usage2 ? 1 : -1;
            } else {
                comparison = app1.getLabel().compareToIgnoreCase(app2.getLabel());
                if (comparison == 0) {
                    comparison = SystemUtil.compareLongs(app1.getId(), app2.getId());
                }
            }

            return comparison;
        }
    };

    /**
     * Used for the lexicographic choice and as the fallback for unknown sort ids; the id tie-break
     * keeps apps with identical labels in a fixed, distinct order.
     */
    protected final Comparator alphabeticalComparator = new Comparator() {

        @Override
        public int compare(Object object1, Object object2) {
            return compareApps((AppEntry) object1, (AppEntry) object2);
        }

        public int compareApps(AppEntry app1, AppEntry app2) {
            int comparison = app1.getLabel().compareToIgnoreCase(app2.getLabel());
            if (comparison == 0) {
                comparison = SystemUtil.compareLongs(app1.getId(), app2.getId());
            }

            return comparison;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();

        appManager = ApplicationManager.getInstance(activity);
        usageManager = WebUsageManager.getInstance(activity);
        appIconsCache = new IconCache(activity, 48);
        sortId = SortOption.toSortId((int) getSettingFor(getActivity()).get(), getSortId());

        // Called while visible is still false, so the new session stays disabled until onStart
        // enables it.
        reloadUsageSession();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_block_apps, container, false);

        appsLists = (BlockAppsLists) view.findViewById(R.id.v2_block_apps);

        appsLists.setAppIconsCache(appIconsCache);
        appsLists.setBlockAppsListener(this);
        appsLists.setAppsOrder(getComparator());

        appsObserver = new ManagerObserver(getActivity()) {
            @Override
            public void onManagerChanged(ApplicationManager appManager) {
                refreshLists();
            }
        };
        appsObserver.register();

        // Partitions at once. Usage may not be loaded yet; strict listing then sees -1 for every
        // app until loadUsageEntries fills usageByUid.
        refreshLists();

        return view;
    }

    /**
     * Splits the app manager's current snapshot into blocked and unblocked lists with the
     * subclass's isBlocked; apps failing strict isListed appear in neither. It is called from the
     * observer, the usage loader, bulk actions and delayed callbacks, so it returns when the view
     * is gone.
     */
    protected void refreshLists() {
        if (appsLists == null)
            return;

        Set<AppEntry> appsSnapshot = appManager.getPackagesByFlags(3);

        ArrayList<AppEntry> bad = new ArrayList<AppEntry>();
        ArrayList<AppEntry> good = new ArrayList<AppEntry>();

        for (AppEntry app : appsSnapshot) {
            if (isListed(app, true)) {
                if (isBlocked(app)) {
                    bad.add(app);
                } else {
                    good.add(app);
                }
            }
        }

        // Both lists are passed as fresh collections on every call; nothing is merged with earlier
        // results.
        appsLists.setUnblockedApps(good);
        appsLists.setBlockedApps(bad);
    }

	/**
	 * Apps without a uid or flagged as excluded are never listed. In strict mode a preinstalled
	 * system app is hidden only if it has no usage this month and is not blocked, so a blocked one
	 * can still be unblocked. Non-strict mode, used by blockAll, skips that filter.
	 */
	protected boolean isListed(AppEntry app, boolean strict) {
		if (!app.hasUid() || app.isExcluded())
			return false;

        if (strict)
            return !app.isSystem() || !app.isPreinstalled() || getTotalUsage(app.getId()) > 0 || isBlocked(app);

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.v2_menu_block_apps, menu);

		MenuItem sortMenuItem = menu.findItem(R.id.v2_sort_by);

		View actionView = sortMenuItem.getActionView();

		if (sortMenu == null) {
			LayoutInflater smartMenuInflater = getActivity().getLayoutInflater();
			sortMenu = (SmartMenu) smartMenuInflater.inflate(R.layout.v2_smart_menu_sort, null);
			sortMenu.setItemSelectedListener(this);
		}

		if (actionView != null) {
			sortIconView = (ImageView) actionView.findViewById(R.id.v2_smart_menu_action_view_icon);
			updateSortIcon();
			sortMenu.attachToAnchorView(actionView);
		}

		// Runs even without an action view, so the checked item matches sortId whenever the menu
		// is shown.
		sortMenu.setChecked(sortId, true);
	}

	@Override
	public void onPrepareSmartMenu() {
	}

	@Override
	public void onSmartItemSelected(int menuId) {
		switch (menuId) {
			case R.id.v2_sort_total_usage:
			case R.id.v2_sort_background_usage:
			case R.id.v2_sort_foreground_usage:
			case R.id.v2_sort_savings:
			case R.id.v2_sort_lexicographically:
				if (sortId != menuId) {
					ProcessState oldFilter = getUsageFilter();
					Comparator oldComparator = getComparator();
					sortId = menuId;

					if (oldFilter != getUsageFilter()) {
						reloadUsageSession();
					}

					// Comparator fields are final instances, so identity comparison detects a
					// change.
					if (oldComparator != getComparator()) {
						appsLists.setAppsOrder(getComparator());
					}

					// Stores the ordinal, not the resource id; an id with no SortOption would be
					// saved as TOTAL_USAGE.
					getSettingFor(getActivity()).set(SortOption.toOrdinal(sortId, SortOption.TOTAL_USAGE));

					updateSortIcon();
				}
				break;
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu found an action view; ids outside the five sort items
	 * leave the current image.
	 */
	private void updateSortIcon() {
		if (sortIconView != null) {
			switch (sortId) {
				case R.id.v2_sort_total_usage:
					sortIconView.setImageResource(R.drawable.v2_sort_total_usage_white_24);
					break;
				case R.id.v2_sort_background_usage:
					sortIconView.setImageResource(R.drawable.v2_sort_background_usage_white_24);
					break;
				case R.id.v2_sort_foreground_usage:
					sortIconView.setImageResource(R.drawable.v2_sort_foreground_usage_white_24);
					break;
				case R.id.v2_sort_savings:
					sortIconView.setImageResource(R.drawable.v2_sort_savings_white_24);
					break;
				case R.id.v2_sort_lexicographically:
					sortIconView.setImageResource(R.drawable.v2_sort_alphabetical_white_24);
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

        switch (item.getItemId()) {
			case R.id.v2_block_all:
                blockAll();
				break;
			case R.id.v2_unblock_all:
                unblockAll();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Subclass default sort id, used only when the stored ordinal names no SortOption.
	 */
	protected abstract int getSortId();

	/**
	 * Total, background and foreground sorting share totalUsageComparator; they differ in which
	 * traffic the session loads into usageByUid, not in the comparator.
	 */
	protected Comparator getComparator() {
		Comparator comparator;

		switch (sortId) {
			case R.id.v2_sort_total_usage:
			case R.id.v2_sort_background_usage:
			case R.id.v2_sort_foreground_usage:
				comparator = totalUsageComparator;
				break;
			case R.id.v2_sort_savings:
				comparator = savingsComparator;
				break;
			case R.id.v2_sort_lexicographically:
				comparator = alphabeticalComparator;
				break;
			default:
				comparator = alphabeticalComparator;
		}

		return comparator;
	}

	/**
	 * Only the background and foreground choices narrow the query; total, savings, alphabetical
	 * and unknown ids all query ANY, so switching among them keeps the session.
	 */
	private ProcessState getUsageFilter() {
		ProcessState filter;

		switch (sortId) {
			case R.id.v2_sort_background_usage:
				filter = ProcessState.BACKGROUND;
				break;
			case R.id.v2_sort_foreground_usage:
				filter = ProcessState.FOREGROUND;
				break;
			default:
				filter = ProcessState.ANY;
		}

		return filter;
	}
	
	/**
	 * Uses non-strict listing, so it also blocks preinstalled system apps with no usage that the
	 * strict view hides; uid-less and excluded apps are still skipped. Lists are refreshed once
	 * after the loop, not per app.
	 */
	private void blockAll() {
		for (AppEntry app : (Set<AppEntry>) appManager.getPackagesByFlags(3)) {
			if (isListed(app, false)) {
				blockApp(app);
			}
		}
		
		refreshLists();
	}

    /**
     * Unlike blockAll, applies no isListed check and calls unblockApp on every app in the snapshot
     * before one refresh.
     */
    private void unblockAll() {
        for (AppEntry app : (Set<AppEntry>) appManager.getPackagesByFlags(3)) {
            unblockApp(app);
        }

        refreshLists();
    }

	@Override
	public void onStart() {
		super.onStart();

        visible = true;
		// The session only delivers data while the fragment is visible; on start, entries are
		// reloaded at once.
		usageSession.setEnabled(visible);
		loadUsageEntries();
	}

    @Override
    public void onStop() {
        super.onStop();

        visible = false;
        usageSession.setEnabled(visible);
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		appsLists = null;

        if (appsObserver != null) {
            appsObserver.unregister();
            appsObserver = null;
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		releaseUsageSession();

        if (appIconsCache != null) {
            appIconsCache.release();
            appIconsCache = null;
        }
    }

    /**
     * Does nothing when there is no session; the old session is stopped before the field is
     * cleared.
     */
    private void releaseUsageSession() {
        if (usageSession != null) {
			usageSession.stop();
			usageSession = null;
		}
	}

	/**
	 * Replaces the session with a fresh query for this month, built from the subclass's
	 * createUsageQuery and the current filter. Its notifier reloads entries when data changes, and
	 * its alarm rebuilds the whole session, so the time range is computed anew each time. The new
	 * session inherits the visible flag.
	 */
	private void reloadUsageSession() {
		releaseUsageSession();

		TimeRange usagePeriod = TimeRange.thisMonth();
		TrafficFilter usageQuery = createUsageQuery(getUsageFilter());

		usageSession = usageManager.fetchAppStats(usagePeriod, usageQuery, new Notifier() {
			@Override
			public void onMonitorChanged(Monitor mon) {
				loadUsageEntries();
			}
		});

		usageSession.setAlarm(new TimeManager.TimeCallback() {
			@Override
			public void onFire() {
				reloadUsageSession();
			}
		});

		usageSession.setEnabled(visible);
		loadUsageEntries();
	}

	/**
	 * Skips unless a view exists and the session is enabled and dirty, so calls with no new data
	 * do not re-partition. The map is cleared before filling, so uids that drop out of the result
	 * lose their usage and fall back to -1.
	 */
	private void loadUsageEntries() {
		if (appsLists == null || usageSession == null || !usageSession.isEnabled() || !usageSession.isDirty()) {
            return;
        }

        List<UidTraffic> uidTrafficList = usageSession.listUids(false);

        usageByUid.clear();

        for (UidTraffic uidTraffic : uidTrafficList) {
            usageByUid.put(uidTraffic.getUid(), uidTraffic);
        }

		refreshLists();
	}

	/**
	 * Subclass hooks: together they define which blocking state a list shows, how one app is
	 * switched, where the sort choice is stored and which traffic is queried.
	 */
	protected abstract boolean isBlocked(AppEntry app);

	protected abstract void blockApp(AppEntry app);

    protected abstract void unblockApp(AppEntry app);

	protected abstract Settings2.LongPref getSettingFor(Context context);

	protected abstract TrafficFilter createUsageQuery(ProcessState filter);

	@Override
	public CharSequence getDescription(AppEntry app) {
		long usage = getTotalUsage(app.getId());
        if (usage <= 0) {
            return DataSizeFormatter.styleText(true, DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L, 1));
        } else {
            return DataSizeFormatter.styleText(true, DataSizeFormatter.formatBytesWithUnit(usage));
        }
	}

    /**
     * Logs the label and package of the entry returned by resolveEffective(), not of the raw
     * entry, together with the shared vpnParams.
     */
    protected void reportEvent(AppEntry app, StatisticsTracker.EventName event) {
        Map<StatisticsTracker.DimensionKey, String> params = new HashMap<StatisticsTracker.DimensionKey, String>();
        params.put(StatisticsTracker.DimensionKey.APP_NAME, app.resolveEffective().getLabel());
        params.put(StatisticsTracker.DimensionKey.APP_PACKAGE_NAME, app.resolveEffective().getPackageName());
        StatisticsTracker.logUiActionWithParams(getActivity(), event, params, StatisticsTracker.vpnParams);
    }

    /**
     * Mobile variant: passes true as the flag to isBlocked and setBlocked, queries mobile carriers
     * with the chosen filter, and stores its sort choice in sortModeMobileBlocking.
     */
    public static class MobileBlockAppsFragment extends BlockAppsFragment {
        @Override
        protected int getSortId() {
            return R.id.v2_sort_total_usage;
        }

        @Override
        protected Settings2.LongPref getSettingFor(Context context) {
            return Settings2.getInstance(context).sortModeMobileBlocking;
        }

        @Override
        protected TrafficFilter createUsageQuery(ProcessState filter) {
            return TrafficFilter.forBearersAndState(TimelineDataMode.Mobile.getCarriers(), filter);
        }

        @Override
        protected boolean isBlocked(AppEntry app) {
            return app.isBlocked(true);
        }

        @Override
        protected void blockApp(AppEntry app) {
            app.setBlocked(true, true);
        }

        @Override
        protected void unblockApp(AppEntry app) {
            app.setBlocked(false, true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // appsLists is set here because super.onCreateView assigned it; one style carries the
            // mobile-on icon and card, the other the mobile-off icon and disabled card.
            appsLists.setItemStyles(
                    new BlockAppsLists.ItemStyle(
                            getResources().getColor(R.color.v2_material_blue_primary),
                            getResources().getDrawable(R.drawable.v2_mobile_on_16),
                            R.drawable.v2_card),
                    new BlockAppsLists.ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.v2_mobile_off_16),
                            R.drawable.v2_card_disabled)
            );

            BlockAppsListHeader header = appsLists.getHeader();

            // The info header shows until the user dismisses it once; onPrimaryAction stores the
            // mute flag that later views check here.
            if (!Settings2.getInstance(getActivity()).muteAppBlockingMobileHeader.get()) {
                header.setImage(R.drawable.v2_mobile_off_white_56);
                header.setMessage(R.string.v2_app_blocking_mobile_info);
                header.setVisibility(View.VISIBLE);
                header.setOnHeaderActionListener(this);
            }

            return view;
        }

        @Override
        public boolean shouldBlock(AppEntry app) {
            blockApp(app);
            reportEvent(app, StatisticsTracker.EventName.APPLICATION_BLOCKED_MOBILE_VIA_BLOCKED_PAGE);
            HintManager.HintType.AppMobileBlocking.hide(getActivity());
            return true;
        }

        @Override
        public boolean shouldUnblock(AppEntry app) {
            unblockApp(app);
            reportEvent(app, StatisticsTracker.EventName.APPLICATION_UNBLOCKED_MOBILE);
            HintManager.HintType.AppMobileBlocking.hide(getActivity());
            return true;
        }

        @Override
        public void onHelp() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                StatisticsTracker.logUiAction(activity, StatisticsTracker.EventName.APPLICATION_BLOCKING_MOBILE_HEADER_FAQ_CLICKED);
                IntentUtils.viewUrl(activity, "http://help.example/faq2.html#appManagement", 0);
            }
        }

        @Override
        public void onPrimaryAction() {
            BlockAppsListHeader header = appsLists.getHeader();
            header.setVisibility(View.GONE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                StatisticsTracker.logUiAction(activity, StatisticsTracker.EventName.APPLICATION_BLOCKING_MOBILE_HEADER_CLOSED);
                Settings2 settings = Settings2.getInstance(activity);
                settings.muteAppBlockingMobileHeader.set(true);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            if (sortMenu != null) {
                sortMenu.removeItem(R.id.v2_sort_savings);
            }
        }
    }

    /**
     * Wi-Fi variant: same structure as the mobile one, but passes false as the flag to isBlocked
     * and setBlocked, queries Wi-Fi carriers and uses sortModeWifiBlocking.
     */
    public static class WifiBlockAppsFragment extends BlockAppsFragment {
        @Override
        protected int getSortId() {
            return R.id.v2_sort_total_usage;
        }

        @Override
        protected Settings2.LongPref getSettingFor(Context context) {
            return Settings2.getInstance(context).sortModeWifiBlocking;
        }

        @Override
        protected TrafficFilter createUsageQuery(ProcessState filter) {
            return TrafficFilter.forBearersAndState(TimelineDataMode.Wifi.getCarriers(), filter);
        }

        @Override
        protected boolean isBlocked(AppEntry app) {
            return app.isBlocked(false);
        }

        @Override
        protected void blockApp(AppEntry app) {
			app.setBlocked(true, false);
        }

        @Override
        protected void unblockApp(AppEntry app) {
			app.setBlocked(false, false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            appsLists.setItemStyles(
                    new BlockAppsLists.ItemStyle(
                            getResources().getColor(R.color.v2_material_teal_primary),
                            getResources().getDrawable(R.drawable.v2_wifi_data_small),
                            R.drawable.v2_card),
                    new BlockAppsLists.ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.v2_wireless_off_16),
                            R.drawable.v2_card_disabled)
            );

            BlockAppsListHeader header = appsLists.getHeader();

            // Shown until dismissed once; the mute flag is written in onPrimaryAction below.
            if (!Settings2.getInstance(getActivity()).muteAppBlockingWifiHeader.get()) {
                header.setImage(R.drawable.v2_wireless_off_white_56);
                header.setMessage(R.string.v2_app_blocking_wifi_info);
                header.setVisibility(View.VISIBLE);
                header.setOnHeaderActionListener(this);
            }

            return view;
        }

        @Override
        public boolean shouldBlock(AppEntry app) {
            blockApp(app);
            reportEvent(app, StatisticsTracker.EventName.APPLICATION_BLOCKED_WIFI_VIA_BLOCKED_PAGE);
            HintManager.HintType.AppWifiBlocking.hide(getActivity());
            return true;
        }

        @Override
        public boolean shouldUnblock(AppEntry app) {
            unblockApp(app);
            reportEvent(app, StatisticsTracker.EventName.APPLICATION_UNBLOCKED_WIFI);
            HintManager.HintType.AppWifiBlocking.hide(getActivity());
            return true;
        }

        @Override
        public void onHelp() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                StatisticsTracker.logUiAction(activity, StatisticsTracker.EventName.APPLICATION_BLOCKING_WIFI_HEADER_FAQ_CLICKED);
                IntentUtils.viewUrl(activity, "http://help.example/faq2.html#appManagement", 0);
            }
        }

        @Override
        public void onPrimaryAction() {
            BlockAppsListHeader header = appsLists.getHeader();
            header.setVisibility(View.GONE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                StatisticsTracker.logUiAction(activity, StatisticsTracker.EventName.APPLICATION_BLOCKING_WIFI_HEADER_CLOSED);
                Settings2 settings = Settings2.getInstance(activity);
                settings.muteAppBlockingWifiHeader.set(true);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            if (sortMenu != null) {
                sortMenu.removeItem(R.id.v2_sort_savings);
            }
        }
    }

    /**
     * Background variant: an app counts as blocked only when background blocking is on for both
     * flag values, and only restrictable apps are listed. It adds a header that is either a
     * one-time tip or an alert naming the top background users. The alert shows at most once per
     * check interval and stops after three ignores, unless the fragment was opened from an alert.
     */
    public static class BackgroundBlockAppsFragment extends BlockAppsFragment {
        /**
         * Last launch intent already read; comparing identity lets readLaunchIntent handle each
         * intent object only once.
         */
        private Intent intent;
        private boolean launchedFromAlert;
        /**
         * App ids from the launch intent to block with animation; set only after an alert launch
         * and cleared when the delayed block runs.
         */
        private int[] animAppIds;
        private int[] pendingAppIds;
        /**
         * True while the alert header, not the tip, is showing; hideAlertHeader acts only when it
         * is set.
         */
        private boolean headerVisible;
        /**
         * Limits the shown-card statistic to once per fragment instance.
         */
        private boolean alertShown;
        /**
         * Prevents adding or removing the usage listener twice and is rechecked inside the
         * listener callback.
         */
        private boolean monitorRegistered;

        @Override
        protected int getSortId() {
            return R.id.v2_sort_background_usage;
        }

        @Override
        protected Settings2.LongPref getSettingFor(Context context) {
            return Settings2.getInstance(context).sortModeBackgroundMobileBlocking;
        }

        @Override
        protected TrafficFilter createUsageQuery(ProcessState filter) {
            return TrafficFilter.forBearersAndState(TimelineDataMode.Both.getCarriers(),
                    ProcessState.BACKGROUND);
        }

        @Override
        protected boolean isListed(AppEntry app, boolean strict) {
            if (!AppBlockManager.isRestrictable(app)) {
                return false;
            }
            return super.isListed(app, strict);
        }

        @Override
        protected boolean isBlocked(AppEntry app) {
            return app.isBackgroundBlocked(true) && app.isBackgroundBlocked(false);
        }

        @Override
        protected void blockApp(AppEntry app) {
            app.setBackgroundBlocked(true, true);
            app.setBackgroundBlocked(true, false);
        }

        @Override
        protected void unblockApp(AppEntry app) {
            app.setBackgroundBlocked(false, true);
            app.setBackgroundBlocked(false, false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            appsLists.setItemStyles(
                    new BlockAppsLists.ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.v2_background_on_16),
                            R.drawable.v2_card),
                    new BlockAppsLists.ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.v2_background_off_16),
                            R.drawable.v2_card_disabled)
            );

            // A negative stored time means the timer never started. Example: with the tip not yet
            // dismissed, storing now keeps isCheckDue false for 24 hours; if the tip was dismissed
            // and the time is still negative, now minus a negative time already exceeds the
            // interval, so the check is due at once.
            if (getLastCheckTime() < 0L && !isBackgroundTipShown()) {
                setLastCheckTime(System.currentTimeMillis()); // start the timer
            }

            readLaunchIntent();
            // With ids waiting to be blocked the alert is not evaluated here; onResume applies the
            // block and re-evaluates afterwards.
            if (pendingAppIds == null && animAppIds == null) {
                updateAlertState();
            }

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            readLaunchIntent();
            if (pendingAppIds == null && animAppIds == null) {
                updateAlertState();
            } else {
                applyPendingBlock();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            headerVisible = false;
            unregisterUsageListener();
        }

        /**
         * An alert launch is recognised by an int extra equal to a fixed value; only then are the
         * animation ids read, and they are null if that extra is absent.
         */
        private void readLaunchIntent() {
            Activity activity = getActivity();
            if (activity != null && intent != activity.getIntent()) {
                intent = activity.getIntent();

                launchedFromAlert = intent.getIntExtra("com.opera.max.mad", -1) == 15;

                if (launchedFromAlert) {
                    animAppIds = intent.getIntArrayExtra(EXTRA_ANIM_APPS);
                }
            }
        }

        /**
         * Waits 500 ms, blocks the animation ids (or the pending ids when there are none) and
         * clears both so a later resume does not repeat the block. It then refreshes, plays the
         * blocked-list animation and after another 500 ms re-evaluates the alert, one second after
         * the call in all.
         */
        private void applyPendingBlock() {
            MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int[] appIds = animAppIds != null ? animAppIds : pendingAppIds;
                    blockApps(appIds);
                    pendingAppIds = null;
                    animAppIds = null;
                    refreshLists();

                    if (appsLists != null)
                        appsLists.playBlockedLayoutAnimation();
                    MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateAlertState();
                        }
                    }, 500L);
                }
            }, 500L);
        }

        @Override
        public void onPrimaryAction() {
            BlockAppsListHeader header = appsLists.getHeader();
            header.setVisibility(View.GONE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                StatisticsTracker.logUiAction(activity, StatisticsTracker.EventName.APPLICATION_BLOCKING_BACKGROUND_HEADER_CLOSED);
                Settings2 settings = Settings2.getInstance(activity);
                settings.muteAppBlockingBackgroundTutorialHeader.set(true);
            }
        }

        @Override
        public boolean shouldBlock(AppEntry app) {
            blockApp(app);
            reportEvent(app, StatisticsTracker.EventName.APPLICATION_BLOCKED_BACKGROUND_VIA_BLOCKED_PAGE);
            return true;
        }

        @Override
        public boolean shouldUnblock(AppEntry app) {
            unblockApp(app);
            reportEvent(app, StatisticsTracker.EventName.APPLICATION_UNBLOCKED_BACKGROUND);
            return true;
        }

        @Override
        public void onHelp() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                StatisticsTracker.logUiAction(activity, StatisticsTracker.EventName.APPLICATION_BLOCKING_BACKGROUND_FAQ_CLICKED);
                IntentUtils.viewUrl(activity, "http://help.example/faq2.html#appManagement", 0);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            if (sortMenu != null) {
                sortMenu.removeItem(R.id.v2_sort_savings);
                sortMenu.removeItem(R.id.v2_sort_total_usage);
                sortMenu.removeItem(R.id.v2_sort_foreground_usage);
            }
        }

        /**
         * Intent extra carrying the app ids to block with animation after an alert launch.
         */
        private static final String EXTRA_ANIM_APPS = "com.opera.max.ui.v2.BlockAppsFragment.BlockBackgroundFragment.anim.apps";

        /**
         * Minimum gap between alerts: 86400000 ms is 24 hours, and the debug setting shortens it
         * to 120000 ms, two minutes.
         */
        private static final long DEFAULT_CHECK_INTERVAL = 86400000L;
        private static final long DEBUG_CHECK_INTERVAL = 120000L;

        /**
         * Request code that onActivityResult matches for the block dialog.
         */
        private static final int REQUEST_BLOCK_APPS = 1;
        /**
         * The alert needs at least two top apps; with fewer the header falls back to the tip.
         */
        private static final int MINIMAL_APPS_ALERT_COUNT = 2;
        /**
         * Once the user has ignored the alert this many times, updateAlertState does nothing
         * unless the launch came from an alert.
         */
        private static final long MINIMAL_IGNORED_COUNT = 3L;

        /**
         * Registers for usage changes so the message stays current, sets the buttons and marks the
         * header visible before calling showBackgroundAlert, which returns early unless
         * headerVisible is set.
         */
        private void showAlertHeader() {
            if (appsLists != null) {
                registerUsageListener();

                BlockAppsListHeader header = appsLists.getHeader();
                List apps = getTopUsageApps();

                header.setImage(R.drawable.v2_background_off_white_56);
                header.setPrimaryButtonText(getResources().getString(R.string.v2_label_manage));
                header.setSecondaryButtonText(getResources().getString(R.string.v2_ok_got_it));
                header.setVisibility(View.VISIBLE);
                headerVisible = true;

                showBackgroundAlert(apps);

                if (!alertShown) {
                    alertShown = true;
                    StatisticsTracker.logUiAction(getActivity(), StatisticsTracker.EventName.APP_MANAGEMENT_DATA_ALERT_CARD_SHOWN);
                }
            }
        }

        /**
         * Acts only when the alert is up, and also drops the usage listener that showAlertHeader
         * registered.
         */
        private void hideAlertHeader() {
            if (headerVisible) {
                BlockAppsListHeader header = appsLists.getHeader();
                header.setVisibility(View.GONE);
                headerVisible = false;
                unregisterUsageListener();
            }
        }

        /**
         * Falls back from the alert to the tip; if the tip was already dismissed, the header is
         * only hidden.
         */
        private void resetAlertHeader() {
            hideAlertHeader();
            if (!isBackgroundTipShown()) {
                showBackgroundTip();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_BLOCK_APPS) {
                if (resultCode == Activity.RESULT_OK) {
                    int[] pendingAppIds = data.getIntArrayExtra("EXTRA_BAD_APPS_TO_BLOCK");
                    if (pendingAppIds != null && pendingAppIds.length > 0) {
                        blockApps(pendingAppIds);
                        acceptAlert();
                        MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLists();

                                if (appsLists != null)
                                    appsLists.playBlockedLayoutAnimation();
                            }
                        }, 500L);
                    }
                }
            }
        }

        /**
         * Blocks by id through the application manager for both flag values; duplicate ids
         * collapse in the set, and an empty array returns before any call.
         */
        private void blockApps(int[] appIds) {
            if (appIds.length == 0) return;

            Set<Integer> blockIds = new HashSet<Integer>(appIds.length);
            for (int id : appIds) {
                blockIds.add(Integer.valueOf(id));
            }
            ApplicationManager.getInstance().setBlocked(blockIds, true, true);
            ApplicationManager.getInstance().setBlocked(blockIds, true, false);
        }

        /**
         * With the alert visible it refreshes the summary, or falls back to the tip when fewer
         * than two apps qualify. Otherwise it shows the alert only when two or more apps qualify
         * and the launch came from an alert or the interval has passed; failing that, it shows the
         * tip unless dismissed. Example: ignored count 3 and a normal launch leave the header
         * unchanged.
         */
        private void updateAlertState() {
            if (getIgnoredCount() < MINIMAL_IGNORED_COUNT || launchedFromAlert) {
                List apps = getTopUsageApps();
                boolean alertMessage = apps.size() >= MINIMAL_APPS_ALERT_COUNT;
                if (headerVisible) {
                    if (alertMessage) {
                        showBackgroundAlert(apps);
                        if (launchedFromAlert) {
                            consumeLaunchAlert();
                        }
                    } else {
                        resetAlertHeader();
                    }
                } else {
                    if (alertMessage && (launchedFromAlert || isCheckDue())) {
                        showAlertHeader();
                        if (launchedFromAlert) {
                            consumeLaunchAlert();
                        }
                    } else if (!isBackgroundTipShown()) {
                        showBackgroundTip();
                    }
                }
            }
        }

        /**
         * Clears the launch flag and backdates the check time by exactly one interval, so
         * isCheckDue stays true: now minus (now minus interval) equals the interval, which meets
         * the >= test.
         */
        private void consumeLaunchAlert() {
            launchedFromAlert = false;
            setLastCheckTime(System.currentTimeMillis() - getCheckInterval());
        }

        /**
         * After the user blocks apps from the alert, hides it, restarts the interval from now and
         * marks the tip as shown so it is not offered afterwards.
         */
        private void acceptAlert() {
            if (appsLists != null) {
                hideAlertHeader();
                setLastCheckTime(System.currentTimeMillis());
                setBackgroundTipShown();
            }
        }

        /**
         * A detached fragment never reports a due check. Example with the default interval: a last
         * check 25 hours ago is due, 23 hours ago is not.
         */
        private boolean isCheckDue() {
            if (getActivity() == null) {
                return false;
            }
            long lastCheckTime = getLastCheckTime();
            return (System.currentTimeMillis() - lastCheckTime >= getCheckInterval());
        }

        /**
         * Reads the debug flag on each call, so toggling it takes effect at the next check.
         */
        private long getCheckInterval() {
            FragmentActivity activity = getActivity();
            return activity != null &&
                    Settings2.getInstance(activity).bgUsageAlertsDebug.get() ?
                    DEBUG_CHECK_INTERVAL : DEFAULT_CHECK_INTERVAL;
        }

        /**
         * Check time, ignored count and tip flag live in Settings2, so they persist across
         * fragment instances.
         */
        private long getLastCheckTime() {
            return Settings2.getInstance(getActivity()).appBlockingBackgroundAlertUsed.get();
        }

        private void setLastCheckTime(long lastCheckTime) {
            Settings2.getInstance(getActivity()).appBlockingBackgroundAlertUsed.set(lastCheckTime);
        }

        private long getIgnoredCount() {
            return Settings2.getInstance(getActivity()).appBlockingIgnoredBgUsageTimes.get();
        }

        /**
         * Raises the persistent ignored count by one and lifts the daily count to at least that
         * value. Example: ignored 2 and daily 1 become ignored 3 and daily 3; a daily count of 5
         * stays 5.
         */
        private void incrementIgnoredCount() {
            long ignoredCount = getIgnoredCount() + 1L;
            Settings2.getInstance(getActivity()).appBlockingIgnoredBgUsageTimes.set(ignoredCount);

            // Make sure the daily count is not lower than the ignored count
            long dailyCount = Settings2.getInstance(getActivity()).dailyIgnoredBgUsageTimes.get();
            if (dailyCount < ignoredCount) {
                Settings2.getInstance(getActivity()).dailyIgnoredBgUsageTimes.set(ignoredCount);
            }
        }

        private boolean isBackgroundTipShown() {
            return Settings2.getInstance(getActivity()).muteAppBlockingBackgroundTutorialHeader.get();
        }

        private void setBackgroundTipShown() {
            Settings2.getInstance(getActivity()).muteAppBlockingBackgroundTutorialHeader.set(true);
        }
        /**
         * Replaces any alert with the tutorial header and routes its buttons back to this
         * fragment's onPrimaryAction and onHelp.
         */
        private void showBackgroundTip() {
            if (appsLists != null) {
                hideAlertHeader();
                BlockAppsListHeader header = appsLists.getHeader();
                header.setImage(R.drawable.v2_background_off_white_56);
                header.setMessage(R.string.v2_data_background_blocking_hint);
                header.setSecondaryButtonText(getResources().getString(R.string.v2_pref_help_header));
                header.setPrimaryButtonText(getResources().getString(R.string.v2_ok_got_it));
                header.setVisibility(View.VISIBLE);
                header.setOnHeaderActionListener(this);
            }
        }

        /**
         * Takes background usage for both data modes from the monitor and passes 5 to topN;
         * callers compare the result's size against two.
         */
        private List getTopUsageApps() {
            BackgroundUsageMonitor monitor = BackgroundUsageMonitor.getInstance(getActivity());
            List list = monitor.getUsage(TimelineDataMode.Both);
            return BackgroundUsageMonitor.AlertMessages.topN(list, 5);
        }

        /**
         * Recomputes the summary on each monitor change while registered and attached;
         * showBackgroundAlert ignores it if the header has since been hidden.
         */
        private BackgroundUsageMonitor.AlertListener usageListener = new BackgroundUsageMonitor.AlertListener() {
            @Override
            public void onChanged() {
                if (monitorRegistered && getActivity() != null) {
                    List apps = getTopUsageApps();
                    showBackgroundAlert(apps);
                }
            }
        };

        /**
         * Needs an attached activity; called from showAlertHeader so the alert follows usage
         * changes.
         */
        private void registerUsageListener() {
            Context context = getActivity();
            if (context != null && !monitorRegistered) {
                BackgroundUsageMonitor monitor = BackgroundUsageMonitor.getInstance(context);
                monitor.addListener(usageListener);
                monitorRegistered = true;
            }
        }

        /**
         * Does nothing when detached, leaving monitorRegistered set.
         */
        private void unregisterUsageListener() {
            Context context = getActivity();
            if (context != null && monitorRegistered) {
                BackgroundUsageMonitor monitor = BackgroundUsageMonitor.getInstance(context);
                monitor.removeListener(usageListener);
                monitorRegistered = false;
            }
        }

        /**
         * Builds the summary for the given apps and installs a header listener bound to that list.
         * Fewer than two apps, or a null summary, drops back to the tip. The primary action opens
         * the block dialog with REQUEST_BLOCK_APPS, and its result arrives in onActivityResult.
         */
        private void showBackgroundAlert(final List apps) {
            final Context context = getActivity();
            if (!headerVisible || context == null || appsLists == null) {
                return;
            }

            if (apps.size() < 2) {
                resetAlertHeader();
                return;
            }
            CharSequence msg = BackgroundUsageMonitor.AlertMessages.buildSummary(
                    context, apps, TimelineDataMode.Both, true);
            if (msg == null) {
                resetAlertHeader();
                return;
            }
            BlockAppsListHeader header = appsLists.getHeader();
            header.setStyledMessage(msg);
            header.setOnHeaderActionListener(new BlockAppsListHeader.OnHeaderActionListener() {
                @Override
                public void onPrimaryAction() {
                    BadAppsToBlockDialog.show(getActivity(), BlockAppsFragment.BackgroundBlockAppsFragment.this,
                            REQUEST_BLOCK_APPS, apps.size(), TimelineDataMode.Both);

                    StatisticsTracker.logUiAction(context, StatisticsTracker.EventName.APP_MANAGEMENT_DATA_ALERT_CARD_CLICKED);
                }

                // Counts as ignoring the alert: hides it, adds one to the ignored count and
                // restarts the check interval from now.
                @Override
                public void onHelp() {
                    hideAlertHeader();
                    incrementIgnoredCount();
                    setLastCheckTime(System.currentTimeMillis());

                    StatisticsTracker.logUiAction(context, StatisticsTracker.EventName.APP_MANAGEMENT_DATA_ALERT_CARD_IGNORED);
                }
            });
        }
    }

    /**
     * Savings variant: lists apps by the transmit-excess figure, toggles savings blocking on the
     * entry, passes null as the bearer set in its query and defaults to savings sorting.
     */
    public static class SavingsBlockAppsFragment extends BlockAppsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			int defaultId = R.id.v2_sort_savings;
			// Reads the setting again after super.onCreate(), with savings as the fallback instead of
			// total usage.
			sortId = SortOption.toSortId((int) getSettingFor(getActivity()).get(), defaultId);
		}

        @Override
		protected int getSortId() {
            return R.id.v2_sort_savings;
        }

		@Override
		protected Settings2.LongPref getSettingFor(Context context) {
			return Settings2.getInstance(context).sortModeSavingsBlocking;
		}

        @Override
        protected TrafficFilter createUsageQuery(ProcessState filter) {
            return TrafficFilter.forBearersAndState(null, filter);
        }

        @Override
        protected boolean isBlocked(AppEntry app) {
            return app.isSavingsBlocked();
        }

        @Override
        protected void blockApp(AppEntry app) {
			app.setSavingsBlocked(true);
        }

        @Override
        protected void unblockApp(AppEntry app) {
			app.setSavingsBlocked(false);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);

            appsLists.setItemStyles(
					new BlockAppsLists.ItemStyle(
							getResources().getColor(R.color.v2_material_green_primary),
							getResources().getDrawable(R.drawable.v2_savings_small),
							R.drawable.v2_card),
                    new BlockAppsLists.ItemStyle(
							getResources().getColor(R.color.v2_material_gray_primary),
							getResources().getDrawable(R.drawable.v2_savings_off_16),
							R.drawable.v2_card_disabled)
			);

			BlockAppsListHeader header = appsLists.getHeader();

            if (!Settings2.getInstance(getActivity()).muteAppBlockingSavingsHeader.get()) {
                header.setImage(R.drawable.v2_savings_off_white_56);
                header.setMessage(R.string.v2_app_blocking_savings);
                header.setVisibility(View.VISIBLE);
                header.setOnHeaderActionListener(this);
            }

			return view;
		}

		@Override
		public boolean shouldBlock(AppEntry app) {
			blockApp(app);
			reportEvent(app, StatisticsTracker.EventName.APPLICATION_BLOCKED_SAVINGS_VIA_BLOCKED_PAGE);
            HintManager.HintType.AppSavingsBlocking.hide(getActivity());
			return true;
		}

        @Override
        public boolean shouldUnblock(AppEntry app) {
            unblockApp(app);
            reportEvent(app, StatisticsTracker.EventName.APPLICATION_UNBLOCKED_SAVINGS);
            HintManager.HintType.AppSavingsBlocking.hide(getActivity());
            return true;
        }

		@Override
		public void onHelp() {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				StatisticsTracker.logUiAction(activity, StatisticsTracker.EventName.APPLICATION_BLOCKING_SAVINGS_HEADER_FAQ_CLICKED);
				IntentUtils.viewUrl(activity, "http://help.example/faq2.html#appManagement", 0);
			}
		}

		@Override
		public void onPrimaryAction() {
			// Besides hiding and muting the header like the other variants, reapplies the current
			// comparator to the lists.
			BlockAppsListHeader header = appsLists.getHeader();
			header.setVisibility(View.GONE);
			appsLists.setAppsOrder(getComparator());
			FragmentActivity activity = getActivity();
            if (activity != null) {
				StatisticsTracker.logUiAction(activity, StatisticsTracker.EventName.APPLICATION_BLOCKING_SAVINGS_HEADER_CLOSED);
				Settings2 settings = Settings2.getInstance(activity);
				settings.muteAppBlockingSavingsHeader.set(true);
			}
		}

		@Override
		public CharSequence getDescription(AppEntry app) {
			long savings = getSavings(app.getId());
            if (savings <= 0) {
                return DataSizeFormatter.styleText(true, DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L, 1));
            } else {
                return DataSizeFormatter.styleText(true, DataSizeFormatter.formatBytesWithUnit(savings));
            }
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);

			if (sortMenu != null) {
				sortMenu.removeItem(R.id.v2_sort_total_usage);
				sortMenu.removeItem(R.id.v2_sort_background_usage);
				sortMenu.removeItem(R.id.v2_sort_foreground_usage);
			}
		}
	}
}
