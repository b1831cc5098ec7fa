/*
 * Card pointing the user to settings when direct mode is on or any media quality setting differs
 * from 3 for the meter's network. A static selector entry scores the card through
 * hasNonDefaultSettings and binds the meter type into the view. The view re-checks the same
 * settings on each resume and asks its host to remove it once they no longer qualify. The primary
 * action opens the preferences screen, and construction records display statistics.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.drarino.safedata.R;

public class IncreaseSavingsCard extends CardBase implements CardLifecycle {

    public static String TAG = "IncreaseSavingsCard";

    /**
     * Starts as the mobile meter and is replaced by bindView through setMeterId; onResume checks
     * the settings of this meter's network.
     */
    private MeterType meter = MeterType.MobileDataMeter;
    /**
     * Host given to onCreate; removal requests reach it only if it implements CardRemovalListener.
     */
    private Object callbackHost;

    public static CardSelector.Card meterCallback = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType type) {
            // Returns this meter's entry from the card's row in cardColors when the settings
            // qualify, else 0. Only the Mobile timeline type checks the mobile settings; any other
            // type checks the Wi-Fi ones.
            return hasNonDefaultSettings(context, type.getTimelineType() == TimelineDataMode.Mobile) ?
                    CardSelector.cardColors.get(TAG)[type.ordinal()] : 0f;
        }

        @Override
        public void bindView(View view, MeterType type) {
            IncreaseSavingsCard card = (IncreaseSavingsCard) view;
            card.setMeterId(type);
        }

        @Override
        public String getKey() {
            return TAG;
        }
    };

    /**
     * Checks stop at the first hit. Example: with mobile true, direct mode off, image quality 3
     * and video quality 2, it returns true at the video check without reading audio quality.
     */
    private static boolean hasNonDefaultSettings(Context context, boolean mobile) {
        Settings2 settings = Settings2.getInstance(context);
        if (mobile) {
            if (settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)) {
                return true;
            }
            if (settings.getIntSetting(Settings2.IntSetting.IMAGE_QUALITY_ON_MOBILE) != 3) {
                return true;
            }
            if (settings.getIntSetting(Settings2.IntSetting.VIDEO_QUALITY_ON_MOBILE) != 3) {
                return true;
            }
            if (settings.getIntSetting(Settings2.IntSetting.AUDIO_QUALITY_ON_MOBILE) != 3) {
                return true;
            }
        } else {
            if (settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI)) {
                return true;
            }
            if (settings.getIntSetting(Settings2.IntSetting.IMAGE_QUALITY_ON_WIFI) != 3) {
                return true;
            }
            if (settings.getIntSetting(Settings2.IntSetting.VIDEO_QUALITY_ON_WIFI) != 3) {
                return true;
            }
            if (settings.getIntSetting(Settings2.IntSetting.AUDIO_QUALITY_ON_WIFI) != 3) {
                return true;
            }
        }
        // Reached only when direct mode is off and all three quality values equal 3.
        return false;
    }

    public IncreaseSavingsCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IncreaseSavingsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IncreaseSavingsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Keep
    public IncreaseSavingsCard(Context context) {
        super(context);
    }

    void setMeterId(MeterType meter) {
        this.meter = meter;
    }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.ic_leaf_38x40);
        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        titleView.setText(R.string.v2_increase_savings_card_title);
        messageView.setText(R.string.v2_increase_savings_card_message);
        primaryButton.setText(R.string.v2_label_settings);
        secondaryButton.setVisibility(GONE);

        // Opens preferences first, then records the POSITIVE_CLICK event and logs the click.
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferencesActivity.start(getContext());

                // Record the event.
                CardEvent cardEvent = new CardEvent(CardEvent.CardType.INCREASE_SAVINGS, CardEvent.CardAction.POSITIVE_CLICK);
                DrarinoStatsReporter.getInstance().recordEvent(cardEvent);

                StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_INCREASE_SAVINGS_SETTINGS_CLICKED);
            }
        });

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.INCREASE_SAVINGS_CARD);

        // Record the event.
        CardEvent cardEvent = new CardEvent(CardEvent.CardType.INCREASE_SAVINGS, CardEvent.CardAction.DISPLAY);
        DrarinoStatsReporter.getInstance().recordEvent(cardEvent);

        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_INCREASE_SAVINGS_DISPLAYED);
    }

    @Override
    public void onCreate(Object callbackHost) {
        this.callbackHost = callbackHost;
    }

    @Override
    public void onResume() {
        // When the settings no longer qualify at resume time, the card asks its host to remove it.
        if (!hasNonDefaultSettings(getContext(), meter.getTimelineType() == TimelineDataMode.Mobile)) {
            requestRemoval();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The request is posted to run later on the view's message queue rather than inside onResume;
     * a host that is null or not a CardRemovalListener gets no request.
     */
    private void requestRemoval() {
        if (callbackHost instanceof CardRemovalListener) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardRemovalListener) callbackHost).requestCardRemoval(IncreaseSavingsCard.this);
                }
            });
        }
    }

}
