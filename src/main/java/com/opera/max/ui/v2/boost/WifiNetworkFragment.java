package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.ui.v2.boost.components.WifiListViewItem;
import com.opera.max.ui.v2.boost.components.WifiScanController;
import com.opera.max.web.WifiController;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Scans for Wi-Fi networks and lists them grouped as saved, open and protected. A tap opens
 * WifiConnectDialog: connect hands the network to the host (asking first for the password of a
 * protected network that is not saved), forget removes the saved network.
 */
public class WifiNetworkFragment extends Fragment {

    /** Implemented by the host activity, which runs the connection. */
    public interface OnConnectListener {
        void onConnect(WifiController.WifiNetwork network, String password);
    }

    private static final int REQUEST_NETWORK_ACTION = 1;
    private static final int RESULT_CONNECT = 1;
    private static final int RESULT_FORGET = 2;
    private static final String STATE_SELECTED_SSID = "selectedSsid";

    private WifiController wifiController;
    private WifiScanController scanController;
    private TextView statusView;
    private final NetworkAdapter adapter = new NetworkAdapter();
    private String selectedSsid;

    private final WifiScanController.ScanStateListener scanStateListener = new WifiScanController.ScanStateListener() {
        @Override
        public void onStateChanged(WifiScanController.ScanState newState) {
            showScanState(newState);
        }
    };

    /** Results can also arrive from scans the system runs, and forgetting reports a timeout. */
    private final WifiController.WifiListener wifiListener = new WifiController.WifiListener() {
        @Override
        public void onScanResultsUpdated() {
            reloadNetworks();
        }

        @Override
        public void onScanTimeout() {
            reloadNetworks();
        }

        @Override
        public void onScanStarted() { }

        @Override
        public void onScanFinished() { }

        @Override
        public void onScanFailed() { }

        @Override
        public void onWifiEnabledChanged(boolean wifiEnabled) { }

        @Override
        public void onConnecting() { }

        @Override
        public void onConnectionStateChanged(WifiController.ConnectionState connectionState) { }

        @Override
        public void onUnexpectedNetwork() { }

        @Override
        public void onDisconnected() { }

        @Override
        public void onWifiStateChanged(boolean enabled) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedSsid = savedInstanceState.getString(STATE_SELECTED_SSID);
        }
        wifiController = WifiController.getInstance(getActivity());
        scanController = new WifiScanController(getActivity(), wifiController, scanStateListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_wifi_network, container, false);
        statusView = (TextView) view.findViewById(R.id.v2_wifi_scan_status);
        ListView list = (ListView) view.findViewById(R.id.v2_wifi_list);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        wifiController.addListener(wifiListener);
        reloadNetworks();
        scanController.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        wifiController.removeListener(wifiListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SELECTED_SSID, selectedSsid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_NETWORK_ACTION || selectedSsid == null) {
            return;
        }
        if (resultCode == RESULT_FORGET) {
            wifiController.forgetNetwork(selectedSsid);
        } else if (resultCode == RESULT_CONNECT) {
            WifiController.WifiNetwork network = adapter.findNetwork(selectedSsid);
            if (network == null) {
                reloadNetworks();
                network = adapter.findNetwork(selectedSsid);
            }
            if (network != null) {
                if (network.isSaved() || network.isOpen()) {
                    connect(network, null);
                } else {
                    askPassword(network);
                }
            }
        }
    }

    private void showScanState(WifiScanController.ScanState state) {
        switch (state) {
            case Done:
                statusView.setVisibility(View.GONE);
                reloadNetworks();
                break;
            case Error:
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.v2_wifi_scan_failed);
                break;
            default:
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.v2_wifi_scanning);
                break;
        }
    }

    private void reloadNetworks() {
        adapter.setGroups(wifiController.getScanGroups());
    }

    private void onNetworkSelected(WifiController.WifiNetwork network) {
        selectedSsid = network.ssid;
        WifiConnectDialog.show(getActivity(), this, REQUEST_NETWORK_ACTION, network.ssid,
                network.getSecurityType(), network.getLevel(), formatFrequency(network));
    }

    /** For example 2437 MHz reads "2.4 GHz". */
    private static String formatFrequency(WifiController.WifiNetwork network) {
        int frequency = network.scanResults.isEmpty() ? 0 : network.scanResults.get(0).frequency;
        return frequency > 0 ? String.format(Locale.US, "%.1f GHz", frequency / 1000f) : null;
    }

    private void askPassword(final WifiController.WifiNetwork network) {
        Context context = getActivity();
        final EditText passwordView = new EditText(context);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setHint(R.string.v2_wifi_password);
        new AlertDialog.Builder(context)
                .setTitle(network.ssid)
                .setView(passwordView)
                .setNegativeButton(R.string.v2_cancel, null)
                .setPositiveButton(R.string.v2_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connect(network, passwordView.getText().toString());
                    }
                })
                .show();
    }

    private void connect(WifiController.WifiNetwork network, String password) {
        if (getActivity() instanceof OnConnectListener) {
            ((OnConnectListener) getActivity()).onConnect(network, password);
        }
    }

    /** Rows of the security groups in order, each group led by a header row with its name. */
    private class NetworkAdapter extends BaseAdapter {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_NETWORK = 1;

        private final List<Object> rows = new ArrayList<Object>();

        void setGroups(WifiController.ScanResultGroups groups) {
            rows.clear();
            for (int i = 0; i < groups.size(); i++) {
                WifiController.ScanResultGroups.SecurityGroup group = groups.get(i);
                if (group.size() > 0) {
                    rows.add(group.getSecurity());
                    for (int j = 0; j < group.size(); j++) {
                        rows.add(group.get(j));
                    }
                }
            }
            notifyDataSetChanged();
        }

        WifiController.WifiNetwork findNetwork(String ssid) {
            for (Object row : rows) {
                if (row instanceof WifiController.WifiNetwork
                        && ((WifiController.WifiNetwork) row).ssid.equals(ssid)) {
                    return (WifiController.WifiNetwork) row;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof WifiController.WifiNetwork ? TYPE_NETWORK : TYPE_HEADER;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == TYPE_NETWORK;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            Object row = rows.get(position);
            if (row instanceof WifiController.WifiNetwork) {
                WifiListViewItem item = convertView != null ? (WifiListViewItem) convertView
                        : (WifiListViewItem) inflater.inflate(R.layout.v2_wifi_list_item, parent, false);
                item.update((WifiController.WifiNetwork) row);
                item.setOnClickListener(new WifiListViewItem.OnWifiSelectedListener() {
                    @Override
                    public void onWifiSelected(WifiController.WifiNetwork network) {
                        onNetworkSelected(network);
                    }
                });
                return item;
            }
            TextView header = convertView != null ? (TextView) convertView
                    : (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            header.setText(groupLabel((WifiController.SecurityType) row));
            return header;
        }

        /** The same labels WifiConnectDialog shows for a network's type. */
        private int groupLabel(WifiController.SecurityType type) {
            switch (type) {
                case Saved:
                    return R.string.v2_wifi_connect_dialog_wifi_type_saved;
                case Public:
                    return R.string.v2_wifi_connect_wifi_type_open;
                default:
                    return R.string.v2_wifi_connect_wifi_type_protected;
            }
        }
    }
}
