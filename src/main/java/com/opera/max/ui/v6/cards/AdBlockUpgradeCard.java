/*
 * Shows a card announcing that the ad-block data has been updated, with the update date. Its
 * descriptor scores it 0 when AdBlockManager reports no update time, 2.0 when matchesActivity
 * accepts the context, and otherwise a per-meter value from CardSelector.cardColors. When init
 * runs, it compares the update time with the last recorded view of this card to choose between
 * "updated" and "latest" wording, then records the view. The lifecycle callbacks do nothing.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardBase;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.util.StatisticsTracker;
import com.drarino.safedata.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdBlockUpgradeCard extends CardBase implements CardLifecycle {
    /**
     * Serves both as the selector key and as the lookup key into CardSelector.cardColors, so
     * renaming it changes both.
     */
    public static String cardId = "AdBlockUpgradeCard";

    public static CardSelector.Card cardDescriptor = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            return cardId;
        }

        @Override
        public float getScore(Context context, MeterType meterType) {
            // A non-positive update time means there is nothing to announce, so the card scores 0
            // whatever the activity or meter.
            if (AdBlockManager.getInstance().getUpdateTime() <= 0) {
                return 0.0f;
            }
            if (matchesActivity(context)) {
                return 2.0f;
            }
            // The cardColors entry for cardId is cast to float[] and indexed by the meter's
            // ordinal; for example, a meter with ordinal 1 reads the second value. This requires
            // an entry for cardId with one value per MeterType constant.
            return ((float[]) CardSelector.cardColors.get(cardId))[meterType.ordinal()];
        }
    };

    @Keep
    public AdBlockUpgradeCard(Context context) {
        super(context);
    }

    public AdBlockUpgradeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdBlockUpgradeCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdBlockUpgradeCard(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Formats the stamp as eight digits (four-digit year, then two-digit month and day) with no
     * separators, using the default locale and time zone.
     */
    private static String formatDate(long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(date);
    }

    @Override
    protected void init() {
        super.init();

        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        imageView.setImageResource(R.drawable.v6_ic_adblock_upgrade);

        long lastUpdate = AdBlockManager.getInstance().getUpdateTime();
        // The last view time is read before recordView runs below. An update time at or before
        // that view means the card has already been shown for this update, so the "latest" texts
        // are used.
        if (lastUpdate <= ViewTracker.getInstance().getLastViewTime(ViewTracker.TrackedScreen.ADBLOCK_UPGRADE_CARD)) {
            titleView.setText(R.string.v6_adblock_upgrade_card_title_latest);
            // The date is formatted from a fresh getUpdateTime call, not from lastUpdate.
            messageView.setText(getContext().getString(R.string.v6_adblock_upgrade_card_message_latest, formatDate(AdBlockManager.getInstance().getUpdateTime())));
        } else {
            titleView.setText(R.string.v6_adblock_upgrade_card_title_updated);
            messageView.setText(getContext().getString(R.string.v6_adblock_upgrade_card_message_updated, formatDate(AdBlockManager.getInstance().getUpdateTime())));
        }

        // INVISIBLE still takes part in layout, whereas GONE, used for the secondary button,
        // removes its space.
        primaryButton.setVisibility(View.INVISIBLE); // Keep size
        secondaryButton.setVisibility(View.GONE);

        // The view, the display event and the UI action are each recorded on every init, that is,
        // once for each card instance built.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.ADBLOCK_UPGRADE_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD_BLOCK_UPGRADE, CardEvent.CardAction.DISPLAY));

        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_ADBLOCK_UPGRADE);
    }

    @Override
    public void onCreate(Object args) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
