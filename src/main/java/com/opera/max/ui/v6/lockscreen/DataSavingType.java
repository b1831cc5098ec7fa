package com.opera.max.ui.v6.lockscreen;

import android.content.Context;

import com.opera.max.boost.BoostController;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.drarino.safedata.R;

/**
 * Card for apps that used mobile data since the last boost while the mobile meter is no longer
 * full; a boost from it saves their data.
 */
public class DataSavingType extends LockScreenItem {

    @Override
    public String getCardTag() {
        return "BoostSavingAppsCard";
    }

    @Override
    public MeterType getMeterType() {
        return MeterType.MobileDataMeter;
    }

    @Override
    public boolean refresh(Context context) {
        apps.clear();
        BoostController meter = MeterManager.getInstance().getMobileDataMeter();
        // 100 is a full meter; below it the apps count, so a full meter hides the card.
        if (meter.getLevel() < 100) {
            apps.addAll(toPackages(context, meter.getRunningApps(false)));
        }
        return !apps.isEmpty();
    }

    @Override
    public CharSequence getTitle(Context context) {
        // The app count both picks the plural form and fills in the number.
        return context.getResources().getQuantityString(R.plurals.v6_lockscreen_data_saving_title, apps.size(), apps.size());
    }

    @Override
    public CharSequence getMessage(Context context) {
        return context.getString(R.string.v6_lockscreen_data_saving_message);
    }
}
