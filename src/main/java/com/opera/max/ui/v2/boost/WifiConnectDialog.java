/*
 * Shows details of one Wi-Fi network and reports the choice to a target fragment through
 * onActivityResult. The result codes are 0 for cancel, 1 for connect and 2 for forget. show stores
 * the SSID, security type as an ordinal, raw signal value and frequency in arguments, and sets the
 * target fragment. onCreateDialog reads them back with defaults and builds an alert dialog around
 * a custom body. The forget action appears only for saved networks, and the frequency line is
 * hidden when none was given.
 */
package com.opera.max.ui.v2.boost;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.opera.max.web.WifiController;
import com.drarino.safedata.R;

public class WifiConnectDialog extends DialogFragment {

    public static void show(FragmentActivity activity,
                     Fragment targetFragment,
                     int requestCode,
                     String SSID,
                     WifiController.SecurityType type,
                     int signalLevel,
                     String frequency) {
        // Does nothing if a dialog with this tag is already attached, so repeated calls show only
        // one.
        if (activity.getSupportFragmentManager().findFragmentByTag("WifiConnectDialog") == null) {
            WifiConnectDialog dialog = new WifiConnectDialog();
            Bundle args = new Bundle();
            args.putString("SSID", SSID);
            // The type is stored as an ordinal, so decoding depends on SecurityType keeping the
            // same value order.
            args.putInt("type", type.ordinal());
            args.putInt("signalLevel", signalLevel);
            args.putString("frequency", frequency);

            dialog.setArguments(args);
            dialog.setTargetFragment(targetFragment, requestCode);
            dialog.show(activity.getSupportFragmentManager(), "WifiConnectDialog");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults used when there are no arguments: empty title, Protected type and signal value
        // 0.
        String SSID = "";
        WifiController.SecurityType type = WifiController.SecurityType.Protected;
        String frequency = null;
        int signalLevel = 0;

        Bundle args = getArguments();
        if (args != null) {
            SSID = args.getString("SSID", "");
            type = WifiController.SecurityType.values()[
                        args.getInt("type", WifiController.SecurityType.Protected.ordinal())];
            signalLevel = args.getInt("signalLevel");
            frequency = args.getString("frequency");
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                R.style.v2_theme_alert_dialog);
        builder.setIcon(R.drawable.v2_wifi_data_small);
        builder.setTitle(SSID);
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.v2_dialog_wifi_connect, null);
        TextView typeView = (TextView) view.findViewById(R.id.v2_wifi_type);
        typeView.setText(typeLabel(type));

        // Treats the stored value as an RSSI and maps it to a level from 0 to 99 for display.
        signalLevel = WifiManager.calculateSignalLevel(signalLevel, 100);

        TextView signalLevelView = (TextView) view.findViewById(R.id.v2_wifi_signal_level);
        signalLevelView.setText(getString(R.string.v2_wifi_connect_dialog_signal_strength, new Object[]{signalLevel}));

        TextView frequencyView = (TextView) view.findViewById(R.id.v2_wifi_frequency);
        if (frequency != null) {
            frequencyView.setText(frequency);
        } else {
            frequencyView.setVisibility(View.GONE);
        }

        TextView forgetView = (TextView) view.findViewById(R.id.v2_wifi_forget_network);
        // Forget is offered only for Saved networks and reports result code 2.
        if (type != WifiController.SecurityType.Saved) {
            forgetView.setVisibility(View.GONE);
        } else {
            forgetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 2, null);
                    dismiss();
                }
            });
        }

        builder.setView(view);


        // Cancel reports result code 0 and Connect reports 1, both to the target fragment, which
        // must be set.
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton(R.string.v2_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                dialogInterface.dismiss();
            }
        });


        return builder.create();
    }

    /**
     * Any type other than Public or Saved gets the protected label.
     */
    private int typeLabel(WifiController.SecurityType securityType) {
        int label = R.string.v2_wifi_connect_wifi_type_protected;
        switch(securityType) {
            case Public:
                label = R.string.v2_wifi_connect_wifi_type_open;
                break;
            case Saved:
                label = R.string.v2_wifi_connect_dialog_wifi_type_saved;
                break;
        }
        return label;
    }
}
