/*
 * Holds the app's persisted settings in one private SharedPreferences file, behind a process-wide
 * singleton created by getInstance. Typed settings are read into fields once, in the constructor.
 * They change through setBooleanSetting and setIntSetting, which write the value, post a change
 * message to every registered listener, and then call into each other to keep the VPN direct-mode
 * flags and the quality levels consistent. BooleanPref, StringPref and LongPref each wrap one key,
 * load it on first get, and write only on a real change. Listener code is not run from inside the
 * setters: ListenerHandler posts a message to the Looper of the thread that registered the
 * listener, and the current value is read when that message is handled.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.opera.max.ServerConfig;
import com.opera.max.statistics.LocationReporter;
import com.opera.max.util.StringUtils;
import com.opera.max.util.SystemUtil;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.GeoIpManager;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods that touch the cached fields are synchronized on this instance. The setters call one
 * another while holding that lock, which Java permits because monitors are re-entrant for the same
 * thread.
 */
public class Settings2 {
    /**
     * Created by the first getInstance call and kept for the life of the process; it is null until
     * then, and getExistingInstance returns that null.
     */
    private static Settings2 instance;

    /**
     * Each flag is computed once, at class load, from the running SDK level; isPreKitKat is the
     * negation of the API 19 check, so it is true on API 18.
     */
    public static final boolean isApi17OrLater = Build.VERSION.SDK_INT >= 17;
    public static final boolean isApi18OrLater = Build.VERSION.SDK_INT >= 18;
    public static final boolean isApi19OrLater = Build.VERSION.SDK_INT >= 19;
    public static final boolean isApi21OrLater = Build.VERSION.SDK_INT >= 21;
    public static final boolean isPreKitKat = !isApi19OrLater;
    public static final boolean isApi23OrLater = Build.VERSION.SDK_INT >= 23;
    /**
     * Takes the negation of VpnUtils.useRunnerService as it stands when this class is loaded.
     */
    public static final boolean isNotCarrierAvailable = !VpnUtils.useRunnerService;
    /**
     * Equals 1, the code toCode gives PinnedToTop; the constructor uses it as the fallback when no
     * notification state is stored.
     */
    public final static int pinnedToTopValue = NotificationState.PinnedToTop.toCode();

    private final Map<String, StringPref> stringPrefsByKey = new HashMap<>();
    /**
     * Filled by the StringPref constructor, so getStringPref can return the same object for a key.
     * It must stay declared above the pref fields: field initializers run in source order, and a
     * pref created before this map existed would call put on null.
     */
    private final Map<String, StringPref> stringPrefs = new HashMap<>();
    /**
     * Filled by the LongPref constructor; the same declaration-order rule as stringPrefs applies.
     */
    private final Map<String, LongPref> longPrefs = new HashMap<>();

    /**
     * A boolean setting under one key that is not registered in any map. Two BooleanPref objects
     * for the same key keep separate caches, so a write through one is not seen by the other once
     * it has loaded.
     */
    public class BooleanPref {
        private final String key;
        private final boolean defaultValue;
        private boolean value;
        private boolean loaded;

        private BooleanPref(final String key, final boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * Reads the stored value once, falling back to defaultValue when the key is absent; later
         * calls return the cached field without touching SharedPreferences.
         */
        public synchronized boolean get() {
            if (!loaded) {
                value = readBoolean(key, defaultValue);
                loaded = true;
            }
            return this.value;
        }

        /**
         * Calls get first, so the comparison is against the stored value even if nothing was read
         * yet. It writes and returns true only on a real change; for example, set(false) on an
         * absent key whose default is false writes nothing and returns false.
         */
        public synchronized boolean set(boolean value) {
            boolean changed = (get() != value);
            if (changed) {
                writeBoolean(key, (this.value = value));
            }
            return changed;
        }

        /** Same as get; callers use both names. */
        public boolean getValue() {
            return get();
        }

        public boolean setValue(boolean value) {
            return set(value);
        }
    }

    /**
     * A string setting whose constructor registers it in stringPrefs, so getStringPref finds it
     * again; a later object built with the same key would replace the map entry.
     */
    public class StringPref {
        private final String key;
        private final String defaultValue;
        private String value;
        private boolean loaded;

        private StringPref(final String key, final String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            stringPrefs.put(key, this);
        }

        public boolean matches(String key) {
            return StringUtils.equalsNullSafe(this.key, key);
        }

        /**
         * A null default stays null when the key is absent, and because loaded is set, that cached
         * null is not read again.
         */
        public synchronized String get() {
            if (!loaded) {
                value = readString(key, defaultValue);
                loaded = true;
            }
            return this.value;
        }

        public synchronized boolean set(String value) {
            // equalsNullSafe treats null and null as equal. Writing null through putString removes
            // the key, so a fresh load afterwards yields the default.
            boolean changed = !(StringUtils.equalsNullSafe(get(), value));
            if (changed) {
                writeString(key, (this.value = value));
            }
            return changed;
        }

        /** Same as get; callers use both names. */
        public String getValue() {
            return get();
        }

        public boolean setValue(String value) {
            return set(value);
        }

        /**
         * Notifies only when set reported a change. Each listener gets onStringChanged later on
         * its own Looper thread, so reading the pref there returns the value current at that
         * moment.
         */
        public boolean setAndNotify(String value) {
            boolean changed = set(value);
            if (changed) {
                listeners.notifyStringChanged(key);
            }
            return changed;
        }
    }

    /**
     * A long setting that registers itself in longPrefs as StringPref does. Some fields default to
     * -1 and others to 0; get returns that default whenever the key was never written.
     */
    public class LongPref {
        private final String key;
        private final long defaultValue;
        private long value;
        private boolean loaded;

        private LongPref(final String key, final long defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            longPrefs.put(key, this);
        }

        public boolean matches(String key) {
            return StringUtils.equalsNullSafe(this.key, key);
        }

        public synchronized long get() {
            if (!loaded) {
                value = readLong(key, defaultValue);
                loaded = true;
            }
            return this.value;
        }

        /**
         * Uses the same change-only write as BooleanPref.set; with a -1 default, set(-1) on an
         * absent key writes nothing and returns false.
         */
        public synchronized boolean set(long value) {
            boolean changed = (get() != value);
            if (changed) {
                writeLong(key, (this.value = value));
            }
            return changed;
        }

        /** Same as get; callers use both names. */
        public long getValue() {
            return get();
        }

        public boolean setValue(long value) {
            return set(value);
        }

        /**
         * Reports through onStringChanged with this pref's key, because SettingsListener has no
         * callback for long values.
         */
        public boolean setAndNotify(long value) {
            boolean changed = set(value);
            if (changed) {
                listeners.notifyStringChanged(key);
            }
            return changed;
        }
    }

