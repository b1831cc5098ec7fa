/*
 * Shows a card asking the user to allow the overlay permission. Tapping its overlay view opens the
 * permission hint after a short delay, and a looping hand animation plays while the card is
 * attached and its window has focus. The host passes itself in through onCreate, and each onResume
 * asks that host to drop the card once the device flag is set. The static weightProvider scores
 * the card for the selector and returns zero under the same flag.
 */
package com.opera.max.ui.v6.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.CardRemovalListener;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.util.OverlayPermissionUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.SystemUtil;
import com.drarino.safedata.R;

public class FloatWindowCard extends FrameLayout implements CardLifecycle {
    /**
     * Set by onCreate. removeCard only acts when this implements CardRemovalListener, so a null or
     * other host means the card is never removed.
     */
    private Object host;
    /**
     * Taken from the hand ImageView's drawable in initView; the cast assumes the layout gives that
     * view an AnimationDrawable.
     */
    private AnimationDrawable handAnimation;
    public static String cardName = "FloatWindowCard";

    @Keep
    public FloatWindowCard(Context context) {
        super(context);
        initView();
    }

    public FloatWindowCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FloatWindowCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @SuppressLint("NewApi")
    public FloatWindowCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Every constructor ends here, so each new card inflates its layout into itself and records
     * one display with the view tracker, the stats reporter and the statistics tracker.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.v6_card_float_window, this, true);
        ImageView handAnimationView = (ImageView) findViewById(R.id.v2_card_usage_access_hand_animation);
        handAnimation = (AnimationDrawable) handAnimationView.getDrawable();
        findViewById(R.id.v6_card_float_window_overlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint and its click log run 250 ms after the tap, while the positive-click
                // card event below is recorded at once.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OverlayPermissionUtils.showOverlayPermissionHint(getContext(), true);
                        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.FLOAT_WINDOW_CARD_CLICKED);
                    }
                } , 250);
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.FLOAT_WINDOW, CardEvent.CardAction.POSITIVE_CLICK));
            }
        });
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.FLOAT_WINDOW_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.FLOAT_WINDOW, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.FLOAT_WINDOW_CARD_DISPLAYED);
    }

    @Override
    public void onCreate(Object host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        if (SystemUtil.isDeviceFlagSet()) {
            removeCard();
        }
    }

    private void removeCard() {
        if (host instanceof CardRemovalListener) {
            // Posted rather than called directly, so the host removes the card on a later pass of
            // the message loop instead of inside the onResume that triggered it.
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardRemovalListener)host).requestCardRemoval(FloatWindowCard.this);
                }
            });
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Starting clears one-shot so the frames loop; stopping sets one-shot again before stopping.
     */
    private void updateAnimation(boolean start) {
        if (start) {
            handAnimation.setOneShot(false);
            handAnimation.start();
        } else {
            handAnimation.setOneShot(true);
            handAnimation.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A card attached to an unfocused window stays still until onWindowFocusChanged reports
        // focus.
        updateAnimation(hasWindowFocus());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateAnimation(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateAnimation(hasFocus);
    }

    /**
     * Zero while the device flag is set. Otherwise it reads the cardColors array at the meter
     * type's ordinal, under cardName plus "miui8" when isMiuiV8 is true and under plain cardName
     * otherwise. For example, with ordinal 2 and isMiuiV8 false, the score is
     * cardColors.get("FloatWindowCard")[2].
     */
    public static CardSelector.Card weightProvider = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            if (SystemUtil.isDeviceFlagSet()) {
                return 0;
            }

            if (OverlayPermissionUtils.isMiuiV8()) {
                return CardSelector.cardColors.get(FloatWindowCard.cardName + "miui8")[meterType.ordinal()];
            } else {
                return CardSelector.cardColors.get(FloatWindowCard.cardName)[meterType.ordinal()];
            }
        }

        @Override
        public String getKey() {
            return cardName;
        }
    };
}
