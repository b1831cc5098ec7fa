package com.opera.max.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.drarino.safedata.R;

/**
 * Shows the background usage alert of one app over whatever is on screen: what the app used in
 * the background today, with the choice to block its background data or to ignore the alert.
 */
public class BackgroundUsageAlertActivity extends Activity {
    private static final String EXTRA_UID = "uid";
    private static final String EXTRA_BYTES = "bytes";

    /**
     * volatile so a read from another thread sees the latest value set in onResume or onPause.
     */
    private static volatile boolean visible;

    private AlertDialog dialog;

    public static void start(Context context, TimelineDataMode timeline, int uid, long bytes) {
        Intent intent = new Intent(context, BackgroundUsageAlertActivity.class);
        // NEW_TASK lets a non-activity context start it; SINGLE_TOP routes a new alert to
        // onNewIntent of the alert on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        timeline.putInIntent(intent);
        intent.putExtra(EXTRA_UID, uid);
        intent.putExtra(EXTRA_BYTES, bytes);
        context.startActivity(intent);
    }

    /**
     * True while an alert is in the foreground, so a new alert replaces it rather than becoming a
     * notification.
     */
    public static boolean isVisible() {
        return visible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAlert(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // So that getIntent afterwards returns the newest alert, not the first.
        setIntent(intent);
        showAlert(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            // Listener removed first so this dismissal does not call finish() during destroy.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void showAlert(Intent intent) {
        // A missing uid extra reads as 0, and missing bytes as 0.
        final int uid = intent.getIntExtra(EXTRA_UID, 0);
        long bytes = intent.getLongExtra(EXTRA_BYTES, 0L);
        // A missing timeline falls back to Mobile.
        TimelineDataMode timeline = TimelineDataMode.fromIntent(intent, TimelineDataMode.Mobile);
        if (dialog != null) {
            // The old dialog's listener is dropped first, or its dismissal would finish the
            // activity that is about to show the new alert.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.v2_background_data_alert)
                .setMessage(BackgroundUsageMonitor.AlertMessages.buildTodayAppText(this, uid, bytes, timeline, false))
                .setPositiveButton(R.string.v2_block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        ApplicationManager.AppEntry entry = ApplicationManager.getInstance(BackgroundUsageAlertActivity.this).getEntry(uid);
                        if (entry != null) {
                            // Blocked for both values of the second argument.
                            entry.setBackgroundBlocked(true, true);
                            entry.setBackgroundBlocked(true, false);
                        }
                    }
                })
                .setNegativeButton(R.string.v2_ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Ignoring counts one more dismissal for this uid.
                        BackgroundUsageMonitor.getInstance(BackgroundUsageAlertActivity.this).incrementDismissCount(uid);
                    }
                })
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Any dismissal, by a button, back or a touch outside, ends the activity, so no
                // empty activity stays on screen.
                finish();
            }
        });
        dialog.show();
    }
}
