/*
 * Converts typed analytics calls into EventTracker events. The UI and VPN log methods all funnel
 * into send, which builds a fresh parameter map and lets mergeParams fill it from optional
 * dimension and metric maps. It then logs a simple event when nothing was added and a
 * parameterized event otherwise. Event names and parameter keys are the names of enum constants
 * and classes, so renaming a constant or an enum changes what gets recorded. logScreenView and
 * logSysTiming build their own parameters under fixed event names, and logInstall sends its event
 * directly without the isEnabled check.
 */
package com.opera.max.util;

import static com.opera.max.util.TrackerManager.TrackerType.UI_TRACKER;
import static com.opera.max.util.TrackerManager.TrackerType.VPN_TRACKER;

import android.content.Context;

import com.opera.max.statistics.EventTracker;
import com.opera.max.util.TrackerManager.TrackerType;

import java.util.HashMap;
import java.util.Map;

/*
 * Analytics helper: logs named events, optionally with dimension and metric parameters.
 */
public class StatisticsTracker {

    public enum ContextSource {
        CONTEXT_FROM_MY_PASSES,
        CONTEXT_FROM_DETAILS,
        CONTEXT_FROM_OVERLAY,
        CONTEXT_FROM_STORE,
        CONTEXT_FROM_EXTERNAL_URI,
        CONTEXT_FROM_APPBOY_PUSH,
    }

    /**
     * Metric keys reach the tracker by constant name through mergeParams. The numeric code held by
     * each constant runs from 1 to 13 and is not part of the sent parameters.
     */
    public enum MetricKey {
        CARD_NUMBER(1),
        CELLULAR_TIME(2),
        DATE_FROM(3),
        DATE_TO(4),
        DAYS_LEFT(5),
        NO_NETWORK_TIME(6),
        TIME_DIFF(7),
        TRAFFIC_SAVED(8),
        TRAFFIC_USED(9),
        TRAFFIC_USED_SAVINGS_ON(10),
        WIFI_TIME(11),
        WIFI_USAGE(12),
        DATA_USAGE(13);

        private int code;

        MetricKey(int code) {
            this.code = code;
        }
    }

    /**
     * Dimension keys are reported by constant name, like MetricKey. The indices run from 1 to 20
     * with no gaps or repeats, the UNUSED_ constants included.
     */
    public enum DimensionKey {
        APP_NAME(1),
        APP_PACKAGE_NAME(2),
        PROGRESS(3),
        BOOST_STATUS(4),
        UNUSED_5(5),
        UNUSED_6(6),
        USER_ACTION(7),
        UNUSED_8(8),
        MODE(9),
        UNUSED_10(10),
        OEM(11),
        UNUSED_12(12),
        VISIBILITY(13),
        REFERRER(14),
        APP_PASS_ID(15),
        LAUNCH_CONTEXT(16),
        UNUSED_17(17),
        ERROR_CODE(18),
        ERROR_META(19),
        APP_PASS_TYPE(20),
        ;
        
        private int index;

        DimensionKey(int index) {
            this.index = index;
        }
    }

    /**
     * The log methods pair these one-to-one with the tracker type: UI methods pass UI_ACTION with
     * UI_TRACKER, and VPN methods pass VPN_ACTION with VPN_TRACKER.
     */
    public enum ActionCategory {
        UI_ACTION,
        VPN_ACTION,
    }

    public static class Outcomes {

        public enum AccessResult {
            ALLOWED,
            DENIED,
        }

        public enum PromptChoice {
            AGREED,
            POSTPONED,
        }

        public enum NotificationKind {
            NOTIFICATION,
        }

        public enum NetworkError {
            GEO_IP_BLOCKED,
            IMEI_BLOCKED,
            SERVER_ERROR,
            NETWORK_ERROR,
            TIMEOUT,
        }

        public enum UserAction {
            DISCONNECT,
            CONNECT,
            MOBILE_USAGE,
            WIFI_USAGE,
            PROTECT_WIFI,
            PASSES,
            BLOCKED_APPS,
            TRAFFICSELL,
            SHARE,
            SETTINGS,
            REPORT_A_PROBLEM,
            HELP,
        }

    }

    /**
     * logSysTiming sends a constant's name under the key PassStatus, the class's simple name.
     */
    public enum PassStatus {
        APP_PASS_ACTIVATION,
        APP_PASS_ACTIVATION_FAILED,
    }

