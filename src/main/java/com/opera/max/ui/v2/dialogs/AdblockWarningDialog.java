package com.opera.max.ui.v2.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.drarino.safedata.R;

/**
 * One-time notice that ad blocking is on and can change how some apps and pages look. It is
 * shown at most once: showing it clears Settings2.showAdblockWarning.
 */
public class AdblockWarningDialog extends SingleTextDialog {
    private static final String TAG = "AdblockWarningDialog";

    /** Returns true when the notice was shown now. */
    public static boolean showIfNeeded(FragmentActivity activity) {
        Settings2.BooleanPref pref = Settings2.getInstance(activity).showAdblockWarning;
        // All three must hold: the flag is still set, ad blocking is on, and no copy is already
        // added under TAG.
        if (pref.get() && AdBlockManager.getInstance().isEnabled()
                && activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            // The flag is cleared before the dialog is shown, so no later call shows it again,
            // however this one ends.
            pref.set(false);
            show(activity);
            return true;
        }
        return false;
    }

    /**
     * Shows the notice with no flag check and no guard against a second copy; callers that need
     * those use showIfNeeded.
     */
    public static void show(FragmentActivity activity) {
        new AdblockWarningDialog().show(activity.getSupportFragmentManager(), TAG);
    }

    public static void dismiss(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View content = super.createContent(inflater, container);
        setTitle(getString(R.string.v2_dialog_adblock_warning_title));
        // The notice is only acknowledged, so OK is the sole button.
        hideCancelButton();
        return content;
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.v2_dialog_adblock_warning_message);
    }
}
