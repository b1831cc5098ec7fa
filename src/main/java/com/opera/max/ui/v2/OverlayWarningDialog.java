/*
 * Single-text warning dialog about screen overlays whose only visible action is confirming.
 * showIfNotShown adds it on API level 17 and up unless a fragment with its tag already exists, and
 * reports whether it did. An optional listener is told about each dismissal.
 */
package com.opera.max.ui.v2;

import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.util.IntentUtils;
import com.drarino.safedata.R;

public class OverlayWarningDialog extends com.opera.max.ui.v6.dialogs.SingleTextDialog {

    public static interface OverlayWarningListener {
        public void onDismissed();
    }

    private OverlayWarningListener dismissListener;

    public static boolean showIfNotShown(android.support.v4.app.FragmentActivity activity, OverlayWarningListener dismissListener) {
        boolean shown = false;
        // Below API level 17 nothing is shown and false is returned.
        if (Build.VERSION.SDK_INT >= 17) {
            if (activity.getSupportFragmentManager().findFragmentByTag("OverlayWarningDialog") == null) {
                show(activity, dismissListener);
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Unlike showIfNotShown, this adds a new dialog without any check.
     */
    public static void show(android.support.v4.app.FragmentActivity activity, OverlayWarningListener dismissListener) {
        OverlayWarningDialog dlg = new OverlayWarningDialog();
        dlg.setDismissListener(dismissListener);
        dlg.show(activity.getSupportFragmentManager(), "OverlayWarningDialog");
    }

    public void setDismissListener(OverlayWarningListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener fires after the base dismissal handling, however the dialog was closed.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View content = super.createContent(inflater, container);

        setTitle(getString(R.string.v2_dialog_overlay_warning_title));
        hideCancelButton();

        return content;
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.v2_dialog_overlay_warning_message);
    }

    @Override
    protected String getCancelLabel() {
        return getString(R.string.v2_pref_help_header);
    }

    @Override
    protected void onCancel() {
        // The cancel action opens the overlay section of a help page, then continues with the
        // normal cancel handling.
        IntentUtils.viewUrl(getActivity(), "http://help.example/faq2.html#OVERLAY", 0);
        super.onCancel();
    }

}
