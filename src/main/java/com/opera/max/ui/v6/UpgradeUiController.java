/*
 * Turns update manager callbacks into feedback for the user: toasts for network and checking
 * states, status-bar notifications for download progress and install prompts, and dialogs shown
 * through DialogActivity. Dialogs are tracked by tag, with "UPDATE_DIALOG" for the check progress
 * dialog and "PROMPT_DIALOG" shared by the update, up-to-date and timeout dialogs. The
 * notification field links onPrepare, onPromptUpdate and onProgress, and onClearState resets it.
 */
package com.opera.max.ui.v6;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.opera.max.download.UpdateInfo;
import com.opera.max.download.UpdateManager;
import com.opera.max.ui.v6.dialogs.ProgressDialog;
import com.opera.max.ui.v6.dialogs.UpdateDialog;
import com.opera.max.ui.v6.dialogs.UpgradeDialog;
import com.opera.max.ui.v6.notifier.Notifier;
import com.opera.max.util.Statistics;
import com.opera.max.util.ToastUtils;
import com.drarino.safedata.R;

public class UpgradeUiController implements UpdateManager.UpdateUiListener {

    private Context context;
    /**
     * The last ongoing notification built; onProgress passes it to each progress update.
     */
    private Notification notification;

    public UpgradeUiController(Context context) {
        this.context = context;
    }

    @Override
    public void onReset() {
        DrarinoNotificationManager.cancelNotification(context);
    }

    @Override
    public void onNoNetwork() {
        String tips = context.getResources().getString(R.string.drarino_package_query_tips_no_network);
        ToastUtils.showToast(context, tips,
                Toast.LENGTH_SHORT);
    }

    @Override
    public void onChecking() {
        String tips = context.getResources().getString(R.string.drarino_upgrade_progress);
        ToastUtils.showToast(context, tips, Toast.LENGTH_SHORT);
    }

    @Override
    public void onOffline() {
        String tips = context.getResources().getString(R.string.v5_upgrade_start);
        ToastUtils.showToast(context, tips, Toast.LENGTH_SHORT);
    }

    @Override
    public void onCheckStarted() {
        Bundle args = new Bundle();
        args.putString(ProgressDialog.MESSAGE_KEY, context.getString(R.string.drarino_upgrade_progress));
        // The tag lets onCheckFinished dismiss this dialog later.
        showDialog(ProgressDialog.class, args, "UPDATE_DIALOG");
    }

    @Override
    public void onCheckFinished() {
        hideDialog("UPDATE_DIALOG");
    }

    @Override
    public void onRefreshed() {
        // Uses the same "upgrade" key as onNoUpdate, so each call undoes the other.
        Notifier.getInstance().show("upgrade");
    }

    @Override
    public void onNoUpdate() {
        Notifier.getInstance().hide("upgrade");
    }

    /**
     * The ongoing notification is built only once per update. onClearState resets it, so the next
     * update builds a new one.
     */
    @Override
    public void onPrepare(UpdateInfo info) {
        if (notification == null) {
            notification = DrarinoNotificationManager.showUpgradeNotification(context, info.getTitle(), info.getDescription(), 0, false);
        }
    }

    @Override
    public void onClearState() {
        notification = null;
    }

    @Override
    public void onPromptUpdate(UpdateInfo info) {
        if (info != null) {
            // Unlike onPrepare, this always builds a new notification and replaces the stored one;
            // a null info shows the failure notification instead and leaves the stored one as is.
            notification = DrarinoNotificationManager.showUpgradeNotification(context, info.getTitle(), info.getDescription(), 0, false);
        } else {
            DrarinoNotificationManager.showUpgradeFailedNotification(context);
        }
    }

    @Override
    public void onPromptForeground(UpdateInfo info) {
        // Dismisses any dialog under the shared prompt tag first, so a new prompt replaces one
        // already showing.
        hideDialog("PROMPT_DIALOG");

        Statistics.reportUpdateDialogShow();
        final Bundle args = new Bundle();
        // UpdateInfo travels as a Parcelable so the dialog can rebuild it from its arguments.
        args.putParcelable(UpgradeDialog.INFO_KEY, info);
        showDialog(UpgradeDialog.class, args, "PROMPT_DIALOG");
    }

    @Override
    public void onUpToDate() {
        Bundle args = new Bundle();
        args.putString(UpdateDialog.MESSAGE_KEY, context.getString(R.string.drarino_upgrade_no_update));
        // Reuses the prompt tag, so a later onPromptForeground dismisses this message.
        showDialog(UpdateDialog.class, args, "PROMPT_DIALOG");
    }

    @Override
    public void onTimeout() {
        Bundle args = new Bundle();
        args.putString(UpdateDialog.MESSAGE_KEY, context.getString(R.string.drarino_upgrade_timeout));
        showDialog(UpdateDialog.class, args, "PROMPT_DIALOG");
    }

    @Override
    public void onPromptBackground(UpdateInfo info) {
        // Background prompts get an install notification instead of a dialog.
        DrarinoNotificationManager.showUpgradeInstallNotification(context, info.getTitle(), info.getDescription());
    }

    @Override
    public void onDownloadStopped() {
        DrarinoNotificationManager.cancelNotification(context);
    }

    @Override
    public void onProgress(int precent) {
        // The notification may be null here if no ongoing notification was created. What happens
        // then depends on DrarinoNotificationManager.
        DrarinoNotificationManager.updateProgressNotification(context, notification, precent);
    }

    private static void showDialog(Class dialogClass, Bundle args, String tag) {
        // Static helpers, so every dialog goes through DialogActivity by class, arguments and tag.
        DialogActivity.show(dialogClass, args, tag);
    }

    private static void hideDialog(String tag) {
        DialogActivity.dismiss(tag);
    }
}