    /**
     * logSysTiming sends a constant's name as the value under the key PassType.
     */
    public enum PassType {
        PASS,
    }

    /**
     * Each constant's name() is the exact event string handed to EventTracker, so renaming a
     * constant changes the recorded event name. The order of the constants does not change
     * anything that is sent.
     */
    public enum EventName {
        APPLICATION_BLOCKED_SAVINGS_VIA_APP_DETAILS,
        APPLICATION_BLOCKED_MOBILE_VIA_APP_DETAILS,
        APPLICATION_BLOCKED_WIFI_VIA_APP_DETAILS,
        APPLICATION_BLOCKED_BACKGROUND_VIA_APP_DETAILS,
        APPLICATION_BLOCKED_SAVINGS_VIA_APP_DETAILS_MENU,
        APPLICATION_BLOCKED_MOBILE_VIA_APP_DETAILS_MENU,
        APPLICATION_BLOCKED_BACKGROUND_VIA_APP_DETAILS_MENU,
        APPLICATION_BLOCKED_WIFI_VIA_APP_DETAILS_MENU,
        APPLICATION_BLOCKED_SAVINGS_VIA_BLOCKED_PAGE,
        APPLICATION_BLOCKED_BACKGROUND_VIA_BLOCKED_PAGE,
        APPLICATION_BLOCKED_MOBILE_VIA_BLOCKED_PAGE,
        APPLICATION_BLOCKED_WIFI_VIA_BLOCKED_PAGE,
        APPLICATION_BLOCKING_SAVINGS_HEADER_CLOSED,
        APPLICATION_BLOCKING_BACKGROUND_HEADER_CLOSED,
        APPLICATION_BLOCKING_MOBILE_HEADER_CLOSED,
        APPLICATION_BLOCKING_WIFI_HEADER_CLOSED,
        APPLICATION_BLOCKING_SAVINGS_HEADER_FAQ_CLICKED,
        APPLICATION_BLOCKING_MOBILE_HEADER_FAQ_CLICKED,
        APPLICATION_BLOCKING_BACKGROUND_FAQ_CLICKED,
        APPLICATION_BLOCKING_WIFI_HEADER_FAQ_CLICKED,
        APPLICATION_DETAILS_MOBILE_DAILY_TIMELINE_SCROLLED,
        APPLICATION_DETAILS_MOBILE_MONTHLY_TIMELINE_SCROLLED,
        APPLICATION_DETAILS_WIFI_DAILY_TIMELINE_SCROLLED,
        APPLICATION_DETAILS_WIFI_MONTHLY_TIMELINE_SCROLLED,
        APPLICATION_UNBLOCKED_SAVINGS,
        APPLICATION_UNBLOCKED_BACKGROUND,
        APPLICATION_UNBLOCKED_MOBILE,
        APPLICATION_UNBLOCKED_WIFI,
        APPLICATIONS_LIST_USAGE_MODE_CHANGED,
        APP_PASS_ACTIONBAR_SHARE_CLICKED,
        APP_PASS_ACTIVATION,
        APP_PASS_ACTIVATION_FAILED,
        APP_PASS_BOUGHT_SHARE_CLICKED,
        APP_PASS_EXPIRATION,
        APP_PASS_EARLY_EXPIRATION_FAIR_USAGE,
        APP_PASS_FAIR_USAGE_CONTROL,
        APP_PASS_NEW_PASS_AVAILABLE,
        APP_PASS_INSTALL_PASS_APP_STORE_LAUNCHED,
        APP_PASS_SHARE_CLICKED,
        JAVA_CRASH,
        NATIVE_CRASH,
        CLUSTER_NOT_AVAILABLE,
        MOBILE_DAILY_FRAGMENT_TIMELINE_SCROLLED,
        MOBILE_DAILY_PICKER_CLICKED,
        MOBILE_DAILY_PICKER_WEEK_CHANGED,
        MOBILE_DAILY_SUMMARY_CARD_CLICKED,
        MOBILE_DAILY_SUMMARY_CARD_SWIPED,
        MOBILE_DAILY_TAB_DISPLAYED,
        MOBILE_MENU_DISPLAYED,
        WIFI_DAILY_FRAGMENT_TIMELINE_SCROLLED,
        WIFI_DAILY_PICKER_CLICKED,
        WIFI_DAILY_PICKER_WEEK_CHANGED,
        WIFI_DAILY_SUMMARY_CARD_CLICKED,
        WIFI_DAILY_SUMMARY_CARD_SWIPED,
        WIFI_DAILY_TAB_DISPLAYED,
        WIFI_MENU_DISPLAYED,
        FIRST_RUN_EXPERIENCE_TERMS_ACCEPTED,
        FORCE_UPDATE_REQUESTED,
        FORCE_MIGRATION_REQUESTED,
        INSTALLED,
        MASTER_NOTIFICATION_CLICKED,
        MOBILE_MONTHLY_PICKER_CLICKED,
        MOBILE_MONTHLY_PICKER_YEAR_CHANGED,
        MOBILE_MONTHLY_SUMMARY_CARD_CLICKED,
        MOBILE_MONTHLY_SUMMARY_CARD_SWIPED,
        MOBILE_MONTHLY_TAB_DISPLAYED,
        MOBILE_ALL_TIME_TAB_DISPLAYED,
        WIFI_MONTHLY_PICKER_CLICKED,
        WIFI_MONTHLY_PICKER_YEAR_CHANGED,
        WIFI_MONTHLY_SUMMARY_CARD_CLICKED,
        WIFI_MONTHLY_SUMMARY_CARD_SWIPED,
        WIFI_MONTHLY_TAB_DISPLAYED,
        WIFI_ALL_TIME_TAB_DISPLAYED,
        PROTECT_WIFI_TAB_DISPLAYED,
        MY_PASSES_SHARE_CLICKED,
        NETWORK_STATS,
        PASS_STORE_SHARE_CLICKED,
        RATE_US_CARD_CLICKED,
        RATE_US_CARD_DISPLAYED,
        RENEWAL_TOAST_CLICKED,
        SAVINGS_OFF_PAGE_DISPLAYED,
        SHARE_CARD_CLICKED,
        SHARE_CARD_DISPLAYED,
        MOBILE_VPN_SAVINGS_OFF_USER_CLICKED,
        MOBILE_VPN_SAVINGS_ON_USER_CLICKED,
        WIFI_VPN_SAVINGS_OFF_USER_CLICKED,
        WIFI_VPN_SAVINGS_ON_USER_CLICKED,
        MY_PASSES_TAB_DISPLAYED,
        PASS_STORE_TAB_DISPLAYED,
        BLOCKED_SAVINGS_TAB_DISPLAYED,
        BLOCKED_BACKGROUND_APPS_TAB_DISPLAYED,
        BLOCKED_MOBILE_APPS_TAB_DISPLAYED,
        BLOCKED_WIFI_APPS_TAB_DISPLAYED,
        FIRST_CONNECTION_ERROR,
        FIRST_CONNECTION_DONE,
        MIGRATION_STARTED,
        MIGRATION_FINISHED_CONTINUE_CLICKED,
        MIGRATION_FAILED_RETRY_CLICKED,
        MIGRATION_FAILED_CONTINUE_CLICKED,
        HAMBURGER_MENU_OPENED,
        HAMBURGER_MENU_OPTION_SELECTED,
        RATE_LIKE_CLICKED,
        RATE_DISLIKE_CLICKED,
        RATE_DIALOG_CANCELED,
        RATE_IN_GP_CLICKED,
        RATE_IN_GP_LATER_CLICKED,
        RATE_IN_GP_CANCELED,
        ALL_TIME_SHARE_CLICKED,
        ALL_TIME_RATE_CLICKED,
        ALL_TIME_TOP_APPS_SEE_DETAILS_CLICKED,
        ALL_TIME_TOP_SAVERS_SEE_ALL_CLICKED,
        PACING_INFO_CARD_FAQ_CLICKED,
        PACING_INFO_CARD_CLOSED,
        MODES_API_SERVICE_CREATE,
        MODES_API_SERVICE_DESTROY,
        MODES_API_CONNECT_VPN,
        MODES_API_DISCONNECT_VPN,
        MODES_API_GET_DATA_STATS,
        MODES_API_MODE_ENABLED,
        MODES_API_MODE_DISABLED,
        MODES_API_WHITELIST_ENABLED,
        MODES_API_WHITELIST_DISABLED,
        USAGE_ACCESS_FAQ_CLICKED,
        USAGE_ACCESS_DIALOG_BUTTON_CLICKED,
        USAGE_ACCESS_NOTIFICATION_POSTED,
        USAGE_ACCESS_CARD_DISPLAYED,
        USAGE_ACCESS_CARD_CLICKED,
        OSP_STATS_ERROR,
        ADBLOCK_LAUNCHER_CARD_DISPLAYED,
        ADBLOCK_LAUNCHER_CARD_APP_LAUNCH,
        LAUNCHER_CARD_DISPLAYED,
        LAUNCHER_CARD_APP_LAUNCH,
        LAUNCHER_ACTIVITY_APP_LAUNCH,
        SAVINGS_ASSISTANT_FIRST_SAVINGS,
        SAVINGS_ASSISTANT_NOTIF_OPENED,
        SAVINGS_ASSISTANT_NOTIF_CANCELLED,
        TIMELINE_DATA_ALERT_CARD_SHOWN,
        TIMELINE_DATA_ALERT_CARD_IGNORED,
        TIMELINE_DATA_ALERT_CARD_CLICKED,
        APP_MANAGEMENT_DATA_ALERT_CARD_SHOWN,
        APP_MANAGEMENT_DATA_ALERT_CARD_IGNORED,
        APP_MANAGEMENT_DATA_ALERT_CARD_CLICKED,
        DATA_ALERT_NOTIF_SHOWN,
        DATA_ALERT_NOTIF_CLICKED,
        DATA_ALERT_NOTIF_CANCELLED,
        DATA_ALERT_MANY_APPS_NOTIF_SHOWN,
        DATA_ALERT_MANY_APPS_NOTIF_CLICKED,
        DATA_ALERT_MANY_APPS_NOTIF_CANCELLED,
        CARD_PROTECT_WIFI_DISPLAYED,
        CARD_PROTECT_WIFI_PROTECT_DATA_CLICKED,
        CARD_RATE_US_DISPLAYED,
        CARD_RATE_US_FEEDBACK_CLICKED,
        CARD_RATE_US_RATE_5_STARS_CLICKED,
        CARD_SHARE_DISPLAYED,
        CARD_SHARE_SHARE_CLICKED,
        CARD_BG_DATA_ALERT_OPT_IN_DISPLAYED,
        CARD_BG_DATA_ALERT_OPT_IN_TURN_ON_CLICKED,
        CARD_SEE_TIMELINE_DISPLAYED,
        CARD_SEE_TIMELINE_SEE_DETAILS_CLICKED,
        CARD_SEE_TIMELINE_BIG_DISPLAYED,
        CARD_SEE_TIMELINE_BIG_CLICKED,
        CARD_INCREASE_SAVINGS_DISPLAYED,
        CARD_INCREASE_SAVINGS_SETTINGS_CLICKED,
        CARD_TOP_SAVERS_DISPLAYED,
        CARD_TOP_SAVERS_SEE_MORE_CLICKED,
        CARD_NOTIFICATION_OPT_IN_DISPLAYED,
        CARD_NOTIFICATION_OPT_IN_CLICKED,
        CARD_DRARINO_AD_DISPLAYED,
        CARD_DRARINO_AD_CLICKED,
        CARD_HURRAY_DISPLAYED,
        CARD_HURRAY_SEE_DETAILS_CLICKED,
        CARD_RECOMMENDED_APPS_DISPLAYED,
        CARD_RECOMMENDED_APPS_APP_LAUNCH,
        BOOST_MOBILE,
        BOOST_WIFI,
        BOOST_PROTECT_WIFI,
        BOOST_UNPROTECT_WIFI,
        PROTECT_WIFI_NOTIFICATION_PROTECTED,
        PROTECT_WIFI_NOTIFICATION_IGNORED,
        CARD_BOOSTED_APPS_DISPLAYED,
        CARD_BOOSTED_APPS_SEE_MORE_CLICKED,

