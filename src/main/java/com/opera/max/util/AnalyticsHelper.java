/*
 * Sets AppsFlyer library options and sends its tracking event. configure should run before init so
 * the flags are already in place, and init sends only while isEnabled returns true, which it
 * always does.
 */
package com.opera.max.util;

import com.opera.max.BoostApplication;

public class AnalyticsHelper {
    public static void configure(boolean isUserInvolved) {
        if (isUserInvolved) {
            com.appsflyer.AppsFlyerLib.setDeviceTrackingDisabled(true);
        } else {
            com.appsflyer.AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        }

        // These four settings apply on both branches, whatever isUserInvolved was.
        com.appsflyer.AppsFlyerLib.setCollectIMEI(false);
        com.appsflyer.AppsFlyerLib.setCollectMACAddress(false);
        com.appsflyer.AppsFlyerLib.setCollectAndroidID(false);
        com.appsflyer.AppsFlyerLib.setUseHTTPFalback(false);
    }

    public static void init() {
        if (isEnabled()) {
            com.appsflyer.AppsFlyerLib.sendTracking(BoostApplication.getAppContext());
        }
    }

    private static boolean isEnabled() {
        return true;
    }
}
