package com.opera.max.ui.v2.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.safedata.R;

/**
 * Dialog activity whose content is one message. The OK label is read again on every resume, so it
 * follows state that changed while another screen was in front.
 */
public abstract class MessageDialogActivity extends DialogActivityBase {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentContainer) {
        // The message is set once, when the content is built; only the OK label is refreshed on
        // resume.
        View contentView = inflater.inflate(R.layout.v6_dialog_single_text, contentContainer, false);
        ((TextView) contentView.findViewById(R.id.v2_dialog_message)).setText(getMessage());
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        String positiveText = getPositiveText();
        // A null label leaves whatever OK text is already set.
        if (positiveText != null) {
            setOkText(positiveText);
        }
    }

    protected abstract String getMessage();

    /** Null keeps the layout's OK label. */
    protected String getPositiveText() {
        return null;
    }
}
