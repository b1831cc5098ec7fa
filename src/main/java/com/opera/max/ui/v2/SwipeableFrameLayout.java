/*
 * Lets the user drag the first child horizontally and fling it off the screen. A touch that goes
 * down inside the child starts tracking, and once the horizontal movement passes the touch slop,
 * the layout intercepts the gesture and moves the child's translationX. A fling starts an
 * OverScroller animation toward the edge in the fling direction, and a release without a slide-out
 * animates the child back to 0. onDraw advances the scroller each frame, and when a slide-out
 * ends, the listener is notified through a posted Runnable.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;

public class SwipeableFrameLayout extends FrameLayout {
    private int touchSlop;
    /**
     * dragging means the movement has passed the slop; tracking means the down event landed on the
     * child.
     */
    private boolean dragging;
    private boolean tracking;
    /**
     * Touch x minus the child's translation, so the child keeps its position relative to the
     * finger. For example, touching at x=130 with a translation of 100 gives 30, and moving to
     * x=80 then sets the translation to 50.
     */
    private int downOffset;
    private OverScroller scroller;
    private boolean returning;
    private boolean slidingOut;
    private OnSlideOutListener slideOutListener;
    private GestureDetector gestureDetector;

    public SwipeableFrameLayout(Context context) {
        super(context);
        init();
    }

    public SwipeableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // FrameLayout normally skips onDraw, and the animations here are stepped from onDraw.
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(getContext(), new FlingGestureListener());
    }

    public void setSlideOutListener(OnSlideOutListener slideOutListener) {
        this.slideOutListener = slideOutListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getChildCount() == 0) return false;
        // The detector is fed from both the intercept and the touch path, so a fling is seen
        // whichever path receives the events.
        gestureDetector.onTouchEvent(event);
        View child = getChildAt(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                dragging = false;
                tracking = false;

                float minX = child.getX();
                float minY = child.getY();
                float maxX = minX + child.getWidth();
                float maxY = minY + child.getHeight();
                float x = event.getX();
                float y = event.getY();
                if (x >= minX && x <= maxX
                        && y >= minY && y <= maxY) {
                    tracking = true;
                    downOffset = (int) (x - child.getTranslationX());
                    // A new touch on the child stops any return or slide-out animation that is
                    // running.
                    cancel();
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onMove(event, child);
                break;
            }
        }
        // Returning true once dragging starts takes the rest of the gesture away from the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures whose down event missed the child are ignored.
        if (!tracking) return false;
        if (getChildCount() == 0) return false;
        gestureDetector.onTouchEvent(event);
        View child = getChildAt(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                onMove(event, child);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                tracking = false;
                // If a fling has already started a slide-out, it is left to finish; otherwise the
                // child animates back.
                if (!slidingOut)
                    snapBack(child);
                break;
            }
        }
        return true;
    }

    public void onMove(MotionEvent event, View child) {
        if (tracking) {
            int deltaX = (int) event.getX() - downOffset;
            // Before dragging starts, the child moves only when the new translation differs from 0
            // by more than the touch slop, which for a child at rest equals the finger's movement
            // since the down event; after that, it follows every move.
            if (dragging || touchSlop < Math.abs(deltaX)) {
                child.setTranslationX(deltaX);
                dragging = true;
            }
        }
    }

    /**
     * Clears both animation flags and drops the scroller, so onDraw stops animating.
     */
    public void cancel() {
        returning = false;
        slidingOut = false;
        scroller = null;
    }

    private void flingOut(View child, int velocityX) {
        slidingOut = true;
        int startX = (int) child.getTranslationX();
        int endX;
        // A positive velocity sends the child fully past the right edge; otherwise it goes fully
        // past the left edge.
        if (velocityX > 0)
            endX = getWidth() - child.getLeft();
        else
            endX = -(child.getWidth() + child.getLeft());
        scroller = new OverScroller(getContext(), new LinearInterpolator());
        // The speed is clamped to 500..5000 pixels per second, and the duration in ms is
        // distance*1000/speed. For example, 1000 pixels at a velocity of 8000 is clamped to 5000,
        // giving 200 ms.
        velocityX = Math.max(500, Math.min(5000, Math.abs(velocityX)));
        int duration = 1000 * Math.abs(endX - startX) / velocityX;
        scroller.startScroll(startX, 0, endX - startX, 0, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void snapBack(View child) {
        if (child.getTranslationX() != 0) {
            returning = true;
            int startX = (int) child.getTranslationX();
            scroller = new OverScroller(getContext());
            // Returns to a translation of 0 over a fixed 1000 ms with the default interpolator.
            scroller.startScroll(startX, 0, 0 - startX, 0, 1000);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // flingOut and snapBack create the scroller whenever they set slidingOut or returning, and
        // cancel clears all three together.
        if ((returning || slidingOut) && getChildCount() > 0) {
            View child = getChildAt(0);
            if (scroller.computeScrollOffset()) {
                child.setTranslationX(scroller.getCurrX());
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                if (slidingOut)
                    post(slideOutNotifier);
                cancel();
            }
        }
    }

    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Every fling the detector reports starts a slide-out, with no direction or speed
            // threshold.
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                flingOut(child, (int) velocityX);
                return true;
            } else
                return false;
        }

    }

    private void invokeSlideOut() {
        if (slideOutListener != null)
            slideOutListener.onSlideOut();
    }

    public static interface OnSlideOutListener {
        void onSlideOut();
    }

    private final Runnable slideOutNotifier = new Runnable() {
        @Override
        public void run() {
            invokeSlideOut();
        }
    };
}
