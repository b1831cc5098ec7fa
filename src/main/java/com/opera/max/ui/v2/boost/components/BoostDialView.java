package com.opera.max.ui.v2.boost.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dial gauge of the boost button: an arc filled to the progress (0 to 100) and an optional
 * needle. The progress is the UI urgency level reported to the listener on every change.
 */
public class BoostDialView extends View {
    public interface UrgencyLevelListener {
        void onUrgencyLevelChanged(int level);
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Canvas angles run clockwise from three o'clock. The arc runs from lower left (135°) through
     * the top to lower right (405°), leaving a 90° gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    /**
     * Always in 0..100, through setProgress or animTo.
     */
    private int progress;
    private boolean showNeedle;
    private int needleAlpha = 255;
    private UrgencyLevelListener listener;
    private ValueAnimator progressAnimator;
    private ValueAnimator needleAnimator;

    public BoostDialView(Context context) {
        super(context);
        init();
    }

    public BoostDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoostDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A 6 dp stroke, for example 12 px at density 2. The needle is half as thick.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        // Alpha 0x40 is 64 of 255, about a quarter-opaque white.
        trackPaint.setColor(0x40FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
        needlePaint.setStrokeWidth(stroke / 2);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.WHITE);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Clamps to 0..100; the listener hears only real changes.
     */
    public void setProgress(int value) {
        // For example 150 becomes 100 and -5 becomes 0.
        value = Math.max(0, Math.min(100, value));
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                // Called on the caller's thread, so during animTo it is called once for every
                // changed animation step.
                listener.onUrgencyLevelChanged(progress);
            }
        }
    }

    public void setProgressChangeListener(UrgencyLevelListener listener) {
        this.listener = listener;
    }

    public void setShowNeedle(boolean show) {
        // A running fade is stopped first, so it cannot overwrite the full alpha set here.
        cancelNeedleAnimation();
        showNeedle = show;
        needleAlpha = 255;
        invalidate();
    }

    public void fadeInNeedleWithDuraton(int duration) {
        cancelNeedleAnimation();
        showNeedle = true;
        // Alpha runs from 0 to 255 over duration ms. A later setShowNeedle stops the fade.
        needleAnimator = ValueAnimator.ofInt(0, 255);
        needleAnimator.setDuration(duration);
        needleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                needleAlpha = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        needleAnimator.start();
    }

    /**
     * Moves the progress to target over duration ms after delay ms; the end listener runs only
     * when the animation was not cancelled.
     */
    public void animTo(int target, int delay, int duration, final AnimationEndListener endListener) {
        // The running animation is cancelled, so its end listener does not fire.
        cancelAnimation();
        // Starts from the current progress, with the target clamped to the range setProgress
        // accepts.
        progressAnimator = ValueAnimator.ofInt(progress, Math.max(0, Math.min(100, target)));
        progressAnimator.setStartDelay(delay);
        progressAnimator.setDuration(duration);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            // cancel() also triggers onAnimationEnd, so this per-animation flag tells a cancel
            // from a real finish.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });
        progressAnimator.start();
    }

    public void cancelAnimation() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    private void cancelNeedleAnimation() {
        if (needleAnimator != null) {
            needleAnimator.cancel();
            needleAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops both animators, so they no longer update a detached view.
        cancelAnimation();
        cancelNeedleAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc is inset by a full stroke, more than the half a centred stroke needs, which
        // leaves room for the round caps.
        float inset = trackPaint.getStrokeWidth();
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (arcBounds.width() <= 0 || arcBounds.height() <= 0) {
            return;
        }
        // For example, progress 50 gives a 135° sweep.
        float sweep = SWEEP_ANGLE * progress / 100f;
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        if (sweep > 0) {
            canvas.drawArc(arcBounds, START_ANGLE, sweep, false, progressPaint);
        }
        if (showNeedle) {
            // The needle points at the end of the filled arc. At 0 it points lower left (135°), at
            // 100 lower right (405°).
            double angle = Math.toRadians(START_ANGLE + sweep);
            float cx = arcBounds.centerX();
            float cy = arcBounds.centerY();
            // The length uses the horizontal radius less one stroke width, so the tip stops short
            // of the arc.
            float length = arcBounds.width() / 2 - inset;
            needlePaint.setAlpha(needleAlpha);
            canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(angle)),
                    cy + (float) (length * Math.sin(angle)), needlePaint);
        }
    }
}
