/*
 * Runs the app's home screen: a single-page tab activity with a side navigation drawer, a floating
 * action button, and a drawer header that mirrors the connection state. onCreate stops early and
 * opens a blocked-device screen when a manufacturer restriction or a retry block applies.
 * Otherwise it builds the drawer, applies the initial state and passes the launch intent to
 * handleIntent. handleIntent turns destination strings, numeric action codes and data URIs into
 * page changes, launched screens, a pendingRefresh flag or a pendingStartAction. onResume then
 * consumes these in a fixed priority chain in which the first prompt shown suppresses the rest.
 * Listeners on the connection blocker, settings, IPv6 and VPN state keep the button and header
 * current; the blocker and settings listeners are active only between onResume and onPause.
 */
package com.opera.max.ui.v2;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.PreinstallDiscovery;
import com.opera.max.ServerConfig;
import com.opera.max.ForegroundTracker;
import com.opera.max.core.UserSettings;
import com.opera.max.download.UpdateHandler;
import com.opera.max.statistics.BoostEvent;
import com.opera.max.statistics.GotoFunctionEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.custom.Toolbar;
import com.opera.max.ui.v2.dialogs.AdblockWarningDialog;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.pass.AppPassDetailActivity;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineStamps;
import com.opera.max.ui.v6.AdBlockActivity;
import com.opera.max.ui.v6.BaseTabActivity;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.ui.v6.CellularDataAlert;
import com.opera.max.ui.v6.FeedbackActivity;
import com.opera.max.ui.v6.HomeMenuFragment;
import com.opera.max.ui.v6.ProtectWifiActivity;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.ui.v6.lockscreen.LockScreenManager;
import com.opera.max.ui.v6.packagequery.DrarinoPackageQueryActivity;
import com.opera.max.ui.v6.trafficsell.SellMainActivity;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.util.AnalyticsHelper;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UriParams;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.ConnectionRetry;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.NetworkSettingsMonitor;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.TimelineWatcher;
import com.opera.max.web.UsageAccess;
import com.opera.max.web.VpnUtils;
import com.opera.max.web.VpnReminder;
import com.opera.max.web.VpnStateManager;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implements HomeMenuFragment.Host so the page fragment reports when it resumes and pauses; the
 * last resumed one is kept in tabFragment so onNewIntent can refresh it.
 */
public class MainActivity extends BaseTabActivity implements HomeMenuFragment.Host {

    /**
     * Deferred connect request, set by onCreate or handleIntent and consumed once in onResume.
     * AUTO shows the blocking dialog only when connections are blocked. VPN_APPROVAL_DIALOG opens
     * the approval dialog. VPN_APPROVAL_DIRECT requests the VPN permission at once.
     */
    enum StartAction {
        AUTO,
        VPN_APPROVAL_DIALOG,
        VPN_APPROVAL_DIRECT
    }

    private enum FabState {
        CONNECT,
        GO_TO_PASS_STORE,
        NUMERIC;
    }

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a
     * newer instance created before an older one is destroyed keeps its reference.
     */
    private static MainActivity activeInstance;

    /**
     * Page ids handed to the base class by getPageIds; 0 is the only id that createPage and
     * getPageTrackingInfo map to a fragment and an event.
     */
    private static final List tabIndices = Arrays.asList(
            0
    );

    /**
     * Elapsed-realtime stamp of the last pass refresh request. Because it is static, it survives
     * activity recreation and throttles across instances within the process. Zero means no request
     * has been made yet.
     */
    private static long lastRefreshTime;

    /**
     * Null means nothing is pending; onResume always clears it after its checks, even when an
     * earlier prompt kept it from acting.
     */
    private MainActivity.StartAction pendingStartAction;

    /**
     * Limits the restart prompt for a missing native library to one launch per activity instance.
     */
    private boolean restartDialogShown;
    /**
     * Set by the back-navigation destination; onResume re-applies the drawer lock mode from
     * atRootScreen and then clears it.
     */
    private boolean pendingDrawerUnlock;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * True on the home root. It becomes false after the back-navigation destination; the drawer is
     * then locked closed whenever it closes and unlocked only while it is open.
     */
    private boolean atRootScreen;

    // Main drawer items
    private View drawerRoot;
    private ScrollView drawerScrollView;
    private ImageView drawerHeaderImage;
    private TextView drawerHeaderMessage;
    private ImageView drawerDisconnectButton;
    /**
     * Last state drawn into the drawer header; updateHeader compares against it so the views are
     * rewritten only on a real change.
     */
    private ConnectionBlocker.ConnectionState connectionState;
    private Button adBlockButton;
    private Button protectWifiButton;
    private View blockedAppsEntry;
    private Button blockedAppsButton;

    private FloatingActionButton fab;
    /**
     * State the button currently shows; null means hidden or never set. applyInitialState also
     * uses it to decide whether the button must be shown or only updated.
     */
    private FloatingActionButton.FabState fabState;

    /**
     * Null while the page fragment is paused.
     */
    private HomeMenuFragment tabFragment;

    /**
     * False only until the first onResume completes; it gates the one-time savings prompt.
     */
    private boolean resumedOnce;

    /**
     * Set by handleIntent for refresh action codes. onResume starts a delayed boost when no prompt
     * took priority, and clears the flag either way.
     */
    private boolean pendingRefresh;

