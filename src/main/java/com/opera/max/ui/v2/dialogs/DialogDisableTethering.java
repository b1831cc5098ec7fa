/*
 * Asks the user to turn off tethering. getPositiveText checks the tethering state, picks the
 * button label and sets needsSettings. onOK reads that flag to either open the tethering settings,
 * or stop all tethering and show the progress dialog if tethering is still active. After an
 * action, the dialog finishes at its next pause rather than at once.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.web.TetheringManager;
import com.drarino.safedata.R;

public class DialogDisableTethering extends MessageDialogActivity {
    private boolean actionTaken;
    private boolean needsSettings;

    public static void launch(Context context) {
        Intent dialogIntent = new Intent(context, DialogDisableTethering.class);
        context.startActivity(dialogIntent);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentContainer) {
        View contentView = super.createContentView(inflater, contentContainer);

        setDialogTitle(getString(R.string.v2_tethering));

        return contentView;
    }

    @Override
    protected String getMessage() {
        return getString(R.string.v2_disable_tethering_to_connect_opera_max);
    }

    @Override
    protected String getPositiveText() {
        TetheringManager tetheringManager = TetheringManager.getInstance(this);
        // onOK depends on this having run first, because it is the only place needsSettings is
        // set. For example, inactive tethering gives needsSettings true and the label go to
        // settings.
        needsSettings = !tetheringManager.isTetheringActive() ||
                !tetheringManager.canEnableCurrentTypes();

        return needsSettings ?
                getString(R.string.v2_go_to_settings) :
                getString(R.string.v2_disable);
    }

    @Override
    protected void onOK() {
        if (needsSettings) {
            TetheringManager.openTetheringSettings(this);
        } else {
            TetheringManager.getInstance(this).stopAll();
            DialogDisableTetheringProgress.launchIfActive(this);
        }

        // super.onOK is not called, so the dialog stays open until the settings screen or progress
        // dialog covers it.
        actionTaken = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a pause that follows an action finishes the dialog. The flag is cleared first so
        // the same action is not counted twice.
        if (actionTaken) {
            actionTaken = false;
            finish();
        }
    }
}
