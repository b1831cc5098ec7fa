/*
 * Holds static feature flags and hooks for incoming bundles and intents. The should-methods always
 * return false, the handle-methods do nothing, and isAppReady reports BoostApplication.debuggable.
 */
package com.opera.max.ui.v2;

import android.content.Intent;
import android.os.Bundle;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.List;

public class AppFlags {
    /**
     * Raw list shared statically; none of the methods here read or fill it.
     */
    public static final List pendingList = new ArrayList();
    public static boolean shouldHandleBundle(Bundle bundle) { return false; }
    public static void handleBundle(Bundle bundle) { }
    public static boolean shouldHandleIntent(Intent intent) { return false; }
    public static void handleIntent(Intent intent) { }
    public static boolean isAppReady() { return BoostApplication.debuggable; }

    public static boolean overrideTimelineData = false;
    public static boolean debugBoostButton = false;
}
