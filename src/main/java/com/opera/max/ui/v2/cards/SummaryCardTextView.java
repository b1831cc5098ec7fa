/*
 * A TextView that can swap its text with a short pop: it scales up to 1.3 on both axes, sets the
 * new text at the peak, then scales back to 1. The four animators are joined into one AnimatorSet
 * when the view is inflated. The three-argument setText cancels any pop still running before it
 * starts a new one or sets the text at once.
 */
package com.opera.max.ui.v2.cards;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public final class SummaryCardTextView extends TextView {
    /**
     * Each animator drives this view's own scale property; the up pair goes from 1 to 1.3 and the
     * down pair from 1.3 back to 1.
     */
    private final ObjectAnimator scaleXUpAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1f,
            1.3f);
    private final ObjectAnimator scaleYUpAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1f,
            1.3f);
    private final ObjectAnimator scaleXDownAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.3f,
            1f);
    private final ObjectAnimator scaleYDownAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.3f,
            1f);

    private final AnimatorSet animatorSet = new AnimatorSet();

    public SummaryCardTextView(Context context) {
        super(context);
    }

    public SummaryCardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public SummaryCardTextView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // X and Y move together in each phase, and the up phase must end before the down phase
        // starts; setDuration applies 150 ms to each animator, so one pop lasts about 300 ms.
        animatorSet.play(scaleXUpAnimator).with(scaleYUpAnimator);
        animatorSet.play(scaleXDownAnimator).with(scaleYDownAnimator);
        animatorSet.play(scaleXUpAnimator).before(scaleXDownAnimator);
        animatorSet.setDuration(150);
    }

    public void setText(final CharSequence text, final BufferType type, boolean animate) {
        // Cancelling the set and dropping the old end listener keeps text from an earlier call
        // from being applied after this one; scale is reset because the cancel may stop mid-pop.
        animatorSet.cancel();
        scaleXUpAnimator.removeAllListeners();
        setScaleX(1f);
        setScaleY(1f);

        if (animate) {
            scaleXUpAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Runs when the scale-up ends, so the new text appears at full size and then
                    // shrinks back.
                    setText(text, type);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animatorSet.start();
        } else {
            setText(text, type);
        }
    }
}
