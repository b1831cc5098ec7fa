/*
 * An error dialog that shows a given message inside a localized error sentence and closes from its
 * single button. The message comes from the constructor, and an empty or null message makes the
 * dialog dismiss itself in onCreate.
 */
package com.opera.max.ui.v2.pass;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

public class ActivationErrorDialog extends DialogFragment {
    private String errorMessage;

    public ActivationErrorDialog() {

    }

    public ActivationErrorDialog(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.v2_theme_modal_dialog_no_cancel);
        // An empty or missing message means there is nothing to report, so the dialog closes
        // instead of showing.
        if (StringUtils.isEmpty(errorMessage))
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_pass_activation_dialog_error, container, false);

        // With no message the error text view keeps its layout content.
        if (!StringUtils.isEmpty(errorMessage)) {
            TextView messageView = (TextView) v.findViewById(R.id.v2_pass_activation_error_message);
            // The raw message is inserted into a formatted string rather than shown alone.
            messageView.setText(getString(R.string.v2_app_pass_activation_error_message, errorMessage));
        }

        v.findViewById(R.id.v2_pass_activation_error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }
}
