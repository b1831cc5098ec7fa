/*
 * Builds the user-facing text for boost results from string and plural resources. The two
 * data-size builders splice a styled, formatted byte count into the %1$s placeholder of a
 * SpannableStringBuilder. They return null when the amount is under their threshold, so callers
 * treat null as "no message" and fall through to another wording.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

public class BoostMessages {

    public static CharSequence allAppsOptimal(Context context) {
        return context.getString(R.string.v2_all_apps_optimal);
    }

    public static CharSequence pressToBoostApps(Context context) {
        return context.getString(R.string.v2_press_to_boost_apps);
    }

    public static CharSequence dataSaved(Context context, long totalSaving) {
        SpannableStringBuilder messageBuilder = null;
        // Requires at least 1 MiB (1024 * 1024 = 1,048,576 bytes). For example, 900,000 bytes
        // saved returns null, which lets buildResult try boostedApps with its lower 1 KiB
        // threshold.
        if (totalSaving >= 1024 * 1024) {
            String message = context.getString(R.string.v2_data_saved);
            messageBuilder = new SpannableStringBuilder(message);
            CharSequence dataSizeValue = DataSizeFormatter.styleText(true, DataSizeFormatter.formatBytesWithUnit(totalSaving));
            StringUtils.replaceSpan(messageBuilder, "%1$s", dataSizeValue, null);
        }
        return messageBuilder;
    }

    public static CharSequence boostedApps(Context context, long totalSaving, int totalApps) {
        // Needs at least 1 KiB saved and at least one app. The count is passed twice: once to pick
        // the plural form and once as the format argument.
        return totalSaving >= 1024 && totalApps >= 1 ?
                context.getResources().getQuantityString(R.plurals.v2_boosted_apps, totalApps, totalApps) :
                null;
    }

    public static CharSequence dataUsed(Context context, long totalUsed) {

        SpannableStringBuilder messageBuilder = null;


        // The threshold here is 1 KiB, much lower than the 1 MiB that dataSaved requires.
        if (totalUsed >= 1024) {
            String message = context.getString(R.string.v2_data_used);
            messageBuilder = new SpannableStringBuilder(message);
            CharSequence dataSizeValue = DataSizeFormatter.styleText(true, DataSizeFormatter.formatBytesWithUnit(totalUsed));
            StringUtils.replaceSpan(messageBuilder, "%1$s", dataSizeValue, null);
        }
        return messageBuilder;
    }

    public static CharSequence appCount(Context context, int appCount, boolean boosted) {
        // A count of zero or less gives null. Otherwise boosted chooses between the boosted and
        // the boostable plural resources.
        return appCount < 1 ? null :
                boosted ?
                context.getResources().getQuantityString(R.plurals.v2_boosted_apps, appCount, appCount) :
                context.getResources().getQuantityString(R.plurals.v2_boostable_apps, appCount, appCount);
    }
}
