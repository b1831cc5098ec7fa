/*
 * Shows a full-width promo card that invites the user to open the usage timeline, styled for
 * either mobile or Wi-Fi data. Every constructor runs init(), which inflates the layout, caches
 * the image and message views, applies the Mobile look and records one view and one display event.
 * CardSelector drives the card through cardDescriptor: it scores the card from a per-meter-type
 * table and binds it by mapping the meter type to a timeline mode through updateMode(). Tapping
 * the overlay waits 250 ms, then records the click and opens the saving detail screen.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.util.StatisticsTracker;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.List;

public class SeeTimelineBigCard extends FrameLayout {
    public static String TAG = "SeeTimelineBigCard";
    public static CardSelector.Card cardDescriptor = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            // The score is the entry stored under this card's TAG in CardSelector.cardColors,
            // indexed by the meter type's ordinal, so that array needs a slot for every MeterType
            // ordinal.
            return CardSelector.cardColors.get(TAG)[meterType.ordinal()];
        }

        @Override
        public void bindView(View cardView, MeterType meterType) {
            ((SeeTimelineBigCard)cardView).updateMode(meterType.getTimelineType());
        }

        @Override
        public List<CardSelector.CardType> getItems() {
            return Arrays.asList(CardSelector.CardType.SeeTimeline);
        }

        @Override
        public String getKey() {
            return TAG;
        }
    };

    protected ImageView imageView;
    protected TextView messageView;

    @Keep
    public SeeTimelineBigCard(Context context) {
        super(context);
        init();
    }

    public SeeTimelineBigCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeeTimelineBigCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("NewApi")
    public SeeTimelineBigCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The order matters: the layout must be inflated before findViewById can return the children,
     * and both fields must be set before updateMode() touches them.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_see_timeline_big, this, true);
        imageView = (ImageView)findViewById(R.id.v2_card_see_timeline_big_image);
        messageView = (TextView)findViewById(R.id.v2_card_see_timeline_big_message);
        // Mobile is the default look until the descriptor's bindView switches it.
        updateMode(TimelineDataMode.Mobile);
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.SEE_TIMELINE_BIG_CARD);

        DrarinoStatsReporter.getInstance().recordEvent(
                new CardEvent(CardEvent.CardType.SEE_TIMELINE_BIG, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_SEE_TIMELINE_BIG_DISPLAYED);
    }

    /**
     * Only Mobile gets the blue mobile styling; any other value, null included, falls through to
     * the turquoise Wi-Fi text and image.
     */
    public void updateMode(final TimelineDataMode dataMode) {
        if (dataMode == TimelineDataMode.Mobile) {
            messageView.setText(R.string.v2_see_timeline_card_big_mobile_message);
            imageView.setBackgroundResource(R.drawable.v2_card_top_background_blue);
            imageView.setImageResource(R.drawable.v2_card_see_timeline_big_mobile);
        } else {
            messageView.setText(R.string.v2_see_timeline_card_big_wifi_message);
            imageView.setBackgroundResource(R.drawable.v2_card_top_background_turquoise);
            imageView.setImageResource(R.drawable.v2_card_see_timeline_big_wifi);
        }


        // A new listener is made on each updateMode() call and replaces the old one, so one tap
        // never fires two handlers.
        View overlay = findViewById(R.id.v2_card_see_timeline_big_overlay);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // handle the click after a short delay
                SeeTimelineBigCard.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Context context = v.getContext();

                        DrarinoStatsReporter.getInstance().recordEvent(
                                new CardEvent(CardEvent.CardType.SEE_TIMELINE_BIG, CardEvent.CardAction.POSITIVE_CLICK));
                        StatisticsTracker.logUiAction(context, StatisticsTracker.EventName.CARD_SEE_TIMELINE_BIG_CLICKED);

                        // Opens the detail screen from this card's own context, not from the
                        // tapped overlay's context that the stats call uses.
                        SavingDetailActivity.start(SeeTimelineBigCard.this.getContext(), 0);
                        StatisticsTracker.logUiAction(SeeTimelineBigCard.this.getContext(), StatisticsTracker.EventName.CARD_SEE_TIMELINE_BIG_CLICKED);
                    }
                }, 250);


            }
        });
    }
}