        PING_USER_INTERACTION,
        PING_DAILY_ACTIVE_USER,
        PING_TIMELINE_ENTRY,
        PING_ALIVE,

        /**
         * Fixed event names that logScreenView and logSysTiming use for every screen and every
         * timing; the specifics travel in their parameters.
         */
        LOG_SCREEN_VIEW,
        LOG_SYS_TIMING,

        FLOAT_WINDOW_CARD_DISPLAYED,
        FLOAT_WINDOW_CARD_CLICKED,

        CARD_AD_GDT_DISPLAYED,
        CARD_AD_GDT_CLICKED,

        CARD_ADBLOCK_UPGRADE,

        // for block stealthy apps
        CARD_BLOCK_STEALTHY_APPS_DISPLAYED,
        CARD_BLOCK_STEALTHY_APPS_CLICKED,

        // for recharge
        CARD_RECHARGE_DISPLAYED,
        CARD_RECHARGE_CLICKED,

        CARD_BOOST_SAVING_APPS_DISPLAYED,

        CARD_BOOST_ADBLOCK_APPS_DISPLAYED,
        CARD_BOOST_ADBLOCK_APPS_CLICKED,

        CARD_RECOMMEND_ADBLOCK_DISPLAYED,
        CARD_RECOMMEND_ADBLOCK_CLICKED,

