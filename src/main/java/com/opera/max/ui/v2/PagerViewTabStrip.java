/*
 * Tab header that adds three things on top of PagerViewTab: an indicator bar under the centre tab,
 * an optional full-width underline and its own touch handling. A tap left or right of the centre
 * tab steps the pager one page. A horizontal drag beyond the touch slop is forwarded to the
 * ViewPager as a fake drag, and a fast release ends the drag with a page step. The indicator's
 * alpha follows the scroll offset, fading as the centre tab hands over to a neighbour, and
 * updateViewPositions invalidates only the region the indicator moves through.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.drarino.safedata.R;

public class PagerViewTabStrip
        extends PagerViewTab {

    private static final int[] INDICATOR_ATTRS = {
            R.attr.indicatorColor,
            R.attr.indicatorHeight,
            R.attr.indicatorBottomOffset
    };

    private int indicatorColor = 0xFFFFFFFF;
    private final Paint indicatorPaint = new Paint();
    private final Rect indicatorRect = new Rect();
    /**
     * Set from the scroll offset in updateViewPositions: 0xFF at rest and 0 at the halfway point.
     */
    private int indicatorAlpha = 0xFF;
    private int indicatorHeight;
    private int indicatorBottomOffset;

    private VelocityTracker velocityTracker;
    private int minStripHeight;
    private int touchSlop;
    /**
     * Pager item when the fake drag began; it tells onFlingVelocity whether the drag already
     * changed pages.
     */
    private int fakeDragStartItem;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private boolean fakeDragging;

    private float lastX;
    private View pressedView;
    private float downX;

    private boolean drawFullUnderline = false;
    /**
     * Once setDrawFullUnderline has been called, background changes no longer decide
     * drawFullUnderline.
     */
    private boolean fullUnderlineSet = false;

    private int underlineHeight;

    public PagerViewTabStrip(Context context) {
        this(context, null);
    }

    public PagerViewTabStrip(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The theme's highlight colour is the default indicator colour; the XML attributes read
        // below override it.
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.colorActivatedHighlight});
        try {
            indicatorColor = ta.getColor(0, indicatorColor);
        } finally {
            ta.recycle();
        }

        float density = context.getResources().getDisplayMetrics().density;

        // Density-independent sizes are rounded to pixels: at density 1.5, 3 dp is (int) 5.0 = 5
        // px and 1 dp is (int) 2.0 = 2 px.
        indicatorHeight = (int) (3 * density + 0.5f);
        underlineHeight = (int) (1 * density + 0.5f);
        minStripHeight = (int) (32 * density + 0.5f);

        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();

        TypedArray attrs = context.obtainStyledAttributes(attributeSet, INDICATOR_ATTRS);
        try {
            indicatorColor = attrs.getColor(0, indicatorColor);
            indicatorHeight = attrs.getDimensionPixelSize(1, indicatorHeight);
            indicatorBottomOffset = attrs.getDimensionPixelSize(2, indicatorBottomOffset);
        } finally {
            attrs.recycle();
        }

        indicatorPaint.setColor(indicatorColor);
        // Re-applies the current padding through the override now that indicatorHeight and
        // indicatorBottomOffset are known, so the bottom padding leaves room for the indicator.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setWillNotDraw(false);

        // Field initialisers run after the superclass constructor, which may already have applied
        // an XML background, so the underline default is derived here from whatever background
        // ended up set.
        if (getBackground() == null) {
            drawFullUnderline = true;
        }
    }

    public void setTabIndicatorColor(int color) {
        indicatorColor = color;
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    public void setTabIndicatorColorResource(int resId) {
        setTabIndicatorColor(getContext().getResources().getColor(resId));
    }

    public int getTabIndicatorColor() {
        return indicatorColor;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Bottom padding is raised to at least the indicator height plus its bottom offset, for
        // example 6 + 2 = 8 px, so tabs are laid out above the indicator.
        if (bottom < indicatorHeight + indicatorBottomOffset) {
            bottom = indicatorHeight + indicatorBottomOffset;
        }

        super.setPadding(left, top, right, bottom);
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        if (!fullUnderlineSet) {
            drawFullUnderline = background == null;
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        if (!fullUnderlineSet) {
            // Only a fully transparent colour counts as no background: 0x00FF0000 turns the
            // underline on, and 0x80FF0000 turns it off.
            drawFullUnderline = (color & 0xFF000000) == 0;
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        if (!fullUnderlineSet) {
            drawFullUnderline = resId == 0;
        }
    }

    public void setDrawFullUnderline(boolean touchThrough) {
        drawFullUnderline = touchThrough;
        fullUnderlineSet = true;
        invalidate();
    }

    public boolean getDrawFullUnderline() {
        return drawFullUnderline;
    }

    @Override
    int getMinHeight() {
        // Keeps the strip at least 32 dp tall whenever its height is not exact.
        return Math.max(super.getMinHeight(), minStripHeight);
    }

    /**
     * Takes the gesture from the tabs when a press lands outside the centre tab's switch zone or a
     * move passes the touch slop. Up and cancel end any fake drag and are never intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endFakeDrag();
            return intercept;
        }

        if (isFakeDragging()) {
            return true;
        }

        float x0 = ev.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = x0;
                downX = x0;

                if (x0 < getSwitchLeftBoundary() || x0 > getSwitchRightBoundary()) {
                    intercept = true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Slop is measured from the down position, not from the previous move, so a slow
                // drag still starts once its total distance exceeds it.
                final float dx = x0 - downX;
                if (Math.abs(dx) > touchSlop) {
                    beginFakeDrag();
                }

                break;
        }

        if (intercept || isFakeDragging()) {
            return true;
        }

        return false;
    }

    /**
     * Consumes every event. A drag moves the pager by the finger's change since the last event.
     * The velocity tracker is created lazily and released when the fake drag ends.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);

        final float x = ev.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                downX = x;
                pressChildAt(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isFakeDragging()) {
                    if (Math.abs(x - downX) > touchSlop) {
                        beginFakeDrag();
                    }
                }
                if (isFakeDragging()) {
                    fakeDragBy(x - lastX);
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!isFakeDragging()) {
                    // Without a drag, an up counts as a tap and a cancel does nothing. Left of the
                    // left boundary steps back, right of the right boundary steps forward, and the
                    // zone between does nothing.
                    if (action == MotionEvent.ACTION_UP && x < getSwitchLeftBoundary()) {
                        stepTab(false, true);
                    } else if (action == MotionEvent.ACTION_UP && x > getSwitchRightBoundary()) {
                        stepTab(true, true);
                    }
                } else {
                    // Velocity is in pixels per second, capped at the maximum fling speed; only
                    // speeds above the minimum fling speed step a page.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        onFlingVelocity(velocity);
                    }
                    endFakeDrag();
                }
                clearPressedView();
                break;
        }
        return true;
    }

    private void pressChildAt(float x, float y) {
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            // Bounds are strict, so a point exactly on a child's edge presses nothing, and only
            // the first visible child containing the point is pressed.
            if (x > child.getLeft() && x < child.getRight() && y > child.getTop()
                    && y < child.getBottom()) {
                clearPressedView();
                pressedView = child;
                pressedView.setPressed(true);
                if (Settings2.isApi21OrLater) {
                    drawableHotspotChanged(x, y);
                }
                break;
            }
        }
    }

    private void clearPressedView() {
        if (pressedView != null) {
            final View view = pressedView;
            pressedView = null;
            // Release the pressed state after the standard delay unless the view got pressed again
            Runnable pendingResetPressed = new Runnable() {
                @Override
                public void run() {
                    // Skipped if the same view was pressed again before the delay ran out.
                    if (view != pressedView) {
                        view.setPressed(false);
                    }
                }
            };
            ViewConfiguration.get(getContext());
            postDelayed(pendingResetPressed, ViewConfiguration.getPressedStateDuration());
        }
    }

    /**
     * Midpoint of the gap between the left tab's right edge and the centre tab's left edge; for
     * example 80 and 150 give 115. With no left tab the gap starts at 0, and with no centre tab
     * the boundary is the left tab's right edge.
     */
    private int getSwitchLeftBoundary() {
        int leftLeft = leftView == null ? 0 : leftView.getRight();
        int centerLeft = centerView == null ? leftLeft : centerView.getLeft();
        return (leftLeft + centerLeft) / 2;
    }

    /**
     * Midpoint of the gap between the centre tab's right edge and the right tab's left edge; for
     * example 250 and 320 give 285. With no right tab the boundary is the centre tab's right edge.
     */
    private int getSwitchRightBoundary() {
        int centerRight = centerView == null ? 0 : centerView.getRight();
        int rightRight = rightView == null ? centerRight : rightView.getLeft();
        return (centerRight + rightRight) / 2;
    }


    /**
     * A leftward fling (negative velocity) steps to the next page and a rightward fling to the
     * previous one. If the drag already carried the pager to another page, no extra step is taken.
     */
    private void onFlingVelocity(float velocity) {
        boolean canStep = true;
        if (isFakeDragging()) {
            endFakeDrag();
            canStep = fakeDragStartItem == viewPager.getCurrentItem();
        }
        if (canStep) {
            stepTab(velocity < 0, false);
        }
    }

    private boolean isFakeDragging() {
        return fakeDragging;
    }

    private void endFakeDrag() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        if (isFakeDragging()) {
            viewPager.endFakeDrag();
            fakeDragging = false;
        }
    }

    private void beginFakeDrag() {
        if (isFakeDragging()) {
            viewPager.endFakeDrag();
        }

        fakeDragStartItem = viewPager.getCurrentItem();
        // The pager may refuse the fake drag, in which case fakeDragging stays false and moves are
        // not forwarded.
        fakeDragging = viewPager.beginFakeDrag();
    }

    private void fakeDragBy(float offsetX) {
        if (isFakeDragging()) {
            viewPager.fakeDragBy(offsetX);
        }
    }

    /**
     * Steps one page within 0..count-1 and does nothing at either end; the click sound plays only
     * for taps and only if the page changed.
     */
    private void stepTab(boolean next, boolean feedback) {
        boolean stepped = false;
        if (next) {
            if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                stepped = true;
            }
        } else {
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                stepped = true;
            }
        }
        if (stepped && feedback) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (centerView != null) {
            int height = getHeight();
            int left = centerView.getLeft();
            int right = centerView.getRight();
            int bottom = height - indicatorBottomOffset;
            int top = bottom - indicatorHeight;
            // Scales the colour's own alpha by indicatorAlpha: colour alpha 255 with
            // indicatorAlpha 255 gives (255 * 255) >> 8 = 254, and indicatorAlpha 0 hides the bar.
            indicatorPaint.setColor((((indicatorAlpha * Color.alpha(indicatorColor)) >> 8) << 24)
                    | (indicatorColor & 0xFFFFFF));
            canvas.drawRect(left, top, right, bottom, indicatorPaint);

            if (drawFullUnderline) {
                // The underline uses the indicator colour fully opaque and spans the whole width
                // along the bottom edge.
                indicatorPaint.setColor(0xFF000000 | (indicatorColor & 0xFFFFFF));
                canvas.drawRect(0, height - underlineHeight, getWidth(), height, indicatorPaint);
            }
        }
    }

    /**
     * Rebuilds the three tabs from the provider for the pager's current page and redraws them; a
     * pager must already be bound.
     */
    public void updateView() {
        requestLayout();
        updateTabsAround(viewPager.getCurrentItem());
        invalidate();
    }

    @Override
    protected void updateViewPositions(int position, float positionOffset, boolean force) {
        final Rect indicatorRect = this.indicatorRect;
        final int height = getHeight();
        final int left = centerView == null ? 0 : centerView.getLeft();
        final int right = centerView == null ? 0 : centerView.getRight();
        final int top = height - indicatorHeight;
        indicatorRect.set(left, top, right, height);
        super.updateViewPositions(position, positionOffset, force);
        // Offset 0 gives 255, 0.25 gives 127 and 0.5 gives 0, so the bar fades out as the centre
        // tab is about to hand over.
        indicatorAlpha = (int) (Math.abs(positionOffset - .5f) * 2 * 0xFF);
        indicatorRect.union(centerView == null ? 0 : centerView.getLeft(), top,
                centerView == null ? 0 : centerView.getRight(), height);
        invalidate(indicatorRect);
    }


}
