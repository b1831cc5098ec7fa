/*
 * Builds the broadcast Intent that describes a mobile-savings quick-settings tile: its label, its
 * icon resource id and the package that owns the icon. The constructor chooses the icons once. It
 * uses the OEM branding drawables when both exist and the app's own drawables otherwise. Labels
 * come from branding strings, with app string resources as fallback, and refresh can reload them.
 * buildIntent then picks the on or off variant on each call.
 */
package com.opera.max.global.sdk.quicksettings;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.opera.max.web.PreinstallHandler;
import com.drarino.safedata.R;

public class QuickSettingsItem {
    private final Context context;
    private final String action;

    private String labelOn;
    private String labelOff;

    private final int iconOnId;
    private final int iconOffId;
    private final String iconPackage;

    public QuickSettingsItem(Context context, String action) {
        this.context = context;
        this.action = action;

        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(context);
        PreinstallHandler.OemBranding branding = preinstallHandler.getOemBranding();
        Integer preInstallIconOnId = branding.getDrawableResource("v2_icon_quick_settings_on");
        Integer preInstallIconOffId = branding.getDrawableResource("v2_icon_quick_settings_off");

        // Both branding icons must resolve. If either one is missing, both fall back to the app's
        // set, so the on and off icons always come from the same package.
        if (preInstallIconOnId == null || preInstallIconOffId == null) {
            iconPackage = context.getPackageName();
            iconOnId = R.drawable.v2_sort_savings_white_24;
            iconOffId = R.drawable.v2_qs_savings_off;
        } else {
            // The ids are resources inside the preinstall package, so iconPackage has to travel
            // with them for the ids to be resolvable.
            iconPackage = PreinstallHandler.getPreinstallPackageName();
            iconOnId = preInstallIconOnId;
            iconOffId = preInstallIconOffId;
        }

        loadLabels(branding);
    }

    /**
     * Only the labels are reloaded; the icons chosen in the constructor stay fixed.
     */
    public void refresh() {
        loadLabels(PreinstallHandler.getInstance(context).getOemBranding());
    }

    private void loadLabels(PreinstallHandler.OemBranding branding) {
        labelOn = branding.getStringOrResource(
                context,
                "oem_branding_qs_mobile_savings_on",
                R.string.v2_savings_are_on);

        labelOff = branding.getStringOrResource(
                context,
                "oem_branding_qs_mobile_savings_off",
                R.string.v2_savings_are_off);
    }

    /**
     * isOn selects a matching label and icon, e.g. false sends labelOff with iconOffId. The extra
     * keys form the contract with whatever receives this action.
     */
    public Intent buildIntent(boolean isOn, PendingIntent onClickIntent, PendingIntent onLongClickIntent) {
        Intent intent = new Intent(action);
        intent.putExtra("visible", true);
        intent.putExtra("label", isOn ? labelOn : labelOff);
        intent.putExtra("iconId", isOn ? iconOnId : iconOffId);
        intent.putExtra("iconPackage", iconPackage);
        intent.putExtra("onClick", onClickIntent);
        intent.putExtra("onLongClick", onLongClickIntent);
        return intent;
    }
}
