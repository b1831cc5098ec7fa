/*
 * Runs the Wi-Fi connection flow in a single fragment container. The activity starts with a
 * WifiNetworkFragment. When that fragment reports a chosen network through onConnect, it is
 * replaced by a WifiConnectFragment that receives the network id, SSID, security capabilities and
 * password as arguments. The toolbar and background use the high-urgency colours.
 */
package com.opera.max.ui.v2.boost;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.UrgencyColors;
import com.opera.max.web.WifiController;
import com.drarino.safedata.R;

public class WifiConnectActivity extends BaseActivity implements WifiNetworkFragment.OnConnectListener {

    private Toolbar toolbar;
    private View layoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_wifi_connect);
        layoutView = findViewById(R.id.v2_activity_wifi_connect_layout);
        toolbar = (Toolbar) findViewById(R.id.v2_toolbar);

        // Adds the first fragment only on a fresh start; after recreation the fragment manager
        // restores it, and adding again would create a duplicate.
        if (savedInstanceState == null) {
            WifiNetworkFragment wifiNetworkFragment = new WifiNetworkFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.v2_wifi_fragments_container, wifiNetworkFragment)
                    .commit();
        }

        setupToolbar();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UiUtils.applyActionBarColors(this, getHeaderColor(), getAccentColor());
        layoutView.setBackgroundColor(getHeaderColor());

        getSupportActionBar().setTitle(R.string.v2_connecting_to_wifi);
    }

    protected int getHeaderColor() {
        return UrgencyColors.colorUrgencyHigh;
    }

    protected int getAccentColor() {
        return UrgencyColors.colorUrgencyDarkHigh;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.animateSlideBack(this);
    }

    @Override
    public void onConnect(WifiController.WifiNetwork network, String password) {

        WifiConnectFragment wifiConnectFragment = new WifiConnectFragment();

        Bundle args = new Bundle();
        // An unsaved network is passed as netId -1.
        args.putInt("netId", network.isSaved() ? network.configuration.networkId : -1);
        args.putString("SSID", network.ssid);
        // Reads the capabilities from the first scan result, so the network must carry at least
        // one.
        args.putString("capabilities", ((ScanResult) network.scanResults.get(0)).capabilities);
        args.putString("psw", password);

        wifiConnectFragment.setArguments(args);

        // The replace is not added to the back stack, so Back leaves the activity instead of
        // returning to the network list.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.v2_wifi_fragments_container, wifiConnectFragment);
        tx.commit();
    }
}
