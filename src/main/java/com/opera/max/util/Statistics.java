/*
 * Reports analytics events to EventTracker, using the names of the private StatEvent and StatParam
 * enums as event names and parameter keys. Each report method either logs a bare event through
 * logSimpleEvent, or builds a string map with buildParams and passes it to endTimedEvent. The
 * public StatTypes enums are what callers pass in, and their constant names become the reported
 * parameter values. trackContext and trackContextEvent have empty bodies and report nothing.
 */
package com.opera.max.util;

import android.content.Context;
import android.os.Build;

import com.opera.max.statistics.EventTracker;

import java.util.HashMap;
import java.util.Map;

public class Statistics {
    /**
     * Constant names are sent as values, so renaming a constant changes what is reported.
     */
    public static class StatTypes {
        /**
         * Reported by reportDualSimCheck as the DUAL_SIM_CHECK_RESULT_TYPE value. Each prefix has
         * three outcomes: injection failure, database-check failure and success.
         */
        public enum InjectionResult {
            MTK_INJECTION_FAIL,
            MTK_CHECK_DB_FAIL,
            MTK_SUCCESS,
            
            QCOM_INJECTION_FAIL,
            QCOM_CHECK_DB_FAIL,
            QCOM_SUCCESS,
            
            QCOMC_INJECTION_FAIL,
            QCOMC_CHECK_DB_FAIL,
            QCOMC_SUCCESS,
            
            QCOMC2_INJECTION_FAIL,
            QCOMC2_CHECK_DB_FAIL,
            QCOMC2_SUCCESS,
            
            QCOMC3_INJECTION_FAIL,
            QCOMC3_CHECK_DB_FAIL,
            QCOMC3_SUCCESS,
            
            QCOMG_INJECTION_FAIL,
            QCOMG_CHECK_DB_FAIL,
            QCOMG_SUCCESS,
            
            QCOMLG_INJECTION_FAIL,
            QCOMLG_CHECK_DB_FAIL,
            QCOMLG_SUCCESS,

            QCOML_INJECTION_FAIL,
            QCOML_CHECK_DB_FAIL,
            QCOML_SUCCESS,

            QCOML2_INJECTION_FAIL,
            QCOML2_CHECK_DB_FAIL,
            QCOML2_SUCCESS,

            QCOML2A_INJECTION_FAIL,
            QCOML2A_CHECK_DB_FAIL,
            QCOML2A_SUCCESS,

            QCOML3_INJECTION_FAIL,
            QCOML3_CHECK_DB_FAIL,
            QCOML3_SUCCESS,

            QCOML4_INJECTION_FAIL,
            QCOML4_CHECK_DB_FAIL,
            QCOML4_SUCCESS,
        }
        
        public enum UpdateChoice {
            UPDATE,
            IGNORE,
            NOTNOW
        }

        public enum NotificationAction {
            OPEN_SAVING_BTN,
            SLEEP_MODE_CLOSE,
            UPGRADE,
            TEST
        }

        public enum ApnGuideChoice {
            NO_MORE_PROMPT,
            CANCEL,
            GO_TO_SETTING
        }
        
        /**
         * Only NOTIFICATION is used in this class, and it is used as a parameter key in the
         * lockscreen reports.
         */
        public enum Source {
            NOTIFICATION,
            PAGE
        }
    }


    /**
     * name() of each constant is the event name sent to EventTracker. The enum is private, so only
     * methods of this class can report these events.
     */
    private enum StatEvent {
        ABOUT_PAGE_LAUNCHED,
        APN_GUIDE_DIALOG_CHOICE,
        APP_DETAILS_DISPLAYED,
        APP_MOBILE_NETWORK_VIA_BLOCKED_PAGE,
        APP_WIFI_BLOCKED_VIA_BLOCKED_PAGE,
        APP_WIFI_UNBLOCKED,
        BLOCK_ALL_VIA_BLOCKED_PAGE,
        BLOCK_DIALOG_CHOICE,
        CLUSTER_NOT_AVAILABLE,

        
//        pkg buy request page view on launch 
        CU_PACKAGE_BUY,
        CT_PACKAGE_BUY,
        CMCC_PACKAGE_BUY,
        
//        short cmd applied
        CT_RESULT_UI_MANUAL_QUERY,
        CT_RESULT_UI_SET_PACKAGE,
        
//        ct polling usage query successed
        CT_USAGE_QUERY_SUCCEEDED,
        CT_POLLING_CHECK_FAILED,    
        
