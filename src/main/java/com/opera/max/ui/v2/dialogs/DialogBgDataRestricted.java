/*
 * Warns that background data is restricted. showIfNeeded does nothing while the user is
 * disconnected. Otherwise it opens the dialog, or only shows a toast when the user has muted the
 * dialog with its checkbox. launch records whether the system Settings app is in the foreground.
 * onCreate combines that with whether a data usage intent exists to either turn the cancel button
 * into a settings shortcut or show OK alone. Ticking the checkbox stores the mute flag right away.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.NetworkStateMonitor;
import com.drarino.safedata.R;

public class DialogBgDataRestricted extends DialogActivityBase {
    private CheckBox restrictCheckBox;

    public static void showIfNeeded(Context context) {
        if (!AppSettings.isDisconnectedByUser(context)) {
            if (!Settings2.getInstance(context).muteBgDataDialog.get()) {
                launch(context);
            } else {
                showToast(context);
            }
        }
    }

    public static void launch(Context context) {
        Intent dialogIntent = new Intent(context, DialogBgDataRestricted.class);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service or receiver, start
        // the dialog.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The extra tells the dialog not to offer a trip to Settings when Settings is already on
        // screen.
        if (ForegroundAppMonitor.isForegroundPackage(context, "com.android.settings")) {
            dialogIntent.putExtra("android.settings.visible", true);
        }

        // Any failure to start is swallowed, so the warning is simply not shown.
        try {
            context.startActivity(dialogIntent);
        } catch (Throwable t) {
        }
    }

    public static void showToast(Context context) {
        UiUtils.showToast(context, context.getString(R.string.v2_bd_toast_message),
                3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean settings_shown = false;

        if (getIntent() != null) {
            settings_shown = getIntent().getBooleanExtra("android.settings.visible", false);
        }

        Intent dataUsageIntent = NetworkStateMonitor.createDataUsageIntent(this);
        // For example, with Settings not in front and a data usage intent available, cancel is
        // relabelled to go to settings. With Settings in front, or with no intent, only OK is
        // shown.
        boolean go_to_settings = !settings_shown && dataUsageIntent != null;

        if (go_to_settings) {
            setCancelText(getString(R.string.v2_go_to_settings));
        } else {
            showOkButtonOnly();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentContainer) {
        View contentView = inflater.inflate(R.layout.v6_dialog_bgdata_restricted, contentContainer,
                false);

        setDialogTitle(getString(R.string.v2_bd_restricted));

        restrictCheckBox = (CheckBox) contentView.findViewById(R.id.v2_dialog_checkbox);
        // The checkbox starts from the stored mute flag, and each toggle is saved at once,
        // whichever button later closes the dialog.
        restrictCheckBox.setChecked(Settings2.getInstance(this).muteBgDataDialog.get());
        restrictCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings2.getInstance(buttonView.getContext()).muteBgDataDialog.set(isChecked);
            }
        });

        return contentView;
    }

    @Override
    protected void onCancel() {
        // The cancel button is visible only in the go-to-settings case, where the data usage
        // intent was non-null. The intent is built again here, and settings opens before the
        // dialog finishes.
        startActivity(NetworkStateMonitor.createDataUsageIntent(this));
        super.onCancel();
    }

    @Override
    public void finish() {
        super.finish();
        // This runs on every finish, including those caused by either button.
        UiUtils.disableTransition(this);
    }
}
