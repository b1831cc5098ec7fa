package com.opera.max.ui.v6.custom_views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * When the parent's height is AT_MOST (wrap_content), the pager takes the height of its first
 * child instead of filling the bound.
 */
public class HeightWrappingViewPager extends ViewPager {

    public HeightWrappingViewPager(Context context) {
        super(context);
    }

    public HeightWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // EXACTLY and UNSPECIFIED heights keep the result of the first measure.
        boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;
        if (wrapHeight) {
            // Keep the current measured width.
            int width = getMeasuredWidth();

            int scaledHeight = getMeasuredHeight();
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // With no children, the height stays at the first measured value. Only the child at
            // index 0 is measured, whichever page that is.
            if (getChildCount() > 0) {
                View child = getChildAt(0);

                // Measure the first child using our current width, and our
                // current height as the upper bound so the child can determine
                // its desired height for that width.
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.AT_MOST);

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                // Update our height to the height of the first child,
                // rather than the height of the view-pager itself.
                scaledHeight = child.getMeasuredHeight();
            }

            int heightMeasureSpec_updated =
                    MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
            // A second pass with exact width and height makes the pages lay out against the final
            // size.
            super.onMeasure(childWidthMeasureSpec, heightMeasureSpec_updated);
        }
    }


}
