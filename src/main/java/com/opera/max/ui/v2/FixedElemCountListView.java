/*
 * Lets a wrap-content ListView grow to show up to maxElemCount rows. onMeasure first has ListView
 * measure with an unspecified height, which sizes it from a single row. It then multiplies that
 * row height by the number of rows to show and adds the divider heights.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ListView;

public class FixedElemCountListView extends ListView {

    /**
     * Default of 1 leaves measuring to ListView until a larger count is set.
     */
    private int maxElemCount = 1;
    private boolean drawDividerAfterLast = true;

    public FixedElemCountListView(Context context) {
        super(context);
    }

    public FixedElemCountListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedElemCountListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxElemCount(int maxElemCount) {
        this.maxElemCount = maxElemCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int availableElems = Math.min(maxElemCount,
                getAdapter() == null ? 0 : getAdapter().getCount());

        // Applies only with more than one row to show, a height spec that is not exact and a
        // wrap_content height.
        final boolean wrapRows = availableElems > 1
                && (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST)
                && getLayoutParams().height == LayoutParams.WRAP_CONTENT;

        super.onMeasure(widthMeasureSpec, wrapRows
                ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                        MeasureSpec.UNSPECIFIED)
                : heightMeasureSpec);

        if (wrapRows) {
            // Padding is removed to get one row's height. With rows of 48, 3 rows and dividers of
            // 1, this gives 144 plus 3 dividers, 147, or 146 when no divider follows the last
            // item.
            final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            final int childState = getMeasuredHeightAndState() & MEASURED_STATE_MASK;

            int dividersHeight = getDividerHeight()
                    * (drawDividerAfterLast ? availableElems : availableElems - 1);

            final int desiredHeight = height * availableElems + dividersHeight;

            setMeasuredDimension(getMeasuredWidthAndState(),
                    resolveSizeAndState(desiredHeight, heightMeasureSpec, childState));
        }
    }

    /**
     * Returns false for every request of this form, so the list does not take focus this way.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return false;
    }

    public void drawDividerAfterLastItem(boolean enable) {
        drawDividerAfterLast = enable;
    }
}
