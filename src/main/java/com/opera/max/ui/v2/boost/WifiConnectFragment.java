package com.opera.max.ui.v2.boost;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.web.WifiController;
import com.drarino.safedata.R;

/**
 * Connects to the network named in its arguments (SSID; netId -1 for one not saved yet, which is
 * added with its capabilities and psw) and shows how the attempt ends; done closes the screen.
 */
public class WifiConnectFragment extends Fragment {
    /**
     * Saved-state key; restoring it keeps a recreated fragment from connecting again.
     */
    private static final String STATE_REQUESTED = "requested";

    private WifiController wifiController;
    private TextView statusView;
    private View progressView;
    private boolean requested;

    /**
     * Registered only between onResume and onPause, so state changes while paused are not shown.
     */
    private final WifiController.WifiListener connectionListener = new WifiController.WifiListener() {
        @Override
        public void onConnecting() {
            showStatus(R.string.v2_connecting_to_wifi, true);
        }

        /** Joining any other network than the one asked for counts as a failure. */
        @Override
        public void onConnectionStateChanged(WifiController.ConnectionState connectionState) {
            // Every state other than Connected ends the progress display with the failure text.
            if (connectionState == WifiController.ConnectionState.Connected) {
                showStatus(R.string.v2_wifi_connected, false);
            } else {
                showStatus(R.string.v2_wifi_connect_failed, false);
            }
        }

        @Override
        public void onScanResultsUpdated() { }

        @Override
        public void onScanStarted() { }

        @Override
        public void onScanFinished() { }

        @Override
        public void onScanFailed() { }

        @Override
        public void onWifiEnabledChanged(boolean wifiEnabled) { }

        @Override
        public void onUnexpectedNetwork() { }

        @Override
        public void onDisconnected() { }

        @Override
        public void onScanTimeout() { }

        @Override
        public void onWifiStateChanged(boolean enabled) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiController = WifiController.getInstance(getActivity());
        // A recreated fragment does not start a second attempt.
        requested = savedInstanceState != null && savedInstanceState.getBoolean(STATE_REQUESTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_wifi_connect, container, false);
        ((TextView) view.findViewById(R.id.v2_wifi_connect_ssid)).setText(getArguments().getString("SSID"));
        statusView = (TextView) view.findViewById(R.id.v2_wifi_connect_status);
        progressView = view.findViewById(R.id.v2_wifi_connect_progress);
        view.findViewById(R.id.v2_wifi_connect_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added before the attempt starts, so early callbacks are not missed.
        wifiController.addListener(connectionListener);
        if (!requested) {
            // Set before connecting, so an attempt that fails to start is not retried on the next
            // resume.
            requested = true;
            connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wifiController.removeListener(connectionListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_REQUESTED, requested);
    }

    private void connect() {
        Bundle args = getArguments();
        String ssid = args.getString("SSID");
        // A missing netId or -1 means the network is not saved: it is added with its capabilities
        // and password. Any other value connects to the saved network by SSID.
        boolean started = args.getInt("netId", -1) != -1
                ? wifiController.connectToSavedNetwork(ssid)
                : wifiController.addNetwork(ssid, args.getString("capabilities"), args.getString("psw"));
        // A start that fails shows the failure at once instead of waiting for a callback.
        if (started) {
            showStatus(R.string.v2_connecting_to_wifi, true);
        } else {
            showStatus(R.string.v2_wifi_connect_failed, false);
        }
    }

    private void showStatus(int textId, boolean inProgress) {
        statusView.setText(textId);
        progressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }
}
