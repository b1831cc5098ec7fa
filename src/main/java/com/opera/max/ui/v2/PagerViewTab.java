/*
 * Tab header for a ViewPager that shows at most three tab views at once: the tab for the current
 * page in the middle and its neighbours on either side. A TabProvider supplies the views and the
 * count. updateTabsAround swaps the three views when the selected page changes, and
 * updateViewPositions slides them horizontally with the pager's scroll offset, so the centred tab
 * drifts toward an edge and the next one takes over past the halfway point. The inner
 * PageChangeListener drives both methods from the pager's callbacks and reports scroll start,
 * settling and position changes to an optional TabListener. The inLayout and inUpdate flags keep
 * these methods and requestLayout from feeding back into one another.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.drarino.safedata.R;

public class PagerViewTab
        extends ViewGroup {
    private static final int[] ATTRS = new int[]{
            android.R.attr.gravity,
            R.attr.viewSpacing
    };
    /**
     * Registered on the pager in setViewPager; it is what turns pager scrolling into tab movement.
     */
    private final PageChangeListener pageListener = new PageChangeListener();
    /**
     * Stays -1 until the first updateTabsAround, so that first call always counts as a position
     * change and reaches the listener.
     */
    private int selectedPosition = -1;
    /**
     * Offset used for the last layout; -1 means none yet, and every reader substitutes 0 for it.
     */
    private float lastPositionOffset = -1;
    private int gravity;
    private int tabPadding = 10;
    private TabProvider adapter;
    ViewPager viewPager;
    View leftView;
    View centerView;
    View rightView;
    private TabListener tabListener;
    /**
     * While true, requestLayout calls are dropped, so adding children and changing their
     * visibility inside updateTabsAround does not schedule extra layout passes.
     */
    private boolean inLayout;
    /**
     * Set while updateViewPositions lays out children; updateTabsAround skips its own
     * repositioning while it is set.
     */
    private boolean inUpdate;
    // Offset in pixels reported by the last scroll callback
    private int lastOffsetPixels;

    public PagerViewTab(Context context) {
        this(context, null);
    }

    public PagerViewTab(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The 10 dp default is converted to pixels first so that it can serve as the fallback for
        // the viewSpacing attribute.
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                tabPadding, getResources().getDisplayMetrics());
        TypedArray attrs = context.obtainStyledAttributes(attributeSet, ATTRS);
        try {
            // Indexes follow the order of ATTRS: gravity defaults to bottom, and viewSpacing
            // defaults to the converted padding.
            gravity = attrs.getInteger(0, Gravity.BOTTOM);
            tabPadding = attrs.getDimensionPixelSize(1, tabPadding);
        } finally {
            attrs.recycle();
        }
    }

    public void setViewPager(ViewPager viewPager, TabProvider adapter) {
        // Both a pager and a provider are required; if either is null this throws.
        if (adapter == null || viewPager == null) {
            throw new IllegalStateException("ViewPager should have an adapter.");
        }
        viewPager.setOnPageChangeListener(pageListener);
        this.viewPager = viewPager;
        this.adapter = adapter;
        selectedPosition = -1;
        lastPositionOffset = -1;
        // Drops the previous tab views before rebuilding around the pager's current page; because
        // selectedPosition was reset to -1, the rebuild counts as a position change.
        removeAllViews();
        updateTabsAround(viewPager.getCurrentItem());
        requestLayout();
    }

    public void setListener(TabListener listener) {
        tabListener = listener;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    /**
     * Index position-1 becomes the left tab and position+1 the right, each only if it lies inside
     * 0..count-1, and only the centre tab is enabled. A view is added as a child the first time it
     * appears and is set to GONE once it drops out of the three. The provider should therefore
     * return the same instance for an index across calls, because reuse is detected by identity.
     */
    void updateTabsAround(int position) {
        int adapterCount = 0;
        if (adapter != null) {
            adapterCount = adapter.getCount();
        }
        inLayout = true;
        View oldLeft = leftView;
        View oldCenter = centerView;
        View oldRight = rightView;
        rightView = null;
        centerView = null;
        leftView = null;
        if (position >= 1 && adapter != null) {
            leftView = adapter.getTabView(this, position - 1);
            if (leftView != null) {
                if (leftView.getParent() == null) {
                    addView(leftView);
                }
                leftView.setVisibility(View.VISIBLE);
                leftView.setEnabled(false);
            }
        }
        if (position < adapterCount && adapter != null) {
            centerView = adapter.getTabView(this, position);
            if (centerView != null) {
                if (centerView.getParent() == null) {
                    addView(centerView);
                }
                centerView.setVisibility(View.VISIBLE);
                centerView.setEnabled(true);
            }
        }
        if (position + 1 < adapterCount && adapter != null) {
            rightView = adapter.getTabView(this, position + 1);
            if (rightView != null) {
                if (rightView.getParent() == null) {
                    addView(rightView);
                }
                rightView.setVisibility(View.VISIBLE);
                rightView.setEnabled(false);
            }
        }
        // A former tab is hidden only if it is none of the three new ones, since a view may just
        // have moved slot, for example the old right tab becoming the new centre.
        if (oldLeft != null && oldLeft != leftView && oldLeft != centerView
                && oldLeft != rightView) {
            oldLeft.setVisibility(View.GONE);
        }
        if (oldCenter != null && oldCenter != leftView && oldCenter != centerView
                && oldCenter != rightView) {
            oldCenter.setVisibility(View.GONE);
        }
        if (oldRight != null && oldRight != leftView && oldRight != centerView
                && oldRight != rightView) {
            oldRight.setVisibility(View.GONE);
        }
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int childWidth = getWidth() - paddingLeft - paddingRight;
        int childHeight = getHeight() - paddingTop - paddingBottom;
        // Each tab may take at most 80% of the content width, for example 320 px of a 400 px
        // content area.
        int minTabWidth = (int) (childWidth * 0.8f);
        int minWSpec = MeasureSpec.makeMeasureSpec(minTabWidth, MeasureSpec.AT_MOST);
        int minHSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
        if (leftView != null) {
            leftView.measure(minWSpec, minHSpec);
        }
        if (centerView != null) {
            centerView.measure(minWSpec, minHSpec);
        }
        if (rightView != null) {
            rightView.measure(minWSpec, minHSpec);
        }
        int prevPosition = selectedPosition;
        selectedPosition = position;
        // Lays the tabs out straight away with the last known offset, or 0 if there is none yet.
        if (!inUpdate) {
            updateViewPositions(selectedPosition, lastPositionOffset >= 0 ? lastPositionOffset : 0,
                    true);
        }
        // Cleared before notifying so the requestLayout below is not swallowed by the override.
        inLayout = false;
        if (tabListener != null) {
            if (prevPosition != position) {
                tabListener.onTabPositionChanged(selectedPosition);
                requestLayout();
            }
        }

    }

    public void requestLayout() {
        if (inLayout) {
            return;
        }
        super.requestLayout();
    }

    /**
     * positionOffset is the fraction of the way toward the next page. A new position first
     * rebuilds the tabs. The same position with an unchanged offset returns early unless force is
     * set.
     */
    protected void updateViewPositions(int position, float positionOffset, boolean force) {
        if (position != selectedPosition) {
            updateTabsAround(position);
        } else {
            if (!force && positionOffset == lastPositionOffset) {
                return;
            }
        }
        inUpdate = true;
        final int leftWidth = leftView == null ? 0 : leftView.getMeasuredWidth();
        final int centerWidth = centerView == null ? 0 : centerView.getMeasuredWidth();
        final int rightWidth = rightView == null ? 0 : rightView.getMeasuredWidth();
        int centerWidthHalf = centerWidth / 2;
        int width = getWidth();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        // Shifted by half a page and wrapped, so the centre tab sits in the middle at rest and the
        // new centre enters from the right once onPageScrolled moves on past 0.5: 0 maps to 0.5,
        // 0.5 to 1.0 and 0.7 to 0.2.
        float offset = positionOffset + 0.5f;
        if (offset > 1) {
            offset -= 1;
        }
        // Slides the centre tab linearly from flush right at offset 0 to flush left at offset 1.
        // With width 400, no padding and a 100 px tab this is 300 - 300 * offset, so offset 0.5
        // puts it at 150..250, exactly centred.
        int left = width - paddingRight - centerWidthHalf - ((int) (offset
                * (width - (paddingLeft + centerWidthHalf) - paddingRight - centerWidthHalf)))
                - centerWidth / 2;
        int right = left + centerWidth;
        final int leftHeight = leftView == null ? 0 : leftView.getMeasuredHeight();
        final int centerHeight = centerView == null ? 0 : centerView.getMeasuredHeight();
        final int rightHeight = rightView == null ? 0 : rightView.getMeasuredHeight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int leftTop = paddingTop;
        int centerTop = paddingTop;
        int rightTop = paddingTop;
        // Without bottom or centre-vertical gravity, every tab keeps its top at the top padding.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                centerTop = getHeight() - paddingBottom - centerHeight;
                rightTop = getHeight() - paddingBottom - rightHeight;
                leftTop = getHeight() - paddingBottom - leftHeight;
                break;
            case Gravity.CENTER_VERTICAL:
                int yDiff = (getHeight() - paddingTop - paddingBottom - leftHeight) / 2;
                leftTop = paddingTop + yDiff;
                yDiff = (getHeight() - paddingTop - paddingBottom - centerHeight) / 2;
                centerTop = paddingTop + yDiff;
                yDiff = (getHeight() - paddingTop - paddingBottom - rightHeight) / 2;
                rightTop = paddingTop + yDiff;
                break;
            default:
                break;
        }
        if (centerView != null) {
            centerView.layout(left, centerTop, right,
                    centerTop + centerView.getMeasuredHeight());
        }
        if (leftView != null) {
            // The left tab sits tabPadding before the centre tab but never starts right of the
            // left padding, so it stays pinned to the edge while there is room. With the centre at
            // 150, a width of 80 and spacing of 10, the candidate 60 gives way to 0.
            left = Math.min(paddingLeft, left - tabPadding - leftWidth);
            leftView.layout(left, leftTop, left + leftWidth,
                    leftTop + leftView.getMeasuredHeight());
        }
        if (rightView != null) {
            // Mirrors the left rule: the right tab is at least flush with the right edge, so with
            // width 400 and an 80 px tab it starts at 320 rather than 260.
            right = Math.max(width - paddingRight - rightWidth, right + tabPadding);
            rightView.layout(right, rightTop, right + rightWidth,
                    rightTop + rightView.getMeasuredHeight());
        }
        lastPositionOffset = positionOffset;
        inUpdate = false;
    }

    /**
     * Requires an exact width and a bound provider. The height is the vertical padding plus the
     * tallest tab over every adapter position, so the strip keeps its height as tabs swap, but it
     * never goes below getMinHeight. An exact height spec is taken as it is.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingTop;
        int paddingBottom;
        int minHeight;
        int height;
        int maxHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height2 = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode != 1073741824) {
            throw new IllegalStateException("Must measure with an exact width");
        }
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        int childHeight = (paddingTop + paddingBottom);
        int minTabWidth = (int) (width * 0.8f);
        int minWSpec = MeasureSpec.makeMeasureSpec(minTabWidth, MeasureSpec.AT_MOST);
        int minHSpec = MeasureSpec.makeMeasureSpec(height2 - childHeight,
                MeasureSpec.AT_MOST);
        if (leftView != null) {
            leftView.measure(minWSpec, minHSpec);
        }
        if (centerView != null) {
            centerView.measure(minWSpec, minHSpec);
        }
        if (rightView != null) {
            rightView.measure(minWSpec, minHSpec);
        }
        maxHeight = 0;
        // Views outside the current three are measured here only to find the tallest; the three
        // were measured just above.
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getTabView(this, i);
            if (child != null) {
                if (child != leftView && child != centerView && child != rightView) {
                    child.measure(minWSpec, minHSpec);
                }
                if (maxHeight < child.getMeasuredHeight()) {
                    maxHeight = child.getMeasuredHeight();
                }
            }
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(width, height2);
        } else {
            minHeight = getMinHeight();
            height = childHeight + maxHeight;
            if (minHeight < height) {
                setMeasuredDimension(width, height);
            } else {
                setMeasuredDimension(width, minHeight);
            }
        }
    }

    /**
     * Does nothing until setViewPager has bound a pager. After that it re-applies the current
     * position and offset with force, so a new size takes effect.
     */
    protected void onLayout(boolean changed, int x, int top, int right, int bottom) {
        if (viewPager != null) {
            float positionOffset = lastPositionOffset >= 0 ? lastPositionOffset : 0;
            updateViewPositions(selectedPosition, positionOffset, true);
        }
    }

    /**
     * Hook that subclasses override to raise the minimum height used by onMeasure.
     */
    int getMinHeight() {
        return getSuggestedMinimumHeight();
    }

    private class PageChangeListener
            implements ViewPager.OnPageChangeListener {
        private int scrollState;

        /**
         * The pager reports the page to the left of the scroll. Past the halfway point the next
         * page is treated as selected, so position 2 at 0.7 becomes 3.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (positionOffset > 0.5f) {
                ++position;
            }
            updateViewPositions(position, positionOffset, false);
            // A scroll counts as started when the pixel offset leaves 0 after having been 0.
            boolean scrollStarted = lastOffsetPixels == 0
                    && positionOffsetPixels != 0;
            lastOffsetPixels = positionOffsetPixels;
            if (scrollStarted && tabListener != null) {
                tabListener.onTabScrollStarted(viewPager.getCurrentItem(), centerView);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (tabListener != null && state == ViewPager.SCROLL_STATE_IDLE) {
                tabListener.onTabSettled(viewPager.getCurrentItem(), centerView);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Acts only while no drag or settle is recorded; otherwise onPageScrolled and the idle
            // state change already update the tabs and report settling.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                updateTabsAround(viewPager.getCurrentItem());
                if (tabListener != null) {
                    tabListener.onTabSettled(viewPager.getCurrentItem(), centerView);
                }
            }
        }
    }

    public interface TabListener {
        void onTabSettled(int position, View view);

        void onTabScrollStarted(int position, View view);

        void onTabPositionChanged(int position);
    }

    /**
     * getTabView is called repeatedly for the same index, and its result is compared by identity.
     */
    public interface TabProvider {
        int getCount();

        View getTabView(ViewGroup viewGroup, int index);
    }
}
