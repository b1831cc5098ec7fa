package com.opera.max.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.opera.max.ServerConfig;
import com.opera.max.core.UserSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SdkAccessControl {

    public enum SdkType {
        SavingSDK,
        ModesSDK
    }

    private static final String[] SAVING_PACKAGES = new String[] {
            "com.miui.networkassistant",

            // Saving SDK integration test apps
            "com.opera.max.loader",
            "com.opera.max.sdk.traffic.test",
            "com.opera.max.sdk.saving.test",

            // Main app variants
            "com.opera.max",
            "com.opera.max.global",
            "com.drarino.max",
    };

    private static final String[] MODES_PACKAGES = new String[] {
            "com.samsung.android.sm",
    };

    private static final Map<SdkType, Set<Integer>> uidsByType = new HashMap<>();
    private static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (!initialized) {
            uidsByType.clear();
            registerPackages(context, SdkType.SavingSDK, SAVING_PACKAGES);
            registerPackages(context, SdkType.ModesSDK, MODES_PACKAGES);
            if (ServerConfig.MODES_API_ENABLED_PACKAGES != null){
                registerPackages(context, SdkType.ModesSDK, ServerConfig.MODES_API_ENABLED_PACKAGES.split("\\s*,\\s*"));
            }

            initialized = true;
        }
    }

    public static synchronized boolean isAllowed(SdkType sdkType) {
        if (sdkType == SdkType.ModesSDK) {

        }
        return uidsByType.get(sdkType).contains(Binder.getCallingUid());
    }

    public static boolean isSavingActive(Context context) {
        return isSupported(context)
                || (System.currentTimeMillis() - UserSettings.getInstance().getFirstLaunchTime())
                >= 30 * 86400 * 1000L; // 30 days
    }

    public static boolean isSupported(Context context) {
        return true;
    }

    private static void registerPackages(Context context, SdkType sdkType, String[] packages) {
        if (!uidsByType.containsKey(sdkType)) {
            uidsByType.put(sdkType, new HashSet<Integer>());
        }
        PackageManager packageManager = context.getPackageManager();

        for (String pkg : packages) {
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, 0);
                if (appInfo != null) {
                    uidsByType.get(sdkType).add(appInfo.uid);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Package not installed
            }
        }
    }
}
