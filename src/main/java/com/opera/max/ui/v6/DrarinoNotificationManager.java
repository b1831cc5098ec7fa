/*
 * Builds, posts, updates and cancels the app's upgrade notifications, all under the one
 * notification id 13, so each new upgrade notification replaces the one before it. Each of the
 * three show methods first returns early when the user runs silently, cancels id 13, fills the
 * custom upgrade layout (tinted when colors are detected), posts it through
 * NotificationUtils.notifySafely and reports the display to Statistics. Buttons in the layout
 * carry broadcast PendingIntents that the nested receiver turns into UpdateHandler calls, while
 * the failed notification opens DrarinoStartActivity through createPendingIntent. Download
 * progress reuses the Notification returned by showUpgradeNotification, editing its content view
 * and posting it again.
 */
package com.opera.max.ui.v6;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.opera.max.core.UserSettings;
import com.opera.max.download.UpdateHandler;
import com.opera.max.ui.v2.DrarinoStartActivity;
import com.opera.max.util.NotificationUtils;
import com.opera.max.util.Statistics;
import com.drarino.safedata.R;

public class DrarinoNotificationManager {
    private static final String tag = DrarinoNotificationManager.class.getSimpleName();

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the explicit intent that opens DrarinoStartActivity. With fromNotification set,
     * CLEAR_TASK replaces the whole task; otherwise CLEAR_TOP drops only the activities above an
     * existing start activity. A null slot id, a null cancel id or an empty type name leaves out
     * its extra, while the launched marker and the fragment name are always added.
     */
    public static Intent createOpenIntent(Integer vpnSlotId, Integer cancelNotificationId,
            Context context, boolean fromNotification, NotificationKind kind, String notificationTypeName) {
        Intent intent = new Intent(context, DrarinoStartActivity.class);
        int flags;
        if (fromNotification) {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        } else {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        }
        intent.setFlags(flags);
        if (!TextUtils.isEmpty(notificationTypeName)) {
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", notificationTypeName);
        }
        intent.putExtra("notification_launched_activity", true);

        // kind must not be null here; the extra holds the enum constant's name, for example
        // "UpgradeFailed".
        intent.putExtra("EXTRA_SHOW_FRAGMENT", kind.name());
        if (vpnSlotId != null) {
            intent.putExtra("SLOT_ID", vpnSlotId.intValue());
        }
        if (cancelNotificationId != null) {
            intent.putExtra("CANCLE_NOTIFICATION_ID",
                    cancelNotificationId.intValue());
        }
        return intent;
    }

    /**
     * The boolean is passed on as fromNotification, so it chooses both the launch flags and the
     * request code.
     */
    public static PendingIntent createPendingIntent(Context context, boolean hasNewDataUsage,
            NotificationKind kind, String notificationTypeName) {
        return createPendingIntentWithIds(null, null, context, hasNewDataUsage, kind,
                notificationTypeName);
    }

