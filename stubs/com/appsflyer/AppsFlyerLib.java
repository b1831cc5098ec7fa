// Stands in for the AppsFlyer install-tracking SDK (com.appsflyer.AppsFlyerLib), which no package
// registry serves. It keeps what it is told and sends nothing anywhere.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    private static String appsFlyerKey;
    private static boolean deviceTrackingDisabled;
    private static boolean collectImei = true;
    private static boolean collectMacAddress = true;
    private static boolean collectAndroidId = true;
    private static boolean useHttpFallback = true;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void setDeviceTrackingDisabled(boolean disabled) {
        deviceTrackingDisabled = disabled;
    }

    public static void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public static void setCollectMACAddress(boolean collect) {
        collectMacAddress = collect;
    }

    public static void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public static void setUseHTTPFalback(boolean use) {
        useHttpFallback = use;
    }

    /** The real SDK reports the install to its servers here; the stand-in reports nothing. */
    public static void sendTracking(Context context) {
    }
}
