package com.opera.max.ui.v6.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarino.safedata.R;

/**
 * Tells the outcome of an update check (no update, timeout) with the message passed under
 * MESSAGE_KEY and a single OK button.
 */
public class UpdateDialog extends SingleTextDialog {
    public static final String MESSAGE_KEY = "message";

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        // The base builds the message and labels first; the title and the single button are set
        // after it.
        View content = super.createContent(inflater, container);
        setTitle(getString(R.string.v2_app_name));
        hideCancelButton();
        return content;
    }

    @Override
    protected String getMessageText() {
        Bundle args = getArguments();
        // Missing arguments give a null message, shown as empty text.
        return args != null ? args.getString(MESSAGE_KEY) : null;
    }
}
