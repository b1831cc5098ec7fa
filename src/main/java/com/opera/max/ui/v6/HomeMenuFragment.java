/*
 * Builds a home screen fragment that shows a two-column grid of feature tiles, with at most one
 * status card above them, for the mobile or Wi-Fi mode passed in its arguments. Most manager
 * listeners are added on resume and removed on pause. Each one leads either to refreshMenu, which
 * rebinds the tile texts, or to refreshCards, which decides again which notification card to show.
 * The cards list is shared by refreshCards, by the adapter, which puts every card into one
 * full-width first row, and by the dimmer logic, which highlights the connect card as the user
 * scrolls. Tapping a tile starts a feature activity and records a statistics event.
 */
package com.opera.max.ui.v6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.opera.max.BoostApplication;
import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.core.UserSettings;
import com.opera.max.core.dualsim.SimManager;
import com.opera.max.core.dualsim.SimSlotInfo;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.plan.PackageTracker;
import com.opera.max.core.traffic_package.QueryEngine;
import com.opera.max.counters.ListenerHub;
import com.opera.max.download.UpdateManager;
import com.opera.max.statistics.GotoFunctionEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.BadAppsToBlockDialog;
import com.opera.max.ui.v2.BgUsageAlertCard;
import com.opera.max.ui.v2.Dimmer;
import com.opera.max.ui.v2.MainActivity;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityContract;
import com.opera.max.ui.v2.cards.DisconnectedCard;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogEnableBgData;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.packagequery.DrarinoPackageQueryActivity;
import com.opera.max.ui.v6.trafficsell.SellMainActivity;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.EventBus;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.util.ViewUtils;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.IconCache;
import com.opera.max.web.NetworkStateMonitor;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.UsageAccess;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnUtils;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class HomeMenuFragment extends Fragment {
    /**
     * Kinds of notification card. Each card view is tagged with its type so that currentCardTypes
     * and findCard can recover it. Display priority comes from the else-if chain in refreshCards,
     * not from the order of these constants.
     */
    enum CardType {CONNECT_TO_CLOUD, TETHERING_ACTIVE, THIRD_PARTY_VPN_ACTIVE, BG_DATA_RESTRICTED, NEW_OPERA_MAX, BG_DATA_USAGE}

    /**
     * Passed to BadAppsToBlockDialog together with this fragment, and matched in onActivityResult
     * to receive the list of apps chosen for blocking.
     */
    private static final int BG_USAGE_ALERT_REQUEST_CODE = 1;
    /**
     * Tile ids in display order for mobile mode; each id is a case in bindMenuItem and
     * onMenuItemClick. The adapter reads tile n from index n minus the card-row count, so
     * reordering this list reorders the grid.
     */
    private static final List MOBILE_MENU_ORDER = Arrays.asList(new Integer[]{0, 2, 3, 4, 5, 6});
    /**
     * Wi-Fi tile order: id 1 takes the place of 0, 3 comes before 2, and ids 5 and 6 are absent.
     * With one card present the adapter reports 5 items: the card row and these four tiles.
     */
    private static final List WIFI_MENU_ORDER = Arrays.asList(new Integer[]{1, 3, 2, 4});

    /**
     * Set in onAttach when the activity implements Host; stays null otherwise, and every use
     * checks for null.
     */
    private Host host;
    private Dimmer dimmer;
    /**
     * True while the dimmer is highlighting the connect card; hideDimmer resets it. While it is
     * false, every scroll reaches dismissConnectHint in onCardsScrolled.
     */
    private boolean dimmerActive;

    /**
     * Default only; onCreate replaces it with the mode from the arguments. It chooses the tile
     * order, the bearers for the saving subscription and the usage data for background alerts.
     */
    private TimelineDataMode timelineMode = TimelineDataMode.Mobile;
    /**
     * Starts as BYTES and is not reassigned in this class, so savingUsageText formats the totals
     * through formatTraffic.
     */
    private DataSizeFormatter.ValueUnit unitMode = DataSizeFormatter.ValueUnit.BYTES;
    private MenuAdapter menuAdapter;
    /**
     * Monthly saving totals. Created in onCreateView, enabled in onResume, disabled in onPause,
     * then released and nulled in onDestroyView, so pause, resume and savingUsageText all need a
     * view to exist.
     */
    private WebMonitors.TotalMonitor savingSubscription;
    private WebUsageManager savingProvider;

    /**
     * Card views currently shown. It holds at most one, because refreshCards clears the list and
     * adds a single type per pass. When it is non-empty the adapter shows it at position 0, and
     * the dimmer highlights entries from it.
     */
    private List cards = new ArrayList();
    private BackgroundUsageMonitor usageMonitor;
    /**
     * Lets registerBgUsageListener and unregisterBgUsageListener add and remove the listener
     * exactly once, even though both onPause and onDestroy unregister.
     */
    private boolean usageMonitorRegistered;

    /**
     * Types this fragment instance has created at least once; createBgUsageCard checks it so the
     * shown statistic is logged only the first time.
     */
    private final EnumSet shownCards = EnumSet.noneOf(CardType.class);
    /**
     * Types the user hid with a card's hide button. refreshCards skips these for the rest of this
     * instance's life, though NEW_OPERA_MAX is never tested against the set.
     */
    private final EnumSet dismissedCards = EnumSet.noneOf(CardType.class);
    /**
     * Created in onCreate, then released and nulled in onDestroy.
     */
    private IconCache statsWatcher;

    private TrafficManager.TrafficListener trafficPackageListener = new TrafficManager.TrafficListener() {
        @Override
        public void onTrafficChanged(int slot, QueryResult result,
                                     QueryEngine.QueryStatus engine, PackageTracker.RefreshReason reason) {
            // Added for every SIM slot in onCreateView, but only updates for the active slot
            // rebind the tiles, because packageUsageText reads only the active slot's tracker.
            if (slot == SimManager.getInstance().getActiveSlot()) {
                if (menuAdapter != null) {
                    menuAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private AdBlockManager.BlockCountListener adBlockListener = new AdBlockManager.BlockCountListener() {
        @Override
        public void onBlocked(int count) {
            // Rebinds so the ad-block tile reads today's block count again.
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    };

    private AdBlockManager.FilterChangeListener adBlockRefreshListener = new AdBlockManager.FilterChangeListener() {
        @Override
        public void onFiltersChanged() {
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    };

    private BackgroundUsageMonitor.AlertListener bgUsageListener = new BackgroundUsageMonitor.AlertListener() {
        @Override
        public void onChanged() {
            // Acts only while registered, so a callback that arrives after removal is ignored.
            if (usageMonitorRegistered) {
                View card = findCard(CardType.BG_DATA_USAGE);
                // No alert card yet, so refreshCards decides through shouldShowBgUsage whether one
                // should now appear.
                if (card == null) {
                    refreshCards();
                } else {
                    BackgroundUsageMonitor monitor = usageMonitor;
                    List messages = BackgroundUsageMonitor.AlertMessages.topN(monitor.getUsage(timelineMode), 5);
                    // Uses the same two-entry threshold as shouldShowBgUsage. Below it the card is
                    // removed without being marked dismissed, so it can come back later.
                    if (messages.size() < 2) {
                        dismissBgUsageCard();
                    } else {
                        // Otherwise the existing view is rebound in place with the top five
                        // entries instead of rebuilding the card list.
                        BgUsageAlertCard usageBlend = (BgUsageAlertCard) card.findViewById(R.id.v2_bg_usage_card);
                        HomeMenuFragment.this.bindBgUsageCard(usageBlend, messages);
                    }
                }
            }
        }
    };

    private final ProtectMeter.Listener protectMeterListener = new ProtectMeter.Listener() {
        @Override
        public void onMeterChanged(ProtectMeter pm) {
            // A change in the Wi-Fi protect meter changes the protect Wi-Fi tile text.
            refreshMenu();
        }
    };

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            refreshMenu();
        }
    };

    private final ListenerHub.Listener appChangeListener = new ListenerHub.Listener() {
        @Override
        public void onEvent() {
            // Rebinds the tiles so values such as the count of blocking entries are read again.
            refreshMenu();
        }
    };

    private final VpnStateManager.StateListener vpnStateListener = new VpnStateManager.StateListener() {
        @Override
        public void onStateChanged() {
            // VPN state, VPN start callbacks, tethering, third-party VPN and network-state changes
            // all feed the card priority chain, so each of these listeners simply runs
            // refreshCards again.
            refreshCards();
        }
    };

    private final VpnStateManager.StartCallback vpnChangeListener = new VpnStateManager.StartCallback() {
        @Override
        public void onCallback() {
            refreshCards();
        }
    };

    private final TetheringManager.TetheringListener tetheringListener = new TetheringManager.TetheringListener() {
        @Override
        public void onTetheringChanged() {
            refreshCards();
        }
    };

    private final ThirdPartyVpnManager.VpnChangeListener thirdPartyVpnListener = new ThirdPartyVpnManager.VpnChangeListener() {
        @Override
        public void onVpnChanged() {
            refreshCards();
        }
    };
    private final NetworkStateMonitor.NetworkStateListener webListener = new NetworkStateMonitor.NetworkStateListener() {
        @Override
        public void onStateChanged() {
            refreshCards();
        }
    };

    private final Settings2.NoOpListener vpnModeListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting id, boolean val) {
            // Only three settings affect the cards: the direct-mode flag for a bearer this mode
            // includes, and the disconnected-by-user flag. For example, a mode whose
            // includesWifi() is false ignores VPN_DIRECT_MODE_ON_WIFI changes.
            if ((timelineMode.includesMobile() && id == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)
                    || (timelineMode.includesWifi() && id == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI)
                    || id == Settings2.BooleanSetting.DISCONNECTED_BY_USER) {
                refreshCards();
            }
        }
    };

    public void refresh() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statsWatcher = new IconCache(getActivity(), 16);
        // Reads the mode that newInstance stored; missing arguments fall back to Mobile.
        timelineMode = TimelineDataMode.fromBundle(getArguments(), TimelineDataMode.Mobile);

        savingProvider = WebUsageManager.getInstance(getActivity());

        // onAttach runs before onCreate, so host is already known here. The host hears
        // onFragmentResumed at creation and onFragmentPaused in onDestroy.
        if (host != null) {
            host.onFragmentResumed(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before onResume's SHOW adds the listener, because createBgUsageCard,
        // shouldShowBgUsage and the background-usage listener all use it.
        usageMonitor = BackgroundUsageMonitor.getInstance(inflater.getContext());
        View rootView = inflater.inflate(R.layout.v6_fragment_menu, container, false);

        RecyclerView testView = (RecyclerView)rootView.findViewById(R.id.v6_recyclerview);
        // Two columns: each tile fills one, and the span lookup widens the card row to both.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        testView.setLayoutManager(manager);
        menuAdapter = new MenuAdapter();
        // items must be set before the adapter is attached, because getItemCount reads
        // items.size().
        menuAdapter.items = timelineMode == TimelineDataMode.Mobile ? MOBILE_MENU_ORDER : WIFI_MENU_ORDER;
        testView.setAdapter(menuAdapter);
        // The lookup comes from the adapter because the first row's span depends on whether cards
        // is empty.
        manager.setSpanSizeLookup(menuAdapter.getSpanSizeLookup());

        int spacing = getResources().getDimensionPixelOffset(R.dimen.v6_card_menu_space);
        testView.addItemDecoration(new SpacingDecoration(spacing));

        // Every scroll re-checks which card the dimmer should highlight.
        testView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recycler, int dx, int dy) {
                super.onScrolled(recycler, dx, dy);
                onCardsScrolled();
            }
        });

        // A new subscription for each view, released again in onDestroyView.
        subscribeSavingUsage();

        // The traffic listeners and the EventBus registration last as long as the view, unlike the
        // listeners in dispatchVisibility, which follow resume and pause.
        registerTrafficListeners();
        EventBus.register(this);

        return rootView;
    }

    private void registerTrafficListeners() {
        // Uses the slot list SimManager reports; unregisterTrafficListeners walks the same list to
        // remove the listener.
        for (int slot : SimManager.getInstance().getSlots()) {
            TrafficManager.getInstance().addListener(slot, trafficPackageListener);
        }
    }

    private void unregisterTrafficListeners() {
        for (int slot : SimManager.getInstance().getSlots()) {
            TrafficManager.getInstance().removeListener(slot, trafficPackageListener);
        }
    }

    public void onEventMainThread(SimSlotInfo slotInfo) {
        // Rebinds the tiles when a SimSlotInfo event arrives, so the package usage tile is read
        // again for whichever slot is now active.
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity is not a Host, host stays null; the exception is printed, not rethrown.
        try {
            host = (Host)activity;
        } catch (ClassCastException e) {
            assert (false);
            e.printStackTrace();
        }

        // Looked up in the activity's layout and nulled in onDetach, which runs after
        // onDestroyView has called hideDimmer.
        dimmer = (Dimmer)activity.findViewById(R.id.v2_dimmer);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        dimmer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listeners added on resume are removed before the saving subscription is disabled.
        dispatchVisibility(VisibilityContract.VisibilityAction.HIDE);

        pauseSavingUsage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // SHOW adds the listeners and refreshes both cards and tiles at once, which picks up
        // changes that happened while paused.
        dispatchVisibility(VisibilityContract.VisibilityAction.SHOW);

        resumeSavingUsage();
    }

    @Override
    public void onDestroyView() {
        // REMOVE only reaches the adapter, since HIDE in onPause has already removed the manager
        // listeners.
        dispatchVisibility(VisibilityContract.VisibilityAction.REMOVE);
        // Card views are dropped first; then the dimmer is cleared and the traffic and EventBus
        // registrations made in onCreateView are undone.
        clearCards();

        hideDimmer();

        unregisterTrafficListeners();

        EventBus.unregister(this);
        super.onDestroyView();

        // Releases the subscription made in onCreateView; a later onCreateView creates a new one.
        releaseSavingUsage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (host != null) {
            host.onFragmentPaused(this);
        }

        if (statsWatcher != null) {
            statsWatcher.release();
            statsWatcher = null;
        }

        // The flag makes this do nothing if onPause has already unregistered.
        unregisterBgUsageListener();
    }

    /**
     * Single switch point for resume and pause: SHOW adds every listener that affects the cards or
     * tiles and then refreshes both, and HIDE removes the same set. The add and remove calls must
     * stay paired.
     */
    private void dispatchVisibility(VisibilityContract.VisibilityAction visibleEvent) {
        if (menuAdapter != null) {
            menuAdapter.onVisibilityEvent(visibleEvent);
        }

        // getActivity() is used for every manager lookup here, and all three lifecycle callers run
        // while the fragment is attached.
        FragmentActivity activity = getActivity();
        VpnStateManager vpnMgr = VpnStateManager.getInstance(activity);
        TetheringManager tether = TetheringManager.getInstance(activity);
        NetworkStateMonitor netMon = NetworkStateMonitor.getInstance(activity);
        Settings2 settings = Settings2.getInstance(activity);

        switch (visibleEvent) {
            case SHOW:
                vpnMgr.addStateListener(vpnStateListener);
                vpnMgr.addStartCallback(vpnChangeListener);
                tether.addListener(tetheringListener);
                ThirdPartyVpnManager.getInstance().addListener(thirdPartyVpnListener);
                netMon.addListener(webListener);
                settings.addListener(vpnModeListener);
                registerBgUsageListener();
                // The refresh comes after the listeners are in place, so no change between
                // registering and refreshing is lost.
                refreshCards();

                AdBlockManager.getInstance().addBlockCountListener(adBlockListener);
                AdBlockManager.getInstance().addFilterListener(adBlockRefreshListener);
                MeterManager.getInstance().getWifiProtectMeter().addListener(protectMeterListener);

                ConnectivityMonitor.getInstance(getActivity()).addListener(connectivityListener);
                ApplicationManager.getInstance(getActivity()).addNetworkListener(appChangeListener);
                refreshMenu();
                break;
            case HIDE:
                settings.removeListener(vpnModeListener);
                ThirdPartyVpnManager.getInstance().removeListener(thirdPartyVpnListener);
                netMon.removeListener(webListener);
                tether.removeListener(tetheringListener);
                vpnMgr.removeStartCallback(vpnChangeListener);

                vpnMgr.removeStateListener(vpnStateListener);
                unregisterBgUsageListener();

                AdBlockManager.getInstance().removeBlockCountListener(adBlockListener);
                AdBlockManager.getInstance().removeFilterListener(adBlockRefreshListener);
                MeterManager.getInstance().getWifiProtectMeter().removeListener(protectMeterListener);

                ConnectivityMonitor.getInstance(getActivity()).removeListener(connectivityListener);
                ApplicationManager.getInstance(getActivity()).removeNetworkListener(appChangeListener);

            default:
                break;
        }
    }

    private void subscribeSavingUsage(){
        // Covers the current month, and the filter limits traffic to this mode's bearers; each
        // change notification just rebinds the tiles.
        TimeRange timeRange = TimeRange.thisMonth();
        savingSubscription = savingProvider.fetchWeeklyStats(timeRange,
            WebMonitors.TrafficFilter.forBearers(timelineMode.getCarriers()),
            new WebMonitors.Notifier() {
                @Override
                public void onMonitorChanged(WebMonitors.Monitor monitor) {
                    refreshMenu();
                }
            }
        );
    }

    private void refreshMenu(){
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private String savingUsageText() {
        WebMonitors.TrafficTotals totals = savingSubscription.getTotals();
        // savingTotal is received bytes including overhead; total is whatever ignoreSmallTraffic
        // returns for these totals.
        long savingTotal = totals.getRxWithOverhead();
        long total = DataSizeFormatter.ignoreSmallTraffic(totals);

        // In byte mode the totals are formatted directly. Otherwise a positive total is formatted
        // with a second argument of savingTotal capped at 1048576 but never below total. For
        // example, savingTotal 5,000,000 and total 3,000,000 give min 1,048,576, then max
        // 3,000,000. With total 0 the second argument is the capped savingTotal, or 1048576 itself
        // when savingTotal is also 0.
        return getString(R.string.v6_menu_content_saving_usage, new Object[]{
            unitMode.isBytes() ?
                DataSizeFormatter.formatTraffic(totals) : total > 0 ?
                DataSizeFormatter.formatBytes(total, Math.max(Math.min(savingTotal, 1048576L), total)) :
                savingTotal > 0 ?
                    DataSizeFormatter.formatBytesMaxDigits(0, Math.min(savingTotal, 1048576L), 1) : DataSizeFormatter.formatBytesMaxDigits(0, 1048576L, 1)
        });
    }

    /**
     * Filled from the card content resource on first use and reused on every later bind.
     */
    private String cachedAdBlockText;

    private String adBlockText() {
        String description;
        // When ad blocking is disabled, a fixed text replaces the count.
        if (!AdBlockManager.getInstance().isEnabled()) {
            description = getString(R.string.v6_menu_content_ad_block_disable);
        } else {
            if (TextUtils.isEmpty(cachedAdBlockText)) {
                cachedAdBlockText = getActivity().getResources().getString(R.string.v2_adblock_card_content);
            }
            // The literal %1$s placeholder is replaced with today's block count; for example, 12
            // blocks turn %1$s into 12.
            SpannableStringBuilder builder = new SpannableStringBuilder(cachedAdBlockText);
            int blocked = AdBlockManager.getInstance().getTodayBlockCount();
            StringUtils.replaceSpan(builder, "%1$s", String.valueOf(blocked), null);
            description = builder.toString();
        }
        return description;
    }

    private void pauseSavingUsage() {
        // Stops updates without releasing the subscription; resumeSavingUsage turns them back on.
        savingSubscription.setEnabled(false);
    }

    private void resumeSavingUsage() {
        savingSubscription.setEnabled(true);
    }

    private void releaseSavingUsage() {
        savingSubscription.release();
        savingSubscription = null;
    }

    private void onMenuItemClick(int item) {
        GotoFunctionEvent.GotoFeature gotoFeature;
        // Each tile id opens its feature and records a home-page event naming that feature. Ids 0
        // and 1 open the same detail screen, with arguments 0 and 2. Unknown ids do nothing.
        switch (item) {
            case 0:
                SavingDetailActivity.start(getActivity(), 0);
                gotoFeature = GotoFunctionEvent.GotoFeature.timeline;
                reportHomeStat(gotoFeature);
                break;
            case 1:
                SavingDetailActivity.start(getActivity(), 2);
                gotoFeature = GotoFunctionEvent.GotoFeature.timeline;
                reportHomeStat(gotoFeature);
                break;
            case 2:
                AdBlockActivity.start(getActivity());
                gotoFeature = GotoFunctionEvent.GotoFeature.ad_block;
                reportHomeStat(gotoFeature);
                break;
            case 3:
                DrarinoPackageQueryActivity.start(getActivity());
                gotoFeature = GotoFunctionEvent.GotoFeature.traffic_query;
                reportHomeStat(gotoFeature);
                break;
            case 4:
                SellMainActivity.start(getActivity());
                gotoFeature = GotoFunctionEvent.GotoFeature.traffic_recharge;
                reportHomeStat(gotoFeature);
                break;
            case 5:
                ProtectWifiActivity.startProtectWifiWithoutBoost(getActivity());
                gotoFeature = GotoFunctionEvent.GotoFeature.wifi_protect;
                reportHomeStat(gotoFeature);
                break;
            case 6:
                BlockAppsActivity.start(getActivity(), 1);
                gotoFeature = GotoFunctionEvent.GotoFeature.app_management;
                reportHomeStat(gotoFeature);
                break;
            default:
        }
    }

    private void reportHomeStat(GotoFunctionEvent.GotoFeature gotoFeature) {
        // Every tile tap is recorded as coming from the home page.
        DrarinoStatsReporter.getInstance().recordEvent(
                new GotoFunctionEvent(gotoFeature, GotoFunctionEvent.GotoWhere.home_page));
    }

    private void updateDimmer() {
        Settings2 settings = Settings2.getInstance(getActivity());
        // With highlighting off, the only work is hiding the dimmer if it is active.
        if (!settings.highlightEnabled.getValue()) {
            if (dimmerActive) {
                hideDimmer();
            }
        } else {
            // Highlighting applies only while the connect card exists. Since cards holds at most
            // one view, cards.get(0) is that card.
            dimmerActive = false;
            if (findCard(CardType.CONNECT_TO_CLOUD) != null) {
                dimmerActive = true;
            }

            if (dimmerActive) {
                showDimmer();
                dimmer.addView((View)cards.get(0));
            } else {
                // With no connect card, the dimmer is hidden and highlighting is switched off in
                // settings, so later refreshes do not show it again.
                dismissConnectHint();
            }
        }
    }

    private void showDimmer() {
        dimmer.show();
        // Touching outside the highlighted card ends the hint the same way as scrolling it away.
        dimmer.setListener(new Dimmer.OnOutsideTouchListener() {
            @Override
            public void onOutsideTouch() {
                dismissConnectHint();
            }
        });
    }

    private void dismissConnectHint() {
        hideDimmer();
        // Persisting highlightEnabled as false is what keeps updateDimmer from showing the dimmer
        // again.
        Settings2.getInstance(getActivity()).highlightEnabled.setValue(false);
    }

    private void hideDimmer() {
        // Clears the highlighted views and the outside-touch listener and resets dimmerActive.
        // onDestroyView also calls this, before onDetach nulls the dimmer.
        dimmer.clearViews();
        dimmer.hide();
        dimmer.setListener(null);
        dimmerActive = false;
    }

    private void onCardsScrolled() {
        boolean foundCard = false;
        if (dimmerActive) {
            // Walks the cards from last to first, looking for the one the dimmer currently holds.
            for (int i = cards.size() - 1; i >= 0; i--) {
                View card = (View)cards.get(i);
                if (dimmer.containsView(card)) {
                    foundCard = true;
                    int height = card.getHeight();
                    // A card counts as scrolled away when more than half of it is above the top;
                    // for example, height 200 and top -101 pass because -101 < -100. The highlight
                    // then moves to the next card, or, when there is no next card, the hint is
                    // dismissed.
                    if (height > 0 && card.getTop() < -(height / 2)) {
                        int nextIndex = i + 1;
                        if (nextIndex < cards.size()) {
                            dimmer.removeView(card);
                            dimmer.addView((View)cards.get(nextIndex));
                        } else {
                            foundCard = false;
                        }
                    }
                    break;
                }
                // If the first card is reached without finding a highlighted one, card 0 is
                // highlighted again.
                if (i == 0) {
                    dimmer.addView((View)cards.get(0));
                    foundCard = true;
                }
            }
        }
        // foundCard also stays false when the dimmer was inactive or cards is empty, so any such
        // scroll turns the hint off.
        if (!foundCard) {
            dismissConnectHint();
        }
    }

    private boolean hasValidVpnConfig() {
        VpnConfig.UpgradeCard c = VpnConfigManager.getInstance().getConfig().upgradeCard;
        // The upgrade card needs an enabled config, a non-empty title and message, and a newer
        // version reported by UpdateManager.
        return c.enabled
                && !TextUtils.isEmpty(c.message)
                && !TextUtils.isEmpty(c.title)
                && UpdateManager.getInstance().hasNewVersion();
    }

    private void refreshCards() {
        List newTypes = new ArrayList();

        // Add a notification card as needed.
        // Checks conditions in priority order, and displays only one card.
        if (BoostApplication.isNativeLoaded() && VpnStateManager.getInstance(getActivity()).isNetworkAllowed()
                && UiUtils.shouldShowTimelineHeader(getActivity(), timelineMode)) {

            // Outer gate: native code loaded, network allowed and the timeline header shown for
            // this mode. If any of these fails, newTypes stays empty and the current card is
            // removed. The connect card wins when the user disconnected, VPN use is not allowed,
            // or consent is still needed.
            if (!isDismissed(CardType.CONNECT_TO_CLOUD)
                    && (AppSettings.isDisconnectedByUser(getActivity())
                    || !VpnStateManager.isAllowed()
                    || VpnUtils.needsVpnConsent(getActivity()))) {
                newTypes.add(CardType.CONNECT_TO_CLOUD);
            } else if (!isDismissed(CardType.TETHERING_ACTIVE)
                    && TetheringManager.getInstance(getActivity()).isTetheringEnabled()) {
                newTypes.add(CardType.TETHERING_ACTIVE);
            } else if (!isDismissed(CardType.THIRD_PARTY_VPN_ACTIVE)
                    && ThirdPartyVpnManager.getInstance().isVpnActive()) {
                newTypes.add(CardType.THIRD_PARTY_VPN_ACTIVE);
            } else if (!isDismissed(CardType.BG_DATA_RESTRICTED)
                    && NetworkStateMonitor.getInstance(getActivity()).isBlockedNow()) {
                newTypes.add(CardType.BG_DATA_RESTRICTED);
            } else if (hasValidVpnConfig()) {
                newTypes.add(CardType.NEW_OPERA_MAX);
            } else if (!isDismissed(CardType.BG_DATA_USAGE)
                    && shouldShowBgUsage()) {
                newTypes.add(CardType.BG_DATA_USAGE);
            }
        }

        // Make it so...
        if (!newTypes.equals(currentCardTypes())) {
            // Views are rebuilt only when the wanted type list differs from the tags of the
            // current views, so an unchanged card keeps its existing view.
            clearCards();
            Iterator iterator = newTypes.iterator();
            while (iterator.hasNext()) {
                CardType cardType = (CardType)iterator.next();
                View card = createCard(cardType);
                addCard(card);
            }
        }

        // Runs even when nothing changed, so the dimmer follows both the highlight setting and
        // whether the connect card is present.
        updateDimmer();
    }

    List currentCardTypes() {
        // Returns the tags createCard set, in list order, to compare with the wanted list.
        List tags = new ArrayList();
        Iterator iterator = cards.iterator();
        while (iterator.hasNext()) {
            View card = (View)iterator.next();
            tags.add((CardType)card.getTag());
        }
        return tags;
    }

    private View findCard(CardType cardType) {
        View card = null;
        Iterator iterator = cards.iterator();
        while (iterator.hasNext()) {
            View c = (View)iterator.next();
            // Comparing by identity works because the tags are enum constants; the method returns
            // null when no card has the type.
            if (c.getTag() == cardType) {
                card = c;
                break;
            }
        }
        return card;
    }

    private void addCard(final View card) {
        // Every change to cards is followed by notifyDataSetChanged, because both the item count
        // and the first row's view type depend on whether cards is empty.
        cards.add(card);
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void clearCards() {
        // Removes the entries one at a time through the iterator, then notifies once.
        Iterator iterator = cards.iterator();
        while (iterator.hasNext()) {
            final View card = (View)iterator.next();
            iterator.remove();
        }
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private boolean removeCard(View card) {
        boolean removed = false;
        // Returns false, and skips the notify, when the view was not in the list.
        if (cards.remove(card)) {
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
            removed = true;
        }
        return removed;
    }


    private void dismissCard(View card) {
        // A type is recorded as dismissed only if its card was actually removed; from then on
        // refreshCards skips that type.
        if (removeCard(card)) {
            CardType cardType = (CardType)card.getTag();
            if (cardType != null) {
                dismissedCards.add(cardType);
            }
        }
    }

    private boolean isDismissed(CardType cardType) {
        return cardType != null && dismissedCards.contains(cardType);
    }

    private View createCard(CardType cardType) {
        View card = null;
        switch (cardType) {
            case CONNECT_TO_CLOUD:
                card = createDisconnectedCard();
                break;
            case TETHERING_ACTIVE:
                card = createTetheringCard();
                break;
            case THIRD_PARTY_VPN_ACTIVE:
                card = createThirdPartyVpnCard();
                break;
            case BG_DATA_RESTRICTED:
                card = createBgDataRestrictedCard();
                break;
            case NEW_OPERA_MAX:
                card = createNewOperaMaxCard();
                break;
            case BG_DATA_USAGE:
                card = createBgUsageCard(getActivity());
                break;
        }
        // currentCardTypes and findCard both rely on this tag.
        card.setTag(cardType);
        // Added after the create method has run, so createBgUsageCard can still tell whether
        // BG_DATA_USAGE was created before.
        shownCards.add(cardType);
        return card;
    }

    /**
     * One shared instance serves as the connect action of the disconnected card.
     */
    private View.OnClickListener connectClickListener = new MenuClickListener();

    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The activity is cast to MainActivity, so this listener requires the fragment to be
            // hosted by one.
            MainActivity activity = (MainActivity)getActivity();

            assert activity != null;
            if (activity != null) {
                // Allows all VPN use and clears the user-disconnected flag before connecting. With
                // auto boost on, the activity enables the VPN directly; otherwise a permission
                // request is made only if the activity allows the prompt.
                VpnStateManager.allowAll();
                AppSettings.setDisconnectedByUser(view.getContext(), false);
                if (UserSettings.getInstance().isAutoBoost()) {
                    activity.enableVpnFromHome();
                } else if (activity.isVpnPromptAllowed()) {
                    try {
                        activity.requestPermission(getMode());
                    } catch (VpnUtils.PermissionException e) {
                        // A PermissionException is reported as a failed authorization, and the
                        // restart-phone dialog is shown.
                        activity.onAuthorizationDone(false);
                        DialogRestartPhone.launch(getActivity());
                    }
                }
            }
        }

        protected TimelineDataMode getMode() {
            return null;
        }
    }

    private View createDisconnectedCard() {
        // Inflated without a parent, because the adapter later adds it to the card row.
        final View cardView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_notification_card_disconnected, null, false);

        DisconnectedCard disconnectedCard = (DisconnectedCard)cardView.findViewById(R.id.v2_disconnected_card);
        disconnectedCard.setMessage(R.string.v2_timeline_widget_disconnected_message);
        // The hide button dismisses this card, so refreshCards skips CONNECT_TO_CLOUD from then
        // on.
        disconnectedCard.setOnHideClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCard(cardView);
            }
        });
        disconnectedCard.setOnConnectClickListener(connectClickListener);
        disconnectedCard.updatePrimaryColor(timelineMode);
        return cardView;
    }

    private View createTetheringCard() {
        // Reuses the disconnected-card layout with a tethering message; its connect button opens
        // the disable-tethering dialog.
        final View cardView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_notification_card_disconnected, null, false);

        DisconnectedCard disconnectedCard = (DisconnectedCard)cardView.findViewById(R.id.v2_disconnected_card);
        disconnectedCard.setMessage(R.string.v2_tethering_message);
        disconnectedCard.setOnHideClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCard(cardView);
            }
        });
        disconnectedCard.setOnConnectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DialogDisableTethering.launch(view.getContext());
            }
        });
        disconnectedCard.updatePrimaryColor(timelineMode);
        return cardView;
    }

    private View createThirdPartyVpnCard() {
        // Same layout with the connect button hidden, so the only action is hiding the card.
        final View cardView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_notification_card_disconnected, null, false);

        DisconnectedCard disconnectedCard = (DisconnectedCard)cardView.findViewById(R.id.v2_disconnected_card);
        disconnectedCard.setMessage(R.string.v2_third_party_vpn_activated_message);
        disconnectedCard.setOnHideClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCard(cardView);
            }
        });
        disconnectedCard.hideConnectButton();
        disconnectedCard.updatePrimaryColor(timelineMode);
        return cardView;
    }

    private View createBgDataRestrictedCard() {
        // Same layout; its connect button opens the dialog for enabling background data.
        final View cardView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_notification_card_disconnected, null, false);

        DisconnectedCard disconnectedCard = (DisconnectedCard)cardView.findViewById(R.id.v2_disconnected_card);
        disconnectedCard.setMessage(R.string.v2_bd_status_message);
        disconnectedCard.setOnHideClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCard(cardView);
            }
        });
        disconnectedCard.setOnConnectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogEnableBgData.launch(getActivity());
            }
        });
        disconnectedCard.updatePrimaryColor(timelineMode);
        return cardView;
    }

    private View createNewOperaMaxCard() {
        // A plain layout with no hide handler, which matches the missing dismissed check for this
        // type.
        return LayoutInflater.from(getActivity()).inflate(R.layout.v2_widget_new_max, null, false);
    }

    private boolean shouldShowBgUsage() {
        long lastShown = getBgUsageLastShown();
        // Three conditions must all hold: the card was never shown (-1) or the interval has passed
        // since it was, it has been ignored fewer than three times, and there are at least two
        // usage entries. For example, outside debug mode a card ignored 23 hours ago stays hidden,
        // because 23 hours is under the 24-hour interval.
        return (lastShown == -1 || System.currentTimeMillis() - lastShown >= getBgUsageInterval())
                && getBgUsageDismissCount() < 3
                && usageMonitor.getUsage(timelineMode).size() >= 2;
    }

    private View createBgUsageCard(Context context) {
        View cardView = LayoutInflater.from(context).inflate(R.layout.v2_card_bg_usage_alert, null, false);

        BgUsageAlertCard bgUsageAlertCard = (BgUsageAlertCard)cardView.findViewById(R.id.v2_bg_usage_card);
        bgUsageAlertCard.updateAppearance(timelineMode);
        bgUsageAlertCard.setPrimaryButtonText(getResources().getString(R.string.v2_label_manage));
        bgUsageAlertCard.setSecondaryButtonText(getResources().getString(R.string.v2_ok_got_it));

        BackgroundUsageMonitor backgroundUsageMonitor = usageMonitor;
        // The top five entries build the summary; the shown statistic is logged only the first
        // time this fragment instance creates the card.
        List blocks = BackgroundUsageMonitor.AlertMessages.topN(backgroundUsageMonitor.getUsage(timelineMode), 5);
        bindBgUsageCard(bgUsageAlertCard, blocks);
        if (!shownCards.contains(CardType.BG_DATA_USAGE)) {
            StatisticsTracker.logUiActionWithDimension(getActivity(),
                    StatisticsTracker.EventName.TIMELINE_DATA_ALERT_CARD_SHOWN,
                    StatisticsTracker.DimensionKey.MODE,
                    timelineMode.toString());
        }

        return cardView;
    }

    private boolean bindBgUsageCard(BgUsageAlertCard card, final List blocks) {
        // Sets the summary and a fresh action listener. It serves both new cards and
        // bgUsageListener's in-place updates, and it always returns true.
        CharSequence charSequence = BackgroundUsageMonitor.AlertMessages.buildSummary(getActivity(), blocks, timelineMode, true);
        card.setStyledMessage(charSequence);
        card.setOnCardActionListener(new BgUsageAlertCard.OnCardActionListener() {
            @Override
            public void onIgnore() {
                // Ignoring raises the ignore count and stamps the time, so the card waits an
                // interval before showing again and stops appearing after three ignores.
                incrementBgUsageDismissCount();
                setBgUsageLastShown(System.currentTimeMillis());
                dismissBgUsageCard();
                StatisticsTracker.logUiAction(getActivity(),
                        StatisticsTracker.EventName.TIMELINE_DATA_ALERT_CARD_IGNORED);
            }

            @Override
            public void onBlock() {
                // The block dialog opens only when showOrNotify returns false; its result comes
                // back through onActivityResult under BG_USAGE_ALERT_REQUEST_CODE.
                if (!UsageAccessDialog.showOrNotify((Context) getActivity(),
                        UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
                    BadAppsToBlockDialog.show(HomeMenuFragment.this.getActivity(), HomeMenuFragment.this,
                            BG_USAGE_ALERT_REQUEST_CODE, blocks.size(), timelineMode);
                    StatisticsTracker.logUiAction(getActivity(),
                            StatisticsTracker.EventName.TIMELINE_DATA_ALERT_CARD_CLICKED);
                }
            }
        });
        return true;
    }

    private void incrementBgUsageDismissCount() {
        // Reads the stored counter, adds one and writes it back; for example, 2 becomes 3, after
        // which shouldShowBgUsage returns false.
        long ignoredTimes = getBgUsageDismissCount();
        ++ignoredTimes;
        Settings2 settings = Settings2.getInstance(getActivity());
        settings.dailyIgnoredBgUsageTimes.setValue(ignoredTimes);
    }

    private long getBgUsageDismissCount() {
        return Settings2.getInstance(getActivity()).dailyIgnoredBgUsageTimes.getValue();
    }

    private long getBgUsageInterval() {
        Context activity = getActivity();
        // 120,000 ms (2 × 60 × 1000) when the debug setting is on, otherwise 86,400,000 ms (24 ×
        // 60 × 60 × 1000). A null activity also gets the long interval.
        return activity != null && Settings2.getInstance(activity).bgUsageAlertsDebug.get() ? 2 * 60 * 1000L : 24L * 60 * 60 * 1000L;
    }

    private long getBgUsageLastShown() {
        // shouldShowBgUsage treats a stored -1 as never shown.
        return Settings2.getInstance(getActivity()).dailyBackgroundAlertUsed.getValue();
    }

    private void setBgUsageLastShown(long msec) {
        Settings2.getInstance(getActivity()).dailyBackgroundAlertUsed.setValue(msec);
    }

    private void dismissBgUsageCard() {
        // Removes the card without adding it to dismissedCards, unlike the hide-button path, so it
        // may return once shouldShowBgUsage allows it.
        View card = findCard(CardType.BG_DATA_USAGE);
        if (card != null) {
            removeCard(card);
        }
    }

    private void registerBgUsageListener() {
        // The flag keeps the listener from being added twice across repeated SHOW events.
        if (!usageMonitorRegistered) {
            usageMonitor.addListener(bgUsageListener);
            usageMonitorRegistered = true;
        }
    }

    private void unregisterBgUsageListener() {
        if (usageMonitorRegistered) {
            usageMonitor.removeListener(bgUsageListener);
            usageMonitorRegistered = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BG_USAGE_ALERT_REQUEST_CODE) {
            // -1 is Activity.RESULT_OK; any other result leaves the card and timestamps as they
            // are.
            if (resultCode == -1) {
                onBlockAppsResult();

                // The chosen app ids go to BlockAppsActivity after a 500 ms delay on the main
                // handler; an empty or missing array opens nothing.
                final int[] badApps = data.getIntArrayExtra("EXTRA_BAD_APPS_TO_BLOCK");
                if (badApps != null && badApps.length > 0) {
                    MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = new Bundle();
                            args.putIntArray("com.opera.max.ui.v2.BlockAppsFragment.BlockBackgroundFragment.anim.apps", badApps);
                            BlockAppsActivity.start(HomeMenuFragment.this.getActivity(), 3, args);
                        }
                    }, 500);
                }
            }
        }
    }

    private void onBlockAppsResult() {
        // Removes the alert card and stamps the time, so the waiting interval starts again.
        dismissBgUsageCard();
        setBgUsageLastShown(System.currentTimeMillis());
    }

    private String packageUsageText() {
        PackageTracker packageTracker = TrafficManager.getInstance().getQuery(SimManager.getInstance().getActiveSlot());
        String text = "";
        // Three outcomes: not yet queried; query failed, meaning no result or no limit on the SUM
        // item; or the remaining amount.
        if (packageTracker.hasAnyUsage()) {
            QueryResult queryResult = packageTracker.getUsage();
            if (queryResult != null) {
                QueryResult.QuotaItem quotaItem = queryResult.getItem(QueryResult.ItemType.SUM);
                if (quotaItem.hasLimit()) {
                    // left is multiplied by 1024 before formatting. A negative left selects the
                    // over-limit string with its absolute value; for example, -2048 formats
                    // 2,097,152.
                    text = quotaItem.left >= 0 ? getString(R.string.v6_menu_content_usage_result_normal, DataSizeFormatter.formatBytesMax(quotaItem.left * 1024L, 1048576L)) : getString(R.string.v6_menu_content_usage_result_overranging, DataSizeFormatter.formatBytesMax(Math.abs(quotaItem.left) * 1024L, 1048576L));
                } else {
                    text = getString(R.string.drarino_package_query_failed);
                }
            } else {
                text = getString(R.string.drarino_package_query_failed);
            }
        } else {
            text = getString(R.string.drarino_package_query_not_queried);
        }
        return text;
    }

    private String rechargeText() {
        return getString(R.string.v6_menu_content_recharge);
    }

    private String protectWifiText() {
        String desc = "";
        ProtectMeter meter = MeterManager.getInstance().getWifiProtectMeter();
        ProtectMeter.State status = meter.getState();
        // The three unprotected states share one text, and PROTECTED shows the summed totals of
        // the meter's items. Any other state leaves the empty string.
        switch (status) {
            case OFFLINE:
            case PUBLIC_UNPROTECTED:
            case SECURE_UNPROTECTED:
                desc = getString(R.string.v6_menu_content_protect_wifi_disable);
                break;
            case PROTECTED:
                desc = getString(R.string.v6_menu_content_protect_wifi_usage, DataSizeFormatter.formatBytesMaxDigits(WebMonitors.sumTotal(meter.getItems()), 1048576L, -1));
                break;
        }
        return desc;
    }

    private String blockAppsText() {
        int appNum = 0;
        // While usage access permission is still required, the count is shown as 0 instead of
        // being read.
        if (!UsageAccess.getInstance().isPermissionRequired()) {
            appNum = getManagedAppCount();
        }
        return getString(R.string.v6_menu_content_block_apps_usage, appNum);
    }

    private int getManagedAppCount() {
        return ApplicationManager.getInstance().getBlockingEntries().size();
    }

    /**
     * Adapter over an optional card row (view type 0, at position 0) followed by one tile (view
     * type 1) for each entry in items.
     */
    private class MenuAdapter extends RecyclerView.Adapter implements VisibilityContract{
        List items;

        /**
         * Read once when the adapter is built in onCreateView, while resources are available.
         */
        private int cornerRadius = getResources().getDimensionPixelOffset(R.dimen.v6_card_menu_background_conner);

        private MenuAdapter.MenuSpanSizeLookup spanSizeLookup = new MenuSpanSizeLookup();

        public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
            return this.spanSizeLookup;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder localu = createMenuViewHolder(parent, viewType);
            return localu;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleMenuViewHolder((HomeMenuFragment.MenuViewHolder) holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMenuViewHolder((HomeMenuFragment.MenuViewHolder)holder, position);
        }

        public void onVisibilityEvent(VisibilityContract.VisibilityAction event) {
        }

        // The card row spans both columns; menu items take one column each.
        private class MenuSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
            private MenuSpanSizeLookup() {
            }

            @Override
            public int getSpanSize(int position) {
                int spanSize = 1;
                // Must match the rule in getItemViewType: position 0 is the card row only while
                // cards is non-empty.
                if (HomeMenuFragment.MenuAdapter.this.getCardCount() > 0 && position == 0) {
                    spanSize = 2;
                }
                return spanSize;
            }
        }

        public HomeMenuFragment.MenuViewHolder createMenuViewHolder(ViewGroup parent, int viewType){
            HomeMenuFragment.MenuViewHolder holder;
            // Type 0 gets an empty vertical LinearLayout, which bindMenuViewHolder fills with the
            // card views; type 1 gets a CardMenu tile.
            if (viewType == 0) {
                LinearLayout view = new LinearLayout(getActivity());
                view.setOrientation(LinearLayout.VERTICAL);
                holder = new HomeMenuFragment.MenuViewHolder(view);
            } else {
                final CardMenu view = CardMenu.newInstance(getActivity(), parent);
                holder = new HomeMenuFragment.MenuViewHolder(view);
                final HomeMenuFragment.MenuViewHolder clickHolder = holder;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // menuIndex is read at click time, so a recycled holder reports the tile
                        // it is bound to now; -1 ignores the click.
                        if (clickHolder.menuIndex >= 0) {
                            onMenuItemClick(clickHolder.menuIndex);
                        }
                    }
                });
            }

            return holder;
        }

        public void bindMenuViewHolder(HomeMenuFragment.MenuViewHolder holder, int position) {
            CardMenu view;
            if (holder.getItemViewType() == 0) {
                addCardsTo((LinearLayout) holder.itemView);
                // The card row gets menuIndex -1, so it never triggers a tile action.
                holder.menuIndex = -1;
            } else {
                // Subtracting the card count maps adapter positions onto items; for example, with
                // a card present, position 3 reads items.get(2).
                int menuItem = (Integer) items.get(position - getCardCount());
                view = (CardMenu) holder.itemView;
                bindMenuItem(view, menuItem);
                holder.menuIndex = menuItem;
            }
        }

        public void recycleMenuViewHolder(HomeMenuFragment.MenuViewHolder holder) {
            // Detaches the card views from this row, since an Android View can have only one
            // parent and they may be added to another row later.
            if (holder.getItemViewType() == 0) {
                ((LinearLayout) holder.itemView).removeAllViews();
            }
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            // Adds at most one extra row, since getCardCount is 0 or 1; mobile mode with a card
            // gives 1 + 6 = 7.
            return getCardCount() + this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = 1;
            if (getCardCount() > 0 && position == 0) {
                viewType = 0;
            }
            return viewType;
        }

        private void bindMenuItem(CardMenu view, int item) {
            Drawable icon = null;
            String title = null;
            Drawable background = null;
            String description = null;

            // Each id picks an icon, title, colour and description. The descriptions are computed
            // again on every bind, which is why the listeners refresh tiles through
            // notifyDataSetChanged. Unknown ids return without touching the view.
            switch (item) {
                case 0:
                    icon = ViewUtils.getDrawable(getResources(), R.drawable.v6_ic_saving);
                    title = getString(R.string.v6_menu_mobile_saving);
                    int green = ViewUtils.getColor2(getActivity(), R.color.v6_card_menu_green);
                    background = createGradientDrawable(green, cornerRadius);
                    description = savingUsageText();
                    break;
                case 1:
                    icon = ViewUtils.getDrawable(getResources(), R.drawable.v6_ic_saving);
                    title = getString(R.string.v6_menu_wifi_saving);
                    int green2 = ViewUtils.getColor2(getActivity(), R.color.v6_card_menu_green);
                    background = createGradientDrawable(green2, cornerRadius);
                    description = savingUsageText();
                    break;
                case 2:
                    icon = ViewUtils.getDrawable(getResources(), R.drawable.v6_ic_ad_block);
                    title = getString(R.string.v6_menu_ad_block);
                    int orange = ViewUtils.getColor2(getActivity(), R.color.v6_card_menu_orange);
                    background = createGradientDrawable(orange, cornerRadius);
                    description = adBlockText();
                    break;
                case 3:
                    icon = ViewUtils.getDrawable(getResources(), R.drawable.v6_ic_remainder_usage);
                    title = getString(R.string.v6_menu_remainder_usage);
                    int brightGreen = ViewUtils.getColor2(getActivity(), R.color.v6_card_menu_lightseagreen);
                    background = createGradientDrawable(brightGreen, cornerRadius);
                    description = packageUsageText();
                    break;
                case 4:
                    icon = ViewUtils.getDrawable(getResources(), R.drawable.v6_ic_recharge);
                    title = getString(R.string.v6_menu_recharge);
                    getString(R.string.v6_menu_content_recharge);
                    int blue = ViewUtils.getColor2(getActivity(), R.color.v6_card_menu_blue);
                    background = createGradientDrawable(blue, cornerRadius);
                    description = rechargeText();
                    break;
                case 5:
                    icon = ViewUtils.getDrawable(getResources(), R.drawable.v6_ic_protect_wifi);
                    title = getString(R.string.v6_menu_protect_wifi);
                    int orange2 = ViewUtils.getColor2(getActivity(), R.color.v6_card_menu_orange);
                    background = createGradientDrawable(orange2, cornerRadius);
                    description = protectWifiText();
                    break;
                case 6:
                    icon = ViewUtils.getDrawable(getResources(), R.drawable.v6_ic_block_apps);
                    title = getString(R.string.v6_menu_block_apps);
                    int lightseagreen = ViewUtils.getColor2(getActivity(), R.color.v6_card_menu_lightseagreen);
                    background = createGradientDrawable(lightseagreen, cornerRadius);
                    description = blockAppsText();
                    break;
                default:
                    return;
            }
            view.fillContent(icon, title, description, background);
        }

        private Drawable createGradientDrawable(int color, int radius) {
            // Builds a rounded solid-colour shape with the shared card overlay drawable layered on
            // top.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius((float)radius);
            drawable.setColor(color);
            return new LayerDrawable(new Drawable[]{drawable, ViewUtils.getDrawable(getResources(), R.drawable.v2_card_overlay)});
        }

        private int getCardCount() {
            // All cards share one row, so this is 0 or 1 whatever cards.size() is.
            return cards.isEmpty() ? 0 : 1;
        }

        private void addCardsTo(LinearLayout container) {
            Iterator iterator = cards.iterator();
            while (iterator.hasNext()) {
                View card = (View)iterator.next();
                container.addView(card);
            }
        }
    }

    private static class MenuViewHolder extends RecyclerView.ViewHolder {
        /**
         * Stays -1 until the holder is bound to a tile, so earlier clicks are ignored.
         */
        int menuIndex = -1;
        public MenuViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        int spacing;

        public SpacingDecoration(int spacing){
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Applies the same spacing on all four sides, so neighbouring tiles end up twice the
            // spacing apart and outer edges get it once.
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    public static Fragment newInstance(TimelineDataMode mode) {
        Fragment fragment = new HomeMenuFragment();
        // Stores the mode in the arguments so that onCreate can read it back, including when
        // Android recreates the fragment.
        Bundle args = mode.toBundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the hosting activity. onFragmentResumed is called from onCreate and
     * onFragmentPaused from onDestroy.
     */
    public static interface Host {
        void onFragmentResumed(HomeMenuFragment homeMenuFragment);

        void onFragmentPaused(HomeMenuFragment homeMenuFragment);

    }

}
