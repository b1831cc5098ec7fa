/*
 * Card asking the user to connect while connections are blocked, built on the shared card layout
 * with only the primary button visible. Its static getScore lets a selector rank it, and
 * updatePrimaryColor recolors the image background by data mode.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.ConnectionBlocker;
import com.drarino.safedata.R;

public class ConnectVpnCard extends CardBase {

    public static String TAG = "ConnectVpnCard";

    /**
     * Returns 1.0 when ConnectionBlocker reports blocked and 0.0 otherwise, so the card scores
     * only while blocking is on.
     */
    public static float getScore(Context context) {
        return !ConnectionBlocker.getInstance(context).isBlocked() ? 0.0f : 1.0f;
    }

    public ConnectVpnCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ConnectVpnCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ConnectVpnCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Keep
    public ConnectVpnCard(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.v2_cloud_disconnected_48);
        imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        titleView.setText(R.string.v2_connect_vpn_card_title);
        messageView.setText(R.string.v2_timeline_widget_disconnected_message);
        primaryButton.setText(R.string.v2_connect);
        secondaryButton.setVisibility(GONE);
    }

    /**
     * Mobile selects the blue background that init already set; any other mode, including null,
     * selects teal.
     */
    public void updatePrimaryColor(TimelineDataMode mode) {
        if (mode == TimelineDataMode.Mobile) {
            imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        } else {
            imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
        }
    }

}