        DAILY_TAB_DISPLAYED,
        DEVICE_NOT_SUPPORTED,
        EXCEPTION_UPLOAD_LAUNCHED,
        EXIT_DIALOG_CHOICE,
        FAQ_PAGE_LAUNCHED,
        FEEDBACK_PAGE_LAUNCHED,
        FIREWALL_TAB_DISPLAYED,
        IMAGE_QUALITY_CHOICE,
        MAIN_UI_LAUNCHED,
        MANUALLY_UPGRADE_CLICKED,
        MONTHLY_TAB_DISPLAYED,
        MY_USAGE_TAB_DISPLAYED,
        NOTIFICATION_INDICATOR_TOGGLE,
        SAVING_BUTTON_TOGGLE,
        SAVING_CHART_SELECTED,
        SAVINGS_OFF_DIALOG_DISPLAYED,
        SETTINGS_MENU_DISPLAYED,
        SETTING_PAGE_LAUNCHED,
        SHOW_NO_SAVING_APP_INDICATOR_TOGGLE,
        SHOW_ALL_USAGE_INDICATOR_TOGGLE,
        SLEEP_MODE_SETTING_DISPLAYED,
        SLEEP_MODE_TOGGLE,
                
        SMS_RESULT_UI_MANUAL_QUERY,
        SMS_RESULT_UI_SET_PACKAGE,
        SMS_RESULT_UI_REPORT_PACKAGE,

        SMS_SET_TRAFFIC_REFRESH_DAY,
        
        TREND_CHART_CLICKED,
        
        UNBLOCK_ALL_VIA_BLOCKED_PAGE,
        
        VPN_APPROVAL_RESULT_APP_SCAN,
        VPN_APPROVAL_RESULT_SAVING,
        VPN_APPROVAL_RESULT_FIREWALL,
        
        VPN_AVOID_MODE_TOGGLE,
        VPN_DISCONNECTED_DIALOG_DISPLAYED,
        
        VPN_PREPARE_GUIDE,

        /**************************
         * V2
         **************************/

