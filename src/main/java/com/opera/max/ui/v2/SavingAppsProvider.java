package com.opera.max.ui.v2;

import android.content.Context;

import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed apps that are known to save data, taken from the average savings stats.
 */
public class SavingAppsProvider {
    /**
     * Created lazily under the class lock and holding only the application context, so an activity
     * passed to getInstance is not retained.
     */
    private static SavingAppsProvider instance;

    private final Context appContext;

    private SavingAppsProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized SavingAppsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new SavingAppsProvider(context);
        }
        return instance;
    }

    /**
     * Enabled only while enough installed apps have high average savings.
     */
    public boolean isEnabled() {
        return AvgSavingsManager.getInstance(appContext).hasActiveApps(appContext, false);
    }

    /**
     * Returns the AppSavings entries of installed apps with a uid, in the stats' order.
     */
    public List getApps() {
        List apps = new ArrayList();
        List stats = AvgSavingsManager.getInstance(appContext).getAverageStats();
        if (stats != null) {
            ApplicationManager manager = ApplicationManager.getInstance(appContext);
            for (Object item : stats) {
                AvgSavingsManager.AppSavings appSavings = (AvgSavingsManager.AppSavings) item;
                // Packages the manager has no entry for, or whose entry has no uid, are left out.
                ApplicationManager.AppEntry entry = manager.getEntryForPackage(appSavings.packageName, 0);
                if (entry != null && entry.hasUid()) {
                    apps.add(appSavings);
                }
            }
        }
        // Empty, never null, when there are no stats.
        return apps;
    }
}
