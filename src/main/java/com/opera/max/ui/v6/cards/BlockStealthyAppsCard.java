/*
 * Offers to open BlockAppsActivity from a card. Its descriptor scores 1.0 when the card is shown
 * in a ResultActivity whose lock-screen item is a DataSavingType, and otherwise a per-meter value
 * from CardSelector.cardColors. init sets a tinted icon background and fixed texts, and hides the
 * secondary button. It also makes the base overlay open the activity and record a positive click.
 * Each init records a display with ViewTracker, DrarinoStatsReporter and StatisticsTracker. The
 * lifecycle callbacks do nothing.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.cards.CardBase;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.ui.v6.lockscreen.DataSavingType;
import com.opera.max.ui.v6.lockscreen.LockScreenItem;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.ViewUtils;
import com.drarino.safedata.R;

public class BlockStealthyAppsCard extends CardBase implements CardLifecycle {
    /**
     * Used both as the selector key and as the key into CardSelector.cardColors.
     */
    public static String cardId = "BlockStealthyAppsCard";
    public static CardSelector.Card cardDescriptor = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            return cardId;
        }

        @Override
        public float getScore(Context context, MeterType meterType) {
            // Only a context that is itself the ResultActivity qualifies; any other context falls
            // through to the per-meter score.
            if (context instanceof ResultActivity) {
                LockScreenItem lockScreenItem = ((ResultActivity) context).getLockScreenItem();
                if ((lockScreenItem != null) && (lockScreenItem instanceof DataSavingType)) {
                    return 1.0f;
                }
            }
            // Requires a float[] in cardColors under cardId with one value per MeterType constant,
            // indexed by the meter's ordinal.
            return ((float[]) CardSelector.cardColors.get(cardId))[meterType.ordinal()];
        }
    };

    @Keep
    public BlockStealthyAppsCard(Context context) {
        super(context);
    }

    public BlockStealthyAppsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockStealthyAppsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BlockStealthyAppsCard(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.v6_ic_block_apps);
        // A copy of the green background is tinted with SRC_IN so only its shape keeps the sea-green
        // colour.
        Drawable bg = getResources().getDrawable(R.drawable.v2_card_start_green).mutate();
        bg.setColorFilter(getResources().getColor(R.color.v6_card_menu_lightseagreen), PorterDuff.Mode.SRC_IN);
        ViewUtils.setBackgroundDrawable(imageView, bg, true);

        titleView.setText(R.string.v6_block_stealthy_apps_card_title);
        messageView.setText(R.string.v6_block_stealthy_apps_card_message);
        primaryButton.setText(R.string.v6_block_stealthy_apps_card_primary_text);
        secondaryButton.setVisibility(View.GONE);

        // The click listener is set on the view with id v2_card_base_overlay; primaryButton gets
        // no listener here.
        findViewById(R.id.v2_card_base_overlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the activity with the fixed argument 3, then records the click in both
                // reporters.
                BlockAppsActivity.open(getContext(), 3);
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.BLOCK_STEALTHY_APPS, CardEvent.CardAction.POSITIVE_CLICK));

                StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_BLOCK_STEALTHY_APPS_CLICKED);
            }
        });

        // The display is recorded on every init, independently of any click.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.BLOCK_STEALTHY_APPS_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.BLOCK_STEALTHY_APPS, CardEvent.CardAction.DISPLAY));

        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_BLOCK_STEALTHY_APPS_DISPLAYED);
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
