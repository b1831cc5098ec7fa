package com.opera.max.ui.v6.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.safedata.R;

/**
 * Spinner with the message passed under MESSAGE_KEY. It has no buttons and back does not close
 * it; the owner dismisses it when the work ends.
 */
public class ProgressDialog extends AppDialogFragment {
    public static final String MESSAGE_KEY = "message";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default dialog theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Back and outside taps do nothing, so only the owner's dismiss closes it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v6_dialog_progress, container, false);
        Bundle args = getArguments();
        // Without arguments the message view is left empty.
        String message = args != null ? args.getString(MESSAGE_KEY) : null;
        ((TextView) view.findViewById(R.id.v2_dialog_message)).setText(message);
        return view;
    }
}
