/*
 * A roaming warning dialog that tells the user a pass won't work while roaming and offers cancel
 * or get-anyway. A static helper shows it once per tag with a modal passes style. Cancel only
 * dismisses. Get anyway dismisses and then calls back the host activity if it implements
 * GetAnywayListener.
 */
package com.opera.max.ui.v2.pass;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.ui.v6.dialogs.AppDialogFragment;
import com.drarino.safedata.R;

public class RoamingDialog extends AppDialogFragment {
    public interface GetAnywayListener {
        void onGetAnyway();
    }

    /**
     * The tag lookup keeps a second roaming dialog from opening while one is already present.
     */
    public static void showRoamingDialog(FragmentActivity activity) {
        if (activity.getSupportFragmentManager().findFragmentByTag("DialogRoamingGetPass") == null) {
            RoamingDialog dialog = new RoamingDialog();
            // The style is set on the new instance before show, because this class sets no style
            // of its own.
            dialog.setStyle(2, R.style.v2_theme_modal_dialog_passes);
            dialog.show(activity.getSupportFragmentManager(), "DialogRoamingGetPass");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_dialog_roaming, container, false);

        TextView title = (TextView) v.findViewById(R.id.v2_dialog_roaming_title);
        title.setText(R.string.v2_roaming);

        TextView messageText = (TextView) v.findViewById(R.id.v2_dialog_roaming_message);
        messageText.setText(R.string.v2_pass_wont_work_while_roaming);

        // The start button of the layout serves as cancel.
        final Button cancelButton = (Button) v.findViewById(R.id.v2_dialog_roaming_button_start);
        cancelButton.setText(R.string.v2_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button getAnywayButton = (Button) v.findViewById(R.id.v2_dialog_roaming_button_end);
        getAnywayButton.setText(R.string.v2_get_anyway);
        // The dialog is dismissed before the activity is notified, so the host reacts with the
        // dialog already closing; hosts without the interface get no callback.
        getAnywayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                FragmentActivity activity = getActivity();
                if (activity instanceof GetAnywayListener) {
                    ((GetAnywayListener) activity).onGetAnyway();
                }
            }
        });

        return v;
    }
}
