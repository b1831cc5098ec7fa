/*
 * Singleton store for user settings in the user_settings preferences file, built on
 * PreferenceStore. Each getter falls back to the Bundle from createDefaults, and each setter
 * notifies observers when the value changes. Flags are kept as 0/1 ints, enum choices by ordinal
 * and times of day as text. One field, notificationMode, lives only in memory and is combined with
 * the stored RUN_SILENTLY flag.
 */
package com.opera.max.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.DisplayUtils;
import com.opera.max.util.TimeOfDay;

public class UserSettings extends PreferenceStore {
	
	/**
	 * Created on the first getInstance call; building it runs createPrefs and then createDefaults.
	 */
	private static UserSettings instance;
	
	/**
	 * Never written to preferences, so it is NONE again whenever the singleton is created.
	 */
	private NotificationMode notificationMode = NotificationMode.NONE;

	public enum NotificationMode {
		NONE,
		
		SILENTLY,

		NORMAL;
	}

	/**
	 * USER_TUN_MODE stores the ordinal, so VPN is stored as 0; reordering these constants would
	 * change what stored values mean.
	 */
	public enum TunMode {
		VPN("vpn"),

		TUNMAN("tunman"),

		AUTO("auto");

		private final String tunnelName;

		TunMode(String tunnelName) {
			this.tunnelName = tunnelName;
		}
	}

	public enum CapsuleStyle {
		NETWRORK_VELOCITY,
		TRAFFIC,
	}

	/**
	 * FLO_WIN_SHOW_MODE stores the ordinal: HOME_SCREEN_ONLY is 0, ALWAYS 1 and HIDE 2.
	 */
	public enum FloWinShowMode {
		HOME_SCREEN_ONLY,
		ALWAYS,
		HIDE
	}

	/**
	 * PACKAGE_AUTO_QUERY_MODE stores the ordinal, not the day count, so the DISABLE default is
	 * stored as 3.
	 */
	public enum CheckInterval {
		ONEDAY(1),
		THREEDAY(3),
		ONEWEEK(7),
		DISABLE(0);
		private int days;

		CheckInterval(int dy) {
			days = dy;
		}
	};

	@Override
	protected SharedPreferences createPrefs() {
		return BoostApplication.getAppContext().getSharedPreferences(
				"user_settings", 0);
	}

	@Override
	protected Bundle createDefaults() {
		// These are fallbacks only and are not written to storage; a key missing here reads as 0
		// or as the empty string.
		Bundle b = new Bundle();
		b.putInt("monthly_flow_package",    280);
		b.putInt("extra_flow_package",      -1);
		b.putInt("region",                  0);
		b.putInt("operator",                0);
		b.putInt("monthly_flow_consumption_prompt", 80);
		b.putInt("daily_flow_consumption_prompt",   12);
		b.putInt("auto_turn_off_network",   1);
		b.putLong("update_time_stamp",      0L);
		b.putInt("user_guide_version",      0);
		b.putInt("show_notification",       1);
		b.putInt("show_lockscreen_notification",        1);
		b.putInt("HIDE_NOTIFICATION_AFTER_SAVING_OFF",  0);
		b.putInt("RUN_SILENTLY",            1);
		b.putInt("SLEEP_MODE_ENABLED",      0);
		b.putString("SLEEP_MODE_START_TIME",            "23:00");
		b.putString("SLEEP_MODE_END_TIME",              "7:00");
		b.putString("TRAFFIC_IDLE_START_TIME",          "23:00");
		b.putString("TRAFFIC_IDLE_END_TIME",            "7:00");
		b.putInt("SLEEP_MODE_DENY_ALL",                 1);
		b.putInt("SLEEP_MODE_NOTIFICATION_ENABLED",     1);
		b.putLong("FIRST_LAUNCH_TIME",                  0L);
		// -1 means no version code has been saved yet, and isVersionChanged relies on that.
		b.putInt("VERSION_CODE",                        -1);
		b.putString("VERSION_NAME",                     "");
		b.putInt("IS_FIRST_RUN",                        1);
		b.putInt("IMAGE_QUALITY",                       2);
		b.putInt("VIDEO_QUALITY",                       0);
		b.putInt("IMAGE_QUALITY_SET_BY_USER",           0);
		b.putInt("need_check_apn",                      1);
		b.putString("IMSI",                             "");
		b.putInt("ONLINE_CONFIGURATION_ENABLED",        1);
		b.putLong("LAST_LAUNCH_TIME",                   0L);
		b.putInt("AUTO_RESTART_TIMES",                  0);
		b.putInt("USER_TUN_MODE",           TunMode.VPN.ordinal());
		b.putInt("NEED_RESTART_TUNMAN",                 0);
		b.putInt("PROFILE_TURBO_TIME",                  0);
		b.putInt("IS_ROOTED",                           0);
		b.putInt("TRAFFIC_ALERT_THRESHOLD",             10);
		b.putInt("TRAFFIC_ALERT_NOTIFICATION_ENABLED",  1);     // Traffic alert is opened by default.
		b.putInt("show_freewifi_notification",          0);
		// Reads prefs, so it relies on PreferenceStore assigning prefs before it calls
		// createDefaults.
		b.putInt("FLO_WIN_SHOW_MODE",                   getFloWinShowMode().ordinal());
		// Static constants are set when the class loads, so they are ready even though this runs
		// from the base constructor.
		b.putInt("FLO_WIN_CAPSULE_STYLE",               defaultCapsuleStyle);
		b.putInt("SHOW_FLO_WIN_NEW_SETTINGS_ICON",      1);
		b.putInt("PACKAGE_AUTO_QUERY_MODE",             defaultQueryMode);
		b.putInt("IDLE_TRAFFIC_SCENE_ANIM_SHOWN",       0);
		b.putLong("IP_LAST_UPDATE_TIME",                0);
		b.putInt("IP_UPDATE_INTERVAL",                  60);
		b.putInt("IP_UPDATE_ENABLE",                    0);
		b.putInt("NOTI_FIRST_ACHIEV",                   1);
		b.putInt("mndp",                                1);
		b.putInt("mnd_enable",                          0);
		b.putInt("sdp",                                 -1);
		b.putInt("sda",                                 1);
		b.putInt("ad_blk_enabled",                      0);
		b.putInt("AUTO_BOOST",                          1);
		b.putInt("miui_permission_guide_shown",         0);
		return b;
	}
	
