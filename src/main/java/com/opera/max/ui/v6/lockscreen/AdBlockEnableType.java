package com.opera.max.ui.v6.lockscreen;

import android.content.Context;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.web.WebMonitors;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Card shown while ad blocking is off, naming the apps that used data since the last boosts; a
 * boost from it turns ad blocking on.
 */
public class AdBlockEnableType extends LockScreenItem {

    @Override
    public String getCardTag() {
        return "BoostAdBlockAppsCard";
    }

    @Override
    public MeterType getMeterType() {
        return MeterType.AdBlockMeter;
    }

    @Override
    public boolean refresh(Context context) {
        // Cleared first, so with ad blocking on or no traffic the card is empty and refresh
        // returns false.
        apps.clear();
        if (!AdBlockManager.getInstance().isEnabled()) {
            // Mobile and Wi-Fi lists are merged; an app in both appears twice here, and toPackages
            // keeps one name, placed by its busier entry.
            List<WebMonitors.UidTraffic> traffic = new ArrayList<WebMonitors.UidTraffic>();
            traffic.addAll(MeterManager.getInstance().getMobileDataMeter().getRunningApps(false));
            traffic.addAll(MeterManager.getInstance().getWifiDataMeter().getRunningApps(false));
            apps.addAll(toPackages(context, traffic));
        }
        return !apps.isEmpty();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.v6_lockscreen_adblock_title);
    }

    @Override
    public CharSequence getMessage(Context context) {
        // The app count both picks the plural form and fills in the number.
        return context.getResources().getQuantityString(R.plurals.v6_lockscreen_adblock_message, apps.size(), apps.size());
    }
}
