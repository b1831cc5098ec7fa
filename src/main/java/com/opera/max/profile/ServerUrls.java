package com.opera.max.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

/**
 * Addresses of the app's own servers. Each one can be set in the "server_urls" preferences under
 * its key ("general", "upgrade", "stats", "location", "ads", "crash", "startup_ping"), so a test can point it at a server on this machine;
 * without a setting the built-in address is used.
 */
public class ServerUrls {

    /**
     * Public so that a test can write to the same preferences file.
     */
    public static final String PREFS_NAME = "server_urls";

    private static final String GENERAL_URL = "http://config.example/profile/general";
    private static final String UPGRADE_URL = "http://config.example/profile/upgrade";
    private static final String STATS_URL = "http://stats.example/report";
    private static final String LOCATION_URL = "http://api.location.example/lbs/";
    private static final String AD_URL = "http://ads.example/request";
    private static final String CRASH_URL = "http://crash.example/";
    private static final String STARTUP_PING_URL = "https://startup.ping.example/safedata/stat.php";

    /** The general profile: the VPN configuration and its refresh interval. */
    public static String getGeneralUrl() {
        // The keys here must stay as listed in the class comment.
        return get("general", GENERAL_URL);
    }

    /** The upgrade profile: the newest version and where to get it. */
    public static String getUpgradeUrl() {
        return get("upgrade", UPGRADE_URL);
    }

    /** Where DrarinoStatsReporter posts its reports. */
    public static String getStatsUrl() {
        return get("stats", STATS_URL);
    }

    /** Where LocationReporter asks for the country and province of this network. */
    public static String getLocationUrl() {
        return get("location", LOCATION_URL);
    }

    /** Where HouseAdProvider and DrarinoAdProvider request the app's own ads. */
    public static String getAdUrl() {
        return get("ads", AD_URL);
    }

    /** Where CrashSenderService uploads the crash reports. */
    public static String getCrashUrl() {
        return get("crash", CRASH_URL);
    }

    /** Where StartupPing sends its daily report. */
    public static String getStartupPingUrl() {
        return get("startup_ping", STARTUP_PING_URL);
    }

    private static String get(String key, String defaultUrl) {
        // Read on every call, so a changed setting applies to the next request without a restart.
        SharedPreferences prefs = BoostApplication.getAppContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored value is returned as it is, without checking that it is a URL.
        return prefs.getString(key, defaultUrl);
    }
}
