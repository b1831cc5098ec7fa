/*
 * Builds the Intents and PendingIntents that open the app's screens. Most go through
 * buildLauncherIntent to the start activity and carry an int code in the MAD extra that picks the
 * destination. The rest target one activity directly with NEW_TASK and SINGLE_TOP. PendingIntents
 * are matched by component, action and categories but not by extras. Each variant therefore gets
 * its own request code with FLAG_UPDATE_CURRENT, which keeps them apart and lets a repeat call
 * refresh the extras.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.DrarinoStartActivity;
import com.opera.max.ui.v6.AdBlockActivity;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.ui.v6.ProtectWifiActivity;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.ui.v6.packagequery.DrarinoPackageQueryActivity;
import com.opera.max.ui.v6.trafficsell.SellMainActivity;
import com.opera.max.util.StatisticsTracker;

public class AppIntents {

    /**
     * Extra key under which every coded launcher intent stores one of the int codes below.
     */
    private static final String MAD = "com.opera.max.mad";

    /**
     * Destination codes written into the MAD extra. buildPendingIntent accepts only some of them
     * and throws for the rest, such as MAD_PERSONAL_SETTINGS or MAD_PASS_NOTIFICATION.
     */
    private static final int MAD_HOME = 0;
    private static final int MAD_SAVINGS_DETAIL = 3;
    private static final int MAD_SHOW_VPN = 5;
    private static final int MAD_PERSONAL_SETTINGS = 7;
    private static final int MAD_PASS_NOTIFICATION = 8;
    private static final int MAD_ICON_PASS_CHENGED = 10;
    private static final int MAD_HOME_OPTIMIZE_ALL_APPS = 11;
    private static final int MAD_AD_BLOCK = 12;
    private static final int MAD_HOME_BOOST = 13;
    private static final int MAD_DAILY_REMINDER = 14;
    private static final int MAD_INSTALLATIION_DATE = 15;

    private static final int MAD_BOOST_SPEED = 16;
    private static final int MAD_SUPER_SAVINGS = 17;
    private static final int MAD_IMPROVE_BATTERY = 18;
    private static final int MAD_HOME_FROM_WIDGET = 19;
    private static final int MAD_WIFI_PASS_NOTIFICATION = 20;
    private static final int APP_EXIT = 23;
    private static final int MAD_BUILD_FOR_PACK_QUERY = 24;

    /**
     * Key for the name of the StatisticsTracker.ContextSource constant that buildPassIntent
     * attaches.
     */
    private static final String EXTRA_LAUNCH_CONTEXT = "launch_context";

    /**
     * Base intent for the start activity, shared by every coded builder. NEW_TASK is set in both
     * branches so it can be started from a non-Activity context such as a service or a
     * notification.
     */
    public static Intent buildLauncherIntent(Context context, boolean newTask) {
        Intent intent = new Intent(context, DrarinoStartActivity.class);
        // With newTask true, CLEAR_TASK discards the app's existing task and starts a fresh one.
        // With false, SINGLE_TOP reuses an instance already on top, which receives the new intent
        // instead of a second copy being created.
        int flags = newTask
                ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // setFlags replaces any flags rather than adding to them, so a caller that wants more
        // flags must OR them into getFlags afterwards, as buildCodedIntent does.
        intent.setFlags(flags);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Set on every launcher intent, whichever builder or caller produced it.
        intent.putExtra("notification_launched_activity", true);
        return intent;
    }

    /**
     * Uses the launcher intent without CLEAR_TASK, so the existing task survives, then adds
     * CLEAR_TOP.
     */
    public static Intent buildCodedIntent(Context context, int code) {
        Intent intent = AppIntents.buildLauncherIntent(context, false);
        // CLEAR_TOP together with SINGLE_TOP removes activities above an existing start-activity
        // instance and hands that instance the intent. The code therefore reaches a running
        // instance rather than stacking a new one.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MAD, code);
        return intent;
    }

    /**
     * The default destination is the savings-detail code 3.
     */
    public static Intent buildDefaultIntent(Context context) {
        return buildCodedIntent(context, MAD_SAVINGS_DETAIL);
    }

    public static Intent buildIntentCode5(Context context) {
        return buildCodedIntent(context, MAD_SHOW_VPN);
    }

    public static Intent buildIntentCode7(Context context) {
        return buildCodedIntent(context, MAD_PERSONAL_SETTINGS);
    }

    public static Intent buildHomeIntent(Context context) {
        return buildCodedIntent(context, MAD_HOME);
    }

    public static Intent buildIntentCode13(Context context) {
        return buildCodedIntent(context, MAD_HOME_BOOST);
    }

    /**
     * Unlike buildCodedIntent, this uses newTask true, so the task is cleared, and it adds no
     * CLEAR_TOP. The code is 19.
     */
    public static Intent buildIntentCode19(Context context) {
        return buildLauncherIntent(context, true).putExtra(AppIntents.MAD,MAD_HOME_FROM_WIDGET);
    }

    public static Intent buildIntentCode23(Context context) {
        return buildCodedIntent(context, APP_EXIT);
    }

    /**
     * Targets the package-query activity directly, bypassing the start activity, with its
     * auto-query extra set to true.
     */
    public static Intent buildPackageQueryIntent(Context context) {
        Intent intent = new Intent(context, DrarinoPackageQueryActivity.class);
        intent.putExtra(DrarinoPackageQueryActivity.AUTO_QUERY_EXTRA, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Clears the task like buildIntentCode19, adds CLEAR_TOP, and carries code 20.
     */
    public static Intent buildIntentCode20(Context context) {
        Intent intent = buildLauncherIntent(context, true);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MAD,MAD_WIFI_PASS_NOTIFICATION);
        return intent;
    }

    /**
     * Code-8 intent that also carries the pass id and the enum name of contextSource. A null
     * contextSource throws NullPointerException at the name() call.
     */
    public static Intent buildPassIntent(Context context, String id, StatisticsTracker.ContextSource contextSource) {
        Intent intent = buildCodedIntent(context, MAD_PASS_NOTIFICATION);
        intent.putExtra("com.opera.max.pass_id", id);
        intent.putExtra(EXTRA_LAUNCH_CONTEXT, contextSource.name());
        return intent;
    }

    /**
     * Opens background blocking as launched from the background usage alert; the same intent that
     * buildCodedIntent(context, MAD_INSTALLATIION_DATE) would produce.
     */
    public static Intent buildBackgroundUsageIntent(Context context) {
        Intent intent = buildLauncherIntent(context, false);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MAD,MAD_INSTALLATIION_DATE);
        return intent;
    }

    public static Intent buildIntentCode14(Context context) {
        return buildCodedIntent(context, MAD_DAILY_REMINDER);
    }

    /**
     * Thin wrappers that fix the code passed to buildPendingIntent, so each gets that code's fixed
     * request code.
     */
    public static PendingIntent buildPendingIntentCode0(Context context) {
        return buildPendingIntent(context, MAD_HOME);
    }

    public static PendingIntent buildPendingIntentCode10(Context context) {
        return buildPendingIntent(context, MAD_ICON_PASS_CHENGED);
    }

    public static PendingIntent buildPendingIntentCode5(Context context) {
        return buildPendingIntent(context, MAD_SHOW_VPN);
    }

    public static PendingIntent buildPendingIntentCode14(Context context) {
        return buildPendingIntent(context, MAD_DAILY_REMINDER);
    }

    public static PendingIntent buildPendingIntentCode3(Context context) {
        return buildPendingIntent(context, MAD_SAVINGS_DETAIL);
    }

    // Each supported code uses its own request code so the pending intents stay distinct.
    public static PendingIntent buildPendingIntent(Context context, int mad) {
        // Every case shares this launcher intent with CLEAR_TOP, so the cases differ only in the
        // MAD extra and the request code.
        Intent intent = buildLauncherIntent(context, false);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        switch (mad) {
            case MAD_HOME: {
                intent.putExtra(MAD, MAD_HOME);
                // Because of FLAG_UPDATE_CURRENT, a second call with the same request code returns
                // the existing PendingIntent with its extras replaced by this intent's.
                return PendingIntent.getActivity(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_SAVINGS_DETAIL: {
                intent.putExtra(MAD, MAD_SAVINGS_DETAIL);
                return PendingIntent.getActivity(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_SHOW_VPN: {
                intent.putExtra(MAD, MAD_SHOW_VPN);
                return PendingIntent.getActivity(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_AD_BLOCK: {
                intent.putExtra(MAD, MAD_AD_BLOCK);
                return PendingIntent.getActivity(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_DAILY_REMINDER: {
                intent.putExtra(MAD, MAD_DAILY_REMINDER);
                return PendingIntent.getActivity(context, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_ICON_PASS_CHENGED: {
                intent.putExtra(MAD, MAD_ICON_PASS_CHENGED);
                return PendingIntent.getActivity(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            case MAD_BOOST_SPEED: {
                intent.putExtra(MAD, MAD_BOOST_SPEED);
                return PendingIntent.getActivity(context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_SUPER_SAVINGS: {
                intent.putExtra(MAD, MAD_SUPER_SAVINGS);
                return PendingIntent.getActivity(context, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_IMPROVE_BATTERY: {
                intent.putExtra(MAD, MAD_IMPROVE_BATTERY);
                return PendingIntent.getActivity(context, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_HOME_FROM_WIDGET: {
                intent.putExtra(MAD, MAD_HOME_FROM_WIDGET);
                return PendingIntent.getActivity(context, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_WIFI_PASS_NOTIFICATION: {
                intent.putExtra(MAD, MAD_WIFI_PASS_NOTIFICATION);
                return PendingIntent.getActivity(context, 15, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case MAD_HOME_OPTIMIZE_ALL_APPS: {
                intent.putExtra(MAD, MAD_HOME_OPTIMIZE_ALL_APPS);
                return PendingIntent.getActivity(context, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // The literal code 100 is accepted here and uses 100 as its request code too.
            case 100: {
                intent.putExtra(MAD,100);
                return PendingIntent.getActivity(context,100,intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Any other code ends here, including MAD values such as 7, 8, 15, 23 and 24.
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Request codes 1 and 2 keep the clearing and non-clearing launcher PendingIntents as separate
     * entries, since their intents otherwise match.
     */
    public static PendingIntent buildPendingLauncherIntent(Context context, boolean newTask) {
        return PendingIntent.getActivity(
                context,
                newTask ? 2 : 1,
                buildLauncherIntent(context, newTask),
                PendingIntent.FLAG_UPDATE_CURRENT
                );
    }

    /**
     * Code 24 is not in buildPendingIntent's switch, so this method builds it from
     * buildCodedIntent with request code 205. That code lies outside the 4–15 and 100 values used
     * in the switch.
     */
    public static PendingIntent buildPendingIntentCode24(Context context) {
        Intent intent = buildCodedIntent(context, MAD_BUILD_FOR_PACK_QUERY);
        // Only the PendingIntent builders add com.opera.max.from with value 0. The plain Intent
        // builders leave it out.
        intent.putExtra("com.opera.max.from", 0);
        return PendingIntent.getActivity(context, 205, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the saving-detail activity directly. selectTabIndex is passed through unchecked in the
     * tab.index extra.
     */
    public static Intent buildSavingDetailIntent(Context context, int selectTabIndex) {
        Intent intent = new Intent(context, SavingDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("tab.index", selectTabIndex);
        return intent;
    }

    /**
     * Request codes 200 to 205 each belong to exactly one PendingIntent builder in this class, so
     * none of them overwrites another.
     */
    public static PendingIntent buildSavingDetailPendingIntent(Context context, int selectTabIndex) {
        Intent intent = buildSavingDetailIntent(context, selectTabIndex);
        intent.putExtra("com.opera.max.from", 0);
        return PendingIntent.getActivity(context, 200, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens tab index 0.
     */
    public static PendingIntent buildSavingDetailPendingDefault(Context context) {
        return buildSavingDetailPendingIntent(context, 0);
    }

    public static Intent buildProtectWifiIntent(Context context) {
        Intent intent = new Intent(context, ProtectWifiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static PendingIntent buildProtectWifiPendingIntent(Context context) {
        Intent intent = buildProtectWifiIntent(context);
        intent.putExtra("com.opera.max.from", 0);
        return PendingIntent.getActivity(context, 201, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Targets the same activity as buildProtectWifiPendingIntent, so it needs its own request
     * code, 202. Sharing 201 would let one call replace the other's extras.
     */
    public static PendingIntent buildBoostWifiPendingIntent(Context context) {
        Intent intent = buildProtectWifiIntent(context);
        intent.putExtra("startWithBoost", true);
        intent.putExtra("com.opera.max.from", 0);
        return PendingIntent.getActivity(context, 202, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent buildBlockAppsIntent(Context context) {
        Intent intent = new Intent(context, BlockAppsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static PendingIntent buildBlockAppsPendingIntent(Context context) {
        Intent intent = buildBlockAppsIntent(context);
        intent.putExtra("com.opera.max.from", 0);
        return PendingIntent.getActivity(context, 203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sets the ad-block activity's EXTRA_FLAG to true on every intent it builds.
     */
    public static Intent buildAdBlockIntent(Context context) {
        Intent intent = new Intent(context, AdBlockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AdBlockActivity.EXTRA_FLAG, true);
        return intent;
    }

    public static PendingIntent buildAdBlockPendingIntent(Context context) {
        Intent intent = buildAdBlockIntent(context);
        intent.putExtra("com.opera.max.from", 0);
        return PendingIntent.getActivity(context, 204, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the sell activity directly with NEW_TASK and SINGLE_TOP. Unlike the other direct
     * builders, it has no PendingIntent variant in this class.
     */
    public static Intent buildSellMainIntent(Context context) {
        Intent intent = new Intent(context, SellMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
