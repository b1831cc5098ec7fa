/*
 * Bound Android service that exposes two data-saving modes, VPN state, traffic statistics and
 * per-category media quality levels to SDK clients through an IModesService binder. Every binder
 * call first checks SdkAccessControl, then reads or writes Settings2 values, ConnectionBlocker
 * state or WebUsageManager monitors. Changes flow back to clients the other way: settings, locale
 * and connection-blocker listeners update the cached mode entries and VPN flag, then broadcast to
 * the registered ModesListener callbacks. Traffic subscriptions are kept per client binder in
 * statsByBinder and re-broadcast whenever their monitor reports a change. onCreate must run before
 * any binder call, because it builds the mode entries and the usage and whitelist managers the
 * stub uses.
 */
package com.opera.max.global.sdk.modes;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.sdk.SdkAccessControl;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.MainHandler;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.VpnAppFilter;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnUtils;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModesService extends Service {

    /**
     * Fixed list of mode identifiers; getModeNames hands this same list object to every allowed
     * caller, and the two strings must match the literals used by findMode, setModeEnabled and
     * getQualityType.
     */
    private static final List modeNames =
            Arrays.asList("mobile_savings", "wifi_savings");
    /**
     * Cached entries are replaced as a whole by assigning the entry returned from withEnabled or
     * withName, so binder threads reading through getModeStatus see one entry or the other through
     * the volatile reference.
     */
    private volatile ModeEntry mobileMode;
    private volatile ModeEntry wifiMode;
    /**
     * Cached VPN flag, written only by updateVpnState; isActive returns this value without
     * querying ConnectionBlocker again.
     */
    private volatile boolean vpnActive;
    /**
     * Guards registerVpnListener and unregisterVpnListener so the ConnectionBlocker listener is
     * added at most once and removed only if it was added.
     */
    private boolean vpnListening;
    private String localeName;
    private final Settings2 settings;
    /**
     * Client ModesListener callbacks; RemoteCallbackList drops callbacks whose process has died.
     */
    private final RemoteCallbackList callbacks = new RemoteCallbackList<>();
    /**
     * One traffic subscription per client listener binder; every access synchronizes on this map,
     * including from BinderStatsListener on the main handler.
     */
    private final Map<IBinder, StatsSubscription> statsByBinder = new HashMap<>();
    private volatile VpnAppFilter whitelistManager;
    private volatile WebUsageManager usageProvider;
    private Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting s, boolean val) {
            // A direct-mode setting that is true means the saving mode is off, so the mode entry's
            // enabled flag is the negation of val.
            if (s == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE) {
                mobileMode = mobileMode.withEnabled(!val);
                notifyModeChanged("mobile_savings");
            } else if (s == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
                wifiMode = wifiMode.withEnabled(!val);
                notifyModeChanged("wifi_savings");
            } else if (s == Settings2.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN) {
                // When the first run is marked shown and auto-start is off, auto-start is switched
                // on and the UI service started.
                if (val && !AppSettings.isAutoStart(ModesService.this)) {
                    AppSettings.setAutoStart(ModesService.this, true);
                    BoostUIService.startIfEnabled(ModesService.this);
                }
                // registerVpnListener does nothing until the first run is shown, so this is the
                // point where the ConnectionBlocker listener can first attach; refreshVpnState
                // then tells clients if vpnActive changed.
                registerVpnListener();
                refreshVpnState();
            }
        }

        @Override
        public void onIntChanged(Settings2.IntSetting s, int val) {
            if (s == Settings2.IntSetting.AUDIO_QUALITY_ON_MOBILE
                    || s == Settings2.IntSetting.VIDEO_QUALITY_ON_MOBILE
                    || s == Settings2.IntSetting.IMAGE_QUALITY_ON_MOBILE) {
                // Both the category index and the level must be valid; a stored value outside 0 to
                // 3 makes validateLevel return -1, so no callback fires. Example:
                // VIDEO_QUALITY_ON_WIFI set to 2 broadcasts category 1, mode wifi_savings, value
                // 2.
                final int idx = getQualityIndex(s);
                final int lvl = validateLevel(val);
                if (idx != -1 && lvl != -1) {
                    notifyQualityChanged(idx, "mobile_savings", lvl);
                }
            } else if (s == Settings2.IntSetting.AUDIO_QUALITY_ON_WIFI
                    || s == Settings2.IntSetting.VIDEO_QUALITY_ON_WIFI
                    || s == Settings2.IntSetting.IMAGE_QUALITY_ON_WIFI) {
                final int idx = getQualityIndex(s);
                final int lvl = validateLevel(val);
                if (idx != -1 && lvl != -1) {
                    notifyQualityChanged(idx, "wifi_savings", lvl);
                }
            }
        }
    };
    private final LocaleUtils.LocaleListener localeListener = new LocaleUtils.LocaleListener() {
        @Override
        public void onLocaleChanged() {
            String localeName = LocaleUtils.getLocaleName();
            // Names are rebuilt only when the locale name really changes; each mode's display name
            // is reloaded from resources and each mode gets its own change notification.
            if (!StringUtils.equalsNullSafe(ModesService.this.localeName, localeName)) {
                ModesService.this.localeName = localeName;
                mobileMode = mobileMode.withName(getString(R.string.v2_mode_mobile_savings));
                notifyModeChanged("mobile_savings");
                wifiMode = wifiMode.withName(getString(R.string.v2_mode_wifi_savings));
                notifyModeChanged("wifi_savings");
            }
        }
    };
    
    private final ConnectionBlocker.Listener vpnStateListener = new ConnectionBlocker.Listener() {
        @Override
        public void onChanged() {
            // Any ConnectionBlocker change re-derives vpnActive; clients hear about it only if the
            // flag actually flipped.
            refreshVpnState();
        }
    };
    
    /**
     * Work behind the clearAll binder call; connectVpn posts it through post2 instead of running
     * it on the binder thread.
     */
    private final RepeatableTask vpnConnectTask = new RepeatableTask() {
        @Override
        protected void execute2() {
            Context context = ModesService.this;

            // Before the first run is shown, the default intent is started and nothing else
            // changes, so the disconnected-by-user flag stays as it was.
            if (!AppSettings.isFirstRunExperienceShown(context)) {
                // First run experience was not shown
                Intent updateIntent = AppIntents.buildDefaultIntent(context);
                startActivity(updateIntent);
                return;
            }
            
            // The user-disconnect flag is cleared before the block mask is checked, so it is reset
            // even when the activity path below is taken.
            AppSettings.setDisconnectedByUser(context, false);
            ConnectionBlocker connectionBlocker = ConnectionBlocker.getInstance(context);
            int blockMask = connectionBlocker.getBlockMask();
            
            // When the VPN still needs consent, or the block mask is neither 0 nor 8, an
            // activity is started and allowAll is skipped.
            if (VpnUtils.needsVpnConsent(context) ||
                    (blockMask != 0 && blockMask != 8)) {
                Intent intent = AppIntents.buildIntentCode13(context);
                startActivity(intent);
                return;
            }
            
            // Reached only when no VPN consent is needed and the block mask is 0 or 8.
            VpnStateManager.allowAll();
        }
    };
    
    /**
     * Monitor notifier for one client's stats subscription; it is built on the main handler and
     * holds only the binder, looking the subscription up again on each change, so a subscription
     * removed meanwhile is simply ignored.
     */
    private class BinderStatsListener extends WebMonitors.Notifier {
        private final IBinder binder;

        public BinderStatsListener(IBinder binder) {
            super(MainHandler.getInstance().getHandler());
            this.binder = binder;
        }

        @Override
        public void onMonitorChanged(WebMonitors.Monitor monitor) {
            synchronized (statsByBinder) {
                StatsSubscription subscription = statsByBinder.get(this.binder);
                // A failed delivery means the client is gone or broken, so its subscription is
                // released and dropped; removeStatsBinder takes the same lock again, which Java's
                // reentrant monitors allow.
                if (subscription != null && !subscription.broadcastStats()) {
                    removeStatsBinder(binder);
                }
            }
        }
    }

    /**
     * Pairs one TotalMonitor with a single client listener; release stops the monitor and kills
     * the listener list, and may be called more than once because the monitor is nulled.
     */
    private static class StatsSubscription {
        private final RemoteCallbackList listeners = new RemoteCallbackList<>();
        private WebMonitors.TotalMonitor monitor;

        public StatsSubscription(WebMonitors.TotalMonitor monitor,
                                 DataUpdateListener listener) {
            this.monitor = monitor;
            listeners.register(listener);
        }

        public void release() {
            if (monitor != null) {
                monitor.stop();
                monitor = null;
            }
            listeners.kill();
        }

        // Returns false when the update could not be delivered to any listener
        public boolean broadcastStats() {
            // Here dead first means there is fresh data; when the monitor is not dirty nothing is
            // sent and true is returned. Example: dirty monitor, one live listener, no exception
            // gives n = 1, failed = false, so true.
            boolean dead = monitor != null && monitor.isDirty();
            if (dead) {
                // Detach is called before broadcasting to take the current totals from the
                // monitor.
                WebMonitors.TrafficTotals totals = monitor.detach();
                TrafficStats2 t = new TrafficStats2(totals.getRxBytes(), totals.getTxBytes(), totals.getOverheadBytes());
                
                boolean failed = false;
                int n = listeners.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    try {
                        ((DataUpdateListener) listeners.getBroadcastItem(i)).onDataUpdated(t);
                    } catch (RemoteException e) {
                        failed = true;
                        // The loop stops at the first RemoteException, so later listeners are not
                        // tried.
                        break;
                    }
                }
                listeners.finishBroadcast();
                // n is 0 when RemoteCallbackList has already dropped the listener because its
                // process died, which also counts as undeliverable.
                dead = failed || (n == 0);
            }
            
            return !dead;
        }
    }
    
    public ModesService() {
        // Settings are taken from the application context so this field is usable before onCreate
        // runs.
        settings = Settings2.getInstance(BoostApplication.getAppContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new stub is returned for each bind; each method checks SdkAccessControl for ModesSDK
        // and, if denied, returns null, false or -1 or does nothing.
        return new IModesService.Stub() {

            @Override
            public List getModeNames() {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return null;
                else {
                    return modeNames;
                }
            }

            @Override
            public ModeEntry getModeStatus(String modeName) {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return null;
                else {
                    // Unknown or null mode names give null.
                    return findMode(modeName);
                }
            }

            @Override
            public void registerListener(ModesListener cb) {
                if (SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    registerCallback(cb);
            }

            @Override
            public void unregisterListener(ModesListener cb) {
                if (SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    unregisterCallback(cb);
            }

            @Override
            public boolean setModeEnabled(String modeName, boolean en) {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return false;
                else {
                    // The event is logged before the name is checked, so unknown names are logged
                    // too while the call returns false.
                    logModeEvent(ModesService.this, modeName, en);
                    return ModesService.this.setModeEnabled(modeName, en);
                }
            }

            @Override
            public boolean isActive() {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return false;
                else {
                    return isVpnConnected();
                }
            }

            @Override
            public void clearAll() {
                if (SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK)) {
                    // clearAll starts the connect path; the task itself may only launch an
                    // activity instead of connecting.
                    logEvent(ModesService.this, StatisticsTracker.EventName.MODES_API_CONNECT_VPN);
                    connectVpn();
                }
            }

            @Override
            public void refreshData() {
                if (SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK)) {
                    // refreshData only marks the VPN as disconnected by the user.
                    logEvent(ModesService.this, StatisticsTracker.EventName.MODES_API_DISCONNECT_VPN);
                    disconnectVpn();
                }
            }

            @Override
            public TrafficStats2 queryStats(long from, long until, int carrierType) {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return null;
                else {
                    logEvent(ModesService.this, StatisticsTracker.EventName.MODES_API_GET_DATA_STATS);
                    // One-shot query with no listener; for a subscription that is pushed again on
                    // change, clients use requestStats.
                    return queryDataStats(from, until, carrierType);
                }
            }

            @Override
            public boolean isRunning() {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return false;
                else {
                    // isRunning reports the first-run-shown setting.
                    return isFirstRunShown();
                }
            }

            @Override
            public void restart() {
                if (SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    setFirstRunShown();
            }

            @Override
            public String getCurrentMode() {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return null;
                else {
                    return getEulaUrl();
                }
            }

            @Override
            public String getDefaultMode() {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return null;
                else {
                    return getEula2Url();
                }
            }

            @Override
            public void setWatchedUids(final int[] uids) {
                if (SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK)) {
                    // The whitelist-enabled event is logged only when the mobile filter was not
                    // already on, so repeated calls log once per enable.
                    if (!whitelistManager.isMobileEnabled()) {
                        logEvent(ModesService.this, StatisticsTracker.EventName.MODES_API_WHITELIST_ENABLED);
                    }
                    applyWhitelist(uids);
                }
            }

            @Override
            public void shutdown() {
                if (SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK)) {
                    // The disabled event is logged only if the mobile filter was on at the time of
                    // the call.
                    if (whitelistManager.isMobileEnabled()) {
                        logEvent(ModesService.this, StatisticsTracker.EventName.MODES_API_WHITELIST_DISABLED);
                    }
                    disableWhitelist();
                }
            }

            @Override
            public boolean requestStats(long from, long until, int carrierType, DataUpdateListener listener) {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return false;
                else {
                    return registerStatsListener(from, until, carrierType, listener);
                }
            }

            @Override
            public void registerDataListener(DataUpdateListener cb) {
                if (SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    removeStatsListener(cb);
            }

            @Override
            public int getAppState(int uid, String modeName) {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return -1;
                else {
                    // uid is passed as the quality category index: 0 image, 1 video, 2 audio.
                    return getQualityLevel(uid, modeName);
                }
            }

            @Override
            public boolean isAppAllowed(int uid, String modeName, int state) {
                if (!SdkAccessControl.isAllowed(SdkAccessControl.SdkType.ModesSDK))
                    return false;
                else {
                    // state must be 0 to 3 and uid a category index 0 to 2; anything else leaves
                    // settings untouched and returns false.
                    return setQualityLevel(uid, modeName, state);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        // Initialised first so the access checks in the binder stub have their state before any
        // client call.
        SdkAccessControl.init(getApplicationContext());

        LocaleUtils.getInstance().addListener(localeListener);
        Settings2.getInstance(this).addListener(settingsListener);
        
        // Attaches the ConnectionBlocker listener only if the first run is already shown;
        // otherwise settingsListener attaches it later.
        registerVpnListener();

        localeName = LocaleUtils.getLocaleName();
        mobileMode = new ModeEntry("mobile_savings",
                getString(R.string.v2_mode_mobile_savings),
                !settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        wifiMode = new ModeEntry("wifi_savings",
                getString(R.string.v2_mode_wifi_savings),
                !settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI));

        // Sets the initial vpnActive without notifying, as no client callbacks can be registered
        // yet.
        updateVpnState();
        usageProvider = WebUsageManager.getInstance(this);
        whitelistManager = VpnAppFilter.getInstance(this);

        BoostUIService.startIfEnabled(this);
        logEvent(this, StatisticsTracker.EventName.MODES_API_SERVICE_CREATE);
    }

    @Override
    public void onDestroy() {
        // Killing the callback list unregisters all clients; stats subscriptions are then released
        // so their monitors stop.
        callbacks.kill();
        clearStatsListeners();

        unregisterVpnListener();
        Settings2.getInstance(this).removeListener(settingsListener);
        LocaleUtils.getInstance().removeListener(localeListener);

        logEvent(this, StatisticsTracker.EventName.MODES_API_SERVICE_DESTROY);
    }

    /**
     * Null-safe comparison, so a null name returns null rather than throwing.
     */
    private ModeEntry findMode(String modeName) {
        if (StringUtils.equalsNullSafe(modeName, "mobile_savings")) {
            return mobileMode;
        } else if (StringUtils.equalsNullSafe(modeName, "wifi_savings")) {
            return wifiMode;
        }

        return null;
    }

    // A mode is enabled when its direct (non-saving) mode is off
    private boolean setModeEnabled(String modeName, boolean enabled) {
        if (StringUtils.equalsNullSafe(modeName, "mobile_savings")) {
            settings.setBooleanSetting(
                    Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, !enabled);
        } else if (StringUtils.equalsNullSafe(modeName, "wifi_savings")) {
            settings.setBooleanSetting(
                    Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, !enabled);
        } else {
            return false;
        }
        return true;
    }

    private void registerCallback(ModesListener cb) {
        // Null callbacks are ignored instead of passed to RemoteCallbackList.
        if (cb != null)
            callbacks.register(cb);
    }

    private void unregisterCallback(ModesListener cb) {
        if (cb != null)
            callbacks.unregister(cb);
    }

    private boolean isVpnConnected() {
        return vpnActive;
    }

    private void connectVpn() {
        // Runs vpnConnectTask through post2 rather than on the calling binder thread.
        vpnConnectTask.post2();
    }

    private void disconnectVpn() {
        AppSettings.setDisconnectedByUser(this, true);
    }

    private TrafficStats2 queryDataStats(long from, long until, int carrierType) {
        // No notifier is passed and the monitor is neither enabled nor stored; a null monitor,
        // from an empty carrier mask or until of 0 or less, yields all-zero stats.
        WebMonitors.TotalMonitor m = queryUsage(usageProvider, from, until, carrierType, null);
        if (m == null)
            return new TrafficStats2(0, 0, 0);
        WebMonitors.TrafficTotals totals = m.detach();
        return new TrafficStats2(
                totals.getRxBytes(), totals.getTxBytes(),
                totals.getOverheadBytes());
    }

    private boolean isFirstRunShown() {
        return settings.getBooleanSetting(
                Settings2.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN);
    }

    private void setFirstRunShown() {
        settings.setBooleanSetting(Settings2.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
    }

    protected String getEula2Url() {
        return "http://www.app-vendor.example/eula2.html";
    }

    protected String getEulaUrl() {
        return "http://www.app-vendor.example/eula.html";
    }

    private void applyWhitelist(final int[] uids) {
        // Replaces the VPN app filter's uid set using the flags true and false as given.
        whitelistManager.setUids(uids, true, false);
    }

    private void disableWhitelist() {
        whitelistManager.clear();
    }

    private boolean registerStatsListener(long from, long until, int carrierType,
                                          DataUpdateListener listener) {
        // Null listener or binder is refused, since subscriptions are keyed by binder.
        if (listener == null)
            return false;
        IBinder listenerBinder = listener.asBinder();
        if (listenerBinder == null)
            return false;
        synchronized (statsByBinder) {
            // Any earlier subscription for this binder is released first, so each client has at
            // most one.
            removeStatsListener(listener);
            WebMonitors.TotalMonitor m =
                    queryUsage(usageProvider, from, until, carrierType,
                            new BinderStatsListener(listenerBinder));
            if (m == null)
                return false;
            // The monitor is enabled so it keeps reporting changes through BinderStatsListener.
            m.setEnabled(true);
            
            StatsSubscription subscription = new StatsSubscription(m, listener);
            statsByBinder.put(listenerBinder, subscription);
            
            // The first totals are pushed at once; if that delivery fails the subscription just
            // stored is removed and the call returns false.
            if (!subscription.broadcastStats()) {
                removeStatsBinder(listenerBinder);
                return false;
            }
        }
        return true;
    }

    private void removeStatsListener(DataUpdateListener listener) {
        if (listener != null)
            removeStatsBinder(listener.asBinder());
    }

    /**
     * Releasing before removal stops the monitor so no further notifications reach
     * BinderStatsListener for this binder.
     */
    private void removeStatsBinder(IBinder binder) {
        if (binder != null) {
            synchronized (statsByBinder) {
                StatsSubscription subscription = statsByBinder.get(binder);
                if (subscription != null) {
                    subscription.release();
                    statsByBinder.remove(binder);
                }
            }
        }
    }

    private void clearStatsListeners() {
        synchronized (statsByBinder) {
            for (StatsSubscription subscription : statsByBinder.values()) {
                subscription.release();
            }

            statsByBinder.clear();
        }
    }

    private int getQualityLevel(int appCategory, String modeName) {
        Settings2.IntSetting t = getQualityType(appCategory, modeName);
        // Returns -1 for an unknown category or mode, or when the stored level is outside 0 to 3.
        return ((t != null) ? validateLevel(settings.getIntSetting(t)) : -1);
    }

    boolean setQualityLevel(int appCategory, String modeName, int value) {
        int lvl = -1;
        // Only 0 to 3 are accepted; any other value leaves lvl at -1 and the method returns false
        // without touching settings.
        switch (value) {
            case 0:
                lvl = 0;
                break;
            case 1:
                lvl = 1;
                break;
            case 2:
                lvl = 2;
                break;
            case 3:
                lvl = 3;
                break;
        }

        if (lvl >= 0) {
            Settings2.IntSetting t = getQualityType(appCategory, modeName);
            if (t != null) {
                settings.setIntSetting(t, lvl);
                return true;
            }
        }

        return false;
    }

    /**
     * Passes 0 to 3 through unchanged and maps every other value to -1.
     */
    private static int validateLevel(int from) {
        int to = -1;
        switch (from) {
            case 0:
                to = 0;
                break;
            case 1:
                to = 1;
                break;
            case 2:
                to = 2;
                break;
            case 3:
                to = 3;
                break;
        }

        return to;
    }

    /**
     * Category indices: image 0, video 1, audio 2, the same for mobile and wifi settings; any
     * other setting gives -1.
     */
    private static int getQualityIndex(Settings2.IntSetting s) {
        switch (s) {
            case AUDIO_QUALITY_ON_MOBILE:
            case AUDIO_QUALITY_ON_WIFI:
                return 2;
            case IMAGE_QUALITY_ON_MOBILE:
            case IMAGE_QUALITY_ON_WIFI:
                return 0;
            case VIDEO_QUALITY_ON_MOBILE:
            case VIDEO_QUALITY_ON_WIFI:
                return 1;
        }

        return -1;
    }

    /**
     * Inverse of getQualityIndex for a given mode: n of 0, 1 or 2 picks image, video or audio;
     * other n or mode names give null.
     */
    private static Settings2.IntSetting getQualityType(int n , String modeName) {
        if (StringUtils.equalsNullSafe(modeName, "mobile_savings"))
            switch (n) {
                case 0:
                    return Settings2.IntSetting.IMAGE_QUALITY_ON_MOBILE;
                case 1:
                    return Settings2.IntSetting.VIDEO_QUALITY_ON_MOBILE;
                case 2:
                    return Settings2.IntSetting.AUDIO_QUALITY_ON_MOBILE;
            }
        else if (StringUtils.equalsNullSafe(modeName, "wifi_savings"))
            switch (n) {
                case 0:
                    return Settings2.IntSetting.IMAGE_QUALITY_ON_WIFI;
                case 1:
                    return Settings2.IntSetting.VIDEO_QUALITY_ON_WIFI;
                case 2:
                    return Settings2.IntSetting.AUDIO_QUALITY_ON_WIFI;
            }

        return null;
    }

    // carrierType is a bit mask: 1 = cellular, 2 = wifi, 4 = other
    private static WebMonitors.TotalMonitor queryUsage(WebUsageManager wum, long from,
                                                       long until, int carrierType, WebMonitors.Notifier updateNotifier) {
        final int carrierTypes = 3;
        Set<NetworkTypes.CarrierType> ctSet = new HashSet<NetworkTypes.CarrierType>(carrierTypes);
        if ((carrierType & 1) != 0)
            ctSet.add(NetworkTypes.CarrierType.CARRIER_CELLULAR);
        if ((carrierType & 2) != 0)
            ctSet.add(NetworkTypes.CarrierType.CARRIER_WIFI);
        if ((carrierType & 4) != 0)
            ctSet.add(NetworkTypes.CarrierType.CARRIER_OTHER);
        
        WebMonitors.TotalMonitor m = null;
        // An empty mask or until of 0 or less returns null. Example: carrierType 3 selects
        // cellular and wifi.
        if (!ctSet.isEmpty() && until > 0) {
            // Negative start times are clamped to 0.
            if (from < 0)
                from = 0;
            
            // until is capped so from + until fits in a long. Example: from 10 and until
            // Long.MAX_VALUE gives until Long.MAX_VALUE - 10.
            long maxTime = Long.MAX_VALUE - from;
            if (until > maxTime)
                until = maxTime;
            
            TimeRange timeRange = new TimeRange(from, until);
            WebMonitors.TrafficFilter trafficFilter = WebMonitors.TrafficFilter.forBearers(
                    ctSet.toArray(new NetworkTypes.CarrierType[ctSet.size()]));
            m = wum.fetchWeeklyStats(timeRange, trafficFilter, updateNotifier);
        }
        
        return m;
    }

    private boolean updateVpnState() {
        // Active only when the first run is shown and ConnectionBlocker reports no block; returns
        // true only when vpnActive changes.
        boolean enabled = AppSettings.isFirstRunExperienceShown(this)
                && !ConnectionBlocker.getInstance(this).isBlocked();
        if (vpnActive != enabled) {
            vpnActive = enabled;
            return true;
        }
        
        return false;
    }

    private void refreshVpnState() {
        if (updateVpnState())
            notifyVpnStateChanged(vpnActive);
    }

    private void registerVpnListener() {
        // The first-run check keeps the listener off until setup is done; vpnListening prevents a
        // second add when this runs from both onCreate and settingsListener.
        if (vpnListening == false && AppSettings.isFirstRunExperienceShown(this)) {
            ConnectionBlocker.getInstance(this).addListener(vpnStateListener);
            vpnListening = true;
        }
    }

    private void unregisterVpnListener() {
        if (vpnListening) {
            ConnectionBlocker.getInstance(this).removeListener(vpnStateListener);
            vpnListening = false;
        }
    }

    private void notifyModeChanged(String modeName) {
        // beginBroadcast and finishBroadcast must be paired, and a second broadcast may not begin
        // on this list before finishBroadcast; a RemoteException from one client is ignored so the
        // others are still notified.
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                ((ModesListener) callbacks.getBroadcastItem(i)).onPackageChanged(modeName);
            } catch (RemoteException e) {}
        }

        callbacks.finishBroadcast();
    }

    private void notifyVpnStateChanged(boolean enabled) {
        // Same broadcast pattern as notifyModeChanged, sent only from refreshVpnState after an
        // actual change of vpnActive.
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                ((ModesListener) callbacks.getBroadcastItem(i)).onEnabledChanged(enabled);
            } catch (RemoteException e) {}
        }

        callbacks.finishBroadcast();
    }

    private void notifyQualityChanged(int category, String modeName, int value) {
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                ((ModesListener) callbacks.getBroadcastItem(i)).onCounterChanged(category, modeName, value);
            } catch (RemoteException e) {}
        }

        callbacks.finishBroadcast();
    }

    private static void logEvent(Context context, StatisticsTracker.EventName eventName) {
        StatisticsTracker.logVpnAction(context, eventName);
    }

    private static void logModeEvent(Context context, String modeName, boolean isEnabled) {
        StatisticsTracker.EventName eventName = isEnabled ?
                StatisticsTracker.EventName.MODES_API_MODE_ENABLED :
                StatisticsTracker.EventName.MODES_API_MODE_DISABLED;
        // The mode name is recorded as the MODE dimension exactly as the client passed it.
        StatisticsTracker.logVpnActionWithDimension(context, eventName, StatisticsTracker.DimensionKey.MODE, modeName);
    }
}