    public static PendingIntent createPendingIntentWithIds(Integer vpnSlotId,
            Integer cancelNotificationId, Context context, boolean fromNotification,
            NotificationKind kind, String notificationTypeName) {
        Intent intent = createOpenIntent(vpnSlotId, cancelNotificationId, context,
                fromNotification, kind, notificationTypeName);
        // PendingIntents that differ only in extras are matched to the same one, so the request
        // code keeps each kind and source apart, and FLAG_UPDATE_CURRENT swaps in the newest
        // extras. For example, UpgradeFailed (ordinal 1) gives 1 + 100 = 101 when not from a
        // notification and 102 when from one.
        return PendingIntent.getActivity(context, kind.getRequestCode(fromNotification),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Passing 0 never matches 13, so this always cancels the upgrade notification.
     */
    public static void resetNotification(Context context) {
        cancelNotificationIfNotId(context, 0);
    }

    /**
     * Cancels id 13 unless the caller passes 13 itself. With 13 nothing is cancelled, which is how
     * the progress update keeps the notification in place and only posts it again.
     */
    private static void cancelNotificationIfNotId(Context context, int notificationId) {
        if (notificationId != 13) {
            cancelNotification(context);
        }
    }

    /**
     * Builds without posting, unless isDownloading is set: then updateProgressNotification runs,
     * and it posts under id 13 itself when upgrades are allowed.
     */
    public static Notification buildUpgradeNotification(Context context, CharSequence title, CharSequence description,
            int progress, boolean isDownloading) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.v2_upgrade_notification_small)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_PROMO);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.drarino_upgrade_notification);
        builder.setContent(contentView);

        // When detectColors returns null, the layout's own text colors stay.
        NotificationUtils.NotificationColors colors = NotificationUtils.detectColors(context);
        if (colors != null) {
            contentView.setTextColor(R.id.drarino_upgrade_notification_title, colors.titleColor);
            contentView.setTextColor(R.id.drarino_upgrade_notification_description, colors.contentColor);
            contentView.setTextColor(R.id.drarino_upgrade_notification_per, colors.titleColor);
        }

        contentView.setTextViewText(R.id.drarino_upgrade_notification_title, title);
        contentView.setTextViewText(R.id.drarino_upgrade_notification_description, description);
        // Tapping the button sends the UPGRADE_DOWNLOAD broadcast to
        // NotificationBroadcastReceiver.
        contentView.setOnClickPendingIntent(R.id.drarino_upgrade_notification_btn,
                NotificationBroadcastReceiver.getActionPendingIntent(context, NotificationAction.UPGRADE_DOWNLOAD));

        final Notification notification = builder.build();
        if (isDownloading) {
            updateProgressNotification(context, notification, progress);
        }
        return notification;
    }

    /**
     * Every upgrade notification shares id 13, so this removes whichever one is showing.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.cancel(13);
    }

    /**
     * Returns null when running silently, so callers must check the result before they keep it for
     * later progress updates.
     */
    public static Notification showUpgradeNotification(Context context, CharSequence title, CharSequence description,
            int progress, boolean isDownloading) {
        if (isUpgradeAllowed() == false) {
            return null;
        }

        resetNotification(context);

        Notification notification = buildUpgradeNotification(context, title, description, progress, isDownloading);
        NotificationManager notificationManager = getNotificationManager(context);
        NotificationUtils.notifySafely(notificationManager, 13, notification);

        Statistics.reportNotificationDisplay(Statistics.StatTypes.NotificationAction.UPGRADE.name());

        return notification;
    }

    /**
     * Does nothing when running silently or when either argument is null. It changes the
     * notification's RemoteViews directly, so it only works on a notification built with
     * setContent, like the ones made here.
     */
    public static void updateProgressNotification(Context context, Notification notification, int progress) {
        if (isUpgradeAllowed() && notification != null && context != null) {
            cancelNotificationIfNotId(context, 13);
            // The bar is out of 100. A progress of 42 fills it to 42/100 and the text at the next
            // step shows "42%".
            notification.contentView.setProgressBar(R.id.drarino_upgrade_notification_progress,
                    100, progress, false);

            notification.contentView.setViewVisibility(R.id.drarino_upgrade_notification_per,View.VISIBLE);
            notification.contentView.setTextViewText(R.id.drarino_upgrade_notification_per,
                    progress + "%");
            // While downloading, the button and the description are hidden and replaced by the bar
            // and the percentage.
            notification.contentView.setViewVisibility(R.id.drarino_upgrade_notification_btn, View.GONE);
            notification.contentView.setViewVisibility(R.id.drarino_upgrade_notification_description, View.GONE);
            notification.contentView.setViewVisibility(R.id.drarino_upgrade_notification_progress, View.VISIBLE);

            // Posting again under the same id 13 updates the visible notification in place.
            NotificationUtils.notifySafely(getNotificationManager(context), 13, notification);
        }
    }

    /**
     * Shows a failure state: the title is the app's label, and the percentage text view holds the
     * failure message. Tapping the body opens the start activity for kind UpgradeFailed with
     * request code 101, since fromNotification is false.
     */
    public static void showUpgradeFailedNotification(Context context) {
        if (isUpgradeAllowed() == false) {
            return;
        }

        resetNotification(context);

        String notificationType = Statistics.StatTypes.NotificationAction.UPGRADE.name();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.v2_upgrade_notification_small)
                .setContentIntent(createPendingIntent(context, false, NotificationKind.UpgradeFailed,
                        notificationType))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_PROMO);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.drarino_upgrade_notification);
        builder.setContent(contentView);

        NotificationUtils.NotificationColors colors = NotificationUtils.detectColors(context);
        if (colors != null) {
            contentView.setTextColor(R.id.drarino_upgrade_notification_title, colors.titleColor);
            contentView.setTextColor(R.id.drarino_upgrade_notification_per, colors.titleColor);
        }

        contentView.setTextViewText(R.id.drarino_upgrade_notification_title,
                context.getApplicationInfo().loadLabel(context.getPackageManager())
        );
        contentView.setViewVisibility(R.id.drarino_upgrade_notification_btn, View.GONE);
        contentView.setTextViewText(R.id.drarino_upgrade_notification_per,
                context.getResources().getString(R.string.v5_upgrade_failed));
        contentView.setViewVisibility(R.id.drarino_upgrade_notification_description, View.GONE);
        contentView.setViewVisibility(R.id.drarino_upgrade_notification_progress, View.VISIBLE);
        contentView.setViewVisibility(R.id.drarino_upgrade_notification_per, View.VISIBLE);

        NotificationManager notificationManager = getNotificationManager(context);
        NotificationUtils.notifySafely(notificationManager, 13, builder.build());

        Statistics.reportNotificationDisplay(notificationType);
    }

    /**
     * Unlike the download notification, this one has no content intent; only its button acts, by
     * sending UPGRADE_INSTALL.
     */
    public static void showUpgradeInstallNotification(Context context, String title, String description) {
        if (isUpgradeAllowed() == false) {
            return;
        }

        resetNotification(context);

        String notificationType = Statistics.StatTypes.NotificationAction.UPGRADE.name();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.v2_upgrade_notification_small)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_PROMO);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.drarino_upgrade_notification);
        builder.setContent(contentView);

        NotificationUtils.NotificationColors colors = NotificationUtils.detectColors(context);
        if (colors != null) {
            contentView.setTextColor(R.id.drarino_upgrade_notification_title, colors.titleColor);
            contentView.setTextColor(R.id.drarino_upgrade_notification_description, colors.contentColor);
        }

        contentView.setTextViewText(R.id.drarino_upgrade_notification_title, title);
        contentView.setTextViewText(R.id.drarino_upgrade_notification_description, description);

        contentView.setOnClickPendingIntent(R.id.drarino_upgrade_notification_btn,
                NotificationBroadcastReceiver.getActionPendingIntent(context, NotificationAction.UPGRADE_INSTALL));

        NotificationManager notificationManager = getNotificationManager(context);
        NotificationUtils.notifySafely(notificationManager, 13, builder.build());

        Statistics.reportNotificationDisplay(notificationType);
    }

    /**
     * Every show method and the progress update are gated on this, so silent mode suppresses all
     * upgrade notifications.
     */
    private static boolean isUpgradeAllowed() {
        return !UserSettings.getInstance().isRunSilently();
    }

    /**
     * Receives the broadcasts from the notification buttons and matches the intent action against
     * the NotificationAction names.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {
        /**
         * Extra key under which getActionPendingIntentWithId stores the optional event id.
         */
        static String eventIdExtra = "EXTRA_EVENT_ID";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (NotificationAction.UPGRADE_DOWNLOAD.name().equals(intent.getAction())) {
                UpdateHandler.current().onCheck();
                Statistics.reportNotificationClick(Statistics.StatTypes.NotificationAction.UPGRADE);
            } else if (NotificationAction.UPGRADE_INSTALL.name().equals(intent.getAction())) {
                UpdateHandler.current().onInstallReady();
                Statistics.reportNotificationClick(Statistics.StatTypes.NotificationAction.UPGRADE);
                cancelNotification(context);
            }
        }

        public static PendingIntent getActionPendingIntent(
                Context context, NotificationAction action) {
            return getActionPendingIntentWithId(context, action, null);
        }

        public static PendingIntent getActionPendingIntentWithId(
                Context context, NotificationAction action, Integer eventId) {
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            intent.setAction(action.name());

            if (eventId != null) {
                intent.putExtra(eventIdExtra, eventId.intValue());
            }

            // Every action uses request code 0, yet the intents differ by action, so each action
            // gets its own PendingIntent. For the same action, FLAG_UPDATE_CURRENT lets the latest
            // event id replace the earlier one.
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * The constant names are used as the broadcast action strings, so renaming one changes the
     * action the receiver matches.
     */
    public enum NotificationAction {
        UPGRADE_INSTALL,
        UPGRADE_DOWNLOAD,
    }

    /**
     * The constant name goes into EXTRA_SHOW_FRAGMENT and the ordinal feeds the request code, so
     * reordering or renaming constants changes both.
     */
    public enum NotificationKind {
        None,
        UpgradeFailed,
        ;

        /**
         * The result is 1 or 2 plus 100 times the ordinal. For example, None gives 1 or 2 and
         * UpgradeFailed gives 101 or 102, so codes stay distinct while there are fewer than 100
         * kinds.
         */
        public int getRequestCode(boolean fromNotification) {
            return (fromNotification ? 2 : 1) + ordinal() * 100;
        }
    }
}
