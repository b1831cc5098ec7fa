/*
 * Shows an alert card about background data use, with an Ignore button and a Block button on top
 * of the InfoCard layout. Each button forwards its click to the registered OnCardActionListener;
 * clicks are dropped while no listener is set. updateAppearance colors the Block text and the
 * image background for a mobile or Wi-Fi timeline.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.ui.v2.cards.InfoCard;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.drarino.safedata.R;

public class BgUsageAlertCard extends InfoCard {

    public interface OnCardActionListener {
        void onBlock();
        void onIgnore();
    }

    private OnCardActionListener actionListener;

    @SuppressLint("NewApi")
    public BgUsageAlertCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BgUsageAlertCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BgUsageAlertCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BgUsageAlertCard(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        imageView.setImageResource(R.drawable.v2_background_usage_56);
        startButton.setText(R.string.v2_ignore);
        endButton.setText(R.string.v2_block);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onIgnore();
                }
            }
        });
        endButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onBlock();
                }
            }
        });
    }

    /**
     * Only one listener is kept; a new call replaces the old one, and passing null silences both
     * buttons.
     */
    public void setOnCardActionListener(OnCardActionListener listener) {
        actionListener = listener;
    }

    public void updateAppearance(TimelineDataMode timelineType) {
        // Only Mobile and Wifi change the colors; any other mode, such as Both, keeps whatever
        // appearance the card already has.
        if (timelineType == TimelineDataMode.Mobile) {
            endButton.setTextColor(getResources().getColor(R.color.v2_material_blue_primary));
            imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        } else if (timelineType == TimelineDataMode.Wifi) {
            endButton.setTextColor(getResources().getColor(R.color.v2_material_teal_primary));
            imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
        }
    }
}
