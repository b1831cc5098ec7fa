package com.opera.max.ui.v2.boost.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

/**
 * Round boost button: an icon over a title, scaled by a spring. A press squeezes the button and
 * lets it spring back, and the listener is told once it has settled; the attention bounce only
 * wobbles it.
 */
public class ElasticImageButton extends LinearLayout {

    public interface ButtonAnimatorListener {
        void onButtonAnimationEnd();
    }

    private static final float PRESSED_SCALE = 0.8f;
    private static final double ATTENTION_VELOCITY = 3.0;

    private enum Phase {
        IDLE,
        SQUEEZING,
        RELEASING
    }

    private final ImageView iconView;
    private final TextView titleView;
    private final Spring scaleSpring;
    private Phase phase = Phase.IDLE;
    private ButtonAnimatorListener animatorListener;

    public ElasticImageButton(Context context) {
        this(context, null);
    }

    public ElasticImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        scaleSpring = SpringSystem.create().createSpring()
                .setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(200.0, 10.0))
                .setCurrentValue(1.0);
        scaleSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float scale = (float) spring.getCurrentValue();
                setScaleX(scale);
                setScaleY(scale);
                // Once squeezed, the button springs back to full size.
                if (phase == Phase.SQUEEZING && scale <= PRESSED_SCALE + 0.01f) {
                    phase = Phase.RELEASING;
                    spring.setEndValue(1.0);
                }
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                if (phase == Phase.RELEASING) {
                    phase = Phase.IDLE;
                    if (animatorListener != null) {
                        animatorListener.onButtonAnimationEnd();
                    }
                }
            }
        });
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setButtonAnimatorListener(ButtonAnimatorListener listener) {
        animatorListener = listener;
    }

    /** Squeezes and releases the button; the listener hears when it has settled. */
    public void animatePress() {
        // The value goes first: the update it sends must not release this squeeze
        scaleSpring.setCurrentValue(getScaleX());
        phase = Phase.SQUEEZING;
        scaleSpring.setEndValue(PRESSED_SCALE);
    }

    /** Bounces the button around its full size; ignored while a press is playing. */
    public void animateAttention() {
        if (phase == Phase.IDLE) {
            scaleSpring.setCurrentValue(getScaleX());
            scaleSpring.setEndValue(1.0);
            scaleSpring.setVelocity(ATTENTION_VELOCITY);
        }
    }
}