    /**
     * Returns the registered LongPref for the key, or creates one whose constructor registers it.
     * The default given at first creation wins, so a later call with a different default gets the
     * existing object. Holding this instance's lock stops two threads from creating two objects
     * for one key.
     */
    public synchronized LongPref getLongPref(String key, long defaultValue) {
        LongPref longPref = longPrefs.get(key);
        if (longPref == null) {
            longPref = new LongPref(key, defaultValue);
        }
        return longPref;
    }

    /**
     * Works like getLongPref for strings; asking for a field's key, such as PREF_START_PLACE,
     * returns that field object and ignores the default passed in.
     */
    public synchronized StringPref getStringPref(String key, String defaultValue) {
        StringPref stringPref = stringPrefs.get(key);
        if (stringPref == null) {
            stringPref = new StringPref(key, defaultValue);
        }
        return stringPref;
    }

    /**
     * These pref objects are built during field initialization, before the constructor body, but
     * they read nothing until the first get, which happens after prefs is assigned.
     */
    public final BooleanPref dontShowVpnApprovalOnReboot = new BooleanPref("PREF_DONT_SHOW_VPN_APPROVAL_ON_REBOOT", false);
    public final BooleanPref muteTetheringDialog = new BooleanPref("PREF_MUTE_TETHERING_DIALOG", false);
    public final BooleanPref muteThirdPartyVpnDialog = new BooleanPref("PREF_MUTE_THIRD_PARTY_VPN_DIALOG", false);
    public final BooleanPref muteBgDataDialog = new BooleanPref("PREF_MUTE_BG_DATA_DIALOG", false);
    public final BooleanPref muteAppBlockingSavingsHeader = new BooleanPref("PREF_MUTE_APP_BLOCKING_SAVINGS_HEADER", false);
    public final BooleanPref muteAppBlockingBackgroundTutorialHeader = new BooleanPref("PREF_MUTE_APP_BLOCKING_BACKGROUND_TUTORIAL_HEADER", false);
    public final LongPref appBlockingBackgroundAlertUsed = new LongPref("PREF_APP_BLOCKING_BACKGROUND_ALERT_USED", -1L);
    public final LongPref dailyBackgroundAlertUsed = new LongPref("PREF_DAILY_BACKGROUND_ALERT_USED", -1L);
    public final LongPref appBlockingIgnoredBgUsageTimes = new LongPref("PREF_APP_BLOCKING_IGNORED_BG_USAGE_TIMES", 0L);
    public final LongPref dailyIgnoredBgUsageTimes = new LongPref("PREF_DAILY_IGNORED_BG_USAGE_TIMES", 0L);
    public final BooleanPref muteAppBlockingMobileHeader = new BooleanPref("PREF_MUTE_APP_BLOCKING_MOBILE_HEADER", false);
    public final BooleanPref muteAppBlockingWifiHeader = new BooleanPref("PREF_MUTE_APP_BLOCKING_WIFI_HEADER", false);
    public final BooleanPref showAdblockWarning = new BooleanPref("PREF_SHOW_ADBLOCK_WARNING", true);
    public final BooleanPref showLauncherCard = new BooleanPref("PREF_SHOW_LAUNCHER_CARD", false);
    public final LongPref launcherCardLastHidden = new LongPref("PREF_LAUNCHER_CARD_LAST_HIDDEN", 0L);
    public final BooleanPref highlightEnabled = new BooleanPref("PREF_HIGHLIGHT_ENABLED", false);
    public final BooleanPref savingsAssistantEnabled = new BooleanPref("PREF_SAVINGS_ASSISTANT_ENABLED", false);
    public final BooleanPref bgUsageAlertsDebug = new BooleanPref("PREF_BG_USAGE_ALERTS_DEBUG", false);
    public final LongPref myStoreLastVisited = new LongPref("PREF_MY_STORE_LAST_VISITED", 0L);
    public final LongPref storedPassVersion = new LongPref("PREF_STORED_PASS_VERSION", 0L);
    /**
     * String prefs with a null default return null from get until something is written to them.
     */
    public final StringPref recentlyFailedPassActivations = new StringPref("PREF_RECENTLY_FAILED_PASS_ACTIVATIONS", null);
    public final StringPref startPlace = new StringPref("PREF_START_PLACE", null);
    public final StringPref directModeIds = new StringPref("PREF_DIRECT_MODE_IDS", null);
    public final StringPref pacingSuppressedInfoCardIds = new StringPref("PREF_PACING_SUPPRESSED_INFO_CARD_IDS", null);
    public final LongPref sortModeMobileBlocking = new LongPref("PREF_SORT_MODE_MOBILE_BLOCKING", -1L);
    public final LongPref sortModeWifiBlocking = new LongPref("PREF_SORT_MODE_WIFI_BLOCKING", -1L);
    public final LongPref sortModeSavingsBlocking = new LongPref("PREF_SORT_MODE_SAVINGS_BLOCKING", -1L);
    public final LongPref sortModeBackgroundMobileBlocking = new LongPref("PREF_SORT_MODE_BACKGROUND_MOBILE_BLOCKING", -1L);
    public final BooleanPref disableYoutubeSavings = new BooleanPref("PREF_DISABLE_YOUTUBE_SAVINGS", false);
    public final BooleanPref usageAccessSuppressBlockingNotification = new BooleanPref("PREF_USAGE_ACCESS_SUPPRESS_BLOCKING_NOTIFICATION", false);
    public final BooleanPref usageAccessSuppressAppPassNotification = new BooleanPref("PREF_USAGE_ACCESS_SUPPRESS_APP_PASS_NOTIFICATION", false);
    public final BooleanPref rated = new BooleanPref("PREF_RATED", false);
    public final LongPref feedbackVersion = new LongPref("PREF_FEEDBACK_VERSION", 0L);
    public final BooleanPref topSaversHasMobile = new BooleanPref("PREF_TOP_SAVERS_HAS_MOBILE", false);
    public final BooleanPref topSaversHasWifi = new BooleanPref("PREF_TOP_SAVERS_HAS_WIFI", false);
    public final StringPref suggestedCluster = new StringPref("PREF_SUGGESTED_CLUSTER", null);
    /**
     * These debug prefs default to ServerConfig constants, so get returns those constants until a
     * value is stored.
     */
    public final StringPref debugPingMsisdnHeaderName = new StringPref("PREF_DEBUG_PING_MSISDN_HEADER_NAME", ServerConfig.DEBUG_PING_MSISDN_HEADER_NAME);
    public final StringPref debugPingMsisdnHeaderValue = new StringPref("PREF_DEBUG_PING_MSISDN_HEADER_VALUE", ServerConfig.DEBUG_PING_MSISDN_HEADER_VALUE);
    public final StringPref debugExtraHeaders = new StringPref("PREF_DEBUG_EXTRA_HEADERS", ServerConfig.EXTRA_HEADERS);
    public final LongPref trafficRoutingChecksum = new LongPref("PREF_TRAFFIC_ROUTING_CHECKSUM", 0L);
    public final LongPref activePassesChecksum = new LongPref("PREF_ACTIVE_PASSES_CHECKSUM", 0L);
    public final LongPref bgumCardWait = new LongPref("PREF_BGUM_CARD_WAIT", -1L);
    public final BooleanPref sendUsageReports = new BooleanPref("PREF_SEND_USAGE_REPORTS", true);
    public final LongPref trsAndPassesDataVersion = new LongPref("PREF_TRS_AND_PASSES_DATA_VERSION", -1L);
    public final LongPref cobrandDataVersion = new LongPref("PREF_COBRAND_DATA_VERSION", -1L);
    public final LongPref avgStatsDataVersion = new LongPref("PREF_AVG_STATS_DATA_VERSION", -1L);
    public final StringPref cobrandShownOperator = new StringPref("PREF_COBRAND_SHOWN_OPERATOR", null);
    /**
     * The constructor uses this to run the notification-state step for existing installs a single
     * time; once it is stored as true, that step is skipped.
     */
    private final BooleanPref masterNotificationStateReenforced = new BooleanPref("PREF_MASTER_NOTIFICATION_STATE_REENFORCED", false);
    public final StringPref maxOpenTimes360 = new StringPref("PREF_MAX_OPEN_TIMES_360", null);
    public final StringPref maxAliveTimes360 = new StringPref("PREF_MAX_ALIVE_TIMES_360", null);
    /**
     * Set in the constructor, either from the stored first.launch value or by choosing a value and
     * storing it on the first construction.
     */
    private final long firstLaunchTime;
    /**
     * Holds PackageInfo.firstInstallTime, or stays 0 when the package lookup throws.
     */
    private long firstInstallTime;

