/*
 * Shows a device blocked message in a dialog fragment on top of an otherwise empty host activity.
 * onCreate adds the fragment only when none with its tag exists, so a recreated activity that
 * restored the fragment does not get a second one. The fragment uses the app name as its title,
 * asks to hide its cancel button, supplies the message text and finishes the host activity when it
 * is destroyed. As a result, closing the dialog also closes the activity.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.drarino.safedata.R;

public class DialogDeviceBlockedActivity extends BaseActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, DialogDeviceBlockedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportFragmentManager().findFragmentByTag(DeviceBlockedDialog.DEVICE_BLOCKED_DIALOG_FRAGMENT) == null) {
            DeviceBlockedDialog dialogFragment = new DeviceBlockedDialog();
            dialogFragment.show(getSupportFragmentManager(), DeviceBlockedDialog.DEVICE_BLOCKED_DIALOG_FRAGMENT);
        }
    }

    public static class DeviceBlockedDialog extends SingleTextDialog {

        /**
         * Tag used both to look up an existing fragment and to show a new one, so the two must
         * stay the same string.
         */
        protected static final String DEVICE_BLOCKED_DIALOG_FRAGMENT = "DeviceBlockedDialogFragment";

        @Override
        protected View createContent(LayoutInflater inflater, ViewGroup container) {
            View view = super.createContent(inflater, container);

            setTitle(getString(R.string.v2_app_name));
            hideCancelButton();

            return view;
        }

        @Override
        protected String getMessageText() {
            return getString(R.string.v2_device_blocked_message_samsung_africa);
        }

        @Override
        public boolean isCanceledOnTouchOutside() {
            return false;
        }

        @Override
        public boolean isNonDismissable() {
            return false;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getActivity().finish();
        }

    }

}
