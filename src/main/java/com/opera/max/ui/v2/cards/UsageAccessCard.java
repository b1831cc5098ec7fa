/*
 * A dashboard card that asks the user to grant usage access. Its descriptor scores it 0 when usage
 * access is unsupported or already granted, and clicking the card logs the click and asks
 * UsageAccess for the permission. On each resume the card checks again, and once the permission is
 * no longer needed it asks its host, through the callback stored in onCreate, to remove it. A hand
 * animation loops while the card is attached and its window has focus.
 */
package com.opera.max.ui.v2.cards;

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
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.UsageAccess;
import com.drarino.safedata.R;

public class UsageAccessCard extends FrameLayout implements CardLifecycle {
    public static String TAG = "UsageAccessCard";
    public static CardSelector.Card USAGE_ACCESS_DESCRIPTOR = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            return TAG;
        }

        @Override
        public float getScore(Context context, MeterType meterType) {
            // Both checks must pass for a nonzero score; the value is this card's entry in
            // cardColors at the meter type's ordinal.
            if (!UsageAccess.getInstance().isSupported() || !UsageAccess.getInstance().needsPermission())
                return 0f;

            return CardSelector.cardColors.get(TAG)[meterType.ordinal()];
        }
    };

    /**
     * The host object from onCreate; it is used only if it implements CardRemovalListener.
     */
    private Object callback;
    private AnimationDrawable handAnimation;

    @Keep
    public UsageAccessCard(Context context) {
        super(context);
        initView();
    }

    public UsageAccessCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UsageAccessCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @SuppressLint("NewApi")
    public UsageAccessCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_usage_access, this, true);

        ImageView iv = (ImageView) findViewById(R.id.v2_card_usage_access_hand_animation);
        // The image in the layout must hold an AnimationDrawable, or this cast fails.
        handAnimation = ((AnimationDrawable) iv.getDrawable());
        findViewById(R.id.v2_card_usage_access_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The logging and the permission request run 250 ms after the click.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.USAGE_ACCESS, CardEvent.CardAction.POSITIVE_CLICK));
                        StatisticsTracker.logUiAction(v.getContext(), StatisticsTracker.EventName.USAGE_ACCESS_CARD_CLICKED);
                        UsageAccess.getInstance().requestPermission(true);
                    }
                }, 250);
            }
        });

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.USAGE_ACCESS_CARD);

        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.USAGE_ACCESS, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.USAGE_ACCESS_CARD_DISPLAYED);
    }

    @Override
    public void onCreate(Object callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        // This local shadows the callback field, which is not read here; removal is requested once
        // usage access is supported and already granted.
        UsageAccess callback = UsageAccess.getInstance();
        if (callback.isSupported() && !callback.needsPermission()) {
            requestCardRemoval();
        }
    }

    private void requestCardRemoval() {
        // Does nothing when the host is not a CardRemovalListener. Otherwise the request is
        // posted, so it runs after onResume returns rather than inside it.
        if (callback instanceof CardRemovalListener) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardRemovalListener)callback).requestCardRemoval(UsageAccessCard.this);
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

    private void setHandAnimating(boolean isAnimating) {
        // True clears one-shot so the frames loop, then starts them; false sets one-shot and
        // stops.
        if (isAnimating) {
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
        // Starts only if the window already has focus; otherwise onWindowFocusChanged starts it
        // later.
        setHandAnimating(hasWindowFocus());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop so it does not keep running while the card is detached.
        setHandAnimating(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setHandAnimating(hasWindowFocus);
    }
}
