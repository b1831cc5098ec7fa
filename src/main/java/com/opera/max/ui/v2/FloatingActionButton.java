/*
 * Draws a round action button inside a frame that carries a shadow, and moves it between FabState
 * values (icon, colour, pressed colour, click listener). A change is applied at once, by a linear
 * colour blend, or by a colour blend together with a two-stage quarter turn of the inner button
 * that swaps its content halfway. setState chooses the path after calling resetState, which stops
 * running animators and commits any pending state, so each transition starts from a settled one.
 * pendingState holds the target while an animation runs, and setCurrentState moves it into
 * currentState when that animation ends or is cancelled. show, hide and highlight scale the whole
 * frame, and the touch handling turns presses inside the circle into the pressed colour.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import com.opera.max.util.ColorUtils;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

public class FloatingActionButton extends FrameLayout {

    /**
     * Immutable description of what the button shows and does; its fields are read directly by the
     * enclosing view when applying or comparing states.
     */
    public static class FabState {
        private final String text = null;
        private final int iconRes;
        private final int color;
        private final int pressedColor;
        private final OnClickListener clickListener;

        public FabState(int iconRes, int color, int pressedColor, OnClickListener clickListener) {
            this.iconRes = iconRes;
            this.color = color;
            this.pressedColor = pressedColor;
            this.clickListener = clickListener;
        }

        public boolean hasText() {
            return !StringUtils.isEmpty(text);
        }

        public String getText() {
            return text;
        }

        /**
         * Returns false for null, and leaves the click listener out of the comparison, so setState
         * with a new listener but identical visuals does not install that listener.
         */
        public boolean matches(FabState other) {
            return other != null
                    && StringUtils.equalsNullSafe(text, other.getText()) && iconRes == other.iconRes
                    && color == other.color && pressedColor == other.pressedColor;
        }
    }

    /**
     * Most recently started colour animator, kept so resetState and the rotation cancel handlers
     * can stop it.
     */
    private ValueAnimator colorAnimator;
    private FabState currentState;
    /**
     * Target of a transition still running, or null once settled; only setCurrentState clears it.
     */
    private FabState pendingState;
    private final ShapeDrawable background;
    private int animDuration;
    /**
     * Circle of the inner button in this frame's coordinates, recomputed on every layout and used
     * for hit testing in onInterceptTouchEvent.
     */
    private int radius;
    private int centerX;
    private int centerY;
    /**
     * Colour last applied through setColor; each colour animation starts from this value.
     */
    private int color;

    /**
     * Lets ObjectAnimator tween the boxed colour ints by handing the fraction and both end colours
     * to ColorUtils.blendColors.
     */
    private final TypeEvaluator colorEvaluator = new TypeEvaluator() {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (Integer) startValue, (Integer) endValue);
        }

        public Integer interpolate(float fraction, Integer startValue, Integer endValue) {
            return ColorUtils.blendColors(fraction, startValue, endValue);
        }
    };

    private Button button;

    /**
     * Every constructor creates the oval before calling init, because init installs it as the
     * inner button's background and setColor later tints it.
     */
    public FloatingActionButton(Context context) {
        super(context);
        background = new ShapeDrawable(new OvalShape());
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        background = new ShapeDrawable(new OvalShape());
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        background = new ShapeDrawable(new OvalShape());
        init(context);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, so this constructor may
     * be used only on such devices.
     */
    @SuppressLint("NewApi")
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        background = new ShapeDrawable(new OvalShape());
        init(context);
    }

    @SuppressLint("NewApi")
    public void init(Context context) {

        // All state transitions and show/hide use the platform short animation time; the rotation
        // stages each take half of it.
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        LayoutInflater inflater = LayoutInflater.from(context);
        button = (Button)inflater.inflate(R.layout.v2_floating_action_button, this, true)
                .findViewById(R.id.v2_fab_button);

        // setBackground exists from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(background);
        } else {
            button.setBackgroundDrawable(background);
        }

        setBackgroundResource(R.drawable.v2_fab_shadow);

        // The frame, not the inner button, is the clickable view: click listeners are set on the
        // frame and onInterceptTouchEvent keeps every touch away from the button.
        setClickable(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The radius is half the button width, so the hit circle treats the button as square; e.g.
        // a 56-pixel button at left 4, top 2 gives radius 28 and centre (32, 30).
        radius = button.getWidth() / 2;
        centerX = button.getLeft() + radius;
        centerY = button.getTop() + radius;
    }

    public String getCurrentText() {
        if (currentState != null && currentState.hasText()) {
            return currentState.getText();
        }

        return null;
    }

    public int getColor() {
        return color;
    }

    public void setColor(final int color) {
        this.color = color;
        // SRC_ATOP keeps the oval's shape and replaces its pixels with the colour; the animators
        // drive their "color" property through this setter.
        background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A null state is ignored, and a state matching the current one does nothing even when animate
     * is true, unless a transition to a different state is still pending.
     */
    public void setState(FabState state, boolean animate) {
        if (state != null) {
            if (!hasTheSameState(state) || (pendingState != null && !pendingState.matches(state))) {
                // resetState runs first so any transition in flight is committed to currentState,
                // and the checks below compare against what is actually shown.
                resetState();

                // A change of colour alone, with the same text and icon, is always a plain blend
                // whatever animate says; e.g. icon A on blue to icon A on red blends, while icon A
                // to icon B rotates if animate is true. With no current state this check is false,
                // so the first state goes below.
                if (isSameTextDifferentColor(state)) {
                    animateToState(state);
                } else {
                    if (animate) {
                        animateToStateWithRotation(state);
                    } else {
                        // currentState is set first because the following three lines read from
                        // it.
                        setCurrentState(state);
                        setColor(currentState.color);
                        setOnClickListener(currentState.clickListener);
                        setButtonContent(currentState);
                    }
                }
            }
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Before any state has been set there is no colour to show, so the press changes nothing.
        if (currentState != null) {
            // Press and release only swap the tint; running the click listener is left to the
            // frame's normal click handling.
            setColor(pressed ? currentState.pressedColor : currentState.color);
        }
    }

    /**
     * Brings the view to a settled state so a new animation can start without overlapping an old
     * one.
     */
    private void resetState() {

        if (colorAnimator != null) {
            colorAnimator.cancel();
        }

        // Cancelling the frame's and the button's property animators runs their cancel handlers,
        // which commit their target states and restore scale or rotation.
        animate().cancel();
        button.animate().cancel();
        button.setRotation(0);

        // Applies a pending state that no cancel handler committed, so the view is left showing it
        // outright.
        if (pendingState != null) {
            setCurrentState(pendingState);
            setColor(currentState.color);
            setOnClickListener(currentState.clickListener);
            setButtonContent(currentState);
        }

        // Scale is reset only while visible, so a view shrunk to zero by hide stays collapsed and
        // show can grow it from there.
        if (getVisibility() == View.VISIBLE) {
            setScaleX(1);
            setScaleY(1);
        }
    }

    /**
     * The button is disabled during the blend; content, listener and currentState switch only when
     * the blend ends or is cancelled, and both handlers do the same work so either outcome leaves
     * the same final state.
     */
    private void animateToState(final FabState state) {

        pendingState = state;
        // ObjectAnimator with property "color" calls setColor on every frame, starting from the
        // colour currently applied.
        colorAnimator = ObjectAnimator.ofObject(this, "color", colorEvaluator, color, state.color);
        colorAnimator.setDuration(animDuration);
        colorAnimator.setInterpolator(new LinearInterpolator());

        colorAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setColor(state.color);
                setButtonContent(state);
                setOnClickListener(state.clickListener);
                setEnabled(true);
                setCurrentState(state);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setColor(state.color);
                setButtonContent(state);
                setOnClickListener(state.clickListener);
                setEnabled(true);
                setCurrentState(state);
            }
        });
        colorAnimator.start();
    }

    /**
     * Runs the colour blend alongside two quarter turns of the inner button, each half the
     * animation time, with the content swapped between them while the button is edge-on; e.g. a
     * 200 ms duration gives two 100 ms turns.
     */
    private void animateToStateWithRotation(final FabState state) {

        final AccelerateDecelerateInterpolator interpolator =
                new AccelerateDecelerateInterpolator();

        pendingState = state;
        colorAnimator = ObjectAnimator.ofObject(this, "color", colorEvaluator, color, state.color);
        colorAnimator.setDuration(animDuration);
        colorAnimator.setInterpolator(new LinearInterpolator());
        // This listener only pins the final colour; committing the state is left to the rotation
        // listeners.
        colorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setColor(state.color);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setColor(state.color);
            }
        });
        colorAnimator.start();

        Animator.AnimatorListener rotationListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

                setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The content and listener change at the end of the first turn, when the button
                // shows its edge.
                setButtonContent(state);
                setOnClickListener(state.clickListener);
                setEnabled(true);
                // After the first turn the button sits at 90 degrees; jumping to -90 shows the
                // same edge, so the new content turns in from the opposite side and ends upright.
                button.setRotation(-90);
                button.animate().setInterpolator(interpolator)
                        .setDuration(animDuration / 2).rotationBy(90)
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                setEnabled(false);
                                // Rotation was set to -90 before rotationBy(90) read its start
                                // value, so the second turn finishes at 0 rather than 180.
                                button.setRotation(-90);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                setEnabled(true);
                                button.setRotation(0);
                                setCurrentState(state);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancel during the second turn also stops the colour blend,
                                // whose own handler then sets the target colour.
                                colorAnimator.cancel();
                                setEnabled(true);
                                button.setRotation(0);
                                setCurrentState(state);
                            }
                        }).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                // A cancel during the first turn stops the colour blend and applies the new
                // content and listener at once, upright.
                colorAnimator.cancel();
                setButtonContent(state);
                setOnClickListener(state.clickListener);
                setEnabled(true);
                button.setRotation(0);
                setCurrentState(state);
            }
        };

        button.animate().setInterpolator(interpolator)
                .setDuration(animDuration / 2).rotationBy(90)
                .setListener(rotationListener).start();
    }

    /**
     * The single place that commits a state; clearing pendingState here marks the transition
     * finished for setState and resetState.
     */
    private void setCurrentState(FabState state) {

        currentState = state;
        pendingState = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float deltaX = ev.getX() - centerX;
            float deltaY = ev.getY() - centerY;
            // Squared distances avoid a square root; e.g. with radius 28, a touch 20 right and 20
            // down from the centre gives 800, which exceeds 784, so that corner of the square does
            // not press.
            setPressed(deltaX * deltaX + deltaY * deltaY <= radius * radius);
        } else if (ev.getAction() == MotionEvent.ACTION_UP ||
                ev.getAction() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        return true;
    }

    public void show() {

        // resetState leaves the scale alone while hidden, so the frame grows from the zero scale
        // hide left and overshoots with tension 3 before settling at 1.
        resetState();

        animate().setInterpolator(new OvershootInterpolator(3))
                .setDuration(animDuration)
                .scaleX(1)
                .scaleY(1)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setEnabled(false);
                        // Becoming visible when the animation starts keeps the frame hidden until
                        // it begins to grow.
                        setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        setEnabled(true);
                        setScaleX(1);
                        setScaleY(1);
                    }
                })
                .start();
    }

    public void hide() {

        int visibility = getVisibility();

        // Skipped when already invisible so repeated calls do not restart the shrink; a GONE view
        // still runs it.
        if (visibility != View.INVISIBLE) {
            resetState();

            animate().setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(animDuration)
                    .scaleX(0)
                    .scaleY(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            setEnabled(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setEnabled(true);
                            // Visibility changes only once the frame has shrunk, and the cancel
                            // path also forces zero scale so show always grows from the same
                            // start.
                            setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            setEnabled(true);
                            setVisibility(View.INVISIBLE);
                            setScaleX(0);
                            setScaleY(0);
                        }
                    })
                    .start();
        }
    }

    public void highlight() {
        // Only a visible button is highlighted: it grows to 1.3 times in 150 ms, then the end
        // handler chains a 350 ms bounce back to 1.
        if (getVisibility() == View.VISIBLE) {
            resetState();


            animate().setInterpolator(new DecelerateInterpolator())
                    .setDuration(150)
                    .scaleX(1.3f)
                    .scaleY(1.3f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animate().setInterpolator(new BounceInterpolator())
                                    .setDuration(350)
                                    .scaleX(1)
                                    .scaleY(1)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            setScaleX(1);
                                            setScaleY(1);
                                        }
                                    })
                                    .start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Each cancel handler restores scale 1 so an interrupted highlight
                            // never leaves the button enlarged.
                            setScaleX(1);
                            setScaleY(1);
                        }
                    })
                    .start();
        }
    }

    private void setButtonContent(FabState state) {

        // Text is cleared first so switching from a text state to an icon state leaves no old
        // label.
        button.setText("");

        // An icon takes precedence over text: with a non-zero iconRes it goes on the start side
        // and the text stays empty; with zero the drawables are removed and non-empty text is
        // shown.
        if (state.iconRes != 0) {
            Drawable drawable = getResources().getDrawable(state.iconRes);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, drawable, null, null, null);
        } else {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, null, null, null, null);

            if (!StringUtils.isEmpty(state.getText())) {
                button.setText(state.getText());
            }
        }
    }

    /**
     * pressedColor is not compared, so a state that changes only its pressed colour gives false
     * here and setState rotates or applies it at once.
     */
    private boolean isSameTextDifferentColor(FabState newState) {
        return currentState != null
                && newState != null
                && StringUtils.equalsNullSafe(currentState.getText(), newState.getText())
                && currentState.iconRes == newState.iconRes
                && currentState.color != newState.color;
    }

    /**
     * False whenever either state is null, including before any state has been set.
     */
    public boolean isTextChange(FabState newState) {
        return currentState != null
                && newState != null
                && !StringUtils.equalsNullSafe(currentState.getText(), newState.getText());
    }

    /**
     * True for the same reference, including both null; otherwise defers to matches, so click
     * listeners are not compared.
     */
    public boolean hasTheSameState(FabState newState) {
        return currentState == newState
                || (currentState != null
                && newState != null
                && currentState.matches(newState));
    }
}