    private final ListenerList listeners = new ListenerList();

    private final SharedPreferences prefs;
    /**
     * A single editor is reused for every write; each apply commits everything queued on it so
     * far, whichever method queued it.
     */
    private final SharedPreferences.Editor prefsEditor;
    private final Context context;
    /**
     * Refers to the GeoIpManager singleton; it is started when the periodic GeoIP check is on,
     * either at construction or when the setting is switched on.
     */
    private final GeoIpManager statsHelper;

    /**
     * Cached copies of stored values, loaded in the constructor and changed only by
     * setBooleanSetting or setIntSetting, which also persist them.
     */
    private boolean vpnDirectModeMobile;
    private boolean vpnDirectModeWifi;
    private boolean disconnectedByUser;
    private boolean geoIpCheckEnabled;
    private boolean firstRunExperienceShown;
    private boolean unitsInBytes;
    private boolean autoStart;
    private boolean backgroundUsageAlerts;
    /**
     * Holds code 1 or 2 after the constructor normalizes it; setIntSetting stores whatever int it
     * receives.
     */
    private int masterNotificationState;
    private boolean showoffWindow;
    private boolean adblockWindow;
    /**
     * Fixed in the constructor: true when started.before was already stored, or when the first-run
     * experience was already marked shown.
     */
    private final boolean installedBefore;
    /**
     * Becomes true, and is written, when both direct modes are off at the same time.
     */
    private boolean vpnUsedToNonDirect;

    /**
     * Quality levels for each network. Each group of three is tested together by
     * areQualitiesDefault, which links the group to that network's direct-mode flag.
     */
    private int imageQualityMobile;
    private int videoQualityMobile;
    private int audioQualityMobile;
    private int imageQualityWifi;
    private int videoQualityWifi;
    private int audioQualityWifi;

    /**
     * Not stored; it starts true on every construction and changes only through setBooleanSetting.
     */
    private boolean turboServiceAvailable;

    /**
     * Gives empty implementations, so a listener can extend this class and override only the
     * callbacks it needs.
     */
    public static class NoOpListener implements SettingsListener {
        @Override
        public void onBooleanChanged(BooleanSetting setting, boolean value) {
        }

        @Override
        public void onIntChanged(IntSetting setting, int value) {
        }

        @Override
        public void onStringChanged(String key) {
        }
    }

    /**
     * Callbacks run on the Looper of the thread that called addListener. Boolean and int callbacks
     * receive the value current when the message is handled, not the value at the moment of
     * change.
     */
    public interface SettingsListener {
        void onBooleanChanged(BooleanSetting setting, boolean value);

        void onIntChanged(IntSetting setting, int value);

        void onStringChanged(String key);
    }

    /**
     * A one-element array holding only CARRIER_CELLULAR.
     */
    private static final NetworkTypes.CarrierType[] carrierCellularTypes = new NetworkTypes.CarrierType[]{NetworkTypes.CarrierType.CARRIER_CELLULAR};

    /**
     * A new constant here needs a case in getBooleanSetting and setBooleanSetting, plus a new MSG
     * code with entries in codeForBoolean, booleanForCode, handleMessage and cancelPending.
     * Without a getter case the lookup reaches the assert and returns false.
     */
    public enum BooleanSetting {VPN_DIRECT_MODE_ON_WIFI, VPN_DIRECT_MODE_ON_MOBILE, TURBO_SERVICE_AVAILABLE,
            PERIODIC_GEOIP_CHECK_ENABLED, FIRST_RUN_EXPERIENCE_SHOWN, UNITS_IN_BYTES, AUTO_START, DISCONNECTED_BY_USER,
            BACKGROUND_USAGE_ALERTS, SHOWOFF_WINDOW, ADBLOCK_WINDOW}

    /**
     * A new constant here needs the same set of additions in the int paths; without a getter case
     * getIntSetting returns 0.
     */
    public enum IntSetting {MASTER_NOTIFICATION_STATE, IMAGE_QUALITY_ON_MOBILE, VIDEO_QUALITY_ON_MOBILE, AUDIO_QUALITY_ON_MOBILE,
            IMAGE_QUALITY_ON_WIFI, VIDEO_QUALITY_ON_WIFI, AUDIO_QUALITY_ON_WIFI}


    /**
     * Stored as an int code under pref.master.notification.state.
     */
    public enum NotificationState {
        PinnedToTop,
        Disabled;

        public boolean isPinnedToTop() {
            return this == PinnedToTop;
        }

        /**
         * PinnedToTop maps to 1 and Disabled to 2.
         */
        public int toCode() {
            return this == PinnedToTop ? 1 : 2;
        }

        /**
         * Codes 0 and 1 read as PinnedToTop; every other value, such as 2, -1 or 9, reads as
         * Disabled. A stored 0 round-trips through toCode to 1, which the constructor then writes
         * back.
         */
        public static NotificationState fromCode(int code) {
            switch (code) {
                case 0:
                case 1:
                    return PinnedToTop;
                default:
                    return Disabled;
            }
        }
    }

