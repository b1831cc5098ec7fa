/*
 * Pulls down a hidden header. The first child is laid out just above the top edge, and dragging
 * the content downward scrolls the whole layout to a negative Y so the child slides into view.
 * Touch interception starts a drag only when the content's first scroll container cannot scroll
 * further up. On release a Scroller animates back to zero, and computeScroll applies each step.
 * demoRevealHiddenView shows the child fully, then animates it away. Every path is gated by
 * revealingHiddenViewActivated.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

public class PullToRevealLayout extends FrameLayout {

    private Scroller scroller;
    private View hiddenView;
    private boolean revealingHiddenViewActivated;

    /**
     * Scroll distance already covered since ACTION_DOWN, for example by an animation still
     * running, captured on each intercepted move and subtracted in moveContentTo.
     */
    private int dragOffset;
    private int touchDownY;
    private int touchSlop;
    /**
     * Scroll position at ACTION_DOWN; drag positions are measured from it.
     */
    private int scrollAtDown;
    private boolean dragging;
    /**
     * Decided once per gesture at ACTION_DOWN; false when the content can still scroll up, so the
     * list scrolls instead of revealing the header.
     */
    private boolean canDrag;

    private boolean demoRunning;
    /**
     * Runs 1000 ms after a demo reveal and slides the header back out over 2000 ms.
     */
    private Runnable demoHideRunnable = new Runnable() {
        @Override
        public void run() {
            animateScrollTo(getScrollX(), 0, 2000);
            demoRunning = false;
        }
    };

    public PullToRevealLayout(Context context) {
        super(context);
        init();
    }

    public PullToRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullToRevealLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        scroller = new Scroller(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 is taken as the hidden view, so it must be declared first; hasScrollableChild
        // searches child 1 for the content.
        hiddenView = getChildAt(0);
    }

    public boolean isRevealingHiddenViewActivated() {
        return revealingHiddenViewActivated;
    }

    public View getHiddenView() {
        return hiddenView;
    }

    /**
     * Does nothing when the state is unchanged. Deactivating first snaps back to zero and cancels
     * any demo, then hides the child.
     */
    public void activateRevealingHiddenView(boolean activate) {
        if (revealingHiddenViewActivated != activate) {
            if (activate) {
                hiddenView.setVisibility(VISIBLE);
            } else {
                cancelRevealHiddenView();
                hiddenView.setVisibility(INVISIBLE);
            }
            revealingHiddenViewActivated = activate;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (getChildCount() > 0) {
            View v = getChildAt(0);
            int childWidth = v.getMeasuredWidth();
            // Places child 0 with its bottom on y = 0. A 120 px child goes from -120 to 0, so it
            // is seen only while scrollY is negative.
            v.layout(0, -v.getMeasuredHeight(), childWidth, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!revealingHiddenViewActivated)
            return false;

        int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = (int)ev.getY();
                scrollAtDown = getScrollY();
                canDrag = !hasScrollableChild();
                break;

            case MotionEvent.ACTION_MOVE:
                if (canDrag) {
                    int y = (int)ev.getY();
                    dragOffset = getScrollY() - scrollAtDown;
                    // The drag starts once the finger has moved more than touchSlop below the down
                    // point, after adding dragOffset. While a demo is showing, any move starts a
                    // drag, so the user can take hold of the revealed header.
                    if (y - touchDownY + dragOffset > touchSlop || demoRunning) {
                        dragging = true;
                        scroller.forceFinished(true);
                        requestDisallowIntercept();

                        if (demoRunning) {
                            cancelDemoHide();
                            demoRunning = false;
                        }

                        moveContentTo(y);
                    }
                }
                break;
        }

        // Once dragging is true the gesture is taken from the children and later events go to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!revealingHiddenViewActivated)
            return false;

        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                moveContentTo((int)e.getY());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the layout always springs back to zero over 1000 ms; the
                // header never stays open.
                animateScrollTo(getScrollX(), 0, 1000);
                dragging = false;
                break;
        }

        return true;
    }

    /**
     * Example: touchDownY 100, scrollAtDown 0, dragOffset 0, y 160 gives ty 60 and sy -60. The
     * result is clamped to [-hiddenHeight, 0], so with a 50 px header it is -50.
     */
    private void moveContentTo(int y) {
        int ty = y - touchDownY - dragOffset;
        int sy = scrollAtDown - ty;
        sy = Math.min(sy, 0);
        sy = Math.max(sy, -hiddenView.getHeight());

        scrollTo(getScrollX(), sy);
    }

    boolean hasScrollableChild() {
        // Only child 1's subtree is searched, depth first, and the first scroll container found
        // decides. With none found, dragging is always allowed.
        View child = findScrollableChild(getChildAt(1));
        if (child == null)
            return false;

        return child.canScrollVertically(-1);
    }

    View findScrollableChild(View view) {
        if (isScrollContainer(view))
            return view;

        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)view;

            for (int i = 0; i < parent.getChildCount(); i++) {
                view = findScrollableChild(parent.getChildAt(i));
                if (view != null)
                    return view;
            }
        }

        return null;
    }

    @SuppressLint("NewApi")
    private boolean isScrollContainer(View view) {
        // From Jelly Bean the view's own isScrollContainer flag is used; earlier versions fall
        // back to a type check for list and scroll views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return view.isScrollContainer();
        } else {
            return (view instanceof AbsListView || view instanceof ScrollView);
        }
    }

    private void requestDisallowIntercept() {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Scroller only computes interpolated positions; the invalidation makes computeScroll run each
     * frame and apply them.
     */
    private void animateScrollTo(int x, int y, int duration) {
        int startX = getScrollX();
        int startY = getScrollY();

        scroller.startScroll(startX, startY, x - startX, y - startY, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        // Animation frames stop being applied once revealing is deactivated.
        if (revealingHiddenViewActivated && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void demoRevealHiddenView() {
        // Skipped while the user drags, while a demo already runs, or when the content is scrolled
        // down. It jumps straight to a full reveal, and demoHideRunnable hides the header again
        // later.
        if (revealingHiddenViewActivated && !demoRunning && !dragging && !hasScrollableChild()) {
            demoRunning = true;
            scroller.forceFinished(true);
            int y = hiddenView.getHeight();

            scrollTo(getScrollX(), -y);

            postDelayed(demoHideRunnable, 1000);
        }
    }

    public void cancelRevealHiddenView() {
        if (revealingHiddenViewActivated) {
            cancelDemoHide();

            demoRunning = false;

            scroller.forceFinished(true);
            scrollTo(getScrollX(), 0);

            dragging = false;
        }
    }

    private void cancelDemoHide() {
        Handler handler = getHandler();
        if (handler != null)
            handler.removeCallbacks(demoHideRunnable);
    }
}