        CARD_AD_JX_DISPLAYED,
        CARD_AD_JX_CLICKED,

        CARD_AD_JH_DISPLAYED,
        CARD_AD_JH_CLICKED,

        // for find new version
        CARD_FIND_NEW_VERSION_DISPLAYED,
        CARD_FIND_NEW_VERSION_CLICKED,
    }

    /**
     * Process-wide maps typed like the dimension and metric arguments of the log methods, so
     * either can be passed straight to logUiActionWithParams or logVpnActionWithParams.
     */
    public static final Map<DimensionKey, String> uiParams = new HashMap<>();
    public static final Map<MetricKey, Float> vpnParams = new HashMap<>();

    /////// UI Actions.
    public static void logUiAction(
            Context context,
            EventName eventName) {
        // Both maps are null, so send finds no parameters and logs a simple event.
        send(context, UI_TRACKER, ActionCategory.UI_ACTION, eventName.name(),
                null, null);
    }

    public static void logUiActionWithMetric(
            Context context,
            EventName eventName,
            MetricKey metricKey,
            float metricValue) {
        // A new single-entry map is built on each call. For example, DAYS_LEFT with 3f ends up as
        // params {MetricKey={DAYS_LEFT=3.0}}, because mergeParams converts the Float with
        // toString.
        Map<MetricKey, Float> metrics = new HashMap<>();
        metrics.put(metricKey, metricValue);
        send(context,
                UI_TRACKER, ActionCategory.UI_ACTION, eventName.name(),
                null, metrics);
    }

