package com.opera.max.ui.v2.dialogs;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.opera.max.util.OverlayPermissionUtils;
import com.drarino.safedata.R;

/**
 * Asks for the permission to draw over other apps, which the floating savings windows need; OK
 * opens the system screen that grants it.
 */
public class SystemAlertWindowDialog extends SingleTextDialog {
    private static final String TAG = "SystemAlertWindowDialog";

    /** Shows the dialog only while the permission is missing and no copy is showing. */
    public static void showIfNeeded(FragmentActivity activity) {
        // Nothing is shown once the permission is granted, or while a copy is already added under
        // TAG.
        if (!OverlayPermissionUtils.canDrawOverlays()
                && activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            // The fragment tag keeps to one copy.
            new SystemAlertWindowDialog().show(activity.getSupportFragmentManager(), TAG);
        }
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View content = super.createContent(inflater, container);
        setTitle(getString(R.string.v2_dialog_system_alert_window_title));
        return content;
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.v2_dialog_system_alert_window_message);
    }

    @Override
    protected String getOkLabel() {
        // OK leads to the system settings screen, so its label says so.
        return getString(R.string.v2_go_to_settings);
    }

    @Override
    protected void onOK() {
        // The hint toast tells whether the screen opened or the user has to find it by hand.
        OverlayPermissionUtils.showOverlayPermissionHint(getActivity(), true);
        // The hint is shown first, while the dialog is still attached to its activity.
        super.onOK();
    }
}
