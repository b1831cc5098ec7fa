/*
 * Asks the user to enable background data. onCreate fetches the data usage settings intent and
 * shows OK alone when there is none. The button label and onOK both branch on that intent: with
 * it, OK opens settings and the dialog finishes at its next pause; without it, OK behaves as in
 * the base class and finishes.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.web.NetworkStateMonitor;
import com.drarino.safedata.R;

public class DialogEnableBgData extends MessageDialogActivity {
    private Intent settingsIntent;
    private boolean actionTaken;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, DialogEnableBgData.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null intent means there is no settings screen to send the user to.
        settingsIntent = NetworkStateMonitor.createDataUsageIntent(this);
        if (settingsIntent == null)
            showOkButtonOnly();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentContainer) {
        View contentView = super.createContentView(inflater, contentContainer);

        setDialogTitle(getString(R.string.v2_bd_restricted));

        return contentView;
    }

    @Override
    protected String getMessage() {
        return getString(R.string.v2_enable_bd_to_connect_opera_max);
    }

    @Override
    protected String getPositiveText() {
        return settingsIntent == null ? getString(R.string.v2_ok) :
                getString(R.string.v2_go_to_settings);
    }

    @Override
    protected void onOK() {
        if (settingsIntent != null) {
            startActivity(settingsIntent);
            // The dialog is not finished here. It finishes once the settings screen pauses it,
            // through onPause.
            actionTaken = true;
        } else {
            super.onOK();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Finishing on that pause means the user does not find the dialog again on return from
        // settings.
        if (actionTaken) {
            actionTaken = false;
            finish();
        }
    }
}
