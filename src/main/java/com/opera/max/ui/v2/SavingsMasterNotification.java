/*
 * Keeps a single ongoing foreground notification (id 4). It shows one of three things: the problem
 * that stops data savings, live monthly savings stats, or a summary of active passes. start
 * registers listeners on many managers and meters, and each event calls refresh. refresh re-reads
 * every piece of state through update methods that report a change, recomputes a status from a
 * fixed priority chain, and reposts only when something differs. Monthly traffic comes from two
 * WebMonitors totals, rebuilt whenever their time alarm fires. A pass with a duration arms an
 * exact alarm whose TimerReceiver forces a redraw; stop undoes all registrations.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.NotificationControlService;
import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.BoostMeter;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.counters.ListenerHolders;
import com.opera.max.counters.ListenerHub;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.StateLoader;
import com.opera.max.pass.SuggestionFilter;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.BoostController;
import com.opera.max.util.ColorUtils;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.Duration;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.NetworkStateMonitor;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.UsageAccess;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnUtils;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.Collections;
import java.util.List;

/**
 * Used as a process-wide singleton through getOrCreate. Most mutable fields below are cached
 * copies of outside state, compared on each update so that unchanged inputs cause no repost.
 */
public class SavingsMasterNotification {

    /**
     * Status picked by computeState. The order of checks there, not the order of the constants
     * here, decides which one wins when several conditions hold at once.
     */
    public enum NotificationState {
        CONNECTED_NORMAL,
        GEO_IP_BLOCKED,
        FORCE_UPDATE,
        VPN_NOT_LOADED,
        VPN_NOT_SUPPORTED,
        IPV6_ENABLED,
        DISCONNECTED_TURBO_SERVICE_UNAVAILABLE,
        DISCONNECTED_TETHERING,
        DISCONNECTED_CONNECT_TO_CLOUD,
        DISCONNECTED_THIRD_PARTY_VPN,
        DISCONNECTED_BG_DATA_RESTRICTED,
        PASSES_DISABLED_ROAMING,
    }

    /**
     * Below API 16 the action buttons get a null intent, which setButton ignores, so build hides
     * the button.
     */
    private static final boolean jellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Set once by getOrCreate and read by TimerReceiver; it stays null until getOrCreate has run
     * in this process.
     */
    private static SavingsMasterNotification instance;

    private final Context context;
    private final AlarmManager alarmManager;

    /**
     * Built once in the constructor and reused as tap targets for the notification body and its
     * action buttons, chosen per status in the build methods.
     */
    private final PendingIntent mainIntent;
    private final PendingIntent statsIntent;
    private final PendingIntent passIntent;
    private final PendingIntent cloudIntent;
    private final PendingIntent passesIntent;
    private final PendingIntent tetheringIntent;
    private final PendingIntent thirdPartyIntent;
    private final PendingIntent bgDataIntent;

    private final NotificationManager notificationManager;
    private final WebUsageManager webManager;

    /**
     * True while the notification is posted. It lets updateNotification skip reposting an
     * unchanged notification, and start the control service only on the shown-to-hidden
     * transition.
     */
    private boolean shown;
    /**
     * Set in the constructor only for a reboot start without a user disconnect, and cleared the
     * first time the connection blocker lets traffic through. Only those two lines write it, so it
     * never comes back on within this instance.
     */
    private boolean boostAvailable;
    private Settings2.NotificationState masterState;
    private NotificationState state;
    /**
     * Active passes as of the last updatePasses; it starts empty, so the status or stats view is
     * used until passes load. A non-empty list switches every view to the pass layout.
     */
    private List passes = Collections.emptyList();
    /**
     * Cache key and value for passIcon: the bitmap is reused only while both the state and the
     * pass list equal the ones it was drawn for.
     */
    private NotificationState iconState;
    private Bitmap icon;
    private List iconPasses;

    /**
     * mobileConnected, wifiConnected, directMode, appCount and the stats strings are refreshed
     * only while no pass is active and the state is CONNECTED_NORMAL, so in other states they keep
     * their last values.
     */
    private boolean mobileConnected;
    private boolean wifiConnected;
    private String locale;
    private boolean directMode;
    private int appCount;
    private String mobileStats;
    private String wifiStats;
    /**
     * These holders are shared by reference with RemoteViewsBuilder, which reads them during
     * build, so the update methods must run before buildNotification.
     */
    private final BoostState boostState = new BoostState();
    boolean roaming;
    private final WifiProtectStats wifiProtectState = new WifiProtectStats();
    private boolean tabletLayout;
    /**
     * Set when start posts the notification and passed to setWhen, so the displayed time stays
     * fixed across every repost.
     */
    private long startTime;
    private final AdBlockStats adBlockState = new AdBlockStats();

    /**
     * One watcher for the whole notification, so at most one pass whose icon is still loading is
     * tracked at a time.
     */
    private final PassWatcher passWatcher = new PassWatcher();

    /**
     * Monthly totals for the mobile and Wi-Fi carriers. subscribe creates them and unsubscribe
     * releases them; updateTraffic reads them and needs them non-null.
     */
    private WebMonitors.TotalMonitor mobileTimeline;
    private WebMonitors.TotalMonitor wifiTimeline;

    /**
     * Lazily creates the singleton under the class lock, so concurrent first calls get the same
     * instance; later calls ignore their context argument.
     */
    public static synchronized SavingsMasterNotification getOrCreate(Context context) {
        if (instance == null) {
            instance = new SavingsMasterNotification(context);
        }
        return instance;
    }

    /**
     * Returns null until getOrCreate has run; TimerReceiver checks for that.
     */
    public static synchronized SavingsMasterNotification getInstance() {
        return instance;
    }

