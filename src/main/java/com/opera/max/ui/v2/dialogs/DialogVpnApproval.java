package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.dialogs.ConfirmDialogBase;
import com.opera.max.web.VpnUtils;
import com.drarino.safedata.R;

/**
 * Explains why savings need the VPN before the system consent screen is shown. OK asks for the
 * consent for the data mode in the intent; the activity closes once that request ends or the user
 * declines.
 */
public class DialogVpnApproval extends VpnUtils.VpnPermissionActivity {
    private static final String TAG = "VpnApprovalDialog";

    /** A null mode asks for the consent without changing the direct-mode settings. */
    public static void start(Context context, TimelineDataMode mode) {
        Intent intent = new Intent(context, DialogVpnApproval.class);
        if (mode != null) {
            // Without a mode the intent carries none, and approve reads it back as null.
            mode.putInIntent(intent);
        }
        // A non-activity context needs NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public DialogVpnApproval() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the restored fragment is kept rather than stacking a second one.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            new VpnApprovalDialog().show(getSupportFragmentManager(), TAG);
        }
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.disableTransition(this);
    }

    private void approve() {
        try {
            // The mode is read from the intent that started this activity; null when start got
            // none.
            requestPermission(TimelineDataMode.fromIntent(getIntent(), null));
        } catch (VpnUtils.PermissionException e) {
            // When the consent cannot be requested, a restart-phone dialog is shown and this
            // activity closes.
            DialogRestartPhone.launch(this);
            finish();
        }
    }

    /**
     * The explanation with a checkbox that stops it from opening again after a reboot.
     */
    public static class VpnApprovalDialog extends ConfirmDialogBase {

        @Override
        protected View createContent(LayoutInflater inflater, ViewGroup container) {
            // The tethering dialog's layout: a message and a checkbox.
            View content = inflater.inflate(R.layout.v6_dialog_tethering_activated, container, false);
            setTitle(getString(R.string.v2_vpn_approval_title));
            ((TextView) content.findViewById(R.id.v2_dialog_message))
                    .setText(R.string.v2_vpn_approval_message);

            CheckBox checkBox = (CheckBox) content.findViewById(R.id.v2_dialog_checkbox);
            // The checkbox starts from the stored value and saves every change at once, whichever
            // button is pressed.
            checkBox.setChecked(Settings2.getInstance(getActivity()).dontShowVpnApprovalOnReboot.get());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings2.getInstance(buttonView.getContext()).dontShowVpnApprovalOnReboot.set(isChecked);
                }
            });
            return content;
        }

        @Override
        public boolean isCanceledOnTouchOutside() {
            // An outside tap does nothing, so the dialog ends only through OK, cancel or back.
            return false;
        }

        @Override
        protected void onOK() {
            // The cast requires the host activity to be a DialogVpnApproval.
            super.onOK();
            ((DialogVpnApproval) getActivity()).approve();
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            // Declining leaves nothing to show, so the host activity closes too.
            getActivity().finish();
        }

        /** Back declines as well. */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            getActivity().finish();
        }
    }
}
