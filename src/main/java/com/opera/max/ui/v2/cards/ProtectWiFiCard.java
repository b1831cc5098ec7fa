/*
 * Card urging the user to protect data on the current Wi-Fi network. Its score depends only on the
 * state of the Wi-Fi protect meter. Its one button opens the protect-Wi-Fi screen built by
 * AppIntents and records the click.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.AppIntents;
import com.drarino.safedata.R;

public class ProtectWiFiCard extends CardBase {
    public static String TAG = "ProtectWiFiCard";

    public static CardSelector.Card CARD_DEFINITION = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            return TAG;
        }

        @Override
        public float getScore(Context context, MeterType meter) {
            // Only the two unprotected states get a weight, from separate cardColors keys: TAG
            // plus "p" for public networks and TAG plus "s" for secure ones, each indexed by the
            // meter's ordinal. Every other state falls through to 0.
            switch (MeterManager.getInstance().getWifiProtectMeter().getState()) {
                case PUBLIC_UNPROTECTED:
                    return ((float[]) CardSelector.cardColors.get(TAG + "p"))[meter.ordinal()];
                case SECURE_UNPROTECTED:
                    return ((float[]) CardSelector.cardColors.get(TAG + "s"))[meter.ordinal()];
            }
            return 0;
        }
    };

    @Keep
    public ProtectWiFiCard(Context context) {
        super(context);
    }

    public ProtectWiFiCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProtectWiFiCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProtectWiFiCard(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
    }

    @Override
    protected void init() {
        // Called before using imageView, titleView, messageView and the buttons, which all come
        // from CardBase.
        super.init();

        imageView.setImageResource(R.drawable.ic_protect_wifi_48);
        imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
        titleView.setText(R.string.v2_protect_wifi_card_title);
        messageView.setText(R.string.v2_protect_wifi_card_message);
        primaryButton.setText(R.string.v2_protect_data);
        // Only the primary action is offered.
        secondaryButton.setVisibility(GONE);

        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is built from the clicked view's context, and both stats events are
                // recorded after the activity is requested.
                UiUtils.startActivityBack(view.getContext(), AppIntents.buildProtectWifiIntent(view.getContext()));
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.WIFI_PROTECT, CardEvent.CardAction.POSITIVE_CLICK));
                StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_PROTECT_WIFI_PROTECT_DATA_CLICKED);
            }
        });

        // Display is logged to three trackers when the card is initialized, not each time it
        // becomes visible.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.PROTECT_WIFI_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.WIFI_PROTECT, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_PROTECT_WIFI_DISPLAYED);
    }
}
