/*
 * Hosts a discovery prompt fragment on top of an otherwise empty activity. onCreate shows the
 * fragment only when none with its tag exists yet. The fragment's positive button is labelled
 * enable; pressing it starts the app's launcher intent and then applies the base OK behaviour.
 * Destroying the fragment finishes the host. The host's finish also calls
 * UiUtils.disableTransition.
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
import com.opera.max.web.AppIntents;
import com.drarino.safedata.R;

public class DialogPreinstallDiscovery extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogPreinstallDiscovery.class);
        // FLAG_ACTIVITY_NEW_TASK allows a non-activity context to start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Any failure to start is swallowed, so the prompt is just not shown.
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring after recreation keeps the old fragment, so a new one is created only on a
        // fresh start.
        if (getSupportFragmentManager().findFragmentByTag(PreinstallDiscoveryDialog.PREINSTALL_DISCOVERY_DIALOG_FRAGMENT) == null) {
            PreinstallDiscoveryDialog dialogFragment = new PreinstallDiscoveryDialog();
            dialogFragment.show(getSupportFragmentManager(), PreinstallDiscoveryDialog.PREINSTALL_DISCOVERY_DIALOG_FRAGMENT);
        }
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.disableTransition(this);
    }

    public static class PreinstallDiscoveryDialog extends SingleTextDialog {

        protected static final String PREINSTALL_DISCOVERY_DIALOG_FRAGMENT = "PreinstallDiscoveryDialogFragment";

        @Override
        protected View createContent(LayoutInflater inflater, ViewGroup container) {
            View view = super.createContent(inflater, container);

            setTitle(getString(R.string.v2_dialog_discover_opera_max_title));

            return view;
        }

        @Override
        protected String getMessageText() {
            return getString(R.string.v2_dialog_discover_opera_max_msg);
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
        protected String getOkLabel() {
            return getString(R.string.v2_enable);
        }

        @Override
        protected void onOK() {
            // The launcher intent is built from the application context but started through the
            // fragment.
            Context context = getActivity().getApplicationContext();
            startActivity(AppIntents.buildLauncherIntent(context, false));
            // super.onOK runs after the launcher intent has been started.
            super.onOK();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Ties the host activity's life to the dialog, so dismissing the prompt also closes
            // the activity.
            getActivity().finish();
        }

    }

}
