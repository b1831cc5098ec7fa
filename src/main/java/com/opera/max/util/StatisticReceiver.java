/*
 * Passes every broadcast it receives, with its context, to the StatisticsManager singleton for
 * handling.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StatisticReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StatisticsManager.getInstance().handle(context, intent);
    }
}
