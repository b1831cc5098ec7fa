package com.opera.max.ui.v2.boost.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle with a check mark, drawn up to a progress from 0 to 1: the first half draws the
 * circle, the second half the check. The intro animation draws it from the current progress to
 * the end.
 */
public class Checkmark extends View {
    private static final long INTRO_DURATION = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    /**
     * Starts complete, so the mark shows in full until an animation runs.
     */
    private float progress = 1f;
    private ValueAnimator animator;

    public Checkmark(Context context) {
        this(context, null);
    }

    public Checkmark(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    /** Values outside 0 to 1 are clamped. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Starts from 0 when the mark is already complete. The listener, which may be null, gets the
     * animator's callbacks.
     */
    public void playIntroAnimation(Animator.AnimatorListener listener) {
        // A previous animation is cancelled, and its listener still gets the cancel and end
        // callbacks.
        if (animator != null) {
            animator.cancel();
        }
        // A mark that is already complete restarts from 0; a partly drawn one continues from where
        // it is.
        float start = progress >= 1f ? 0f : progress;
        animator = ValueAnimator.ofFloat(start, 1f);
        // The duration scales with what is left. From 0.5 it takes 400 ms; from 0 it takes the
        // full 800.
        animator.setDuration((long) (INTRO_DURATION * (1f - start)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Nothing is drawn at progress 0 or when there is no room.
        if (size <= 0 || progress <= 0f) {
            return;
        }
        // The stroke is a sixteenth of the square, for example 4 px for a 64 px mark.
        float stroke = size / 16f;
        paint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // Inset by half a stroke, so the centred stroke stays inside the square.
        circleBounds.set(left + stroke / 2f, top + stroke / 2f, left + size - stroke / 2f, top + size - stroke / 2f);

        // Progress 0.25 draws half the circle, clockwise from the top (-90°). The circle is
        // complete at 0.5.
        float circlePart = Math.min(progress * 2f, 1f);
        canvas.drawArc(circleBounds, -90f, 360f * circlePart, false, paint);

        // The check starts at progress 0.5 and is complete at 1.
        float checkPart = Math.max(progress * 2f - 1f, 0f);
        if (checkPart > 0f) {
            // The check runs from the left point down to the bottom point, then up to the right;
            // the short stroke takes the first third of the time.
            float x1 = left + size * 0.28f;
            float y1 = top + size * 0.52f;
            float x2 = left + size * 0.44f;
            float y2 = top + size * 0.68f;
            float x3 = left + size * 0.74f;
            float y3 = top + size * 0.36f;
            // Points are fractions of the square. The first stroke is complete when checkPart
            // reaches 1/3.
            float first = Math.min(checkPart * 3f, 1f);
            canvas.drawLine(x1, y1, x1 + (x2 - x1) * first, y1 + (y2 - y1) * first, paint);
            if (checkPart > 1f / 3f) {
                // Maps checkPart 1/3..1 onto 0..1: at 1, (2/3) × 1.5 = 1.
                float second = (checkPart - 1f / 3f) * 1.5f;
                canvas.drawLine(x2, y2, x2 + (x3 - x2) * second, y2 + (y3 - y2) * second, paint);
            }
        }
    }
}