    private SavingsMasterNotification(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to the
        // Service or Activity context passed in.
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mainIntent = AppIntents.buildPendingLauncherIntent(context, false);
        statsIntent = AppIntents.buildPendingIntentCode0(context);
        passIntent = AppIntents.buildSavingDetailPendingDefault(context);
        cloudIntent = AppIntents.buildPendingIntentCode10(context);
        passesIntent = AppIntents.buildPendingIntentCode5(context);
        tetheringIntent = TetheringManager.getTetheringSettingsPendingIntent(context);
        thirdPartyIntent = AppIntents.buildPendingIntentCode3(context);
        bgDataIntent = NetworkStateMonitor.createDataUsagePendingIntent(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        webManager = WebUsageManager.getInstance(context);

        // Read once here, when the object is created, to decide whether the notification stays
        // visible while connections are still blocked after boot.
        boostAvailable = BoostUIService.isStartedOnReboot() && !AppSettings.isDisconnectedByUser(this.context);
    }

    /**
     * Registers every listener first, then puts the service in the foreground with the empty
     * placeholder under id 4. updateNotification later uses the same id for notify, so real
     * content replaces the placeholder in place. subscribe(true) then creates the monthly monitors
     * and forces the first full build.
     */
    public void start(Service service) {
        Settings2.getInstance(context).addListener(settingsListener);
        VpnStateManager.getInstance(context).addStateListener(vpnListener);
        VpnStateManager.getInstance(context).addStartCallback(vpnStateListener);
        TetheringManager.getInstance(context).addListener(tetheringListener);
        ThirdPartyVpnManager.getInstance().addListener(thirdPartyVpnListener);
        NetworkStateMonitor.getInstance(context).addListener(networkStateListener);
        Ipv6Manager.getInstance(context).addListener(dataListener);
        LocaleUtils.getInstance().addListener(localeListener);
        PassManager.getInstance(context).addListener(passListener);
        PassManager.getInstance(context).getActivePasses().addListener(passDataListener);
        RoamingMonitor.getInstance(context).addListener(roamingListener);
        ConnectivityMonitor.getInstance(context).addListener(connectivityListener);
        ApplicationManager.getInstance(context).addFlagListener(appStateListener);
        ApplicationManager.getInstance().addNetworkListener(appUsageListener);
        MeterManager.getInstance().getMobileDataMeter().addListener(boostMeterListener);
        MeterManager.getInstance().getWifiDataMeter().addListener(boostMeterListener);
        MeterManager.getInstance().getWifiProtectMeter().addListener(protectMeterListener);
        MeterManager.getInstance().getWifiProtectMeter().addListener(protectMeterStateListener);
        MeterManager.getInstance().getAdBlockMeter().addListener(uiListener);
        MeterManager.getInstance().getAdBlockMeter().addListener(boostMeterListener);

        // The placeholder carries no text; the forced updateNotification inside subscribe fills it
        // right after.
        Notification notification = createBaseNotification(context);
        service.startForeground(4, notification);
        shown = true;
        startTime = System.currentTimeMillis();

        subscribe(true);
    }

    /**
     * Cancels the pass-expiry alarm and stops watching for pass icons, then releases the monitors
     * and removes each listener added in start. stopForeground(true) also removes the notification
     * from the shade.
     */
    public void stop(Service service) {
        alarmManager.cancel(expiryIntent());
        passWatcher.release();
        unsubscribe();
        ConnectivityMonitor.getInstance(context).removeListener(connectivityListener);
        RoamingMonitor.getInstance(context).removeListener(roamingListener);
        PassManager.getInstance(context).getActivePasses().removeListener(passDataListener);
        PassManager.getInstance(context).removeListener(passListener);
        LocaleUtils.getInstance().removeListener(localeListener);
        Ipv6Manager.getInstance(context).removeListener(dataListener);
        NetworkStateMonitor.getInstance(context).removeListener(networkStateListener);
        ThirdPartyVpnManager.getInstance().removeListener(thirdPartyVpnListener);
        TetheringManager.getInstance(context).removeListener(tetheringListener);
        VpnStateManager.getInstance(context).removeStartCallback(vpnStateListener);
        VpnStateManager.getInstance(context).removeStateListener(vpnListener);
        Settings2.getInstance(context).removeListener(settingsListener);
        ApplicationManager.getInstance(context).removeFlagListener(appStateListener);
        ApplicationManager.getInstance().removeNetworkListener(appUsageListener);
        MeterManager.getInstance().getMobileDataMeter().removeListener(boostMeterListener);
        MeterManager.getInstance().getWifiDataMeter().removeListener(boostMeterListener);
        MeterManager.getInstance().getWifiProtectMeter().removeListener(protectMeterListener);
        MeterManager.getInstance().getWifiProtectMeter().removeListener(protectMeterStateListener);
        MeterManager.getInstance().getAdBlockMeter().removeListener(uiListener);
        MeterManager.getInstance().getAdBlockMeter().removeListener(boostMeterListener);

        service.stopForeground(true);
    }

    /**
     * Called only by updateNotification on the edge where a shown notification becomes hidden.
     */
    private void startControlService() {
        context.startService(new Intent(context, NotificationControlService.class));
    }

    /**
     * Entry point for every listener: a non-forced update that reposts only if some update method
     * reports a change.
     */
    private void refresh() {
        updateNotification(false);
    }

    /**
     * Reacts only to the settings that computeState, isDirectMode or updateMasterState depend on;
     * any other id is ignored.
     */
    private final Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {

        @Override
        public void onBooleanChanged(Settings2.BooleanSetting id, boolean value) {
            switch (id) {
                case PERIODIC_GEOIP_CHECK_ENABLED:
                case TURBO_SERVICE_AVAILABLE:
                case DISCONNECTED_BY_USER:
                case VPN_DIRECT_MODE_ON_MOBILE:
                case VPN_DIRECT_MODE_ON_WIFI:
                    refresh();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIntChanged(Settings2.IntSetting id, int value) {
            switch (id) {
                case MASTER_NOTIFICATION_STATE:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs every update method with |= rather than ||, so each one runs and refreshes its cached
     * field even after an earlier one reported a change. Order matters: passes and roaming are
     * read before updateState because computeState uses both. updateState runs before the stats
     * updates because they act only in CONNECTED_NORMAL. show forces a rebuild even when nothing
     * changed.
     */
    private void updateNotification(boolean show) {
        boolean redraw = show;
        redraw |= updateMasterState();
        redraw |= updateLocale();
        redraw |= updatePasses();
        redraw |= updateRoaming();
        redraw |= updateState();
        redraw |= updateConnectivity();
        redraw |= updateTraffic();
        redraw |= updateAppCount();
        redraw |= updateBoost();
        redraw |= updateWifiProtect();
        redraw |= updateAdBlock();

        // Once the connection blocker lets traffic through, the reboot flag is dropped. From then
        // on, a renewed block with no passes hides the notification.
        if (boostAvailable && !ConnectionBlocker.getInstance(context).isBlocked()) {
            boostAvailable = false;
        }

        boolean showing = shouldShow();

        // Posts under id 4, replacing the foreground notification. The !shown clause reposts after
        // a hide even if no tracked value changed since.
        if (showing && (redraw || !shown)) {
            Notification notification = buildNotification(state, passes);
            notificationManager.notify(4, notification);
            shown = true;
        }

        // Only the shown-to-hidden edge starts the control service; further hidden updates do
        // nothing.
        if (!showing && shown) {
            startControlService();
            shown = false;
        }
    }

    /**
     * Reads the MASTER_NOTIFICATION_STATE code, converts it to its enum and caches it. The cached
     * value drives shouldShow (Disabled hides) and priority (PinnedToTop raises).
     */
    private boolean updateMasterState() {
        boolean changed = false;
        Settings2.NotificationState newState = Settings2.NotificationState.fromCode(
                Settings2.getInstance(context).getIntSetting(Settings2.IntSetting.MASTER_NOTIFICATION_STATE));
        if (masterState != newState) {
            changed = true;
            masterState = newState;
        }
        return changed;
    }

    /**
     * Compares with null-safe equality. The locale is not shown in the views, but a change forces
     * a rebuild, and each build re-reads its resource text.
     */
    private boolean updateLocale() {
        boolean changed = false;
        if (!StringUtils.equalsNullSafe(locale, LocaleUtils.getLocaleName())) {
            locale = LocaleUtils.getLocaleName();
            changed = true;
        }
        return changed;
    }

    /**
     * Passes only whether any pass is active, so updatePasses must have run earlier in the same
     * update.
     */
    private boolean updateState() {
        boolean changed = false;
        NotificationState newState = computeState(context, !passes.isEmpty());
        if (newState != state) {
            state = newState;
            changed = true;
        }
        return changed;
    }

    /**
     * Walks a fixed chain of checks. Each check overwrites the result with a more specific state
     * only when the previous condition passed, so the first failing check wins. Example: native
     * code loaded, network allowed, no forced update, connected, no tethering, no other VPN,
     * background data allowed, IPv6 off, geo-IP setting false, passes running and
     * TURBO_SERVICE_AVAILABLE false gives DISCONNECTED_TURBO_SERVICE_UNAVAILABLE. The same inputs
     * with no passes give CONNECTED_NORMAL.
     */
    private NotificationState computeState(Context context, boolean passesRunning) {
        // Starting value, returned unchanged when native code is not loaded.
        NotificationState computedState = NotificationState.VPN_NOT_LOADED;
        if (BoostApplication.isNativeLoaded()) {
            computedState = NotificationState.VPN_NOT_SUPPORTED;
            if (VpnStateManager.getInstance(context).isNetworkAllowed()) {
                computedState = NotificationState.FORCE_UPDATE;
                if (!ForceUpdateManager.isForceUpdateRequired()) {
                    // Continuing to the tethering, third-party VPN and later checks requires all
                    // three: not disconnected by the user, VPN allowed, and VPN already
                    // authorized. If any one fails, the else branch below yields
                    // DISCONNECTED_CONNECT_TO_CLOUD.
                    if (!AppSettings.isDisconnectedByUser(context) && VpnStateManager.isAllowed()
                            && !VpnUtils.needsVpnConsent(context)) {
                        computedState = NotificationState.DISCONNECTED_TETHERING;
                        if (!TetheringManager.getInstance(context).isTetheringEnabled()) {
                            computedState = NotificationState.DISCONNECTED_THIRD_PARTY_VPN;
                            if (!ThirdPartyVpnManager.getInstance().isVpnActive()) {
                                computedState = NotificationState.DISCONNECTED_BG_DATA_RESTRICTED;
                                if (!NetworkStateMonitor.getInstance(context).isBlockedNow()) {
                                    computedState = NotificationState.IPV6_ENABLED;
                                    if (!Ipv6Manager.getInstance(context).isIpv6Enabled()) {
                                        // GEO_IP_BLOCKED stays the result while
                                        // PERIODIC_GEOIP_CHECK_ENABLED is true; only a false value
                                        // lets the chain continue.
                                        computedState = NotificationState.GEO_IP_BLOCKED;
                                        if (!Settings2.getInstance(context).getBooleanSetting(
                                                Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED)) {
                                            computedState = NotificationState.DISCONNECTED_TURBO_SERVICE_UNAVAILABLE;
                                            // Without passes the turbo setting is not consulted;
                                            // with passes it must be true to go on.
                                            if (!passesRunning || Settings2.getInstance(context).getBooleanSetting(
                                                    Settings2.BooleanSetting.TURBO_SERVICE_AVAILABLE)) {
                                                // Roaming matters only while passes run.
                                                // PASSES_DISABLED_ROAMING thus comes only with a
                                                // non-empty pass list, which routes it to
                                                // buildPassViews, the one builder with a case for
                                                // it.
                                                computedState = passesRunning && roaming
                                                        ? NotificationState.PASSES_DISABLED_ROAMING
                                                        : NotificationState.CONNECTED_NORMAL;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        computedState = NotificationState.DISCONNECTED_CONNECT_TO_CLOUD;
                    }
                }
            }
        }
        return computedState;
    }

    /**
     * Replaces the cached list only when List.equals reports different contents, so an equal new
     * list does not cause a redraw.
     */
    private boolean updatePasses() {
        boolean changed = false;
        List newPasses = SuggestionFilter.getActiveItems(PassManager.getInstance(context), true);
        if (!passes.equals(newPasses)) {
            passes = newPasses;
            changed = true;
        }
        return changed;
    }

    /**
     * Only ROAMING_YES counts; every other roaming state is treated as not roaming.
     */
    private boolean updateRoaming() {
        boolean changed = false;
        boolean newRoaming = RoamingMonitor.getInstance(context).getRoamingState()
                == RoamingMonitor.RoamingState.ROAMING_YES;
        if (roaming != newRoaming) {
            roaming = newRoaming;
            changed = true;
        }
        return changed;
    }

    /**
     * Reads the monthly totals only when no pass is active and the state is CONNECTED_NORMAL, the
     * one case whose view shows them; otherwise the old strings stay cached.
     */
    private boolean updateTraffic() {
        boolean changed = false;

        if (passes.isEmpty()) {
            switch (state) {
                case CONNECTED_NORMAL:
                    WebMonitors.TrafficTotals mobileTraffic = mobileTimeline.detach();
                    WebMonitors.TrafficTotals wifiTraffic = wifiTimeline.detach();
                    changed |= updateTrafficStrings(mobileTraffic, wifiTraffic);
                    break;
                default:
            }
        }

        return changed;
    }

    /**
     * Tracks mobile, Wi-Fi and direct-mode flags together; a change in any of them marks a redraw.
     */
    private boolean updateConnectivity() {
        boolean changed = false;

        if (passes.isEmpty()) {
            switch (state) {
                case CONNECTED_NORMAL:
                    ConnectivityMonitor cm = ConnectivityMonitor.getInstance(context);
                    boolean mobile = cm.isMobileConnected();
                    boolean wifi = cm.isWifiConnected();
                    boolean direct = isDirectMode(context);
                    if (mobileConnected != mobile || wifiConnected != wifi || directMode != direct) {
                        mobileConnected = mobile;
                        wifiConnected = wifi;
                        directMode = direct;
                        changed = true;
                    }
                    break;
                default:
            }
        }

        return changed;
    }

    /**
     * Counts ApplicationManager's blocking entries; build shows the number, or "-" when it is
     * zero.
     */
    private boolean updateAppCount() {
        boolean changed = false;

        if (passes.isEmpty()) {
            switch (state) {
                case CONNECTED_NORMAL:
                    int newAppCount = ApplicationManager.getInstance().getBlockingEntries().size();
                    if (appCount != newAppCount) {
                        appCount = newAppCount;
                        changed = true;
                    }
                    break;
                default:
            }
        }

        return changed;
    }

    /**
     * Maps the mobile meter level to three urgency buckets: below 25 is low, 25 to 64 medium, 65
     * and up high. A level of 40 gives medium and 65 gives high. The button mode is always mobile
     * here.
     */
    private boolean updateBoost() {
        boolean changed = false;

        if (passes.isEmpty()) {
            switch (state) {
                case CONNECTED_NORMAL:
                    int level = MeterManager.getInstance().getMobileDataMeter().getLevel();
                    BoostButtonMode newButton = BoostButtonMode.BOOST_BUTTON_MODE_MOBILE;
                    Urgency newUrgency = level < 25 ? Urgency.URGENCY_LOW : (level < 65 ? Urgency.URGENCY_MEDIUM
                            : Urgency.URGENCY_HIGH);
                    if (boostState.urgency != newUrgency || boostState.buttonMode != newButton) {
                        boostState.urgency = newUrgency;
                        boostState.buttonMode = newButton;
                        changed = true;
                    }
                    break;
                default:
            }
        }

        return changed;
    }

    /**
     * Stores the protect meter state and a formatted total. Offline states keep "-". Online states
     * show the summed protected bytes, or a formatted zero when the sum is not positive, so a
     * fresh month still shows a size.
     */
    private boolean updateWifiProtect() {
        boolean changed = false;

        if (passes.isEmpty()) {
            switch (state) {
                case CONNECTED_NORMAL:
                    ProtectMeter.State newWifiProtectLevel = MeterManager.getInstance().getWifiProtectMeter().getState();
                    if (newWifiProtectLevel != wifiProtectState.wifiProtectLevel) {
                        wifiProtectState.wifiProtectLevel = newWifiProtectLevel;
                        changed = true;
                    }

                    String total = "-";
                    if (newWifiProtectLevel.isOnline()) {
                        long wifiProtectedBytes = WebMonitors.sumTotal(
                                MeterManager.getInstance().getWifiProtectMeter().getItems());
                        if (wifiProtectedBytes > 0) {
                            total = DataSizeFormatter.formatBytes(wifiProtectedBytes, 2);
                        } else {
                            total = DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L, 2);
                        }
                    }

                    // Compared as strings, so a byte change that formats to the same text causes
                    // no redraw.
                    if (!StringUtils.equalsNullSafe(total, wifiProtectState.lastStats)) {
                        wifiProtectState.lastStats = total;
                        changed = true;
                    }
                    break;
                default:
            }
        }
        return changed;
    }

    /**
     * Any change in today's block count, the enabled flag or the meter level marks a redraw; build
     * and applyStatColors read all three.
     */
    private boolean updateAdBlock() {
        boolean changed = false;

        if (passes.isEmpty()) {
            switch (state) {
                case CONNECTED_NORMAL:
                    int count = AdBlockManager.getInstance().getTodayBlockCount();
                    if (adBlockState.count != count) {
                        adBlockState.count = count;
                        changed = true;
                    }

                    boolean enabled = AdBlockManager.getInstance().isEnabled();
                    if (adBlockState.enabled != enabled) {
                        adBlockState.enabled = enabled;
                        changed = true;
                    }

                    int percent = MeterManager.getInstance().getAdBlockMeter().getLevel();
                    if (adBlockState.percent != percent) {
                        adBlockState.percent = percent;
                        changed = true;
                    }
                    break;
                default:
            }
        }

        return changed;
    }

    /**
     * Because && binds tighter than ||, this is (mobile setting false and mobile connected) or
     * (Wi-Fi setting false and Wi-Fi connected). Example: VPN_DIRECT_MODE_ON_MOBILE false with
     * mobile connected gives true, whatever the Wi-Fi setting is.
     */
    private static boolean isDirectMode(Context context) {
        ConnectivityMonitor cm = ConnectivityMonitor.getInstance(context);
        return !Settings2.getInstance(context).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)
                && cm.isMobileConnected()
                || !Settings2.getInstance(context).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI)
                && cm.isWifiConnected();
    }

    /**
     * Uses received bytes including overhead for each bearer. A positive count is formatted to two
     * digits; zero or less becomes a formatted zero. Both cached strings are replaced together
     * when either differs.
     */
    private boolean updateTrafficStrings(WebMonitors.TrafficTotals mobileTraffic,
                                         WebMonitors.TrafficTotals wifiTraffic) {
        boolean changed = false;
        long mobileBytesCompressed = mobileTraffic.getRxWithOverhead();
        long wifiBytesCompressed = wifiTraffic.getRxWithOverhead();

        String newMobileStats = mobileBytesCompressed > 0 ?
                DataSizeFormatter.formatBytes(mobileBytesCompressed, 2) :
                DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L, 2);
        String newWifiStats = wifiBytesCompressed > 0 ?
                DataSizeFormatter.formatBytes(wifiBytesCompressed, 2) :
                DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L, 2);

        if (!StringUtils.equalsNullSafe(newMobileStats, mobileStats)
                || !StringUtils.equalsNullSafe(newWifiStats, wifiStats)) {
            mobileStats = newMobileStats;
            wifiStats = newWifiStats;
            changed = true;
        }

        return changed;
    }

    /**
     * Releases the previous monitors first, so only one pair is held at a time. It then builds
     * fresh ones for the current month, enables them, and puts the period alarm on the mobile
     * monitor only. force goes to updateNotification: start gets a guaranteed build, while
     * alarm-driven resubscribes redraw only on change.
     */
    private void subscribe(boolean force) {
        unsubscribe();

        mobileTimeline = subscribeTimeline(TimelineDataMode.Mobile.getCarriers());
        wifiTimeline = subscribeTimeline(TimelineDataMode.Wifi.getCarriers());
        mobileTimeline.setEnabled(true);
        wifiTimeline.setEnabled(true);

        mobileTimeline.setAlarm(timeListener);

        updateNotification(force);
    }

    /**
     * TimeRange.thisMonth is evaluated at call time, so each resubscribe picks up the month
     * current at that moment. The filter limits totals to the given carrier types, and
     * timelineListener hears about changes.
     */
    private WebMonitors.TotalMonitor subscribeTimeline(NetworkTypes.CarrierType[] carriers) {
        TimeRange timeRange = TimeRange.thisMonth();
        WebMonitors.TrafficFilter trafficFilter = WebMonitors.TrafficFilter.forBearers(carriers);
        return webManager.fetchWeeklyStats(timeRange, trafficFilter, timelineListener);
    }

    /**
     * When the mobile monitor's alarm fires, both monitors are rebuilt for the current range, and
     * the view is updated only if something changed.
     */
    private final TimeManager.TimeCallback timeListener = new TimeManager.TimeCallback() {
        @Override
        public void onFire() {
            subscribe(false);
        }
    };

    /**
     * Any change in either monthly monitor just triggers a full refresh, which re-reads the totals
     * in updateTraffic.
     */
    private final WebMonitors.Notifier timelineListener = new WebMonitors.Notifier() {
        @Override
        public void onMonitorChanged(WebMonitors.Monitor monitor) {
            refresh();
        }
    };

    private void unsubscribe() {
        if (mobileTimeline != null) {
            mobileTimeline.release();
            mobileTimeline = null;
        }
        if (wifiTimeline != null) {
            wifiTimeline.release();
            wifiTimeline = null;
        }
    }

    /**
     * This and the listeners below only call refresh. Which event fired is not used, because
     * updateNotification re-reads all state each time.
     */
    private final NetworkStateMonitor.NetworkStateListener networkStateListener =
            new NetworkStateMonitor.NetworkStateListener() {
        @Override
        public void onStateChanged() {
            refresh();
        }
    };
    private final ConnectivityMonitor.ConnectivityListener connectivityListener =
            new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo info) {
            refresh();
        }
    };
    private final LocaleUtils.LocaleListener localeListener = new LocaleUtils.LocaleListener() {
        @Override
        public void onLocaleChanged() {
            refresh();
        }
    };
    private final Ipv6Manager.OnIpv6StateListener dataListener = new Ipv6Manager.OnIpv6StateListener() {
        @Override
        public void onIpv6StateChanged(boolean flag) {
            refresh();
        }
    };
    private final TetheringManager.TetheringListener tetheringListener = new TetheringManager.TetheringListener() {
        @Override
        public void onTetheringChanged() {
            refresh();
        }
    };
    private final ThirdPartyVpnManager.VpnChangeListener thirdPartyVpnListener = new ThirdPartyVpnManager.VpnChangeListener() {
        @Override
        public void onVpnChanged() {
            refresh();
        }
    };
    private final VpnStateManager.StartCallback vpnStateListener = new VpnStateManager.StartCallback() {
        @Override
        public void onCallback() {
            refresh();
        }
    };
    private final VpnStateManager.StateListener vpnListener = new VpnStateManager.StateListener() {
        @Override
        public void onStateChanged() {
            refresh();
        }
    };
    /**
     * Only transitions to active or expired can change the active-pass list, so other pass state
     * changes are skipped.
     */
    private final PassManager.PassStateListener passListener = new PassManager.PassStateListener() {
        @Override
        public void onPassStateChanged(Pass pass, Pass.PassState state) {
            if (state == Pass.PassState.PASS_ACTIVE || state == Pass.PassState.PASS_EXPIRED) {
                refresh();
            }
        }
    };
    private final StateLoader.LoadCallback passDataListener = new StateLoader.LoadCallback() {
        @Override
        public void onComplete() {
            refresh();
        }
    };
    private final RoamingMonitor.RoamingListener roamingListener = new RoamingMonitor.RoamingListener() {
        @Override
        public void onRoamingChanged() {
            refresh();
        }
    };
    private final ListenerHolders.SimpleListener appStateListener = new ListenerHolders.SimpleListener() {
        @Override
        public void onEvent() {
            refresh();
        }
    };
    private final ListenerHub.Listener appUsageListener = new ListenerHub.Listener() {
        @Override
        public void onEvent() {
            refresh();
        }
    };
    private final BoostMeter.MeterLevelListener boostMeterListener = new BoostMeter.MeterLevelListener() {
        @Override
        public void onMeterLevelChanged(BoostMeter meter) {
            refresh();
        }
    };
    private final ProtectMeter.StateListener protectMeterListener = new ProtectMeter.StateListener() {
        @Override
        public void onStateChanged(ProtectMeter meter) {
            refresh();
        }
    };
    private final ProtectMeter.Listener protectMeterStateListener = new ProtectMeter.Listener() {
        @Override
        public void onMeterChanged(ProtectMeter meter) {
            refresh();
        }
    };

    private final BoostController.BoostListener uiListener = new BoostController.BoostListener() {
        @Override
        public void onBoost() {
            refresh();
        }
    };

    /**
     * Toggles tabletLayout whenever it disagrees with the portrait check, then forces a rebuild,
     * since no tracked value has to change for that redraw.
     */
    private final ComponentCallbacks configListener = new ComponentCallbacks() {
        @Override
        public void onLowMemory() {
            // Nothing to do
        }

        @Override
        public void onConfigurationChanged(Configuration config) {
            if (tabletLayout != UiUtils.isPortrait(config)) {
                tabletLayout = !tabletLayout;
                updateNotification(true);
            }
        }
    };

    /**
     * Visible unless the user set it to Disabled, and then only while traffic is not blocked, a
     * pass is active, or the reboot flag is set. Example: any state but Disabled, no passes,
     * blocker blocking, reboot flag cleared gives false.
     */
    private boolean shouldShow() {
        return masterState != Settings2.NotificationState.Disabled
                && (boostAvailable || !passes.isEmpty() || !ConnectionBlocker.getInstance(context).isBlocked());
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Pinned-to-top uses the maximum priority; every other master state uses the default.
     */
    private int priority() {
        return masterState == Settings2.NotificationState.PinnedToTop
                ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
    }

    private CharSequence getResourceText(int stringId) {
        return context.getResources().getText(stringId);
    }

    /**
     * Minimal notification with an empty layout and the "off" icon. start uses it for
     * startForeground before any state is known; being static, it needs no instance.
     */
    public static Notification createBaseNotification(Context context) {
        RemoteViews remoteViews = RemoteViewsBuilder.createPlaceholder(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setOngoing(true).setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.v2_sb_savings_off).setPriority(Notification.PRIORITY_DEFAULT)
                .setContent(remoteViews);

        return notificationBuilder.build();
    }

    /**
     * An empty pass list selects the status or stats layout, otherwise the pass layout; the state
     * picks the content within each.
     */
    public Notification buildNotification(NotificationState notificationState, List activePasses) {
        return activePasses.isEmpty() ? buildDisconnectedNotification(notificationState) : buildPassNotification(
                notificationState, activePasses);
    }

    /**
     * Only CONNECTED_NORMAL gets the "on" small icon and opens stats. The connect-to-cloud state
     * opens cloudIntent, and every other status opens the launcher.
     */
    private Notification buildDisconnectedNotification(NotificationState state) {
        final RemoteViews remoteViews = buildRemoteViews(state);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setOngoing(true).setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(priority())
                .setWhen(startTime).setContent(remoteViews);

        switch (state) {
            case CONNECTED_NORMAL:
                notificationBuilder.setSmallIcon(R.drawable.v2_sb_savings_on);
                notificationBuilder.setTicker(null);
                notificationBuilder.setContentIntent(statsIntent);
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                notificationBuilder.setSmallIcon(R.drawable.v2_sb_savings_off);
                notificationBuilder.setTicker(null);
                notificationBuilder.setContentIntent(cloudIntent);
                break;
            default:
                notificationBuilder.setSmallIcon(R.drawable.v2_sb_savings_off);
                notificationBuilder.setTicker(null);
                notificationBuilder.setContentIntent(mainIntent);
                break;
        }

        return notificationBuilder.build();
    }

    /**
     * Same shape as buildDisconnectedNotification, with pass icons: only the connected state shows
     * passes as enabled and opens the passes screen.
     */
    private Notification buildPassNotification(NotificationState state, List activePasses) {
        final RemoteViews remoteViews = buildPassRemoteViews(state, activePasses);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setOngoing(true).setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(priority())
                .setWhen(startTime).setContent(remoteViews);

        switch (state) {
            case CONNECTED_NORMAL:
                notificationBuilder.setSmallIcon(R.drawable.v2_sb_passes_enabled);
                notificationBuilder.setTicker(null);
                notificationBuilder.setContentIntent(passesIntent);
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                notificationBuilder.setSmallIcon(R.drawable.v2_sb_passes_disabled);
                notificationBuilder.setTicker(null);
                notificationBuilder.setContentIntent(passIntent);
                break;
            default:
                notificationBuilder.setSmallIcon(R.drawable.v2_sb_passes_disabled);
                notificationBuilder.setTicker(null);
                notificationBuilder.setContentIntent(mainIntent);
                break;
        }

        return notificationBuilder.build();
    }

    /**
     * Falls back to the non-pass layout when the list is empty, so callers may pass any list.
     */
    RemoteViews buildPassRemoteViews(NotificationState state, List activePasses) {
        return activePasses.isEmpty() ? buildRemoteViews(state) : buildPassViews(state, activePasses);
    }

    /**
     * Builds one layout per status. CONNECTED_NORMAL turns on stats mode; the others set a title,
     * a message and an optional button or warning image. The default branch returns null;
     * PASSES_DISABLED_ROAMING would land there, but it is computed only with active passes, which
     * go to buildPassViews.
     */
    private RemoteViews buildRemoteViews(NotificationState state) {
        RemoteViews remoteViews = null;

        // @formatter:off
        switch (state) {
            case CONNECTED_NORMAL:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setStats(formatStat(true, mobileStats), formatStat(true, wifiStats), boostState, wifiProtectState, appCount, adBlockState)
                        .build();
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_connect_to_save_data_and_block_apps)
                        .setButton(R.drawable.v2_icon_cloud_24x24, jellyBeanOrLater ? thirdPartyIntent : null)
                        .build();
                break;
            case DISCONNECTED_BG_DATA_RESTRICTED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_enable_bd_to_connect)
                        .setButton(R.drawable.v2_icon_settings_24x24, jellyBeanOrLater ? bgDataIntent : null)
                        .build();
                break;
            case DISCONNECTED_TETHERING:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_disable_tethering_to_connect)
                        .setButton(R.drawable.v2_icon_settings_24x24, jellyBeanOrLater ? tetheringIntent : null)
                        .build();
                break;
            case DISCONNECTED_THIRD_PARTY_VPN:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_disable_third_party_vpn_to_connect)
                        .build();
                break;
            case FORCE_UPDATE:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_force_update_title)
                        .setMessageResource(R.string.v2_force_update_notification_message)
                        .build();
                break;
            case GEO_IP_BLOCKED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_geo_ip_blocked)
                        .build();
                break;
            case IPV6_ENABLED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_ipv6_not_supported_notification_title)
                        .setMessageResource(R.string.v2_ipv6_not_supported_notification_message)
                        .setBigImageResource(R.drawable.v2_warning)
                        .build();
                break;
            case DISCONNECTED_TURBO_SERVICE_UNAVAILABLE:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_service_not_available)
                        .build();
                break;
            case VPN_NOT_LOADED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_android_error)
                        .setMessageResource(R.string.v2_restart_your_phone_to_fix)
                        .setBigImageResource(R.drawable.v2_warning)
                        .build();
                break;
            case VPN_NOT_SUPPORTED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_vpn_not_supported)
                        .setBigImageResource(R.drawable.v2_warning)
                        .build();
                break;
            default:
                break;
        }
        // @formatter:on

        return remoteViews;
    }

    /**
     * Returns "-" for a null or empty string; otherwise styled text with a break, falling back to
     * the raw string when styling yields null.
     */
    private CharSequence formatStat(boolean upload, String stats) {
        CharSequence text;
        if (StringUtils.isEmpty(stats)) {
            text = "-";
        } else {
            text = DataSizeFormatter.styleTextWithBreak(upload, stats, false);
            if (text == null)
                text = stats;
        }
        return text;
    }

    /**
     * Mirrors buildRemoteViews but uses the composed pass icon as the logo. The force-update and
     * VPN-error states keep the app logo, and only CONNECTED_NORMAL takes its title and message
     * from the passes themselves.
     */
    private RemoteViews buildPassViews(NotificationState state, List activePasses) {
        RemoteViews remoteViews = null;
        // @formatter:off
        switch (state) {
            case CONNECTED_NORMAL:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitle(passSummary(state, activePasses))
                        .setMessage(passExpiry(state, activePasses))
                        .build();
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_connect_to_save_data_and_block_apps)
                        .setButton(R.drawable.v2_icon_cloud_24x24, jellyBeanOrLater ? thirdPartyIntent : null)
                        .build();
                break;
            case DISCONNECTED_BG_DATA_RESTRICTED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_enable_bd_to_connect)
                        .setButton(R.drawable.v2_icon_settings_24x24, jellyBeanOrLater ? bgDataIntent : null)
                        .build();
                break;
            case DISCONNECTED_TETHERING:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_disable_tethering_to_connect)
                        .setButton(R.drawable.v2_icon_settings_24x24, jellyBeanOrLater ? tetheringIntent : null)
                        .build();
                break;
            case DISCONNECTED_THIRD_PARTY_VPN:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_disable_third_party_vpn_to_connect)
                        .build();
                break;
            case FORCE_UPDATE:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_force_update_title)
                        .setMessageResource(R.string.v2_force_update_notification_message)
                        .build();
                break;
            case GEO_IP_BLOCKED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_geo_ip_blocked)
                        .build();
                break;
            case IPV6_ENABLED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_ipv6_not_supported_notification_message)
                        .setBigImageResource(R.drawable.v2_warning)
                        .build();
                break;
            case DISCONNECTED_TURBO_SERVICE_UNAVAILABLE:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_service_not_available)
                        .build();
                break;
            case VPN_NOT_LOADED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_restart_your_phone_to_fix)
                        .setBigImageResource(R.drawable.v2_warning)
                        .build();
                break;
            case VPN_NOT_SUPPORTED:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_vpn_not_supported)
                        .setBigImageResource(R.drawable.v2_warning)
                        .build();
                break;
            case PASSES_DISABLED_ROAMING:
                remoteViews = new RemoteViewsBuilder(context)
                        .setLogoBitmap(passIcon(state, activePasses))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_passes_disabled_when_roaming)
                        .build();
                break;
            default:
                break;
        }
        // @formatter:on
        return remoteViews;
    }

    /**
     * One pass gives a title with its name. Any other count, zero included, uses the plural
     * resource with the count as both quantity and format argument; 3 passes selects the form for
     * 3 and inserts 3.
     */
    private CharSequence passSummary(NotificationState state, List activePasses) {
        CharSequence summary;
        int passes = activePasses.size();
        if (passes == 1) {
            Pass pass = (Pass) activePasses.get(0);
            summary = context.getString(R.string.v2_mn_pass_active, pass.name);
        } else {
            summary = context.getResources().getQuantityString(R.plurals.v2_mn_active_passes, passes, passes);
        }
        return summary;
    }

    /**
     * For one timed pass, shows its remaining time and arms an alarm for that moment, so the text
     * updates when it runs out. Several passes are listed by name; two passes named A and B give
     * "A, B".
     */
    @SuppressLint("NewApi")
    private CharSequence passExpiry(NotificationState state, List activePasses) {
        CharSequence message;
        if (activePasses.size() == 1) {
            Pass pass = (Pass) activePasses.get(0);
            if (!pass.hasDuration()) {
                message = getResourceText(R.string.v2_app_pass_not_expirable_time);
            } else {
                long timeRemaining = pass.getRemainingTime();
                Duration remainingTime = Duration.fromMillis(timeRemaining);
                String remainingTimeString = remainingTime.getLabel(context, false);
                // From API 19 plain set may be deferred, so setExact keeps the expiry update on
                // time. ELAPSED_REALTIME counts from boot like SystemClock.elapsedRealtime and
                // does not wake the device.
                if (Settings2.isApi19OrLater) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + remainingTime.getMillis(), expiryIntent());
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + remainingTime.getMillis(), expiryIntent());
                }
                message = context.getString(R.string.v2_mn_pass_expires, remainingTimeString);
            }
        } else {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object obj : activePasses) {
                Pass pass = (Pass) obj;
                if (!first) {
                    sb.append(", ");
                }
                sb.append(pass.name);
                first = false;
            }
            message = sb.toString();
        }
        return message;
    }

    /**
     * Recreated on each call, but equal by component and request code 0. set, setExact and cancel
     * therefore all address one alarm, and re-arming replaces the previous time.
     */
    private PendingIntent expiryIntent() {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, TimerReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs in a fresh receiver instance and reaches the notification through the singleton, doing
     * nothing if none exists in this process. The forced update rebuilds even with no input
     * changed, so the remaining-time text advances.
     */
    public static class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SavingsMasterNotification notification = SavingsMasterNotification.getInstance();
            if (notification != null) {
                notification.updateNotification(true);
            }
        }
    }

    /**
     * Tracks one pass whose app icon is not cached yet, and redraws when PassManager reports a
     * change for that app, so the cached icon replaces the bare stamp.
     */
    private class PassWatcher implements PassManager.PassChangeListener {
        private boolean watching;

        Pass pass;

        @Override
        public void onPassChanged(String packageName) {
            // Stops watching first, then redraws only if that app's pass is still first in the
            // active list, the one whose icon passIcon draws.
            if (pass.matchesAppName(packageName)) {
                release();
                if (!passes.isEmpty()
                        && ((Pass) passes.get(0)).matchesAppName(packageName)) {
                    updateNotification(true);
                }
            }
        }

        /**
         * Registers with PassManager at most once; later calls only switch which pass is watched.
         */
        public void watch(Pass pass) {
            if (!watching) {
                watching = true;
                PassManager.getInstance(context).addListener(this);
            }
            this.pass = pass;
        }

        /**
         * Can be called when not watching: it unregisters only if registered, and clears the
         * watched pass either way.
         */
        public void release() {
            if (watching) {
                watching = false;
                PassManager.getInstance(context).removeListener(this);
            }
            pass = null;
        }
    }

    /**
     * Returns the cached bitmap while the state and list match the cache; otherwise it draws a new
     * one. The result is cached only when an app icon was found, so a pass whose icon is still
     * loading is redrawn on each build until the icon arrives.
     */
    private Bitmap passIcon(NotificationState state, List activePasses) {
        Bitmap bitmap;
        if (icon != null && iconState == state && activePasses.equals(iconPasses)) {
            bitmap = icon;
        } else {
            Drawable appIcon = null;
            // Only the connected state shows the first pass's own app icon. If that icon is not
            // cached yet, the bitmap is composed without it and a load is started.
            if (state == NotificationState.CONNECTED_NORMAL) {
                if (!activePasses.isEmpty()) {
                    Pass activePass = (Pass) activePasses.get(0);
                    appIcon = activePass.getDrawable(context, PassIconSet.IconSize.TINY, PassIconSet.IconValidity.VALID,
                            false);
                    if (appIcon == null) {
                        passWatcher.watch(activePass);
                        activePass.cacheImage(context);
                    }
                }
                bitmap = createIcon(appIcon, activePasses.size());
            } else {
                // Every non-connected state uses one fixed disabled icon over the stamps.
                appIcon = context.getResources().getDrawable(R.drawable.v2_mn_pass_disabled_icon);
                bitmap = createIcon(appIcon, activePasses.size());
            }
            if (appIcon != null) {
                icon = bitmap;
                iconState = state;
                iconPasses = activePasses;
            } else {
                icon = null;
                iconState = null;
                iconPasses = null;
            }
        }
        return bitmap;
    }

    /**
     * Composes the large icon on an ARGB canvas the size of the system large notification icon. It
     * draws a background stamp centred at its own size, then a single- or multi-pass stamp centred
     * inside that, then the app icon on top. With more than one pass, the inner area grows by 2dp
     * and the app icon shifts down by 2dp.
     */
    private Bitmap createIcon(Drawable serviceIcon, int passCount) {
        Resources resources = context.getResources();
        int logoWidth = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int logoHeight = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int logoStampWidth = resources.getDimensionPixelSize(R.dimen.v2_app_pass_notification_icon_background_width);
        int logoStampHeight = resources
                .getDimensionPixelSize(R.dimen.v2_app_pass_notification_icon_background_width);
        int serviceIconWidth = resources.getDimensionPixelSize(R.dimen.v2_app_pass_notification_icon_width);
        int serviceIconHeight = resources
                .getDimensionPixelSize(R.dimen.v2_app_pass_notification_icon_height);

        Bitmap icon = Bitmap.createBitmap(logoWidth, logoHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        Rect logoBounds = new Rect(0, 0, logoWidth, logoHeight);
        Drawable logoStamp = resources.getDrawable(R.drawable.v2_icon_notification_pass_background);
        // Example: a 64 px canvas and a 48 px stamp give an inset of (64-48)/2 = 8, so the stamp
        // fills 8..56 on both axes.
        insetRect(logoBounds, logoStampWidth, logoStampHeight);
        drawInto(canvas, logoStamp, logoBounds);

        int stampYoffset = 0;
        if (passCount > 1) {
            // 2dp converted to pixels, e.g. 4 px at density 2. It is used both to enlarge the
            // multi-pass stamp area and to shift the app icon down.
            stampYoffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
            Drawable passesStamp = resources.getDrawable(R.drawable.v2_icon_notification_passes);
            // Insets the already shrunk rect again. With a 48 px rect, a 32 px icon and a 4 px
            // offset, the inset is (48-36)/2 = 6, giving 14..50 on both axes.
            insetRect(logoBounds, serviceIconWidth + stampYoffset, serviceIconHeight + stampYoffset);
            drawInto(canvas, passesStamp, logoBounds);
        } else {
            Drawable passStamp = resources.getDrawable(R.drawable.v2_icon_notification_pass);
            insetRect(logoBounds, serviceIconWidth, serviceIconHeight);
            drawInto(canvas, passStamp, logoBounds);
        }

        if (serviceIcon != null) {
            // Continuing the example: shifting by 4 moves the top to 18, then clamping to a square
            // of serviceIconWidth keeps left 14..46 and top 18..50.
            logoBounds.offset(0, stampYoffset);
            clampRect(logoBounds, serviceIconWidth, serviceIconWidth);
            drawInto(canvas, serviceIcon, logoBounds);
        }
        return icon;
    }

    // Shrinks the rect around its center to the given size.
    private void insetRect(Rect rect, int width, int height) {
        // Integer division drops half a pixel when the difference is odd. A target larger than the
        // rect gives a negative inset, which grows it.
        rect.inset((rect.width() - width) / 2, (rect.height() - height) / 2);
    }

    // Limits the rect to the given size, keeping its top-left corner.
    private void clampRect(Rect rect, int width, int height) {
        rect.right = rect.left + Math.min(rect.width(), width);
        rect.bottom = rect.top + Math.min(rect.height(), height);
    }

    // Draws a fresh copy of the drawable so the shared instance's bounds stay untouched.
    private void drawInto(Canvas canvas, Drawable drawable, Rect bounds) {
        Drawable copy = drawable.getConstantState().newDrawable();
        copy.setBounds(bounds);
        copy.draw(canvas);
    }

    /**
     * Written by updateBoost and read by RemoteViewsBuilder; the defaults apply until the first
     * connected update.
     */
    private static class BoostState {
        BoostButtonMode buttonMode = BoostButtonMode.BOOST_BUTTON_MODE_MOBILE;
        Urgency urgency = Urgency.URGENCY_LOW;
    }

    /**
     * An inner, non-static class so statsText can reach the outer formatStat. It starts OFFLINE,
     * which shows "-".
     */
    private class WifiProtectStats {
        String lastStats;
        ProtectMeter.State wifiProtectLevel = ProtectMeter.State.OFFLINE;

        CharSequence statsText() {
            return wifiProtectLevel.isOnline() ? formatStat(true, lastStats) : "-";
        }
    }

    /**
     * Read by build and applyStatColors; zero and false until the first connected update.
     */
    private class AdBlockStats {
        int count;
        int percent;
        boolean enabled;
    }

    private enum Urgency {
        URGENCY_LOW,
        URGENCY_MEDIUM,
        URGENCY_HIGH
    }

    private enum BoostButtonMode {
        BOOST_BUTTON_MODE_MOBILE,
        BOOST_BUTTON_MODE_WIFI
    }

    /**
     * Collects the pieces of one notification layout and applies them in build. setLogoResource
     * and setLogoBitmap clear each other, so the last call wins.
     */
    private static class RemoteViewsBuilder {
        private final Context context;

        private int logoResource;
        private Bitmap logoBitmap;
        private CharSequence title;
        private CharSequence message;
        private int buttonIconResource;
        private PendingIntent buttonIntent;
        private int bigImageResource;
        private boolean statsEnabled;
        private CharSequence mobileStats;
        private CharSequence wifiStats;
        private int blockedCount;
        private BoostState boost;
        private WifiProtectStats wifiProtect;
        private AdBlockStats adBlock;

        public RemoteViewsBuilder(Context context) {
            this.context = context;
        }

        public RemoteViewsBuilder setLogoResource(int resource) {
            logoBitmap = null;
            logoResource = resource;
            return this;
        }

        /**
         * Switches build to stats mode. The holder objects are kept by reference, so build reads
         * their values at build time, not at this call.
         */
        public RemoteViewsBuilder setStats(CharSequence mobileText, CharSequence wifiText, BoostState boostState,
                                           WifiProtectStats wifiProtectState, int appCount, AdBlockStats adBlockState) {
            statsEnabled = true;
            mobileStats = mobileText;
            wifiStats = wifiText;
            boost = boostState;
            wifiProtect = wifiProtectState;
            blockedCount = appCount;
            adBlock = adBlockState;
            return this;
        }

        public RemoteViewsBuilder setLogoBitmap(Bitmap bitmap) {
            logoResource = 0;
            logoBitmap = bitmap;
            return this;
        }

        public RemoteViewsBuilder setTitleResource(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public RemoteViewsBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public RemoteViewsBuilder setMessageResource(int messageRes) {
            message = context.getText(messageRes);
            return this;
        }

        public RemoteViewsBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Ignores a zero icon or a null intent, leaving any earlier button in place; build shows
         * the button only when both are set.
         */
        public RemoteViewsBuilder setButton(int icon, PendingIntent intent) {
            if (icon != 0 && intent != null) {
                buttonIconResource = icon;
                buttonIntent = intent;
            }
            return this;
        }

        public RemoteViewsBuilder setBigImageResource(int image) {
            bigImageResource = image;
            return this;
        }

        /**
         * Inflates the same layout for every case and toggles which sub-views show. Stats mode
         * hides the logo, default view, big image and button. The default mode hides stats and
         * fills the title, message, optional button and big image.
         */
        public RemoteViews build() {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.v2_master_notification_savings);

            if (logoBitmap != null) {
                remoteViews.setImageViewBitmap(R.id.v2_master_notification_logo, logoBitmap);
            } else {
                remoteViews.setImageViewResource(R.id.v2_master_notification_logo, logoResource);
            }

            if (statsEnabled) {
                remoteViews.setViewVisibility(R.id.v2_master_notification_logo, View.GONE);
                remoteViews.setViewVisibility(R.id.v2_master_notification_default_view, View.GONE);
                remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                remoteViews.setViewVisibility(R.id.v2_master_notification_stats_view, View.VISIBLE);

                // Without any network the mobile button is hidden and its text is left unset.
                if (UiUtils.isNetworkConnected(context)) {
                    remoteViews.setTextViewText(R.id.v2_master_notification_stats_view_mobile_stats, mobileStats);
                    remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_mobile_button,
                            AppIntents.buildSavingDetailPendingDefault(context));
                } else {
                    remoteViews.setViewVisibility(R.id.v2_master_notification_stats_view_mobile_button, View.GONE);
                }

                // Both button modes attach the same pending intent.
                switch (boost.buttonMode) {
                    case BOOST_BUTTON_MODE_MOBILE:
                        remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_boost_button,
                                AppIntents.buildPendingIntentCode24(context));
                        break;
                    case BOOST_BUTTON_MODE_WIFI:
                        remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_boost_button,
                                AppIntents.buildPendingIntentCode24(context));
                        break;
                    default:
                        break;
                }

                remoteViews.setTextViewText(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        wifiProtect.statsText());
                // A protected or offline Wi-Fi opens the protect screen; the remaining states open
                // the Wi-Fi boost screen.
                if (wifiProtect.wifiProtectLevel.isProtected() || wifiProtect.wifiProtectLevel.isOffline()) {
                    remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_wifi_protect_button,
                            AppIntents.buildProtectWifiPendingIntent(context));
                } else {
                    remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_wifi_protect_button,
                            AppIntents.buildBoostWifiPendingIntent(context));
                }

                // Zero blocked apps shows "-" instead of a number.
                if (blockedCount > 0) {
                    remoteViews.setTextViewText(R.id.v2_master_notification_stats_view_blocked_stats,
                            Integer.toString(blockedCount));
                } else {
                    remoteViews.setTextViewText(R.id.v2_master_notification_stats_view_blocked_stats, "-");
                }

                remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_blocked_button,
                        AppIntents.buildBlockAppsPendingIntent(context));

                // The ad-block count is shown even when zero, unlike the blocked-apps count.
                remoteViews.setTextViewText(R.id.v2_master_notification_stats_view_ad_block_stats,
                        Integer.toString(adBlock.count));

                remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_ad_block_button,
                        AppIntents.buildAdBlockPendingIntent(context));
                applyStatColors(remoteViews);
            } else {
                // @formatter:off
                remoteViews.setViewVisibility(R.id.v2_master_notification_default_view, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.v2_master_notification_stats_view, View.GONE);
                remoteViews.setViewVisibility(R.id.v2_master_notification_logo, View.VISIBLE);
                remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, title);
                remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, message);
                if (buttonIconResource != 0 && buttonIntent != null) {
                    remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.v2_master_notification_savings_button_image,
                            buttonIconResource);
                    remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_savings_button, buttonIntent);
                } else {
                    remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                }
                if (bigImageResource == 0) {
                    remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.v2_master_notification_savings_big_image,
                            bigImageResource);
                }
                // @formatter:on
            }

            return remoteViews;
        }

        /**
         * Text colour comes from the notification text style, with a 50% alpha copy for disabled
         * items. Urgency picks the boost icon and the protect state picks the protect icon and
         * colour. Blocking is greyed while usage access is required, and ad block is grey when
         * disabled.
         */
        private void applyStatColors(RemoteViews remoteViews) {
            int textColor = statTextColor();
            int disabledColor = ColorUtils.withAlpha(textColor, 0.5f);

            remoteViews.setTextColor(R.id.v2_master_notification_stats_view_mobile_stats, textColor);
            switch (boost.urgency) {
                case URGENCY_LOW:
                    remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                            R.drawable.ic_boost_low_24x24);
                    break;
                case URGENCY_MEDIUM:
                    remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                            R.drawable.ic_boost_medium_24x24);
                    break;
                case URGENCY_HIGH:
                    remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                            R.drawable.ic_boost_high_24x24);
                    break;
                default:
                    break;
            }

            // The mobile stat already has the normal colour from above. It switches to the
            // disabled colour here when some network is up but mobile is not, e.g. Wi-Fi only.
            if (UiUtils.isNetworkConnected(context)) {
                if (ConnectivityMonitor.getInstance(context).isMobileConnected()) {
                    remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_mobile_icon,
                            R.drawable.ic_mobile_gray_24x24);
                    remoteViews.setTextColor(R.id.v2_master_notification_stats_view_mobile_stats, textColor);
                } else {
                    remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_mobile_icon,
                            R.drawable.ic_mobile_transparent_gray_24x24);
                    remoteViews.setTextColor(R.id.v2_master_notification_stats_view_mobile_stats, disabledColor);
                }
            }
            // Protected maps to the low-urgency colour and public unprotected to the high one; any
            // other state is greyed.
            if (wifiProtect.wifiProtectLevel.isProtected()) {
                remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_protect_icon,
                        R.drawable.ic_protect_high_24x24);
                remoteViews.setTextColor(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        context.getResources().getColor(R.color.v2_urgency_low));
            } else if (wifiProtect.wifiProtectLevel.isSecureUnprotected()) {
                remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_protect_icon,
                        R.drawable.ic_protect_medium_24x24);
                remoteViews.setTextColor(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        context.getResources().getColor(R.color.v2_urgency_medium));
            } else if (wifiProtect.wifiProtectLevel.isPublicUnprotected()) {
                remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_protect_icon,
                        R.drawable.ic_protect_low_24x24);
                remoteViews.setTextColor(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        context.getResources().getColor(R.color.v2_urgency_high));
            } else {
                remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_protect_icon,
                        R.drawable.ic_protect_transparent_gray_24x24);
                remoteViews.setTextColor(R.id.v2_master_notification_stats_view_wifi_protect_stats, disabledColor);
            }
            if (UsageAccess.getInstance().isPermissionRequired()) {
                remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_blocked_icon,
                        R.drawable.ic_blocking_transparent_gray_24x24);
                remoteViews.setTextColor(R.id.v2_master_notification_stats_view_blocked_stats, disabledColor);
            } else {
                remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_blocked_icon,
                        R.drawable.ic_blocking_gray_24x24);
                remoteViews.setTextColor(R.id.v2_master_notification_stats_view_blocked_stats, textColor);
            }

            if (adBlock.enabled) {
                // Boundary: a level of 65 is yellow with the medium colour, 66 is green with the
                // low colour.
                if (adBlock.percent <= 65) {
                    remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_ad_block_icon,
                            R.drawable.v6_ic_adblock_yellow);
                    remoteViews.setTextColor(R.id.v2_master_notification_stats_view_ad_block_stats,
                            context.getResources().getColor(R.color.v2_urgency_medium));
                } else {
                    remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_ad_block_icon,
                            R.drawable.v6_ic_adblock_green);
                    remoteViews.setTextColor(R.id.v2_master_notification_stats_view_ad_block_stats,
                            context.getResources().getColor(R.color.v2_urgency_low));
                }
            } else {
                remoteViews.setImageViewResource(R.id.v2_master_notification_stats_view_ad_block_icon,
                        R.drawable.v6_ic_adblock_light);
                remoteViews.setTextColor(R.id.v2_master_notification_stats_view_ad_block_stats, disabledColor);
            }
        }

        /**
         * Reads textColor from the notification text style, falling back to black when the style
         * sets none. The TypedArray is recycled right away because it comes from a shared pool.
         */
        private int statTextColor() {
            int textColor;
            int[] attrs = new int[] {
                android.R.attr.textColor
            };

            TypedArray array = context.obtainStyledAttributes(R.style.v2_notification_text,
                    attrs);
            textColor = array.getColor(0, Color.BLACK);
            array.recycle();
            return textColor;
        }

        /**
         * No views are set, so the layout shows as inflated; start posts this before the first
         * real build.
         */
        public static RemoteViews createPlaceholder(Context context) {
            return new RemoteViews(context.getPackageName(), R.layout.v2_master_notification_savings);
        }
    }
}