    /**
     * Only getInstance constructs this class. The order of steps matters: prefs and the editor are
     * set before any pref is read, started.before is read before it is written, and
     * installedBefore is fixed before the notification and first-launch steps that depend on it.
     */
    private Settings2(Context context) {
        // Keeps the application context, so the singleton does not hold on to the Activity or
        // Service that was passed in.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        statsHelper = GeoIpManager.getInstance();

        // When OEM branding is enabled, its flags supply the default quality levels below in place
        // of 3 for mobile and 0 for wifi; stored values still take precedence.
        boolean isOemBrandingEnabled = PreinstallHandler.getInstance(this.context).isOemBrandingEnabled();
        PreinstallHandler.OemFlags oemFlags = PreinstallHandler.getInstance(this.context).getOemFlags();

        // These defaults apply only to keys never written: direct mode is off on mobile and on for
        // wifi.
        vpnDirectModeMobile = prefs.getBoolean("vpn.direct.mode", false);
        vpnDirectModeWifi = prefs.getBoolean("vpn.direct.mode.wifi", true);
        geoIpCheckEnabled = prefs.getBoolean("geo.ip.check.enabled", false);
        firstRunExperienceShown = prefs.getBoolean("first.run.experience.shown", false);
        unitsInBytes = prefs.getBoolean("pref.units.in.bytes", true);

        // With no stored value and no OEM branding, mobile levels start at 3 and wifi levels at 0,
        // so areQualitiesDefault(false) is true on a fresh install.
        imageQualityMobile = prefs.getInt("pref.image.quality", isOemBrandingEnabled ? oemFlags.defaultImageQualityOnMobile : 3);
        videoQualityMobile = prefs.getInt("pref.video.quality", isOemBrandingEnabled ? oemFlags.defaultVideoQualityOnMobile : 3);
        audioQualityMobile = prefs.getInt("pref.audio.quality", isOemBrandingEnabled ? oemFlags.defaultAudioQualityOnMobile : 3);

        imageQualityWifi = prefs.getInt("pref.image.quality.on.wifi", isOemBrandingEnabled ? oemFlags.defaultImageQualityOnWifi : 0);
        videoQualityWifi = prefs.getInt("pref.video.quality.on.wifi", isOemBrandingEnabled ? oemFlags.defaultVideoQualityOnWifi : 0);
        audioQualityWifi = prefs.getInt("pref.audio.quality.on.wifi", isOemBrandingEnabled ? oemFlags.defaultAudioQualityOnWifi : 0);

        backgroundUsageAlerts = prefs.getBoolean("pref.background.usage.alerts", true);

        disconnectedByUser = prefs.getBoolean("disconnected.by.user", false);
        vpnUsedToNonDirect = prefs.getBoolean("vpn.used.to.non.direct", false);
        showoffWindow = prefs.getBoolean("pref.showoff.window", true);
        adblockWindow = prefs.getBoolean("pref.adblock.window", true);
        turboServiceAvailable = true;

        // The app counts as installed before if it was started before or the first-run experience was already shown
        boolean startedBefore = prefs.getBoolean("started.before", false);
        // The flag is written only on the first construction. startedBefore was read beforehand,
        // so this run still sees false and counts as a new install unless the first-run flag is
        // already set.
        if (!startedBefore) {
            prefsEditor.putBoolean("started.before", true).apply();
        }
        this.installedBefore = startedBefore || firstRunExperienceShown;

        // OEM flags can skip the first-run experience by marking it shown; that also makes
        // autoStart default to true below.
        if (isOemBrandingEnabled && oemFlags.disableFre && !firstRunExperienceShown) {
            firstRunExperienceShown = true;
            prefsEditor.putBoolean("first.run.experience.shown", true).apply();
        }

        // With no stored value, autoStart follows the first-run flag, so it is false on a fresh
        // install until the first run is marked shown.
        autoStart = prefs.getBoolean("auto.start", firstRunExperienceShown);

        // Reset the master notification state to PinnedToTop once
        BooleanPref mnEnabled = new BooleanPref("PREF_MN_ENABLED", false);
        // mnEnabled is a local, unregistered BooleanPref. The first construction that finds its
        // key absent overwrites the stored notification state with 1 and then sets the key, so
        // this happens once for this storage.
        if (!mnEnabled.get()) {
            prefsEditor.putInt("pref.master.notification.state", NotificationState.PinnedToTop.toCode()).apply();
            mnEnabled.set(true);
        }
        // On a new install the state is written as PinnedToTop and the re-enforce flag is set, so
        // the else branch is skipped on later constructions. Below API 19, YouTube savings are
        // also switched off.
        if (!installedBefore) {
            NotificationState notificationState = SystemUtil.isSamsungSpcmEnabled()
                    ? NotificationState.PinnedToTop
                    : NotificationState.PinnedToTop;
            prefsEditor.putInt("pref.master.notification.state", notificationState.toCode()).apply();
            masterNotificationStateReenforced.set(true);
            if (isPreKitKat) {
                disableYoutubeSavings.set(true);
            }
        } else if (!masterNotificationStateReenforced.get()) {
            if (SystemUtil.isSamsungSpcmEnabled()) {
                prefsEditor.putInt("pref.master.notification.state", NotificationState.PinnedToTop.toCode()).apply();
            }
            masterNotificationStateReenforced.set(true);
        }

        // Normalizes the stored state: a code that fromCode does not map back to itself, such as 0
        // or 7, is replaced in memory and in storage by 1 or 2.
        int notificationsState = prefs.getInt("pref.master.notification.state", pinnedToTopValue);
        masterNotificationState = NotificationState.fromCode(notificationsState).toCode();
        if (masterNotificationState != notificationsState) {
            prefsEditor.putInt("pref.master.notification.state", masterNotificationState).apply();
        }

        // If the lookup throws, firstInstallTime stays 0 and only the assert reacts, which has no
        // effect when assertions are disabled.
        PackageInfo pi = null;
        try {
            pi = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            firstInstallTime = pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException nnfe) {
            assert (false);
        }

        // first.launch is fixed by the first construction that lacks it. An existing install with
        // a known install time uses that time; anything else uses now. For example, storage that
        // has started.before but no first.launch gets firstInstallTime, while a fresh install gets
        // the current time.
        if (!prefs.contains("first.launch")) {
            firstLaunchTime = installedBefore && firstInstallTime > 0 ? firstInstallTime : TimeRange.now();
            prefsEditor.putLong("first.launch", firstLaunchTime).apply();
        } else {
            firstLaunchTime = prefs.getLong("first.launch", TimeRange.now());
        }
        // Restarts the GeoIP helper on startup when the check was left on.
        if (geoIpCheckEnabled) {
            statsHelper.start();
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls build a single instance. Only the first
     * caller's context is used; later arguments are ignored.
     */
    public synchronized static Settings2 getInstance(Context context) {
        if (instance == null) {
            instance = new Settings2(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance has run, and never creates the instance.
     */
    public synchronized static Settings2 getExistingInstance() {
        return instance;
    }

    /**
     * Reads auto.start straight from the same file without building the singleton. With no stored
     * value this returns false, whereas the instance defaults the same key to the first-run flag.
     */
    public static boolean isAutoStartEnabled(Context context) {
        return context.getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE).getBoolean("auto.start", false);
    }

    /**
     * Returns the cached field rather than re-reading the file, so values written to the file by
     * other means are not seen here.
     */
    public synchronized boolean getBooleanSetting(BooleanSetting setting) {
        switch (setting) {
            case VPN_DIRECT_MODE_ON_MOBILE:
                return vpnDirectModeMobile;
            case VPN_DIRECT_MODE_ON_WIFI:
                return vpnDirectModeWifi;
            case PERIODIC_GEOIP_CHECK_ENABLED:
                return geoIpCheckEnabled;
            case TURBO_SERVICE_AVAILABLE:
                return turboServiceAvailable;
            case FIRST_RUN_EXPERIENCE_SHOWN:
                return firstRunExperienceShown;
            case UNITS_IN_BYTES:
                return unitsInBytes;
            case AUTO_START:
                return autoStart;
            case DISCONNECTED_BY_USER:
                return disconnectedByUser;
            case BACKGROUND_USAGE_ALERTS:
                return backgroundUsageAlerts;
            case SHOWOFF_WINDOW:
                return showoffWindow;
            case ADBLOCK_WINDOW:
                return adblockWindow;
        }

        assert (false);
        return false;
    }

    /**
     * Returns the cached int field; MASTER_NOTIFICATION_STATE gives the stored code, which is 1 or
     * 2 right after construction.
     */
    public synchronized int getIntSetting(IntSetting setting) {
        switch (setting) {
            case IMAGE_QUALITY_ON_MOBILE:
                return imageQualityMobile;
            case VIDEO_QUALITY_ON_MOBILE:
                return videoQualityMobile;
            case IMAGE_QUALITY_ON_WIFI:
                return imageQualityWifi;
            case VIDEO_QUALITY_ON_WIFI:
                return videoQualityWifi;
            case AUDIO_QUALITY_ON_MOBILE:
                return audioQualityMobile;
            case AUDIO_QUALITY_ON_WIFI:
                return audioQualityWifi;
            case MASTER_NOTIFICATION_STATE:
                return masterNotificationState;
        }

        assert (false);
        return 0;
    }

    /**
     * Each case assigns key only on a real change. key stays null for no-ops and for
     * TURBO_SERVICE_AVAILABLE, which therefore skips the persist, notify and quality steps at the
     * end.
     */
    public synchronized void setBooleanSetting(BooleanSetting setting, boolean value) {
        String key = null;
        switch (setting) {
            case VPN_DIRECT_MODE_ON_MOBILE:
                // The field is updated before VpnStateManager is called, so the value passed and
                // the both-off check below see the new state.
                if (value != vpnDirectModeMobile) {
                    key = "vpn.direct.mode";
                    vpnDirectModeMobile = value;
                    // propagate to VpnStateManager
                    VpnStateManager vpnStateManager = VpnStateManager.getInstance(context);
                    vpnStateManager.getActions().setDirectModeOnMobile(vpnDirectModeMobile);
                    // When this change leaves both direct modes off, the app is recorded as having
                    // used the VPN in non-direct mode.
                    if (!vpnDirectModeMobile && !vpnDirectModeWifi) {
                        markVpnUsedNonDirect();
                    }
                }
                break;
            case VPN_DIRECT_MODE_ON_WIFI:
                if (value != vpnDirectModeWifi) {
                    key = "vpn.direct.mode.wifi";
                    vpnDirectModeWifi = value;
                    // propagate to VpnStateManager
                    VpnStateManager vpnStateManager = VpnStateManager.getInstance(context);
                    vpnStateManager.getActions().setDirectModeOnWifi(vpnDirectModeWifi);
                    if (!vpnDirectModeMobile && !vpnDirectModeWifi) {
                        markVpnUsedNonDirect();
                    }
                }
                break;
            // Switching the GeoIP check changes both direct modes through nested calls, which
            // persist and notify on their own before this outer call persists its own key. Turning
            // it on sets both modes on and starts the helper; turning it off sets mobile off and
            // wifi on.
            case PERIODIC_GEOIP_CHECK_ENABLED:
                if (value != geoIpCheckEnabled) {
                    key = "geo.ip.check.enabled";
                    geoIpCheckEnabled = value;
                    if (geoIpCheckEnabled) {
                        setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, true);
                        setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, true);
                        statsHelper.start();
                    } else {
                        setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, false);
                        setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, true);
                    }
                }
                break;
            case TURBO_SERVICE_AVAILABLE:
                // Not persisted, listeners are notified directly
                if (value != turboServiceAvailable) {
                    turboServiceAvailable = value;
                    listeners.notifyBooleanChanged(setting);
                    // Only the change to false calls sendStatistics, which posts its work to the
                    // main thread instead of running it here under the lock.
                    if (!turboServiceAvailable) {
                        sendStatistics();
                    }
                }
                break;
            case FIRST_RUN_EXPERIENCE_SHOWN:
                if (value != firstRunExperienceShown) {
                    key = "first.run.experience.shown";
                    firstRunExperienceShown = value;
                }
                break;
            case UNITS_IN_BYTES:
                if (value != unitsInBytes) {
                    key = "pref.units.in.bytes";
                    unitsInBytes = value;
                }
                break;
            case AUTO_START:
                if (value != autoStart) {
                    key = "auto.start";
                    autoStart = value;
                }
                break;
            case BACKGROUND_USAGE_ALERTS:
                if (value != backgroundUsageAlerts) {
                    key = "pref.background.usage.alerts";
                    backgroundUsageAlerts = value;
                }
                break;
            case SHOWOFF_WINDOW:
                if (value != showoffWindow) {
                    key = "pref.showoff.window";
                    showoffWindow = value;
                }
                break;
            case ADBLOCK_WINDOW:
                if (value != adblockWindow) {
                    key = "pref.adblock.window";
                    adblockWindow = value;
                }
                break;
            case DISCONNECTED_BY_USER:
                if (value != disconnectedByUser) {
                    key = "disconnected.by.user";
                    disconnectedByUser = value;
                }
                break;
            default:
                break;
        }

        // The value is persisted before listeners are notified, so a listener handling the message
        // finds the new value both in memory and in the file.
        if (key != null) {
            prefsEditor.putBoolean(key, value);
            prefsEditor.apply();

            listeners.notifyBooleanChanged(setting);

            // Turning a direct mode off while that network's three levels are all 0 loads the
            // defaults; for mobile without OEM branding that means 3, 3, 3. In the first of those
            // setIntSetting calls the all-zero check flips and asks to set direct mode to false,
            // which it already is, so the recursion stops there.
            if (setting == BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE && !vpnDirectModeMobile
                    && areQualitiesDefault(true)) {
                applyQualityDefaults(true);
            } else if (setting == BooleanSetting.VPN_DIRECT_MODE_ON_WIFI && !vpnDirectModeWifi
                    && areQualitiesDefault(false)) {
                applyQualityDefaults(false);
            }
        }
    }