	private static final FloWinShowMode defaultShowMode = FloWinShowMode.ALWAYS;
	private static final int defaultCapsuleStyle = CapsuleStyle.NETWRORK_VELOCITY.ordinal();
	private static final int defaultQueryMode = CheckInterval.DISABLE.ordinal();

	// Functions
	private UserSettings() {
	}
	
	/**
	 * Picks the default floating-window mode. A nonzero FLO_WIN_ENABLED, read straight from prefs,
	 * gives HOME_SCREEN_ONLY; otherwise the mode is ALWAYS when DisplayUtils.isFullySupported()
	 * and HIDE if not. It only sets the fallback, so a stored FLO_WIN_SHOW_MODE takes precedence.
	 */
	private FloWinShowMode getFloWinShowMode() {
		if (prefs.getInt("FLO_WIN_ENABLED", 0) != 0) {
			return FloWinShowMode.HOME_SCREEN_ONLY;
		} else if (DisplayUtils.isFullySupported()) {
			return defaultShowMode;
		} else {
			return FloWinShowMode.HIDE;
		}
	}

	public static UserSettings getInstance() {
		if (instance == null) {
			instance = new UserSettings();
		}
		
		return instance;
	}
	
	/**
	 * Changes only the in-memory mode; nothing is saved and no observer is notified.
	 */
	public void setNotificationMode(NotificationMode mode) {
		notificationMode = mode;
	}
	
	/**
	 * Parses the stored text, 23:00 by default, passing a 0:00 TimeOfDay as the second argument.
	 */
	public TimeOfDay getIdleTrafficStart() {
		String value = getString("TRAFFIC_IDLE_START_TIME");
		return TimeOfDay.parse(value, new TimeOfDay(0, 0));
	}

	public TimeOfDay getIdleTrafficEnd() {
		String value = getString("TRAFFIC_IDLE_END_TIME");
		return TimeOfDay.parse(value, new TimeOfDay(0, 0));
	}

	public void setIdleTrafficStart(TimeOfDay time) {
		putString("TRAFFIC_IDLE_START_TIME", time.toString());
	}

	public void setIdleTrafficEnd(TimeOfDay time) {
		putString("TRAFFIC_IDLE_END_TIME", time.toString());
	}

	public boolean isIdleTrafficAnimShown() {
		return getBoolean("IDLE_TRAFFIC_SCENE_ANIM_SHOWN");
	}

	public void setIdleTrafficAnimShown(boolean bAnimShown) {
		putBoolean("IDLE_TRAFFIC_SCENE_ANIM_SHOWN", bAnimShown);
	}

	/**
	 * True if the session mode is SILENTLY or the stored flag is set; the flag defaults to 1, so
	 * this stays true until RUN_SILENTLY is cleared.
	 */
	public boolean isRunSilently() {
		return notificationMode == NotificationMode.SILENTLY || getBoolean("RUN_SILENTLY");
	}
	
	public boolean isLockscreenNotificationShown() {
		return getBoolean("show_lockscreen_notification");
	}
	
	public void setLockscreenNotificationShown(boolean bShowLock) {
		putBoolean("show_lockscreen_notification", bShowLock);
	}
	
	/**
	 * True by default, since need_check_apn defaults to 1; no method in this class writes that
	 * key.
	 */
	public boolean needsApnCheck() {
		return getBoolean("need_check_apn");
	}
	