        NETWORK_APP_CLICK, // 在首页点击app被调用
        TRAFFIC_PACKAGES_OPEN, // 流量包扩容中点击“查看详情”打开
        TRAFFIC_STAT, // app使用流量统计
        COMPRESS_LEVEL, // 此次开计费流量节省保持在某压缩档位
        TOTAL_COMPRESS_LEVEL, // 上次开计费与此次计费时间段内的流量节省保持在某压缩档位
        SAVEING_RATE_CLICK,
        APP_MOBILE_BLOCKED, // 用户通过 APP 列表页面禁止 APP 使用蜂窝网络流量后统计
        NOTIFICATIONS_CLICK, // v2通知栏点击
        NOTIFICATIONS_DISPLAY, // v2通知显示
        REAL_SAVING_STATE, // 真实节省状态
        PACKAGE_USAGE_RING_CLICK, // 用户点击圆环进入到流量包界面
        PACKAGE_USAGE_TOTAL, // 流量包使用情况
        OPERATOR_CLICK, // 点击“我的运营商”
        OPEN_BUY_PACKAGE_PAGE, // 打开流量包购买页面
        UPDATE_DIALOG_SHOW, // 版本更新提示弹窗显示
        UPDATE_DIALOG_CHOICE, // 在版本更新提示弹窗中选择
        MANUALLY_CHANGE_TOTAL_PACKAGE, // 用户手动修改流量包的总的流量
        MANUALLY_CHANGE_USED_PACKAGE, // 用户手动修改流量包的已使用流量
        DUAL_SIM_CHECK_RESULT, // 双卡信息校验结果
        USERCENTER_CLICKED,
        USERCENTER_REGISTER_REQ,
        USERCENTER_REGISTER_SUC,
        USERCENTER_LOGIN_REQ,
        USERCENTER_LOGIN_SUC,
        USERCENTER_LOGIN_STATE,
        USERCENTER_THIRD_PARTY_LOGIN_REQ,
        USERCENTER_THIRD_PARTY_LOGIN_SUC,
        UPGRADE_DOWNLOAD,
        UPGRADE_DOWNLOAD_SUCCEED,
        GEO_IP_BLOCKED, // GEO-IP屏蔽页
        FLO_WIN_MAIN_VIEW_SHOW,
        FLO_WIN_TIMELINE_SHOW,
        FLO_WIN_HOME_SHOW,
        FLO_WIN_TRAFFIC_SHOW,
        TRAFFIC_LIMIT_TOGGLE,
        TRAFFIC_LIMIT_TYPE,
        FLO_WIN_MAIN_VIEW_SETTINGS_SHOW,
        FLO_WIN_SETTINGS_SHOW_MODE,
        FLO_WIN_SETTINGS_CAPSULE_STYLE,
        FLO_WIN_SETTINGS_REQUST_PERMISSION,
        FLO_WIN_SETTINGS_REQUST_PERMISSION_CHOICE,
        FLO_WIN_SETTINGS_REQUST_PERMISSION_RESULT,
        SELL_ORDER_RECORD_CLICK, // 流量包购买订单记录
        SELL_INPUT_PHONE_COMPLETE, // 流量包购买时输入手机号
        SELL_CHOICE_TRAFFIC_PACKAGE, // 流量包购买时选择流量包
        SELL_CHOICE_ALI_PAY, // 流量包购买选择阿里支付
        SELL_CHOICE_WX_PAY, // 流量包购买选择微信支付
        PACKAGE_QUERY_OK, // 流量包查询成功
        PACKAGE_QUERY_ERR, // 流量包查询失败

        LOCKSCREEN_NOTI_POST_DISPLAY,
        LOCKSCREEN_NOTI_DISPLAY,
        LOCKSCREEN_NOTI_CLICK, // 锁屏通知点击
        LANDINGPAGE_DISPLAY,           // v2落地页展示
        LANDINGPAGE_OPT_BTN_DISPLAY,   // v2落地页购买流量包&升级展示
        LANDINGPAGE_OPT_BTN_CLICK,     // v2落地页购买流量包&升级点击
    }

    /**
     * name() of each constant is used as a parameter key in buildParams.
     */
    private enum StatParam {
        ANDROID_VERSION,
        APP_NAME,
        APN,
        BOOST_STATUS,
        BRAND,
        CELLULAR_TIME,
        CHARGE_UP_BETA_FEEDBACK_SELECTION,
        CLUSTER_NAME,
        CURRENT_VERSION,
        DATE,
        DATE_FROM,
        DATE_TO,
        DECISION,
        GESTURE_USED,
        IDC,
        IMAGE_NUMBER,
        LOCATION,
        MODE,
        MODEL,
        NO_NETWORK_TIME,
        NETWORK_TYPE,
        TIME_DIFF,
        TRAFFIC_USED,
        TRAFFIC_SAVED,
        TRIGGER_BY,
        USER_INTERACTION,
        TRAFFIC_REFRESH_DAY,
        COMPRESS_LEVEL,
        NOTIFICATION_TYPE,
        ENTRY,
        UPDATE_DIALOG_CHOICE,
        DUAL_SIM_CHECK_RESULT_TYPE,
        UPGRADE_DOWNLOAD,
        TRAFFIC_LIMIT_TYPE,
        FLO_WIN_SHOW_MODE,
        FLO_WIN_CAPSULE_STYLE,
        FLO_WIN_REQUEST_PERMISSION_CHOICE,
        FLO_WIN_REQUEST_PERMISSION_RESULT,
        PACKAGE_QUERY_DETAIL_INFO,
        OK_OR_CANCEL
    }