    /**
     * Records whether each network's levels are all 0 before the change, so the end of the method
     * can tell whether this call moved a group into or out of that state.
     */
    public synchronized void setIntSetting(IntSetting setting, int value) {
        String key = null;

        boolean qualitiesBefore_mobile = areQualitiesDefault(true);
        boolean qualitiesBefore_wifi = areQualitiesDefault(false);

        switch (setting) {
            case IMAGE_QUALITY_ON_MOBILE:
                if (value != imageQualityMobile) {
                    key = "pref.image.quality";
                    imageQualityMobile = value;
                }
                break;
            case VIDEO_QUALITY_ON_MOBILE:
                if (value != videoQualityMobile) {
                    key = "pref.video.quality";
                    videoQualityMobile = value;
                }
                break;
            case IMAGE_QUALITY_ON_WIFI:
                if (value != imageQualityWifi) {
                    key = "pref.image.quality.on.wifi";
                    imageQualityWifi = value;
                }
                break;
            case VIDEO_QUALITY_ON_WIFI:
                if (value != videoQualityWifi) {
                    key = "pref.video.quality.on.wifi";
                    videoQualityWifi = value;
                }
                break;
            case AUDIO_QUALITY_ON_MOBILE:
                if (value != audioQualityMobile) {
                    key = "pref.audio.quality";
                    audioQualityMobile = value;
                }
                break;
            case AUDIO_QUALITY_ON_WIFI:
                if (value != audioQualityWifi) {
                    key = "pref.audio.quality.on.wifi";
                    audioQualityWifi = value;
                }
                break;
            case MASTER_NOTIFICATION_STATE:
                // Stored as given, without fromCode normalization.
                if (value != masterNotificationState) {
                    key = "pref.master.notification.state";
                    masterNotificationState = value;
                }
                break;

            default:
                assert (false);
                break;
        }
        if (key != null) {
            prefsEditor.putInt(key, value);
            prefsEditor.apply();

            listeners.notifyIntChanged(setting);

            // A flip of the all-zero state drives direct mode: leaving all-0 turns it off, and
            // reaching all-0 turns it on. For example, mobile at 0,0,0 with image set to 3 gives
            // before true and after false, so direct mode on mobile is set to false. One call
            // changes one setting, so at most one group can flip.
            if (areQualitiesDefault(true) != qualitiesBefore_mobile) {
                setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, !qualitiesBefore_mobile);
            } else if (areQualitiesDefault(false) != qualitiesBefore_wifi) {
                setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, !qualitiesBefore_wifi);
            }
        }
    }

    /**
     * True only when all three levels for the chosen network are 0.
     */
    private boolean areQualitiesDefault(boolean mobile) {
        if (mobile) {
            return (imageQualityMobile == 0) && (videoQualityMobile == 0) && (audioQualityMobile == 0);
        } else {
            return (imageQualityWifi == 0 && videoQualityWifi == 0 && audioQualityWifi == 0);
        }
    }

    /**
     * Sets the three levels for one network through separate setIntSetting calls, so each call may
     * adjust direct mode as described there. Without OEM branding, wifi gets 0, 0, 0; the only
     * caller reaches this branch when they are already 0, so those calls change nothing.
     */
    private void applyQualityDefaults(boolean mobile) {
        final PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(context);
        if (preinstallHandler.isOemBrandingEnabled()) {
            PreinstallHandler.OemFlags oemFlags = preinstallHandler.getOemFlags();
            if (mobile) {
                setIntSetting(IntSetting.IMAGE_QUALITY_ON_MOBILE, oemFlags.defaultImageQualityOnMobile);
                setIntSetting(IntSetting.VIDEO_QUALITY_ON_MOBILE, oemFlags.defaultVideoQualityOnMobile);
                setIntSetting(IntSetting.AUDIO_QUALITY_ON_MOBILE, oemFlags.defaultAudioQualityOnMobile);
            } else {
                setIntSetting(IntSetting.IMAGE_QUALITY_ON_WIFI, oemFlags.defaultImageQualityOnWifi);
                setIntSetting(IntSetting.VIDEO_QUALITY_ON_WIFI, oemFlags.defaultVideoQualityOnWifi);
                setIntSetting(IntSetting.AUDIO_QUALITY_ON_WIFI, oemFlags.defaultAudioQualityOnWifi);
            }
        } else {
            if (mobile) {
                setIntSetting(IntSetting.IMAGE_QUALITY_ON_MOBILE, 3);
                setIntSetting(IntSetting.VIDEO_QUALITY_ON_MOBILE, 3);
                setIntSetting(IntSetting.AUDIO_QUALITY_ON_MOBILE, 3);
            } else {
                setIntSetting(IntSetting.IMAGE_QUALITY_ON_WIFI, 0);
                setIntSetting(IntSetting.VIDEO_QUALITY_ON_WIFI, 0);
                setIntSetting(IntSetting.AUDIO_QUALITY_ON_WIFI, 0);
            }
        }
    }

    /**
     * These read and write helpers synchronize on this instance and are called from inside the
     * pref objects' own locks; they go straight to SharedPreferences without caching.
     */
    private synchronized boolean readBoolean(final String key, final boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private synchronized long readLong(final String key, final long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    private synchronized String readString(final String key, final String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * apply updates SharedPreferences' in-memory values at once and writes to disk in the
     * background.
     */
    private synchronized void writeBoolean(final String key, final boolean value) { prefsEditor.putBoolean(key, value).apply(); }

    private synchronized void writeLong(final String key, final long value) { prefsEditor.putLong(key, value).apply(); }

    private synchronized void writeString(final String key, final String value) {
        prefsEditor.putString(key, value).apply();
    }

    /**
     * True for the first construction on this storage, unless the first-run experience was already
     * marked shown.
     */
    public boolean isNewInstall() {
        return !installedBefore;
    }

    /**
     * Wraps the listener in a ListenerHandler whose Handler binds to the calling thread's Looper,
     * so registration needs a thread with a Looper. Adding the same listener twice creates two
     * handlers and doubles its callbacks.
     */
    public void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    /**
     * Matches by identity, removes only the first matching handler, and drops that handler's
     * queued messages.
     */
    public void removeListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    /**
     * Every method synchronizes on this list, so a notify pass and an add or remove cannot
     * interleave.
     */
    private class ListenerList {
        private final List<ListenerHandler> items = new ArrayList<>();

        public synchronized void add(SettingsListener listener) {
            items.add(new ListenerHandler(listener));
        }

        /**
         * cancelPending runs before the handler is dropped; otherwise messages already queued
         * would still call the listener after it was removed.
         */
        public synchronized boolean remove(SettingsListener listener) {
            for (int i = 0; i < items.size(); i++) {
                ListenerHandler handler = items.get(i);
                if (handler.listener == listener) {
                    // Ensure we will not get any updates
                    handler.cancelPending();
                    items.remove(i);
                    return true;
                }
            }
            return false;
        }

        /**
         * Posts one message per listener and returns; no listener code runs on the calling thread
         * during this loop.
         */
        public synchronized void notifyBooleanChanged(BooleanSetting setting) {
            for (ListenerHandler listener : items) {
                listener.dispatchBoolean(setting);
            }
        }

        public synchronized void notifyIntChanged(IntSetting setting) {
            for (ListenerHandler listener: items) {
                listener.dispatchInt(setting);
            }
        }

        public synchronized void notifyStringChanged(String key) {
            for (ListenerHandler listener: items) {
                listener.dispatchString(key);
            }
        }
    }

    /**
     * Turns each change into a Message whose what code names the setting; messages are handled on
     * the Looper captured when this object was built.
     */
    private class ListenerHandler {
        private final SettingsListener listener;
        /**
         * The codes must be distinct, because handleMessage, the lookup tables and removeMessages
         * all key on them.
         */
        private static final int MSG_VPN_DIRECT_MODE_ON_MOBILE = 1;
        private static final int MSG_VPN_DIRECT_MODE_ON_WIFI = 2;
        private static final int MSG_TURBO_SERVICE_AVAILABLE = 3;
        private static final int MSG_GEOIP_CHECK_ENABLED = 4;
        private static final int MSG_FIRST_RUN_EXPERIENCE_SHOWN = 5;
        private static final int MSG_MASTER_NOTIFICATION_STATE = 6;
        private static final int MSG_UNITS_IN_BYTES = 7;
        private static final int MSG_IMAGE_QUALITY_ON_MOBILE = 8;
        private static final int MSG_VIDEO_QUALITY_ON_MOBILE = 9;
        private static final int MSG_IMAGE_QUALITY_ON_WIFI = 10;
        private static final int MSG_VIDEO_QUALITY_ON_WIFI = 11;
        private static final int MSG_AUTO_START = 12;
        private static final int MSG_DISCONNECTED_BY_USER = 13;
        private static final int MSG_AUDIO_QUALITY_ON_MOBILE = 14;
        private static final int MSG_AUDIO_QUALITY_ON_WIFI = 15;
        private static final int MSG_ON_STRING_CHANGED = 16;
        private static final int MSG_BACKGROUND_USAGE_ALERTS = 17;
        private static final int MSG_SHOWOFF_WINDOW = 18;
        private static final int MSG_ADBLOCK_WINDOW = 19;

        /**
         * Handler without a Looper argument takes the constructing thread's Looper, which is the
         * thread that called addListener.
         */
        private final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Values are read at handling time through the synchronized getters, so several
                // changes merged into one message report only the latest value. Unknown codes
                // return false and are otherwise ignored.
                switch (msg.what) {
                    case MSG_ON_STRING_CHANGED:
                        listener.onStringChanged((String) msg.obj);
                        return true;
                    case MSG_MASTER_NOTIFICATION_STATE:
                    case MSG_IMAGE_QUALITY_ON_MOBILE:
                    case MSG_VIDEO_QUALITY_ON_MOBILE:
                    case MSG_AUDIO_QUALITY_ON_MOBILE:
                    case MSG_IMAGE_QUALITY_ON_WIFI:
                    case MSG_VIDEO_QUALITY_ON_WIFI:
                    case MSG_AUDIO_QUALITY_ON_WIFI:
                        IntSetting isetting = intForCode(msg.what);
                        listener.onIntChanged(isetting, getIntSetting(isetting));
                        return true;

                    case MSG_VPN_DIRECT_MODE_ON_MOBILE:
                    case MSG_VPN_DIRECT_MODE_ON_WIFI:
                    case MSG_TURBO_SERVICE_AVAILABLE:
                    case MSG_GEOIP_CHECK_ENABLED:
                    case MSG_FIRST_RUN_EXPERIENCE_SHOWN:
                    case MSG_UNITS_IN_BYTES:
                    case MSG_AUTO_START:
                    case MSG_DISCONNECTED_BY_USER:
                    case MSG_BACKGROUND_USAGE_ALERTS:
                    case MSG_SHOWOFF_WINDOW:
                    case MSG_ADBLOCK_WINDOW:
                        BooleanSetting setting = booleanForCode(msg.what);
                        listener.onBooleanChanged(setting, getBooleanSetting(setting));
                        return true;
                }

                return false;
            }
        });

        public ListenerHandler(SettingsListener listener) {
            this.listener = listener;
        }

        public void dispatchBoolean(BooleanSetting setting) {
            sendDelayed(codeForBoolean(setting));
        }

        public void dispatchInt(IntSetting setting) {
            sendDelayed(codeForInt(setting));
        }

        /**
         * String messages are not merged: each carries its key in obj, and removing by code would
         * also drop other keys' pending messages.
         */
        public void dispatchString(String key) {
            handler.sendMessage(handler.obtainMessage(MSG_ON_STRING_CHANGED, key));
        }

        /**
         * Removes any still-queued message with this code before sending a new one, so a burst of
         * changes yields one callback; the message is sent right away, with no delay.
         */
        private void sendDelayed(int what) {
            handler.removeMessages(what);
            handler.sendMessage(handler.obtainMessage(what));
        }

        /**
         * Must stay the exact inverse of booleanForCode, or a message would be delivered under the
         * wrong setting.
         */
        private int codeForBoolean(BooleanSetting setting) {
            switch (setting) {
                case VPN_DIRECT_MODE_ON_MOBILE:
                    return MSG_VPN_DIRECT_MODE_ON_MOBILE;
                case VPN_DIRECT_MODE_ON_WIFI:
                    return MSG_VPN_DIRECT_MODE_ON_WIFI;
                case TURBO_SERVICE_AVAILABLE:
                    return MSG_TURBO_SERVICE_AVAILABLE;
                case PERIODIC_GEOIP_CHECK_ENABLED:
                    return MSG_GEOIP_CHECK_ENABLED;
                case FIRST_RUN_EXPERIENCE_SHOWN:
                    return MSG_FIRST_RUN_EXPERIENCE_SHOWN;
                case UNITS_IN_BYTES:
                    return MSG_UNITS_IN_BYTES;
                case AUTO_START:
                    return MSG_AUTO_START;
                case DISCONNECTED_BY_USER:
                    return MSG_DISCONNECTED_BY_USER;
                case BACKGROUND_USAGE_ALERTS:
                    return MSG_BACKGROUND_USAGE_ALERTS;
                case SHOWOFF_WINDOW:
                    return MSG_SHOWOFF_WINDOW;
                case ADBLOCK_WINDOW:
                    return MSG_ADBLOCK_WINDOW;

            }

            // Reached only for a setting without a case; returns 0, which handleMessage does not
            // handle.
            assert (false);
            return 0;
        }

        private int codeForInt(IntSetting setting) {
            switch (setting) {
                case IMAGE_QUALITY_ON_MOBILE:
                    return MSG_IMAGE_QUALITY_ON_MOBILE;
                case VIDEO_QUALITY_ON_MOBILE:
                    return MSG_VIDEO_QUALITY_ON_MOBILE;
                case IMAGE_QUALITY_ON_WIFI:
                    return MSG_IMAGE_QUALITY_ON_WIFI;
                case VIDEO_QUALITY_ON_WIFI:
                    return MSG_VIDEO_QUALITY_ON_WIFI;
                case AUDIO_QUALITY_ON_MOBILE:
                    return MSG_AUDIO_QUALITY_ON_MOBILE;
                case AUDIO_QUALITY_ON_WIFI:
                    return MSG_AUDIO_QUALITY_ON_WIFI;
                case MASTER_NOTIFICATION_STATE:
                    return MSG_MASTER_NOTIFICATION_STATE;

            }

            assert (false);
            return 0;
        }

        /**
         * The fallback to DISCONNECTED_BY_USER is not reached from handleMessage, which passes
         * only codes listed here.
         */
        private BooleanSetting booleanForCode(int code) {
            switch (code) {
                case MSG_VPN_DIRECT_MODE_ON_MOBILE:
                    return BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE;
                case MSG_VPN_DIRECT_MODE_ON_WIFI:
                    return BooleanSetting.VPN_DIRECT_MODE_ON_WIFI;
                case MSG_TURBO_SERVICE_AVAILABLE:
                    return BooleanSetting.TURBO_SERVICE_AVAILABLE;
                case MSG_GEOIP_CHECK_ENABLED:
                    return BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED;
                case MSG_FIRST_RUN_EXPERIENCE_SHOWN:
                    return BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN;
                case MSG_UNITS_IN_BYTES:
                    return BooleanSetting.UNITS_IN_BYTES;
                case MSG_AUTO_START:
                    return BooleanSetting.AUTO_START;
                case MSG_DISCONNECTED_BY_USER:
                    return BooleanSetting.DISCONNECTED_BY_USER;
                case MSG_BACKGROUND_USAGE_ALERTS:
                    return BooleanSetting.BACKGROUND_USAGE_ALERTS;
                case MSG_SHOWOFF_WINDOW:
                    return BooleanSetting.SHOWOFF_WINDOW;
                case MSG_ADBLOCK_WINDOW:
                    return BooleanSetting.ADBLOCK_WINDOW;
            }

            assert (false);
            return BooleanSetting.DISCONNECTED_BY_USER;
        }

        private IntSetting intForCode(int code) {
            switch (code) {
                case MSG_IMAGE_QUALITY_ON_MOBILE:
                    return IntSetting.IMAGE_QUALITY_ON_MOBILE;
                case MSG_VIDEO_QUALITY_ON_MOBILE:
                    return IntSetting.VIDEO_QUALITY_ON_MOBILE;
                case MSG_AUDIO_QUALITY_ON_MOBILE:
                    return IntSetting.AUDIO_QUALITY_ON_MOBILE;
                case MSG_IMAGE_QUALITY_ON_WIFI:
                    return IntSetting.IMAGE_QUALITY_ON_WIFI;
                case MSG_VIDEO_QUALITY_ON_WIFI:
                    return IntSetting.VIDEO_QUALITY_ON_WIFI;
                case MSG_AUDIO_QUALITY_ON_WIFI:
                    return IntSetting.AUDIO_QUALITY_ON_WIFI;
                case MSG_MASTER_NOTIFICATION_STATE:
                    return IntSetting.MASTER_NOTIFICATION_STATE;
            }

            assert (false);
            return IntSetting.MASTER_NOTIFICATION_STATE;
        }

        /**
         * Removes every message code, including string changes, so a removed listener gets nothing
         * that was already posted; a message being handled at that moment is unaffected.
         */
        public void cancelPending() {
            handler.removeMessages(MSG_VPN_DIRECT_MODE_ON_MOBILE);
            handler.removeMessages(MSG_VPN_DIRECT_MODE_ON_WIFI);
            handler.removeMessages(MSG_TURBO_SERVICE_AVAILABLE);
            handler.removeMessages(MSG_GEOIP_CHECK_ENABLED);
            handler.removeMessages(MSG_FIRST_RUN_EXPERIENCE_SHOWN);
            handler.removeMessages(MSG_MASTER_NOTIFICATION_STATE);
            handler.removeMessages(MSG_IMAGE_QUALITY_ON_MOBILE);
            handler.removeMessages(MSG_UNITS_IN_BYTES);
            handler.removeMessages(MSG_VIDEO_QUALITY_ON_MOBILE);
            handler.removeMessages(MSG_IMAGE_QUALITY_ON_WIFI);
            handler.removeMessages(MSG_AUDIO_QUALITY_ON_MOBILE);
            handler.removeMessages(MSG_AUDIO_QUALITY_ON_WIFI);
            handler.removeMessages(MSG_VIDEO_QUALITY_ON_WIFI);
            handler.removeMessages(MSG_AUTO_START);
            handler.removeMessages(MSG_DISCONNECTED_BY_USER);
            handler.removeMessages(MSG_ON_STRING_CHANGED);
            handler.removeMessages(MSG_BACKGROUND_USAGE_ALERTS);
            handler.removeMessages(MSG_SHOWOFF_WINDOW);
            handler.removeMessages(MSG_ADBLOCK_WINDOW);
        }
    }

    /**
     * Multiplies before dividing, so the result truncates toward zero: 250 gives 35, 99 gives
     * 1386/100 = 13, and -99 gives -13. The product overflows when number exceeds Long.MAX_VALUE /
     * 14.
     */
    public static long fourteenPercentOf(long number) {
        return 14*number/100;
    }

    /**
     * Uses the same integer scheme with 70: 99 gives 6930/100 = 69, and the product overflows when
     * number exceeds Long.MAX_VALUE / 70.
     */
    public static long seventyPercentOf(long number) {
        return 70*number/100;
    }

    /**
     * Called from setBooleanSetting under this instance's lock; writeBoolean stores the flag right
     * away.
     */
    private void markVpnUsedNonDirect() {
        vpnUsedToNonDirect = true;
        writeBoolean("vpn.used.to.non.direct", true);
    }

    /**
     * The posted work runs after the setter has returned and released its lock. A new
     * LocationReporter is built for each post, and nothing is scheduled if the device is not
     * connected when the work runs.
     */
    private void sendStatistics() {
        // Checked and reported later on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(context);
                if (connectivityMonitor.isConnected()) {
                    LocationReporter reporter = new LocationReporter(context);
                    reporter.scheduleReport();
                }
            }
        });
    }
}
