/*
 * Suggests turning on ad blocking through a card that opens the ad block screen when tapped.
 * CARD_DEFINITION scores the card 0 while ad blocking is on, and otherwise takes its weight from
 * the color table by key and meter type. init() sets the icon, tinted background, texts and a
 * single primary button. It then installs the click handler on the overlay and records one display
 * per build. The CardLifecycle methods do nothing.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import com.opera.max.ui.v6.AdBlockActivity;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.ViewUtils;
import com.drarino.safedata.R;

public class RecommendADBlockCard extends CardBase implements CardLifecycle {

    public static String CARD_NAME = "RecommendADBlockCard";

    public static CardSelector.Card CARD_DEFINITION = new CardSelector.BaseCard() {

        @Override
        public float getScore(Context context, MeterType meterType) {
            // Once ad blocking is enabled the card scores 0. Otherwise the score is the
            // color-table weight at this card's key and the meter type's ordinal.
            return AdBlockManager.getInstance().isEnabled() ? 0 :
                    CardSelector.cardColors.get(getKey())[meterType.ordinal()];
        }

        @Override
        public String getKey() {
            return CARD_NAME;
        }
    };

    @Keep
    public RecommendADBlockCard(Context context) {
        super(context);
    }

    public RecommendADBlockCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecommendADBlockCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecommendADBlockCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(){
        super.init();
        // A mutated copy of the green start drawable is tinted orange with SRC_IN, so its shape is
        // kept and its color replaced.
        imageView.setImageResource(R.drawable.v6_ic_ad_block);
        Drawable dw = getResources().getDrawable(R.drawable.v2_card_start_green).mutate();
        dw.setColorFilter(getResources().getColor(R.color.v6_card_menu_orange), PorterDuff.Mode.SRC_IN);
        ViewUtils.setBackgroundDrawable(imageView, dw, true);

        titleView.setText(R.string.v6_recommend_adblock_card_title);
        messageView.setText(R.string.v6_recommend_adblock_card_message);

        primaryButton.setText(R.string.v6_recommend_adblock_card_primary_text);
        // Only the primary button is kept, and the secondary one is removed from the layout.
        secondaryButton.setVisibility(View.GONE);

        // The click handler sits on the base overlay view. It opens the ad block screen and then
        // records the positive click in both statistics paths.
        View main = findViewById(R.id.v2_card_base_overlay);
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdBlockActivity.start(getContext());
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.RECOMMEND_AD_BLOCK,
                                                                            CardEvent.CardAction.POSITIVE_CLICK));
                StatisticsTracker.logUiAction(getContext(),
                                              StatisticsTracker.EventName.CARD_RECOMMEND_ADBLOCK_CLICKED);
            }
        });
        // The display is recorded each time init() runs, in the view tracker and in both
        // statistics paths.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.RECOMMEND_ADBLOCK_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.RECOMMEND_AD_BLOCK,
                                                                    CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(),
                                      StatisticsTracker.EventName.CARD_RECOMMEND_ADBLOCK_DISPLAYED);
    }

    /**
     * No lifecycle work is needed, since all of the card's content is set in init().
     */
    @Override
    public void onCreate(Object data) {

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