    public static void logUiActionWithDimension(
            Context context,
            EventName eventName,
            DimensionKey key,
            String value) {
        // Single-entry dimension map: APP_NAME with value "x" is sent as
        // {DimensionKey={APP_NAME=x}}. A null value is kept as null, because HashMap accepts null
        // values.
        Map<DimensionKey, String> dimensions = new HashMap<>();
        dimensions.put(key, value);
        send(context,
                UI_TRACKER, ActionCategory.UI_ACTION, eventName.name(),
                dimensions, null);
    }

    /**
     * The caller's maps are only read, never modified. If both sides are null or empty, the result
     * is a simple event, not an event with an empty parameter map.
     */
    public static void logUiActionWithParams(
            Context context,
            EventName eventName,
            Map<DimensionKey, String> dimensions,
            Map<MetricKey, Float> metrics) {
        send(context,
                UI_TRACKER, ActionCategory.UI_ACTION, eventName.name(),
                dimensions, metrics);
    }

    public static void logVpnAction(Context context, EventName actionName) {
        // Follows the same path as logUiAction, but is tagged with VPN_TRACKER and VPN_ACTION.
        send(context, VPN_TRACKER, ActionCategory.VPN_ACTION, actionName.name(), null, null);
    }

    public static void logVpnActionWithDimension(
            Context context,
            EventName actionName,
            DimensionKey key,
            String value) {
        // Mirrors logUiActionWithDimension for the VPN tracker type; the event and parameter
        // shapes are identical.
        Map<DimensionKey, String> dimensions = new HashMap<>();
        dimensions.put(key, value);
        send(context,
                VPN_TRACKER, ActionCategory.VPN_ACTION, actionName.name(),
                dimensions, null);
    }

    public static void logVpnActionWithParams(
            Context context,
            EventName actionName,
            Map<DimensionKey, String> dimensions,
            Map<MetricKey, Float> metrics) {
        // Passes the caller's maps through unchanged, like logUiActionWithParams.
        send(context,
                VPN_TRACKER, ActionCategory.VPN_ACTION, actionName.name(),
                dimensions, metrics);
    }

