package com.opera.max.ui.v2.boost;

import android.os.Bundle;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.drarino.safedata.R;

public class WhyEncryptDialog extends SingleTextDialog {

    /**
     * The tag lookup keeps a second dialog from being shown while one is already attached.
     */
    public static void show(l activity, boolean protectedWifi) {
        if (activity.f().a("WhyEncryptDialog") == null) {
            WhyEncryptDialog dialog = new WhyEncryptDialog();
            Bundle args = new Bundle();
            args.putBoolean("protectedWifi", protectedWifi);
            dialog.g(args);
            dialog.a(activity.f(), "WhyEncryptDialog");
        }

    }

    private int messageId;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // messageId is set before the superclass builds the view, since updateTitle reads it
        // during that build.
        messageId = R.string.v2_why_encrypt_message;

        if (j() != null && j().getBoolean("protectedWifi")) {
            messageId = R.string.v2_why_encrypt_message_secured_wifi;
        }

        return super.a(inflater, container, savedInstanceState);
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View view = super.createContent(inflater, container);
        setTitle(b(R.string.v2_why_encrypt_title));
        hideCancelButton();
        return view;
    }

    @Override
    protected String updateTitle() {
        // The dialog body uses the message chosen in the view builder, while the title is set in
        // createContent.
        return b(messageId);
    }

    @Override
    protected String getOkLabel() {
        return b(R.string.v2_ok_got_it);
    }
}
