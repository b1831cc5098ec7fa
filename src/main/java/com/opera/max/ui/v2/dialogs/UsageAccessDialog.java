package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.opera.max.util.NotificationUtils;
import com.opera.max.web.UsageAccess;
import com.drarino.safedata.R;

/**
 * Asks for usage access, which app blocking and passes need to see the foreground app. In an
 * activity it is a dialog whose OK opens the system screen; elsewhere it is a notification that
 * opens that screen.
 */
public class UsageAccessDialog extends SingleTextDialog {

    /** The feature that needs usage access; it picks the message. */
    public enum LaunchContext {
        APP_BLOCKING,
        PASSES,
        APP_MANAGEMENT
    }

    /** Implemented by a host activity that leaves when the user declines. */
    public interface CancelCallback {
        void onUsageAccessCancelled();
    }

    private static final String TAG = "UsageAccessDialog";
    private static final String ARG_LAUNCH_CONTEXT = "launch_context";
    /**
     * APP_BLOCKING, APP_MANAGEMENT and a null context share this id, so their notifications
     * replace one another.
     */
    private static final int NOTIFICATION_ID_APP_BLOCKING = 5;
    /**
     * Passes use a separate id, so their notification does not replace the app-blocking one.
     */
    private static final int NOTIFICATION_ID_PASSES = 6;

    /**
     * Returns false when usage access is granted or not supported. Otherwise it shows the dialog
     * if the context belongs to a FragmentActivity, or else the notification, and returns true.
     */
    public static boolean showOrNotify(Context context, LaunchContext launchContext) {
        // Granted or unsupported: nothing is shown, and callers get false.
        if (!UsageAccess.getInstance().isPermissionRequired()) {
            return false;
        }
        // A context that is not a FragmentActivity, or has none, gets the notification instead of
        // the dialog.
        Activity activity = UiUtils.getActivity(context);
        if (activity instanceof FragmentActivity) {
            show((FragmentActivity) activity, launchContext);
        } else {
            showNotification(context, launchContext);
        }
        return true;
    }

    /** Shows the dialog only while usage access is missing. */
    public static void showIfNeeded(FragmentActivity activity, LaunchContext launchContext) {
        if (UsageAccess.getInstance().isPermissionRequired()) {
            show(activity, launchContext);
        }
    }

    /** A null launchContext gives the generic message. One copy at most is shown. */
    public static void show(FragmentActivity activity, LaunchContext launchContext) {
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            UsageAccessDialog dialog = new UsageAccessDialog();
            Bundle args = new Bundle();
            // The ordinal is stored, -1 for null; getLaunchContext maps it back, so reordering the
            // enum changes what restored dialogs show.
            args.putInt(ARG_LAUNCH_CONTEXT, launchContext != null ? launchContext.ordinal() : -1);
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), TAG);
        }
    }

    public static void dismiss(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Passes get their own notification; every other context shares the blocking one. */
    public static void showNotification(Context context, LaunchContext launchContext) {
        Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and the same intent give every notification one shared PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes it in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        CharSequence title = context.getText(R.string.v2_usage_access_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(context.getText(getMessageId(launchContext)));
        builder.setSmallIcon(R.drawable.v2_sb_savings_on);
        builder.setTicker(title);
        // Tapping the notification opens the settings screen and removes the notification.
        builder.setAutoCancel(true);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtils.notifySafely(notificationManager, getNotificationId(launchContext),
                builder.build());
    }

    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both ids are cancelled regardless of which context posted them.
        notificationManager.cancel(NOTIFICATION_ID_APP_BLOCKING);
        notificationManager.cancel(NOTIFICATION_ID_PASSES);
    }

    private static int getNotificationId(LaunchContext launchContext) {
        // Only PASSES gets its own id; everything else, null included, uses the app-blocking id.
        return launchContext == LaunchContext.PASSES ? NOTIFICATION_ID_PASSES
                : NOTIFICATION_ID_APP_BLOCKING;
    }

    private static int getMessageId(LaunchContext launchContext) {
        if (launchContext == null) {
            return R.string.v2_usage_access_message;
        }
        switch (launchContext) {
            case APP_BLOCKING:
                return R.string.v2_usage_access_message_app_blocking;
            case PASSES:
                return R.string.v2_usage_access_message_passes;
            // Covers APP_MANAGEMENT, the only remaining constant.
            default:
                return R.string.v2_usage_access_message_app_management;
        }
    }

    private LaunchContext getLaunchContext() {
        Bundle args = getArguments();
        // Missing arguments count as -1, so the message falls back to the generic text.
        int index = args != null ? args.getInt(ARG_LAUNCH_CONTEXT, -1) : -1;
        return index >= 0 ? LaunchContext.values()[index] : null;
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View content = super.createContent(inflater, container);
        setTitle(getString(R.string.v2_usage_access_title));
        return content;
    }

    @Override
    protected String getMessageText() {
        return getString(getMessageId(getLaunchContext()));
    }

    @Override
    protected String getOkLabel() {
        return getString(R.string.v2_go_to_settings);
    }

    @Override
    protected void onOK() {
        // The permission request starts before super.onOK closes the dialog.
        UsageAccess.getInstance().requestPermission(true);
        super.onOK();
    }

    @Override
    protected void onCancel() {
        // Cancel and back both notify the host, so either way of declining lets it leave.
        notifyCancelled();
        super.onCancel();
    }

    /** Back or an outside tap declines as well. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancelled();
    }

    private void notifyCancelled() {
        Activity activity = getActivity();
        // A host that does not implement CancelCallback just stays when the user declines.
        if (activity instanceof CancelCallback) {
            ((CancelCallback) activity).onUsageAccessCancelled();
        }
    }
}
