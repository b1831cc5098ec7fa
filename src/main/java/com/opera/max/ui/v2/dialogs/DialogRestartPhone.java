/*
 * Hosts a restart phone dialog fragment on top of an otherwise empty activity, shown only when no
 * fragment with its tag exists yet. The fragment sets its title and message, labels its buttons OK
 * and help, and asks to hide the cancel button. Its onCancel opens a help page through
 * IntentUtils.viewUrl before the base cancel runs. Destroying the fragment finishes the host,
 * whose finish also calls UiUtils.disableTransition.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.opera.max.util.IntentUtils;
import com.drarino.safedata.R;

public class DialogRestartPhone extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogRestartPhone.class);
        // FLAG_ACTIVITY_NEW_TASK allows a non-activity context to start it. Start failures are
        // swallowed below.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag check prevents a second fragment when the activity is recreated with the first
        // one restored.
        if (getSupportFragmentManager().findFragmentByTag(RestartPhoneDialog.RESTART_PHONE_DIALOG_FRAGMENT) == null) {
            RestartPhoneDialog dialogFragment = new RestartPhoneDialog();
            dialogFragment.show(getSupportFragmentManager(), RestartPhoneDialog.RESTART_PHONE_DIALOG_FRAGMENT);
        }
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.disableTransition(this);
    }

    public static class RestartPhoneDialog extends SingleTextDialog {

        protected static final String RESTART_PHONE_DIALOG_FRAGMENT = "RestartPhoneDialogFragment";

        @Override
        protected View createContent(LayoutInflater inflater, ViewGroup container) {
            View view = super.createContent(inflater, container);

            setTitle(getString(R.string.v2_dialog_restart_phone_title));
            hideCancelButton();

            return view;
        }

        @Override
        public boolean isCanceledOnTouchOutside() {
            return false;
        }

        @Override
        protected String getMessageText() {
            return getString(R.string.v2_dialog_restart_phone_message);
        }

        @Override
        protected String getOkLabel() {
            return getString(R.string.v2_ok);
        }

        @Override
        protected String getCancelLabel() {
            return getString(R.string.v2_pref_help_header);
        }

        @Override
        protected void onCancel() {
            IntentUtils.viewUrl(getActivity(), "http://help.example/faq2.html", 0);
            // The base cancel runs only after the help page has been requested.
            super.onCancel();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Closing the dialog also ends the host activity.
            getActivity().finish();
        }

    }

}
