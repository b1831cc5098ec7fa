/*
 * Shows a one-message dialog explaining why traffic is encrypted, with a title and only an OK
 * button. show adds it under a fixed tag only when no fragment with that tag exists, so repeated
 * calls do not stack dialogs. The protectedWifi argument switches to the secured-Wi-Fi wording.
 */
package com.opera.max.ui.v2.boost;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.drarino.safedata.R;

public class WhyEncryptDialog extends SingleTextDialog {

    public static void show(FragmentActivity activity, boolean protectedWifi) {
        if (activity.getSupportFragmentManager().findFragmentByTag("WhyEncryptDialog") == null) {
            WhyEncryptDialog dialog = new WhyEncryptDialog();
            Bundle args = new Bundle();
            args.putBoolean("protectedWifi", protectedWifi);
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "WhyEncryptDialog");
        }

    }

    /**
     * String resource read by getMessageText; it holds the general message unless protectedWifi is
     * true in the arguments.
     */
    private int messageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // messageId is set before the superclass builds the view, since getMessageText reads it
        // during that build.
        messageId = R.string.v2_why_encrypt_message;

        if (getArguments() != null && getArguments().getBoolean("protectedWifi")) {
            messageId = R.string.v2_why_encrypt_message_secured_wifi;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        // Sets the title and hides the cancel button after the superclass builds the content
        // views.
        View view = super.createContent(inflater, container);
        setTitle(getString(R.string.v2_why_encrypt_title));
        hideCancelButton();
        return view;
    }

    @Override
    protected String getMessageText() {
        return getString(messageId);
    }

    @Override
    protected String getOkLabel() {
        return getString(R.string.v2_ok_got_it);
    }
}
