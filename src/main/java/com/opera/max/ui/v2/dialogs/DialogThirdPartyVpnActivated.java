package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.drarino.safedata.R;

/**
 * Tells the user that another app's VPN took over, with a checkbox that mutes the dialog into a
 * toast, like DialogTetheringActivated.
 */
public class DialogThirdPartyVpnActivated extends DialogActivityBase {

    public static void showIfNeeded(Context context) {
        // Nothing is shown when the user has disconnected on purpose.
        if (!AppSettings.isDisconnectedByUser(context)) {
            // When muted, only a toast with the same message appears instead of the dialog.
            if (!Settings2.getInstance(context).muteThirdPartyVpnDialog.get()) {
                launch(context);
            } else {
                showToast(context);
            }
        }
    }

    public static void launch(Context context) {
        Intent dialogIntent = new Intent(context, DialogThirdPartyVpnActivated.class);
        // NEW_TASK lets this start from a context that is not an activity, such as a service.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Any failure to start is swallowed; then neither the dialog nor a toast appears.
            context.startActivity(dialogIntent);
        } catch (Throwable t) {
        }
    }

    public static void showToast(Context context) {
        UiUtils.showToast(context, context.getString(R.string.v2_third_party_vpn_activated_message),
                3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the user can turn the other VPN off, so there is nothing to offer but OK.
        showOkButtonOnly();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentContainer) {
        // The tethering dialog's layout: a message and a mute checkbox.
        View contentView = inflater.inflate(R.layout.v6_dialog_tethering_activated, contentContainer,
                false);

        setDialogTitle(getString(R.string.v2_third_party_vpn_title));
        ((TextView) contentView.findViewById(R.id.v2_dialog_message))
                .setText(R.string.v2_third_party_vpn_activated_message);

        CheckBox muteCheckBox = (CheckBox) contentView.findViewById(R.id.v2_dialog_checkbox);
        // The checkbox starts from the stored value, and each change is saved at once, without
        // waiting for OK.
        muteCheckBox.setChecked(Settings2.getInstance(this).muteThirdPartyVpnDialog.get());
        muteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings2.getInstance(buttonView.getContext()).muteThirdPartyVpnDialog.set(isChecked);
            }
        });

        return contentView;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing dialog skips the screen transition.
        UiUtils.disableTransition(this);
    }
}
