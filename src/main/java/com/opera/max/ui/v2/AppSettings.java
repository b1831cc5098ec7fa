/*
 * Typed static accessors over the Settings2 singleton. Each boolean getter and setter reads or
 * writes one BooleanSetting through readFlag or writeFlag, using the caller's Context. The master
 * notification state is stored as an int code and reached through the application context instead.
 * None of these methods keep state of their own, so every call goes straight to
 * Settings2.getInstance.
 */
package com.opera.max.ui.v2;

import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.Settings2.BooleanSetting;
import com.opera.max.ui.v2.Settings2.IntSetting;
import com.opera.max.ui.v2.Settings2.NotificationState;

public class AppSettings {

    /**
     * Single read path for every boolean getter here, so all of them go through Settings2's
     * storage for their key.
     */
    private static boolean readFlag(Context ctx, BooleanSetting setting) {
        return Settings2.getInstance(ctx).getBooleanSetting(setting);
    }

    private static void writeFlag(Context ctx, BooleanSetting setting, boolean value) {
        Settings2.getInstance(ctx).setBooleanSetting(setting, value);
    }

    public static boolean isDisconnectedByUser(Context ctx) {
        return AppSettings.readFlag(ctx, BooleanSetting.DISCONNECTED_BY_USER);
    }

    public static void setDisconnectedByUser(Context ctx, boolean value) {
        AppSettings.writeFlag(ctx, BooleanSetting.DISCONNECTED_BY_USER, value);
    }

    public static boolean isAutoStart(Context ctx) {
        return AppSettings.readFlag(ctx, BooleanSetting.AUTO_START);
    }

    public static void setAutoStart(Context ctx, boolean value) {
        AppSettings.writeFlag(ctx, BooleanSetting.AUTO_START, value);
    }

    public static boolean isFirstRunExperienceShown(Context ctx) {
        return AppSettings.readFlag(ctx, BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN);
    }

    public static boolean isVpnDirectModeOnWifi(Context ctx) {
        return AppSettings.readFlag(ctx, BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
    }

    /**
     * Writes the mobile counterpart of the flag that isVpnDirectModeOnWifi reads; each bearer has
     * its own BooleanSetting.
     */
    public static void setVpnDirectModeOnMobile(Context ctx, boolean value) {
        AppSettings.writeFlag(ctx, BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, value);
    }

    public static void setVpnDirectModeOnWifi(Context ctx, boolean value) {
        AppSettings.writeFlag(ctx, BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, value);
    }

    /**
     * Uses BoostApplication's application context, so the notification-state accessors need no
     * Context argument.
     */
    public static Settings2 getSettings() {
        return Settings2.getInstance(BoostApplication.getAppContext());
    }

    /**
     * Decodes the stored int through NotificationState.fromCode. setMasterNotificationState stores
     * value.toCode(), so the two conversions must stay a matching pair.
     */
    public static NotificationState getMasterNotificationState() {
        return NotificationState.fromCode(getSettings()
                .getIntSetting(IntSetting.MASTER_NOTIFICATION_STATE));
    }

    /**
     * value must be non-null, since toCode() is called on it directly.
     */
    public static void setMasterNotificationState(NotificationState value) {
        getSettings().setIntSetting(IntSetting.MASTER_NOTIFICATION_STATE, value.toCode());
    }

    public static boolean isShowoffWindow(Context ctx) {
        return AppSettings.readFlag(ctx, BooleanSetting.SHOWOFF_WINDOW);
    }

    public static void setShowoffWindow(Context ctx, boolean on) {
        writeFlag(ctx, BooleanSetting.SHOWOFF_WINDOW, on);
    }

    public static boolean isAdblockWindow(Context ctx) {
        return AppSettings.readFlag(ctx, BooleanSetting.ADBLOCK_WINDOW);
    }

    public static void setAdblockWindow(Context ctx, boolean on) {
        writeFlag(ctx, BooleanSetting.ADBLOCK_WINDOW, on);
    }

    public static boolean isBackgroundUsageAlerts(Context ctx) {
        return AppSettings.readFlag(ctx, BooleanSetting.BACKGROUND_USAGE_ALERTS);
    }

    public static void setBackgroundUsageAlerts(Context ctx, boolean on) {
        writeFlag(ctx, BooleanSetting.BACKGROUND_USAGE_ALERTS, on);
    }
}
