/*
 * Confirm-style dialog explaining why no savings are shown; its show and dismiss helpers are keyed
 * by one fragment tag, so show adds at most one copy.
 */
package com.opera.max.ui.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v6.dialogs.ConfirmDialogBase;
import com.opera.max.util.IntentUtils;
import com.drarino.safedata.R;

public class NoSavingsInfoDialog extends ConfirmDialogBase {
    public static void show(android.support.v4.app.FragmentActivity activity) {
        // Skips adding a second copy when a fragment with this tag is already present.
        if (activity.getSupportFragmentManager().findFragmentByTag("NoSavingsInfoDialog") == null) {
            new NoSavingsInfoDialog().show(activity.getSupportFragmentManager(), "NoSavingsInfoDialog");
        }
    }

    public static void dismiss(android.support.v4.app.FragmentActivity activity) {
        final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("NoSavingsInfoDialog");
        if (dialog != null) {
            // Allows the dialog to be dismissed even after the activity has saved its state.
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View content = inflater.inflate(R.layout.v2_dialog_no_savings_info, container, false);

        setTitle(getString(R.string.v2_dialog_no_savings_info_title));
        // The cancel slot is hidden but still labeled with the help header text; if it is
        // triggered, onCancel opens a help page before the normal cancel handling.
        hideCancelButton();
        setCancelText(getString(R.string.v2_pref_help_header));

        return content;
    }

    @Override
    protected void updateContent() {
    }

    @Override
    protected void onCancel() {
        IntentUtils.viewUrl(getActivity(), "http://help.example/faq2.html", 0);
        super.onCancel();
    }
}
