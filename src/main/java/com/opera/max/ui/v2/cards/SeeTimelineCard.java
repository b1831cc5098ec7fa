/*
 * Shows a compact card, built on CardBase's image, title, message and buttons, that sends the user
 * to the saving detail screen. init() first calls super.init() so those views exist, then fills
 * them with the Mobile timeline text, hides the secondary button and records a view and display
 * event. Until setDataMode() runs, the primary button only finishes the hosting activity.
 * setDataMode(), which the descriptor's bindView always calls with Mobile whatever the meter type,
 * updates the message and background and rebinds the button to open the detail screen.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.util.StatisticsTracker;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.List;

public class SeeTimelineCard extends CardBase {
    public static String TAG = "SeeTimelineCard";
    public static CardSelector.Card cardDescriptor = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            // The score comes from CardSelector.cardColors under this TAG, indexed by the meter
            // type's ordinal.
            return CardSelector.cardColors.get(TAG)[meterType.ordinal()];
        }


        @Override
        public void bindView(View cardView, MeterType meterType) {
            ((SeeTimelineCard)cardView).setDataMode(TimelineDataMode.Mobile);
        }

        @Override
        public List<CardSelector.CardType> getItems() {
            return Arrays.asList(CardSelector.CardType.SeeTimelineBig);
        }

        @Override
        public String getKey() {
            return TAG;
        }
    };

    @Keep
    public SeeTimelineCard(Context context) {
        super(context);
    }

    public SeeTimelineCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeeTimelineCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeeTimelineCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        // Must run first: the image, title, message and button fields used below are only
        // populated by the base init.
        super.init();
        imageView.setImageResource(R.drawable.ic_timeline_40x72);
        imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        titleView.setText(R.string.v2_see_timeline_card_title);
        messageView.setText(R.string.v2_see_timeline_card_mobile_message);
        primaryButton.setText(R.string.v2_see_details);
        secondaryButton.setVisibility(GONE);

        // This first listener closes the hosting activity; bindDetailsButton() later replaces it,
        // so which action a tap performs depends on whether setDataMode() has been called.
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.getActivity(SeeTimelineCard.this.getContext()).finish();
            }
        });

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.SEE_TIMELINE_CARD);

        DrarinoStatsReporter.getInstance().recordEvent(
                new CardEvent(CardEvent.CardType.SEE_TIMELINE, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_SEE_TIMELINE_DISPLAYED);
    }

    /**
     * Each step keys off the same test: only Mobile gets the mobile text and blue background, and
     * any other value gets the Wi-Fi text and teal background.
     */
    public void setDataMode(TimelineDataMode dataMode) {
        updateMessage(dataMode);
        updateBackground(dataMode);
        bindDetailsButton(dataMode);
    }

    /**
     * Null or any non-Mobile mode takes the Wi-Fi message.
     */
    private void updateMessage(TimelineDataMode dataMode) {
        if (dataMode == TimelineDataMode.Mobile) {
            messageView.setText(R.string.v2_see_timeline_card_mobile_message);
        } else {
            messageView.setText(R.string.v2_see_timeline_card_wifi_message);
        }
    }

    private void updateBackground(TimelineDataMode dataMode) {
        if (dataMode == TimelineDataMode.Mobile) {
            imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        } else {
            imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
        }
    }

    private void bindDetailsButton(TimelineDataMode dataMode) {
        // Replaces the finish-activity listener set in init(); the tap opens the detail screen
        // first and then records the click.
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SavingDetailActivity.start(SeeTimelineCard.this.getContext(), 0);

                DrarinoStatsReporter.getInstance().recordEvent(
                        new CardEvent(CardEvent.CardType.SEE_TIMELINE, CardEvent.CardAction.POSITIVE_CLICK));
                StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_SEE_TIMELINE_SEE_DETAILS_CLICKED);
            }
        });
    }
}