	public void markFirstLaunch() {
		putLong("FIRST_LAUNCH_TIME", System.currentTimeMillis());
	}

	public long getFirstLaunchTime() {
		return getLong("FIRST_LAUNCH_TIME");
	}
	
	public void clearFirstRun() {
		putBoolean("IS_FIRST_RUN", false);
	}

	public boolean isFirstRun() {
		return getBoolean("IS_FIRST_RUN");
	}

	/**
	 * False until saveVersionCode has run once, because the -1 default is excluded; e.g. stored 41
	 * against a current code of 42 gives true.
	 */
	public boolean isVersionChanged() {
		int prev = getVersionCode();
		return prev != -1 && prev != DeviceInfo.getVersionCode();
	}

	public int getVersionCode() {
		return getInt("VERSION_CODE");
	}

	public void saveVersionCode() {
		putInt("VERSION_CODE", DeviceInfo.getVersionCode());
	}
	
	/**
	 * Has no unset guard like isVersionChanged: before saveVersionName runs, the stored empty
	 * string is compared with the current name.
	 */
	public boolean isVersionNameChanged() {
		String prev = getVersionName();
		return !TextUtils.equals(prev, DeviceInfo.getVersionName());
	}
	
	public String getVersionName() {
		return getString("VERSION_NAME");
	}
	
	public void saveVersionName() {
		putString("VERSION_NAME", DeviceInfo.getVersionName());
	}

	public void setImsi(String value) {
		putString("IMSI", value);
	}

	public String getImsi() {
		return getString("IMSI");
	}

	public void setLastLaunchTime(long time) {
		putLong("LAST_LAUNCH_TIME", time);
	}
	
	public long getLastLaunchTime() {
		return getLong("LAST_LAUNCH_TIME");
	}

	/**
	 * Reads the current count, 0 by default, and writes it back plus one, e.g. 2 becomes 3 and
	 * observers are notified.
	 */
	public void incrementAutoRestartTimes() {
		putInt("AUTO_RESTART_TIMES", getAutoRestartTimes() + 1);
	}

	public void resetAutoRestartTimes() {
		putInt("AUTO_RESTART_TIMES", 0);
	}

	public int getAutoRestartTimes() {
		return getInt("AUTO_RESTART_TIMES");
	}
	
	public void setAdBlockEnabled(boolean enabled) {
		putBoolean("ad_blk_enabled", enabled);
	}
	
	public boolean isAdBlockEnabled() {
		return getBoolean("ad_blk_enabled");
	}
	
	/**
	 * AUTO_BOOST defaults to 1; this method only clears it, and no method in this class sets it
	 * back.
	 */
	public void disableAutoBoost() {
		putBoolean("AUTO_BOOST", false);
	}

	public boolean isAutoBoost() {
		return getBoolean("AUTO_BOOST");
	}
	
	/**
	 * This key has no default, so getAdBlockWhiteList returns the empty string until a value is
	 * set.
	 */
	public void setAdBlockWhiteList(String list) {
		putString("ad_blk_app_white_list", list);
	}
	
	public String getAdBlockWhiteList() {
		return getString("ad_blk_app_white_list");
	}
	
	public void setAdBlockRuleUpdateTime(long time) {
		putLong("ad_blk_request_update_rule_time", time);
	}
	
	public long getAdBlockRuleUpdateTime() {
		return getLong("ad_blk_request_update_rule_time");
	}
	
	/**
	 * Kept as text, not a number; the getter returns the empty string until a value is set.
	 */
	public void setAdBlockTodayCount(String count) {
		putString("ad_blk_today_count", count);
	}
	
	public String getAdBlockTodayCount() {
		return getString("ad_blk_today_count");
	}
	
	public void setAdBlockHistory(String history) {
		putString("ad_blk_history", history);
	}
	
	public String getAdBlockHistory() {
		return getString("ad_blk_history");
	}
	
	public void setAdBlockableApps(String apps) {
		putString("ad_blkable_apps", apps);
	}
	
	public String getAdBlockableApps() {
		return getString("ad_blkable_apps");
	}

	/**
	 * No default is defined, so an unset interval reads as 0 ms.
	 */
	public void setUpgradeCheckingInterval(long milliseconds) {
		putLong("upgrade_checking_interval", milliseconds);
	}

	public long getUpgradeCheckingInterval() {
		return getLong("upgrade_checking_interval");
	}

	public String getAbTestJoinInfo() {
		return getString("ab_test_join_info");
	}
	
	public void setAbTestJoinInfo(String info) {
		putString("ab_test_join_info", info);
	}
	
	public String getAbTestId() {
		return getString("ab_test_id");
	}
	
	public void setAbTestId(String id) {
		putString("ab_test_id", id);
	}

	public boolean isMiuiPermissionGuideShown() {
		return getBoolean("miui_permission_guide_shown");
	}

	public void setMiuiPermissionGuideShown(boolean value) {
		putBoolean("miui_permission_guide_shown", value);
	}
}
