/*
 * A dialog saying mobile data is required, shown through a static helper that skips showing when a
 * dialog with the same tag already exists. Its only button dismisses it.
 */
package com.opera.max.ui.v2.pass;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarino.safedata.R;

public class MobileRequiredDialog extends DialogFragment {
    public static void showMobileRequired(FragmentActivity activity) {
        // The tag check keeps repeated calls from stacking identical dialogs.
        if (activity.getSupportFragmentManager().findFragmentByTag("PassActivationMobileRequired") == null) {
            MobileRequiredDialog dialog = new MobileRequiredDialog();
            dialog.show(activity.getSupportFragmentManager(), "PassActivationMobileRequired");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.v2_theme_modal_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_pass_activation_mobile_required, container, false);
        // The single button only closes the dialog; no result is reported to the host.
        v.findViewById(R.id.v2_dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }
}
