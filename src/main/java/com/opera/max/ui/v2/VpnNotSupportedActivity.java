/*
 * Activity whose only content is a dialog saying VPN is not supported. The dialog cannot be
 * dismissed by touching outside it, its cancel action opens a help page through
 * IntentUtils.viewUrl, and destroying the dialog finishes the activity.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.opera.max.util.IntentUtils;
import com.drarino.safedata.R;

public final class VpnNotSupportedActivity extends BaseActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context, and any failure to start
     * is ignored.
     */
    public static void launch(Context context) {
        Intent startIntent = new Intent(context, VpnNotSupportedActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(startIntent);
        } catch (Throwable ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the dialog, so the tag check keeps a
        // second copy from being shown.
        if (getSupportFragmentManager().findFragmentByTag(VpnNotSupportedDialogFragment.class.getSimpleName()) == null) {
            new VpnNotSupportedDialogFragment().show(getSupportFragmentManager(), VpnNotSupportedDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Suppresses the exit transition animation.
        UiUtils.disableTransition(this);
    }

    public static class VpnNotSupportedDialogFragment extends SingleTextDialog {
        @Override
        protected View createContent(LayoutInflater inflater, ViewGroup parent) {
            View result = super.createContent(inflater, parent);
            setTitle(getString(R.string.v2_vpn_not_supported));
            hideCancelButton();
            return result;
        }

        @Override
        public boolean isCanceledOnTouchOutside() {
            // Outside touches do not dismiss the dialog, so leaving it goes through the dialog's
            // own actions.
            return false;
        }

        @Override
        protected String getMessageText() {
            return getString(R.string.v2_vpn_not_supported_line1);
        }

        @Override
        protected String getCancelLabel() {
            return getString(R.string.v2_pref_help_header);
        }

        @Override
        protected void onCancel() {
            // Opens the help page first, then runs the base cancel handling.
            IntentUtils.viewUrl(getActivity(),
                    "http://help.example/faq2.html#VPNsupport",
                    0);
            super.onCancel();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The activity has no other content, so it finishes together with the dialog.
            getActivity().finish();
        }
    }
}
