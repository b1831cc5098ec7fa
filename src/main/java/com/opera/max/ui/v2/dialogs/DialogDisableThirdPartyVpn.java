/*
 * Shows a message dialog with a third-party VPN title and message. onCreate sets the title once
 * the base class has built the views.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drarino.safedata.R;

public class DialogDisableThirdPartyVpn extends MessageDialogActivity {
    public static void launch(Context context) {
        context.startActivity(new Intent(context, DialogDisableThirdPartyVpn.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDialogTitle(getString(R.string.v2_third_party_vpn_title));
    }

    @Override
    protected String getMessage() {
        return getString(R.string.v2_third_party_vpn_message);
    }
}
