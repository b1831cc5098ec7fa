/*
 * Shows a dialog that guides the user to the system APN settings, filling two text lines with the
 * carrier's display name and short name. Pressing OK or Cancel reports that choice to Statistics.
 * If the checkbox is ticked, it then turns off the need_check_apn user setting and reports that as
 * well. OK also opens the APN settings screen. createContent must run before either button
 * handler, since both read the checkbox it stores.
 */
package com.opera.max.ui.v6;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opera.max.core.UserSettings;
import com.opera.max.ui.v6.dialogs.ConfirmDialogBase;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.Statistics;
import com.drarino.safedata.R;

public class ApnGuideDialog extends ConfirmDialogBase {
    public CheckBox noMorePromptBox;

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup decor) {
        View dialog = inflater.inflate(R.layout.drarino_dialog_apn_guide, decor, false);
        setTitle(getString(R.string.drarino_apn_setting_title));
        setCancelText(getString(R.string.drarino_apn_cancel_apn_setting));
        setOkText(getString(R.string.drarino_apn_go_to_apn_setting));
        String carrierName = getCarrierName(DeviceInfo.getCarrier());
        String carrierShortName = DeviceInfo.getCarrierShortName();
        ((TextView) dialog.findViewById(R.id.apn_net)).setText(getString(R.string.drarino_apn_net_name, new Object[]{carrierName, carrierShortName}));
        ((TextView) dialog.findViewById(R.id.apn_wap)).setText(getString(R.string.drarino_apn_wap_name, new Object[]{carrierName, carrierShortName}));
        // Kept so the button handlers can read the tick state later.
        this.noMorePromptBox = (CheckBox) dialog.findViewById(R.id.apn_nomore_prompt);
        return dialog;
    }

    @Override
    public void onDialogReady() {
    }

    @Override
    protected void onOK() {
        super.onOK();
        recordChoice(Statistics.StatTypes.ApnGuideChoice.GO_TO_SETTING);
        // Applied before the settings activity starts, so the preference is stored before the user
        // leaves for settings.
        applyNoMorePromptChoice();
        startActivity(new Intent("android.settings.APN_SETTINGS"));
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        recordChoice(Statistics.StatTypes.ApnGuideChoice.CANCEL);
        applyNoMorePromptChoice();
    }

    private void recordChoice(Statistics.StatTypes.ApnGuideChoice choice) {
        Statistics.reportApnGuideChoice(choice);
    }

    private void applyNoMorePromptChoice() {
        // A ticked box adds a second report after the button's own, e.g. GO_TO_SETTING followed by
        // NO_MORE_PROMPT.
        if (this.noMorePromptBox.isChecked()) {
            UserSettings.getInstance().putBoolean("need_check_apn", false);
            recordChoice(Statistics.StatTypes.ApnGuideChoice.NO_MORE_PROMPT);
        }
    }

    @Override
    public boolean isCanceledOnTouchOutside() {
        // Touches outside the dialog do not close it.
        return false;
    }

    @Override
    public boolean isNonDismissable() {
        return false;
    }

    /**
     * Maps the detected carrier to a localized display name; any carrier without its own case gets
     * the unknown string.
     */
    private String getCarrierName(DeviceInfo.Carrier carrier) {
        switch (carrier) {
            case CMCC:
                return getString(R.string.drarino_apn_cmcc);
            case CU:
                return getString(R.string.drarino_apn_cu);
            case CT:
                return getString(R.string.drarino_apn_ct);
            default:
                return getString(R.string.drarino_apn_unknown);
        }
    }
}
