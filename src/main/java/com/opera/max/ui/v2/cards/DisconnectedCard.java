/*
 * Compact info card for the disconnected state, with a Hide button on the start side and a Connect
 * button on the end side. Each constructed instance records a DISPLAY event. The two listener
 * setters wrap the caller's listener so that a NEGATIVE_CLICK or POSITIVE_CLICK event is recorded
 * before it runs.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.drarino.safedata.R;

public class DisconnectedCard extends InfoCard {

    @SuppressLint("NewApi")
    public DisconnectedCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DisconnectedCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DisconnectedCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisconnectedCard(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        imageView.setImageResource(R.drawable.v2_cloud_disconnected_48);
        startButton.setText(R.string.v2_hide);
        endButton.setText(R.string.v2_connect);

        // Record the event.
        CardEvent cardEvent = new CardEvent(CardEvent.CardType.DISCONNECTED, CardEvent.CardAction.DISPLAY);
        DrarinoStatsReporter.getInstance().recordEvent(cardEvent);
    }

    /**
     * Replaces any earlier Hide listener; NEGATIVE_CLICK is recorded before the caller's listener
     * runs, and a null listener fails only when the button is clicked.
     */
    public void setOnHideClickListener(final OnClickListener listener) {
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CardEvent cardEvent = new CardEvent(CardEvent.CardType.DISCONNECTED, CardEvent.CardAction.NEGATIVE_CLICK);
                DrarinoStatsReporter.getInstance().recordEvent(cardEvent);
                listener.onClick(v);
            }
        });
    }

    /**
     * Same wrapping for the Connect button, recording POSITIVE_CLICK first.
     */
    public void setOnConnectClickListener(final OnClickListener listener) {
        endButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CardEvent cardEvent = new CardEvent(CardEvent.CardType.DISCONNECTED, CardEvent.CardAction.POSITIVE_CLICK);
                DrarinoStatsReporter.getInstance().recordEvent(cardEvent);
                listener.onClick(v);
            }
        });
    }

    /**
     * Leaves the Hide button in place; GONE also frees the button's space in the row.
     */
    public void hideConnectButton() {
        endButton.setVisibility(GONE);
    }

    /**
     * Mobile gives blue and every other mode gives teal; init sets no image background here, so
     * none is applied until this is called.
     */
    public void updatePrimaryColor(TimelineDataMode mode) {
        if (mode == TimelineDataMode.Mobile) {
            imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        } else {
            imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
        }
    }
}