    /**
     * Empty body, so calling it has no effect. The same holds for trackContextEvent.
     */
    public static void trackContext(Context context) {
    }

    public static void trackContextEvent(Context context, String eventName) {
    }
    
    /**
     * Each argument is stored as-is under its StatParam key. A HashMap accepts null values, so
     * null arguments are passed on rather than rejected.
     */
    public static void reportClusterNotAvailable(String clusterName, String APN, String location,
            String idc) {
        Map<String, String> temp = buildParams(
                StatParam.CLUSTER_NAME.name(), clusterName,
                StatParam.APN.name(), APN,
                StatParam.LOCATION.name(), location,
                StatParam.IDC.name(), idc
        );

        EventTracker.endTimedEvent(StatEvent.CLUSTER_NOT_AVAILABLE.name(), temp);
    }

    /**
     * Sends the result constant's name, the device model through DeviceInfo.valueOrNone, and the
     * API level as a decimal string, such as "23".
     */
    public static void reportDualSimCheck(StatTypes.InjectionResult result) {
        Map<String, String> temp = buildParams(
                StatParam.DUAL_SIM_CHECK_RESULT_TYPE.name(), result.name(),
                StatParam.MODEL.name(), DeviceInfo.valueOrNone(Build.MODEL),
                StatParam.ANDROID_VERSION.name(), String.valueOf(Build.VERSION.SDK_INT)
        );
        EventTracker.endTimedEvent(StatEvent.DUAL_SIM_CHECK_RESULT.name(), temp);
    }

    /**
     * Takes alternating keys and values: ("DECISION", "CANCEL") gives {DECISION=CANCEL}. The
     * assert runs only when assertions are enabled. Without it, an odd count drops the last key,
     * because the loop runs length/2 times (3 arguments give 1 pair), and no arguments give an
     * empty map. A repeated key keeps its last value.
     */
    private static Map<String, String> buildParams(String ... params) {
        assert (params.length % 2 == 0 && params.length > 0);
        Map<String, String> temp = new HashMap<String, String>(params.length / 2);
        for (int i = 0; i < params.length / 2; i++) {
            temp.put(params[i * 2], params[i * 2 + 1]);
        }

        return temp;
    }

    public static void reportApnGuideChoice(StatTypes.ApnGuideChoice choice) {
        // Sends the choice's constant name under the DECISION key.
        Map<String, String> temp = buildParams(StatParam.DECISION.name(), choice.name());
        EventTracker.endTimedEvent(StatEvent.APN_GUIDE_DIALOG_CHOICE.name(), temp);
    }

    /**
     * Bare events like this one carry no parameters, so logSimpleEvent is used instead of
     * endTimedEvent.
     */
    public static void reportSmsManualQuery() {
        EventTracker.logSimpleEvent(StatEvent.SMS_RESULT_UI_MANUAL_QUERY.name());
    }

    public static void reportSmsSetPackage() {
        EventTracker.logSimpleEvent(StatEvent.SMS_RESULT_UI_SET_PACKAGE.name());
    }

    /**
     * The click report takes an enum and sends its name. The display report below takes a free
     * string, so its values are not limited to NotificationAction.
     */
    public static void reportNotificationClick(StatTypes.NotificationAction action) {
        Map<String, String> temp = buildParams(StatParam.NOTIFICATION_TYPE.name(), action.name());
        EventTracker.endTimedEvent(StatEvent.NOTIFICATIONS_CLICK.name(), temp);
    }

    public static void reportNotificationDisplay(String action) {
        Map<String, String> temp = buildParams(StatParam.NOTIFICATION_TYPE.name(), action);
        EventTracker.endTimedEvent(StatEvent.NOTIFICATIONS_DISPLAY.name(), temp);
    }