    /**
     * View id of a drawer entry tapped while the drawer was closing; 0 means none. It is acted on
     * in onDrawerClosed so the new screen opens after the close animation.
     */
    private int pendingDrawerItemId;

    /**
     * Reacts only to the two direct-mode switches by recomputing the button and checking for a
     * forced update. It is registered in onResume and removed in onPause, so changes made while
     * paused are covered by onResume's own calls instead.
     */
    private final Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean newValue) {
            if (setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE
                    || setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
                applyInitialState();
                ForceUpdateActivity.startIfRequired(MainActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activeInstance = this;

        // A pending run-silently flag is turned off once the UI opens, which restores normal
        // notifications.
        if (UserSettings.getInstance().isRunSilently()) {
            UserSettings.getInstance().setNotificationMode(UserSettings.NotificationMode.NORMAL);
            UserSettings.getInstance().putBoolean("RUN_SILENTLY", false);
        }

        LockScreenManager.getInstance().start();
        // Registers this activity under key 1 with the foreground tracker; onDestroy clears the
        // same key with null.
        ForegroundTracker.getInstance().setActivityKey(1, this);

        PreinstallDiscovery.disablePreinstallDiscovery(this);

        // An empty restriction allows any manufacturer; a non-empty one must match
        // Build.MANUFACTURER ignoring case. A mismatch or a blocked retry state finishes the
        // activity before the drawer, button or intent handling is set up.
        if ((!TextUtils.isEmpty(ServerConfig.MANUFACTURER_RESTRICTION)
                && !ServerConfig.MANUFACTURER_RESTRICTION.equalsIgnoreCase(Build.MANUFACTURER))
                || ConnectionRetry.getInstance().isBlocked()) {
            finish();
            DialogDeviceBlockedActivity.launch(this);
            return;
        }

        BoostApplication.getInstance().ensureStarted();

        AnalyticsHelper.init();

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.MAIN_SCREEN);

        CobrandingManager.init(this);

        Intent intent = getIntent();
        if (intent != null) {
            // Launched from history: ignore stale actions
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
                intent.removeExtra("com.opera.max.mad");
                intent.removeExtra("com.opera.max.global.extra.destination");
            }
            // Action code 4 marks a launch after reboot. The approval dialog is queued only if the
            // user hasn't opted out of it, and it takes the pending slot before handleIntent runs,
            // so intent-driven start actions that check for an empty slot leave it alone.
            boolean vpnApprovalShownOnReboot = (intent.getIntExtra("com.opera.max.mad", -1) == 4);
            if (vpnApprovalShownOnReboot && !Settings2.getInstance(this).dontShowVpnApprovalOnReboot.get()) {
                pendingStartAction = MainActivity.StartAction.VPN_APPROVAL_DIALOG;
            }
        }

        // Handle OEM branding setting
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(this);
        // With OEM branding that disables the first-run flow, the flow is marked as already shown,
        // and the next check then switches auto start on.
        if (preinstallHandler.isOemBrandingEnabled() && preinstallHandler.getOemFlags().disableFre) {
            AppSettings.getSettings().setBooleanSetting(
                    Settings2.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        }

        // Make sure auto start is on once the first run experience was shown
        if (AppSettings.isFirstRunExperienceShown(this)) {
            AppSettings.setAutoStart(this, true);
        }

        BoostUIService.startIfEnabled(this);

        VpnReminder.getInstance(this).reset();

        // Must run before applyInitialState and updateHeader, because updateHeader writes to the
        // drawer views found here.
        setupCollapsingAppBar();

        fab = (FloatingActionButton) findViewById(R.id.v2_fab);

        applyInitialState();
        updateHeader();

        Ipv6Manager.getInstance(getApplicationContext()).addListener(ipv6Listener);

        // Set before handleIntent, because the back-navigation destination reads it to decide
        // pendingDrawerUnlock.
        atRootScreen = true;
        handleIntent(getIntent());
        // Once usage access is no longer required, the hint about toggling background and
        // foreground usage is dismissed.
        if (!UsageAccess.getInstance().isPermissionRequired()) {
            HintManager.getInstance(this).dismiss(HintManager.HintType.SummaryCardToggleBgFg);
        }

        // Removed again in onDestroy.
        VpnStateManager.getInstance().addStateListener(vpnChangeListener);
    }

    @Override
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setDrawerMode(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v2_activity;
    }

    /**
     * Builds the navigation drawer: the toggle tied to the toolbar, lock handling for non-root
     * screens, the header views that updateHeader fills, the disconnect button, and the optional
     * blocked-apps entry.
     */
    private void setupCollapsingAppBar() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                (Toolbar) findViewById(R.id.v2_toolbar), R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Off the root screen, the drawer is unlocked while open so it can be swiped shut,
                // and it is locked closed again in onDrawerClosed.
                if (!atRootScreen)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                StatisticsTracker.logUiAction(getApplicationContext(), StatisticsTracker.EventName.HAMBURGER_MENU_OPENED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Resets the scroll position so the next open starts at the header.
                drawerScrollView.scrollTo(0, 0);
                // Runs the deferred drawer tap now that the drawer has closed; the id is reset
                // afterwards so the action fires once.
                if (pendingDrawerItemId != 0) {
                    onDrawerItemSelected(pendingDrawerItemId);
                    pendingDrawerItemId = 0;
                }
                if (!atRootScreen)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        if (isDebugMenuEnabled()) {
            drawerLayout.findViewById(R.id.v2_drawer_menu_debug).setVisibility(View.VISIBLE);
        }

        drawerRoot = drawerLayout.findViewById(R.id.v2_drawer_root);
        drawerScrollView = (ScrollView) drawerLayout.findViewById(R.id.v2_drawer_scrollview);
        drawerHeaderImage = (ImageView) drawerLayout.findViewById(R.id.v2_drawer_header);
        drawerHeaderMessage = (TextView) drawerLayout.findViewById(R.id.v2_drawer_header_message);
        drawerDisconnectButton = (ImageView) drawerLayout
                .findViewById(R.id.v2_drawer_header_button_disconnect);
        adBlockButton = (Button) drawerLayout.findViewById(R.id.v6_drawer_menu_ad_block);
        protectWifiButton = (Button) drawerLayout.findViewById(R.id.v2_drawer_menu_protect_wifi);
        blockedAppsEntry = drawerLayout.findViewById(R.id.v2_drawer_menu_blocked_apps_entry);
        blockedAppsButton = (Button) drawerLayout.findViewById(R.id.v2_drawer_menu_blocked_apps);
        drawerDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disconnect action runs 250 ms later on the activity's handler, not inside
                // the click callback.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDisconnectClicked();
                    }
                }, 250);
            }
        });

        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(this);
        // OEM flags can hide the blocked-apps entry completely.
        if (preinstallHandler.isOemBrandingEnabled() && preinstallHandler.getOemFlags().disableBlockedApps) {
            blockedAppsEntry.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the tapped View, the signature used by click handlers declared in layouts. It only
     * closes the drawer and stores the id; the real work happens in onDrawerClosed.
     */
    public void drawerItemClicked(View item) {
        drawerLayout.closeDrawer(Gravity.START);
        pendingDrawerItemId = item.getId();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer's open or closed state once the base class has
        // finished creating the activity.
        drawerToggle.syncState();
    }

    @Override
    protected List getPageIds() {
        return tabIndices;
    }

    @Override
    protected Fragment createPage(int page) {
        // Only page 0 exists and shows the mobile home menu; any other id yields null.
        switch (page) {
            case 0:
                return HomeMenuFragment.newInstance(TimelineDataMode.Mobile);
        }
        return null;
    }

    @Override
    protected View createTabView(int page) {
        return null;
    }

    @Override
    protected boolean hasBoostButton() {
        return true;
    }

    @Override
    protected StatisticsTracker.EventName getPageTrackingInfo(int page) {
        // Analytics event for the displayed page; ids other than 0 have none.
        switch (page) {
            case 0:
                return StatisticsTracker.EventName.MOBILE_MENU_DISPLAYED;
        }
        return null;
    }

    /**
     * Works out the button state and updates the button only when something changes. The block
     * runs if a state is currently shown, so it can be replaced or hidden, or if a non-null new
     * state differs from what the button shows. A null result hides the button.
     */
    private void applyInitialState() {
        boolean animate = fabState != null;

        FloatingActionButton.FabState newState = null;
        if (ConnectionBlocker.getInstance(this).isBlocked()) {
            // No button state is shown while blocked.
        }

        if (fabState != null
                || newState != null && !fab.hasTheSameState(newState)) {

            // The text animates only when one real state is replaced by another, or when the
            // state keeps its type but its text changes.
            boolean textChange = fabState != null
                    && newState != null
                    && (fabState != newState
                    || fab.isTextChange(newState));


            fabState = newState;

            if (fabState == null) {
                fab.hide();
            } else {
                fab.setState(fabState, textChange);

                // show is called only when no state was shown before; if one was visible, the
                // button is already on screen and setState alone updates it.
                if (!animate) {
                    fab.show();
                }
            }
        }
    }

    /**
     * Draws the header from the blocker's state. CONNECTED gets the connected colour, image, text
     * and icon; any other value gets the disconnected set. If the blocker reports null on the
     * first call, nothing is drawn, because the cached value is also null.
     */
    private void updateHeader() {
        ConnectionBlocker.ConnectionState curConnectionState = ConnectionBlocker.getInstance(this).getState();
        if (curConnectionState != connectionState) {
            connectionState = curConnectionState;
            if (connectionState == ConnectionBlocker.ConnectionState.CONNECTED) {
                drawerRoot.setBackgroundColor(getResources().getColor(R.color.v2_drawer_header_color_connected));
                drawerHeaderImage.setImageResource(R.drawable.img_navheader_connected_2);
                drawerHeaderMessage.setText(R.string.v2_connected);
                drawerDisconnectButton.setImageResource(R.drawable.ic_navdrawer_connected_24x24);
            } else {
                drawerRoot.setBackgroundColor(getResources().getColor(R.color.v2_drawer_header_color_disconnected));
                drawerHeaderImage.setImageResource(R.drawable.img_navheader_disconnected_2);
                drawerHeaderMessage.setText(R.string.v2_disconnected);
                drawerDisconnectButton.setImageResource(R.drawable.ic_navdrawer_disconnected_24x24);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button so it opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the header button. When connections are blocked, it reconnects through
     * enableVpnFromHome if auto boost is on, or through the blocking dialog otherwise. When not
     * blocked, it records a disconnect by the user. The header is redrawn immediately as well.
     */
    private void onDisconnectClicked() {
        ConnectionBlocker blocker = ConnectionBlocker.getInstance(this);
        if (blocker.isBlocked()) {
            if (UserSettings.getInstance().isAutoBoost()) {
                enableVpnFromHome();
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                StatisticsTracker.logUiActionWithDimension(this,
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.CONNECT.name());
                blocker.showBlockingDialog(this, this, null);
            }
        } else {
            StatisticsTracker.logUiActionWithDimension(this,
                    StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                    StatisticsTracker.DimensionKey.USER_ACTION,
                    StatisticsTracker.Outcomes.UserAction.DISCONNECT.name());
            // Marks the disconnect as user-initiated; onResume clears this flag again when a VPN
            // start action is pending.
            AppSettings.setDisconnectedByUser(this, true);
        }
        updateHeader();
    }

    /**
     * Maps a drawer view id to the screen or action it opens. Most entries also log a menu
     * analytics event and a side-bar navigation event. Unknown ids do nothing.
     */
    private void onDrawerItemSelected(int itemId) {
        switch (itemId) {
            case R.id.v6_drawer_menu_ad_block:
                AdBlockActivity.start(this);
                StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.SHARE.name());
                trackGotoFunction(GotoFunctionEvent.GotoFeature.ad_block);
                break;
            case R.id.v2_drawer_menu_usage_query:
                DrarinoPackageQueryActivity.start(this);
                trackGotoFunction(GotoFunctionEvent.GotoFeature.traffic_query);
                break;
            case R.id.v6_menu_item_trafficsell:
                SellMainActivity.start(this);
                StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.TRAFFICSELL.name());
                trackGotoFunction(GotoFunctionEvent.GotoFeature.traffic_recharge);
                break;
            case R.id.v2_drawer_menu_protect_wifi:
                ProtectWifiActivity.startProtectWifiWithoutBoost(this);
                StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.PROTECT_WIFI.name());
                trackGotoFunction(GotoFunctionEvent.GotoFeature.wifi_protect);
                break;
            case R.id.v2_drawer_menu_blocked_apps:
                BlockAppsActivity.start(this, 1);
                StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.BLOCKED_APPS.name());
                trackGotoFunction(GotoFunctionEvent.GotoFeature.app_management);
                break;
            case R.id.v2_menu_item_upgrade:
                // The upgrade entry starts the current update handler instead of opening a screen.
                UpdateHandler.current().onStart();
                trackGotoFunction(GotoFunctionEvent.GotoFeature.upgrade);
                break;
            case R.id.v2_drawer_menu_debug:
                BoostDebugActivity.start(this);
                break;
            case R.id.v2_menu_item_feedback:
                FeedbackActivity.start(this);
                StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.REPORT_A_PROBLEM.name());
                trackGotoFunction(GotoFunctionEvent.GotoFeature.user_feedback);
                break;
            case R.id.v2_menu_item_share:
                // The share dialog gets the saved byte count from getSavedBytes.
                ShareDialog.show(this, getSavedBytes());
                StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.SHARE.name());
                trackGotoFunction(GotoFunctionEvent.GotoFeature.share);
                break;
            case R.id.v2_menu_item_preferences:
                PreferencesActivity.start(this);
                StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.SETTINGS.name());
                trackGotoFunction(GotoFunctionEvent.GotoFeature.setting);
                break;
            case R.id.v2_menu_item_help:
                IntentUtils.viewUrl(this, "http://help.vendor.example/", 0);
                StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                        StatisticsTracker.EventName.HAMBURGER_MENU_OPTION_SELECTED,
                        StatisticsTracker.DimensionKey.USER_ACTION,
                        StatisticsTracker.Outcomes.UserAction.HELP.name());
                break;
        }
    }

    private boolean isDebugMenuEnabled() {
        return false;
    }

    /**
     * Reads the mobile timeline from the watcher and lets DataSizeFormatter.ignoreSmallTraffic
     * turn it into the byte count passed to the share dialog.
     */
    private long getSavedBytes() {
        return DataSizeFormatter.ignoreSmallTraffic(TimelineWatcher.getInstance(this).getMobileTimeline());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectionBlocker.getInstance(this).removeListener(vpnStateListener);
        Settings2.getInstance(this).removeListener(settingsListener);
        onBoostVisibilityEvent(VisibilityContract.VisibilityAction.HIDE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The notification extra is removed after logging, so a later onStart with the same intent
        // doesn't count the launch again.
        if (getIntent() != null && getIntent().hasExtra("notification_launched_activity")) {
            getIntent().removeExtra("notification_launched_activity");
            StatisticsTracker.logUiAction(getApplicationContext(), StatisticsTracker.EventName.MASTER_NOTIFICATION_CLICKED);
        }
    }

    @Override
    protected Map getAnalyticsParams() {
        // Adds the current VPN state name, under the boost status key, to the parameters from the
        // base class.
        Map paramsMap = super.getAnalyticsParams();

        paramsMap.put(StatisticsTracker.DimensionKey.BOOST_STATUS,
                VpnStateManager.getInstance(this).getState().name());
        return paramsMap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        onBoostVisibilityEvent(VisibilityContract.VisibilityAction.SHOW);
        Settings2.getInstance(this).addListener(settingsListener);
        boolean dialogShown = false;

        // ForceUpdateActivity has first priority
        if (!dialogShown) {
            dialogShown = ForceUpdateActivity.startIfRequired(this);
        }

        if (!dialogShown && !BoostApplication.isNativeLoaded() && !restartDialogShown) {
            restartDialogShown = true;
            DialogRestartPhone.launch(this);
            dialogShown = true;
        }

        // Stop here if the network is not allowed
        if (!dialogShown && !VpnStateManager.getInstance(this).isNetworkAllowed()) {
            dialogShown = true;
        }

        if (!dialogShown) {
            dialogShown = CellularDataAlert.getInstance().maybeShowAlert();
        }

        if (!dialogShown) {
            if (pendingStartAction != null) {
                // AUTO shows the blocking dialog only when connections are blocked; otherwise this
                // step claims nothing and later prompts may still appear.
                if (pendingStartAction == MainActivity.StartAction.AUTO) {
                    ConnectionBlocker blocker = ConnectionBlocker.getInstance(this);
                    if (blocker.isBlocked()) {
                        dismissStartupDialogs();
                        blocker.showBlockingDialog(this, this, null);
                        dialogShown = true;
                    }
                } else {
                    // Clear any previous manual shutdown
                    VpnStateManager.allowAll();
                    AppSettings.setDisconnectedByUser(this, false);
                    // Both VPN actions require a device that supports the VPN. Without support
                    // nothing is shown, but the manual shutdown has still been cleared.
                    if (isVpnPromptAllowed()) {
                        if (pendingStartAction == MainActivity.StartAction.VPN_APPROVAL_DIALOG) {
                            dismissStartupDialogs();
                            DialogVpnApproval.start(this, null);
                            dialogShown = true;
                        } else if (pendingStartAction == MainActivity.StartAction.VPN_APPROVAL_DIRECT) {
                            dismissStartupDialogs();
                            try {
                                // A permission failure falls back to the restart prompt; in both
                                // cases the step counts as a shown dialog.
                                requestPermission((TimelineDataMode) null);
                            } catch (VpnUtils.PermissionException e) {
                                DialogRestartPhone.launch(this);
                            }
                            dialogShown = true;
                        }
                    }
                }
            }
        }
        // Cleared unconditionally, so a start action that lost to a higher-priority prompt is
        // dropped, not retried on the next resume.
        pendingStartAction = null;

        // A pending refresh closes an open drawer and starts the boost after a delay. Like the
        // start action, it is dropped if a prompt took priority.
        if (!dialogShown && pendingRefresh) {
            if (drawerLayout.isDrawerVisible(Gravity.START))
                drawerLayout.closeDrawer(Gravity.START);
            startBoostDelayed();
        }
        pendingRefresh = false;

        // Runs on every resume whatever prompts appeared; the method throttles itself.
        refreshPassIfStale();

        if (!dialogShown) {
            if (Ipv6Manager.getInstance(getApplicationContext()).isIpv6Enabled()) {
                IPv6DialogActivity.launch(this);
                dialogShown = true;
            }

            if (!dialogShown) {
                dialogShown = AdblockWarningDialog.showIfNeeded(this);
            }
            if (!dialogShown) {
                Settings2 settings = Settings2.getInstance(this);
                // When periodic geo-IP checking is on, this step counts as shown, so cobranding,
                // the savings prompt and the hint are skipped.
                dialogShown = settings.getBooleanSetting(Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED);
            }
            if (!dialogShown) {
                dialogShown = CobrandActivity.showIfNeeded(this);
            }
            // Runs only on the first resume of this instance, and only while the VPN is starting
            // or started.
            if (!dialogShown && !resumedOnce) {
                if (VpnStateManager.getInstance(this).isStartingOrStarted()) {
                    boolean upgradeConfirmation = false;
                    PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(this);
                    // OEM branding can switch off the savings prompt on mobile.
                    if (preinstallHandler.isOemBrandingEnabled() && preinstallHandler.getOemFlags().disableSavingsSwitchOnMobile) {
                        upgradeConfirmation = true;
                    }

                    if (!upgradeConfirmation) {
                        dialogShown = SavingsOffActivity.launch(this);
                    }
                }
            }
            if (!dialogShown) {
                HintManager.getInstance(this).triggerTimedHint();
            }
        }
        // Set after the chain, so the first resume sees false. If a higher prompt won on that
        // resume, this instance never offers the savings prompt.
        resumedOnce = true;

        // Added here and removed in onPause, matching the settings listener.
        ConnectionBlocker.getInstance(this).addListener(vpnStateListener);

        // The state may have changed while paused, when the listeners were off, so the button and
        // header are refreshed here.
        applyInitialState();
        updateHeader();

        // Applies the lock chosen by the back-navigation destination: unlocked at the root, locked
        // closed elsewhere.
        if (pendingDrawerUnlock) {
            drawerLayout.setDrawerLockMode(atRootScreen ? DrawerLayout.LOCK_MODE_UNLOCKED
                            : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    Gravity.START);
            pendingDrawerUnlock = false;
        }

        BackgroundUsageMonitor.getInstance(this).recheckUsageAccess();
        NetworkSettingsMonitor.getInstance(this).onCheckTimeout();
    }

    /**
     * Requests an immediate pass refresh at most once every three hours of elapsed realtime per
     * process. Example: a request at 1,000,000 ms stores that value. A resume at 5,000,000 ms is
     * 4,000,000 ms later, below 10,800,000, so nothing happens. A resume at 12,000,000 ms
     * (11,000,000 later) requests again.
     */
    private void refreshPassIfStale() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (lastRefreshTime == 0
                || elapsedRealtime - lastRefreshTime >= AlarmManager.INTERVAL_HOUR * 3) {
            lastRefreshTime = elapsedRealtime;
            CobrandingManager.getInstance(this).getScheduler().requestAsap();
        }
    }

    /**
     * Closes informational dialogs that may be open before a start-action dialog or permission
     * request is shown on top of them.
     */
    private void dismissStartupDialogs() {
        AdblockWarningDialog.dismiss(this);
        NoSavingsInfoDialog.dismiss(this);
        ShareDialog.dismiss(this);
        UsageAccessDialog.dismiss(this);
        BadAppsToBlockDialog.dismissIfShown(this);
    }

    @Override
    protected void onDestroy() {
        if (activeInstance == this) activeInstance = null;
        VpnStateManager.getInstance().removeStateListener(this.vpnChangeListener);
        Ipv6Manager.getInstance(getApplicationContext()).removeListener(ipv6Listener);
        onBoostVisibilityEvent(VisibilityContract.VisibilityAction.REMOVE);
        ForegroundTracker.getInstance().setActivityKey(1, null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its icon for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent.hasExtra("notification_launched_activity")) {
            getIntent().removeExtra("notification_launched_activity");
            StatisticsTracker.logUiAction(getApplicationContext(), StatisticsTracker.EventName.MASTER_NOTIFICATION_CLICKED);
        }

        handleIntent(intent);
        if (tabFragment != null)
            tabFragment.refresh();
    }

    /**
     * Routes an intent in stages. A destination string is first mapped to a numeric action code,
     * which is written back into the intent. An action code then selects a page, app bar state,
     * screen or pending action. Without a code, a data URI with a host selects a screen by its
     * authority and falls back to its connect query parameter. Finally, a source of 0 combined
     * with a pending refresh is reported as a boost from the notification bar.
     */
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;

        if (intent.hasExtra("com.opera.max.global.extra.destination")) {
            String dest = intent.getStringExtra("com.opera.max.global.extra.destination");

            // Deep link map
            int modisAction = -1;
            // The back-navigation destination acts like daily (code 0) but leaves the root screen.
            // pendingDrawerUnlock copies whether the activity was at the root, so the first such
            // intent makes onResume lock the drawer closed.
            if (StringUtils.equalsNullSafe(dest, "daily.l2r.back")) {
                pendingDrawerUnlock = atRootScreen;
                modisAction = 0;
                atRootScreen = false;
            } else if (StringUtils.equalsNullSafe(dest, "daily")) {
                modisAction = 0;
            } else if (StringUtils.equalsNullSafe(dest, "daily.mobile")) {
                modisAction = 11;
            } else if (StringUtils.equalsNullSafe(dest, "daily.wifi")) {
                modisAction = 12;
            }

            // Unknown destinations leave the intent unchanged, so no action code is added.
            if (modisAction != -1) {
                intent.putExtra("com.opera.max.mad", modisAction);
            }
        }

        if (intent.hasExtra("com.opera.max.mad")) {
            // Checked with assert and then with a plain if, so without a pager the code is ignored
            // when assertions are off.
            assert hasPager();

            if (hasPager()) {
                int modisAction = intent.getIntExtra("com.opera.max.mad", -1);
                assert modisAction != -1;

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // Close system dialogs on API levels 14 and 15.
                    Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeDialogsIntent);
                }

                // Codes with no case here, such as 4 read by onCreate, change nothing in this
                // switch.
                switch (modisAction) {
                    case 0:
                        setCurrentPage(getDefaultTimelineTab(), false);
                        setAppBarExpanded(true, false);
                        break;

                    case 3:
                    case 10:
                    case 13: {
                        // Codes 3 and 13 queue a direct VPN request or an automatic connect, but
                        // only if the slot is empty, so a reboot dialog queued by onCreate wins.
                        // Code 10 only shows the page.
                        TimelineDataMode mode = TimelineDataMode.Mobile;
                        if (UiUtils.shouldShowTimelineHeader(this, getCurrentNetworkType())) {
                            mode = TimelineDataMode.Wifi;
                        }
                        setCurrentPage(getDefaultTimelineTab(), false);
                        setAppBarExpanded(true, false);
                        if (pendingStartAction == null) {
                            if (modisAction == 3) {
                                pendingStartAction = MainActivity.StartAction.VPN_APPROVAL_DIRECT;
                            } else if (modisAction == 13) {
                                pendingStartAction = MainActivity.StartAction.AUTO;
                            }
                        }
                        break;
                    }

                    // Codes 11 and 21 open the mobile daily details at index 0; 21 leaves the app
                    // bar collapsed.
                    case 11:
                    case 21:
                        updateBoostText(0);
                        setAppBarExpanded(modisAction != 21, false);
                        break;

                    // Codes 12 and 22 are the Wi-Fi daily counterparts at index 2; 22 again leaves
                    // the app bar collapsed.
                    case 12:
                    case 22:
                        updateBoostText(2);
                        setAppBarExpanded(modisAction != 22, false);
                        break;

                    case 14: {
                        // The blocking screen opens in mode 1 on mobile or mode 2 otherwise, with
                        // all intent extras forwarded; code 15 uses mode 3.
                        int initialMode = getCurrentNetworkType() == TimelineDataMode.Mobile ? 1 : 2;
                        BlockAppsActivity.startWithExtras(this, initialMode, intent.getExtras());
                        break;
                    }
                    case 15: {
                        BlockAppsActivity.startWithExtras(this, 3, intent.getExtras());
                        break;
                    }

                    case 16:
                        PreferencesActivity.start(this);
                        break;

                    case 17:
                        // A refresh is requested only when isBoostIdle agrees. Code 23 always
                        // requests one.
                        pendingRefresh = isBoostIdle();
                        setAppBarExpanded(true, false);
                        break;

                    case 18:
                        // Like 17, a refresh is requested only when the boost is idle; codes 17,
                        // 18 and 24 behave the same here.
                        pendingRefresh = isBoostIdle();
                        setAppBarExpanded(true, false);
                        break;

                    case 19:
                        ProtectWifiActivity.startProtectWifiWithoutBoost(this);
                        break;

                    case 20:
                        ProtectWifiActivity.startProtectWifi(this);
                        break;

                    case 23: {
                        pendingRefresh = true;
                        setAppBarExpanded(true, false);
                        break;
                    }

                    case 24: {
                        pendingRefresh = isBoostIdle();
                        setAppBarExpanded(true, false);
                        break;
                    }

                    case 100:
                        AdBlockActivity.start(MainActivity.this, true);
                        break;

                }
            }

        } else if (intent.getData() != null && intent.getData().getHost() != null) {
            // Reached only when the intent has no action code; the URI host serves as the command
            // and the path segments as its arguments.
            Uri uri = intent.getData();
            List<String> path = uri.getPathSegments();
            String authority = uri.getHost();
            // Timeline mode taken from the URI, defaulting to the current network type.
            TimelineDataMode mode = UriParams.parseTimelineMode(uri, getCurrentNetworkType());

            boolean handled = false;

            if (authority.equals("usage")) {
                TimelineStamps.Granularity timelineGranularity = UriParams.parseTimelineFormat(uri,
                        null);
                // Granularity picks the details index: daily gives 0 or 2, monthly 1 or 3,
                // anything else 4 or 5, with the lower number of each pair for mobile. Example: a
                // monthly Wi-Fi URI opens index 3. The app bar expands only when a granularity was
                // given.
                if (timelineGranularity == TimelineStamps.Granularity.DAILY) {
                    updateBoostText((mode == TimelineDataMode.Mobile) ? 0 : 2);
                } else if (timelineGranularity == TimelineStamps.Granularity.MONTHLY) {
                    updateBoostText((mode == TimelineDataMode.Mobile) ? 1 : 3);
                } else {
                    updateBoostText((mode == TimelineDataMode.Mobile) ? 4 : 5);
                }
                if (timelineGranularity != null) {
                    setAppBarExpanded(true, false);
                }
            } else if (authority.equals("app_savings")) {
                // Blocking screen modes are 0 for savings, 1 or 2 for mobile or Wi-Fi blocking,
                // and 3 for background blocking. Like usage, these authorities leave handled
                // false, so their connect parameter still applies.
                int initialMode = 0;
                BlockAppsActivity.start(this, initialMode);
            } else if (authority.equals("app_blocking")) {
                int initialMode = (mode == TimelineDataMode.Mobile) ? 1 : 2;
                BlockAppsActivity.start(this, initialMode);
            } else if (authority.equals("app_bg_blocking")) {
                int initialMode = 3;
                BlockAppsActivity.start(this, initialMode);
            } else if (authority.equals("pass")) {
                // A pass needs exactly one path segment, its id. With any other count nothing
                // opens, yet handled is still set, which suppresses the connect parameter.
                if (path.size() == 1) {
                    AppPassDetailActivity.start(this, path.get(0), UriParams.parseLaunchContext(intent));
                }
                handled = true;
            } else if (authority.equals("app")) {
                // The single segment names the package. Granularity defaults to daily, giving
                // today's range; monthly gives this month's. Nothing opens when the package has no
                // entry.
                if (path.size() == 1) {
                    TimelineStamps.Granularity timelineGranularity = UriParams.parseTimelineFormat(
                            uri, TimelineStamps.Granularity.DAILY);
                    TimeRange timeRange = (timelineGranularity == TimelineStamps.Granularity.DAILY) ?
                            TimeRange.today() : TimeRange.thisMonth();
                    ApplicationManager.AppEntry appEntry = ApplicationManager.getInstance(this)
                            .getEntryForPackage(path.get(0), 0);
                    if (appEntry != null) {
                        AppDetailsActivity.start(this, mode,
                                appEntry.getId(), timeRange.getStart(),
                                timelineGranularity == TimelineStamps.Granularity.DAILY);
                    }
                }
                handled = true;
            } else if (authority.equals("preferences")) {
                PreferencesActivity.start(this);
                handled = true;
            }

            // If no action specified above, then check for query parameter 'connect'
            if (!handled && pendingStartAction == null) {
                // Only fills an empty slot, so a start action queued earlier by an action code or
                // the reboot check is kept.
                String connectVal = UriParams.getQueryParam(uri, "connect");
                if (StringUtils.equalsNullSafe(connectVal, "auto")) {
                    pendingStartAction = MainActivity.StartAction.AUTO;
                } else if (StringUtils.equalsNullSafe(connectVal, "vpn_dialog")) {
                    pendingStartAction = MainActivity.StartAction.VPN_APPROVAL_DIALOG;
                } else if (StringUtils.equalsNullSafe(connectVal, "vpn")) {
                    pendingStartAction = MainActivity.StartAction.VPN_APPROVAL_DIRECT;
                }
            }
        }

        if (intent.hasExtra("com.opera.max.from")) {
            int from = intent.getExtras().getInt("com.opera.max.from", -1);
            // Example: from=0 with pendingRefresh true, set by a refresh code above, records one
            // notification-bar boost; from=0 without a refresh records nothing.
            if (from == 0 && pendingRefresh) {
                DrarinoStatsReporter.getInstance().recordEvent(new BoostEvent(
                        BoostEvent.BoostType.BOOST_SAVING, BoostEvent.BoostWhere.NOTIFICATION_BAR
                ));
            }
        }
    }

    /**
     * Chooses Mobile or Wi-Fi for timeline screens. With a connection, the result is Mobile when
     * the monitor has no active network info or when isConnectedType accepts its type, and Wi-Fi
     * otherwise.
     */
    private TimelineDataMode getCurrentNetworkType() {
        TimelineDataMode initialMode;
        if (!UiUtils.isNetworkConnected(this)) {
            // No network - show WiFi by default.
            initialMode = TimelineDataMode.Wifi;
        } else {
            // If the active network is mobile, selected mode is mobile.
            NetworkInfo networkInfo = ConnectivityMonitor.getInstance(this).getActiveNetworkInfo();
            if (networkInfo == null || NetworkChangeReceiver.isConnectedType(networkInfo.getType())) {
                initialMode = TimelineDataMode.Mobile;
            } else {
                initialMode = TimelineDataMode.Wifi;
            }
        }
        return initialMode;
    }

    private int getDefaultTimelineTab() {
        return 0;
    }

    @Override
    protected void setStatusBarColor2(int color) {
        if (drawerLayout != null) {
            drawerLayout.setStatusBarBackgroundColor(color);
        }
    }

    /**
     * Listens to the connection blocker, not the VPN state manager, and keeps the button and
     * header current; it is active only between onResume and onPause.
     */
    private final ConnectionBlocker.Listener vpnStateListener = new ConnectionBlocker.Listener() {
        @Override
        public void onChanged() {
            applyInitialState();
            updateHeader();
        }
    };

    @Override
    public void onFragmentResumed(HomeMenuFragment tabView) {
        // The last resumed fragment is the one onNewIntent refreshes.
        tabFragment = tabView;
    }

    @Override
    public void onFragmentPaused(HomeMenuFragment tabView) {
        // Cleared only if the pausing fragment is the stored one, so a newer fragment's resume
        // isn't undone.
        if (tabFragment == tabView) tabFragment = null;
    }


    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerVisible(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerVisible(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved.
    }

    /**
     * Opens the saving details screen at the given index; callers pass 0 to 5, as mapped from
     * action codes and usage URIs.
     */
    private void updateBoostText(int idx) {
        SavingDetailActivity.start(this, idx);
    }

    private void trackGotoFunction(GotoFunctionEvent.GotoFeature function) {
        // Records a navigation event tagged as coming from the side bar.
        GotoFunctionEvent event = new GotoFunctionEvent(function, GotoFunctionEvent.GotoWhere.side_bar);
        DrarinoStatsReporter.getInstance().recordEvent(event);
    }

    @Override
    public void onTabSettled(int position, View view) {

        // Recomputes the button whenever the pager settles on a page.
        applyInitialState();
    }

    /**
     * Shows the IPv6 dialog only when IPv6 turns on while the activity is resumed; otherwise the
     * check in onResume shows it on the next resume.
     */
    private final Ipv6Manager.OnIpv6StateListener ipv6Listener = new Ipv6Manager.OnIpv6StateListener() {
        @Override
        public void onIpv6StateChanged(boolean enabled) {
            if (isActivityResumed() && enabled) {
                IPv6DialogActivity.launch(MainActivity.this);
            }
        }
    };

    /**
     * Shows the blocking dialog 250 ms after a tap, posted on the tapped view rather than the
     * activity's handler.
     */
    final View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConnectionBlocker blocker = ConnectionBlocker.getInstance(MainActivity.this);
                    blocker.showBlockingDialog(MainActivity.this, MainActivity.this, null);
                }
            }, 250);
        }
    };

    /**
     * The VPN consent prompt is offered only on devices where the VPN can run.
     */
    public boolean isVpnPromptAllowed() {
        // onResume checks this before either VPN start action.
        return VpnStateManager.getInstance(this).isVpnSupported();
    }

    /**
     * Expands the app bar, starts the boost after a delay, and records a boost from the home page.
     * onDisconnectClicked calls it when connections are blocked and auto boost is on.
     */
    public void enableVpnFromHome() {

        setAppBarExpanded(true, false);
        startBoostDelayed();
        DrarinoStatsReporter.getInstance().recordEvent(new BoostEvent(
                BoostEvent.BoostType.BOOST_SAVING, BoostEvent.BoostWhere.HOME_PAGE
        ));
    }

    /**
     * Once the VPN reports started, auto boost is switched off, so a later tap on a blocked header
     * goes through the blocking dialog instead of enableVpnFromHome. Added in onCreate and removed
     * in onDestroy.
     */
    final VpnStateManager.StateListener vpnChangeListener = new VpnStateManager.StateListener() {
        @Override
        public void onStateChanged() {
            if (VpnStateManager.getInstance().isStarted())
                UserSettings.getInstance().disableAutoBoost();
        }
    };

}
