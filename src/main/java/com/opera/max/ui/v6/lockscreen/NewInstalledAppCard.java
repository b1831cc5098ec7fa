package com.opera.max.ui.v6.lockscreen;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.drarino.safedata.R;

import java.util.List;

/**
 * Card for apps installed since the card was last shown, so their data can be saved from the
 * start. Each app is shown once: showing the card moves the mark past them.
 */
public class NewInstalledAppCard extends LockScreenItem {
    /**
     * -1 means no run has set the mark yet.
     */
    private final Settings2.LongPref lastShown = AppSettings.getSettings().getLongPref("PREF_LOCKSCREEN_NEW_APPS_SHOWN", -1L);

    @Override
    public String getCardTag() {
        // Same tag as DataSavingType, so both report under one name.
        return "BoostSavingAppsCard";
    }

    @Override
    public MeterType getMeterType() {
        return MeterType.MobileDataMeter;
    }

    /**
     * The first run only sets the mark, so apps installed before it are never named.
     */
    @Override
    public boolean refresh(Context context) {
        apps.clear();
        long since = lastShown.get();
        long newest = since;
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            // Only apps installed strictly after the mark count, never this app. E.g. mark 1000:
            // installed at 1000 is skipped, at 1001 is named.
            if (since >= 0 && info.firstInstallTime > since && !info.packageName.equals(context.getPackageName())) {
                apps.add(info.packageName);
            }
            // Tracks every package, named or not, so the mark passes all of them.
            newest = Math.max(newest, info.firstInstallTime);
        }
        // Moves only on the first run or when apps are named. Math.max keeps it at 0 or more, so
        // an empty package list cannot make a later run look like the first.
        if (since < 0 || !apps.isEmpty()) {
            lastShown.set(Math.max(newest, 0));
        }
        return !apps.isEmpty();
    }

    public List<String> getShownApps() {
        return apps;
    }

    public void clearShownApps() {
        apps.clear();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getResources().getQuantityString(R.plurals.v6_lockscreen_new_apps_title, apps.size(), apps.size());
    }

    @Override
    public CharSequence getMessage(Context context) {
        return context.getString(R.string.v6_lockscreen_new_apps_message);
    }
}