    private static void send(Context context,
            TrackerType type,
            ActionCategory category,
            String eventName,
            Map<DimensionKey, String> dimensions,
            Map<MetricKey, Float> metrics) {
        // Checked before any map is built, so a disabled tracker would allocate nothing.
        if (!isEnabled()) {
            return;
        }
        // A fresh map per call, so parameters never carry over from one event into the next.
        Map<String, Object> params = new HashMap<>();
        mergeParams(params, dimensions, metrics);
        // Empty only when both inputs were null or empty. For example, an empty dimensions map
        // with null metrics still leads to logSimpleEvent.
        if (params.isEmpty()) {
            EventTracker.logSimpleEvent(eventName);
        } else {
            EventTracker.logEvent(eventName, params);
        }
    }

    /**
     * Unlike send, logSysTiming and logScreenView, this skips the isEnabled check and always logs
     * INSTALLED as a simple event.
     */
    public static void logInstall(Context context) {
        String eventName = EventName.INSTALLED.name();
        EventTracker.logSimpleEvent(eventName);
    }

    public static void logSysTiming(Context context,
            PassType category, PassStatus type, long time) {
        if (!isEnabled()) {
            return;
        }
        // A flat string map, not the nested shape that mergeParams builds. For example, PASS,
        // APP_PASS_ACTIVATION and 1500 give {PassType=PASS, PassStatus=APP_PASS_ACTIVATION,
        // value=1500}.
        Map<String, String> params = new HashMap<>();
        // The keys are the enum classes' simple names, so renaming PassType or PassStatus changes
        // the recorded keys.
        params.put(PassType.class.getSimpleName(), category.name());
        params.put(PassStatus.class.getSimpleName(), type.name());
        params.put("value", String.valueOf(time));
        // Sent through endTimedEvent rather than logEvent, always under the LOG_SYS_TIMING name.
        EventTracker.endTimedEvent(EventName.LOG_SYS_TIMING.name(), params);
    }

    public static void logScreenView(Context context, String screen_name,
            Map<DimensionKey, String> dimensions,
            Map<MetricKey, Float> metrics) {
        if (!isEnabled()) {
            return;
        }
        // Because screeninfo is always added, params is never empty, and this method never takes
        // the simple-event path that send uses.
        Map<String, Object> params = new HashMap<>();
        Map<String, String> screenInfo = new HashMap<>();
        screenInfo.put("name", screen_name);
        // A nested map {name=screen_name}; a null screen_name is stored as a null value rather
        // than rejected.
        params.put("screeninfo", screenInfo);
        // Dimensions and metrics land beside screeninfo, under the DimensionKey and MetricKey
        // keys.
        mergeParams(params, dimensions, metrics);
        EventTracker.logEvent(EventName.LOG_SCREEN_VIEW.name(), params);
    }

    /**
     * Turns nested enum-keyed maps into nested string-keyed maps under the keys DimensionKey and
     * MetricKey. Null or empty inputs add no key at all, which is how send tells that a simple
     * event is needed.
     */
    private static void mergeParams(Map<String, Object> params, Map<DimensionKey, String> dimensions,
            Map<MetricKey, Float> metrics) {
        if (dimensions != null && !dimensions.isEmpty()) {
            Map<String, String> requestDimensions = new HashMap<>();
            for (Map.Entry<DimensionKey, String> entry : dimensions.entrySet()) {
                // Keys become constant names, and values are copied as given, null included.
                requestDimensions.put(entry.getKey().name(), entry.getValue());
            }
            params.put(DimensionKey.class.getSimpleName(), requestDimensions);
        }

        if (metrics != null && !metrics.isEmpty()) {
            Map<String, String> requestMetrics = new HashMap<>();
            for (Map.Entry<MetricKey, Float> entry: metrics.entrySet()) {
                // Each Float becomes its toString form, for example 0.5f becomes "0.5". A null
                // Float value here throws NullPointerException.
                requestMetrics.put(entry.getKey().name(), entry.getValue().toString());
            }
            params.put(MetricKey.class.getSimpleName(), requestMetrics);
        }
    }

    /**
     * Returns true unconditionally, so every gated sender logs on each call.
     */
    private static boolean isEnabled() {
        return true;
    }
}