    public static void reportPackageUsageRingClick() {
        EventTracker.logSimpleEvent(StatEvent.PACKAGE_USAGE_RING_CLICK.name());
    }

    public static void reportPackageUsageTotal() {
        EventTracker.logSimpleEvent(StatEvent.PACKAGE_USAGE_TOTAL.name());
    }

    public static void reportOperatorClick() {
        EventTracker.logSimpleEvent(StatEvent.OPERATOR_CLICK.name());
    }

    public static void reportOpenBuyPackagePage() {
        EventTracker.logSimpleEvent(StatEvent.OPEN_BUY_PACKAGE_PAGE.name());
    }

    public static void reportUpdateDialogChoice(StatTypes.UpdateChoice choice) {
        // toString() is used here, and UpdateChoice does not override it, so it equals name().
        Map<String, String> temp = buildParams(StatParam.UPDATE_DIALOG_CHOICE.name(), choice.toString());
        EventTracker.endTimedEvent(StatEvent.UPDATE_DIALOG_CHOICE.name(), temp);
    }

    public static void reportUpdateDialogShow() {
        EventTracker.logSimpleEvent(StatEvent.UPDATE_DIALOG_SHOW.name());
    }

    public static void reportManualChangeTotalPackage() {
        EventTracker.logSimpleEvent(StatEvent.MANUALLY_CHANGE_TOTAL_PACKAGE.name());
    }

    public static void reportManualChangeUsedPackage() {
        EventTracker.logSimpleEvent(StatEvent.MANUALLY_CHANGE_USED_PACKAGE.name());
    }

    public static void reportSellInputPhoneComplete() {
        EventTracker.logSimpleEvent(StatEvent.SELL_INPUT_PHONE_COMPLETE.name());
    }

    public static void reportSellOrderRecordClick() {
        EventTracker.logSimpleEvent(StatEvent.SELL_ORDER_RECORD_CLICK.name());
    }

    public static void reportSellChoiceTrafficPackage() {
        EventTracker.logSimpleEvent(StatEvent.SELL_CHOICE_TRAFFIC_PACKAGE.name());
    }

    public static void reportSellChoiceAliPay() {
        EventTracker.logSimpleEvent(StatEvent.SELL_CHOICE_ALI_PAY.name());
    }

    public static void reportSellChoiceWxPay() {
        EventTracker.logSimpleEvent(StatEvent.SELL_CHOICE_WX_PAY.name());
    }
    public static void reportPackageQueryOk(String packageQuery) {
        // The success and failure reports send the same PACKAGE_QUERY_DETAIL_INFO parameter under
        // different event names.
        Map<String, String> temp = buildParams(StatParam.PACKAGE_QUERY_DETAIL_INFO.name(), packageQuery);
        EventTracker.endTimedEvent(StatEvent.PACKAGE_QUERY_OK.name(), temp);
    }

    public static void reportPackageQueryErr(String packageQuery) {
        Map<String, String> temp = buildParams(StatParam.PACKAGE_QUERY_DETAIL_INFO.name(), packageQuery);
        EventTracker.endTimedEvent(StatEvent.PACKAGE_QUERY_ERR.name(), temp);
    }

    public static void reportLockscreenNotiPostDisplay(String entry){
        // The key is Source.NOTIFICATION's name, not a StatParam, so the parameter is reported as
        // "NOTIFICATION" with entry as its value.
        Map<String, String> temp = buildParams(StatTypes.Source.NOTIFICATION.name(), entry);
        EventTracker.endTimedEvent(StatEvent.LOCKSCREEN_NOTI_POST_DISPLAY.name(), temp);
    }

    public static void reportLockscreenNotiDisplay(String entry){
        // Same key as the post-display report, but a different event name.
        Map<String, String> temp = buildParams(StatTypes.Source.NOTIFICATION.name(), entry);
        EventTracker.endTimedEvent(StatEvent.LOCKSCREEN_NOTI_DISPLAY.name(), temp);
    }
}
