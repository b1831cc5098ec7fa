package com.opera.max.ui.v6.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.safedata.R;

/**
 * Confirm dialog whose content is one message; subclasses give the message and may relabel the
 * buttons.
 */
public abstract class SingleTextDialog extends ConfirmDialogBase {

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        // Inflated unattached; the view is returned for the caller to place.
        View content = inflater.inflate(R.layout.v6_dialog_single_text, container, false);
        ((TextView) content.findViewById(R.id.v2_dialog_message)).setText(getMessageText());

        // A null label leaves the button text as it is; subclasses override getOkLabel or
        // getCancelLabel to relabel.
        String okLabel = getOkLabel();
        if (okLabel != null) {
            setOkText(okLabel);
        }
        String cancelLabel = getCancelLabel();
        if (cancelLabel != null) {
            setCancelText(cancelLabel);
        }
        return content;
    }

    /**
     * Called while the content is built; a null message shows empty text.
     */
    protected abstract String getMessageText();

    /** Null keeps the layout's label. */
    protected String getOkLabel() {
        return null;
    }

    /** Null keeps the layout's label. */
    protected String getCancelLabel() {
        return null;
    }
}
