/*
 * A list row that shows one Wi-Fi network's SSID and hands that network to a selection callback
 * when the row is tapped. onFinishInflate caches the name view, update binds a network to the row,
 * and setOnClickListener stores the callback and installs the row's own click handler. update
 * relies on the name view, so it must be called after inflation.
 */
package com.opera.max.ui.v2.boost.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.web.WifiController;
import com.drarino.safedata.R;

public class WifiListViewItem extends LinearLayout {

    public interface OnWifiSelectedListener {
        void onWifiSelected(WifiController.WifiNetwork network);
    }

    private TextView nameView;
    private WifiController.WifiNetwork network;
    private OnWifiSelectedListener selectedListener;
    /**
     * Shared click handler that forwards the currently bound network. A tap before update passes
     * null, and a tap with no callback set does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedListener != null) {
                selectedListener.onWifiSelected(network);
            }
        }
    };

    public WifiListViewItem(Context context) {
        super(context);
    }

    public WifiListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiListViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = (TextView) findViewById(R.id.v2_wifi_name);
    }

    public void update(WifiController.WifiNetwork network) {
        this.network = network;
        this.nameView.setText(network.ssid);
    }

    /**
     * This overload takes the selection interface rather than a View.OnClickListener. It registers
     * the internal handler with the view, so the selection callback receives the network instead
     * of the clicked view.
     */
    public void setOnClickListener(OnWifiSelectedListener listener) {
        selectedListener = listener;
        super.setOnClickListener(clickListener);
    }
}
