/*
 * Grid of launcher items that grows a wrap-content height to hold up to two rows, and can report
 * whether all items fit in those rows. The vertical scroll bar is disabled in every constructor.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import com.drarino.safedata.R;

public class LauncherGrid extends GridView {
    private final int maxRows = 2;
    private int columns;

    public LauncherGrid(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
    }

    public LauncherGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
    }

    public LauncherGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int itemCount = getCount();
        int numColumns = getNumColumns();

        if (numColumns > 0) {
            // columns holds a row count here: items divided by columns, rounded to nearest and
            // clamped to 1..2. For example, 5 items in 4 columns gives (5+2)/4 = 1, and 6 items
            // gives 2.
            columns = (itemCount + (numColumns / 2)) / numColumns; // Round to nearest
            columns = Math.min(maxRows, Math.max(1, columns));

            if (itemCount > 1 && (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST)) {
                // Only for a wrap-content height: the height measured by super, minus padding, is
                // taken as one row and multiplied by the row count, then padding and the spacing
                // between rows are added back.
                if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    int gridHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                    int sizeAndState = getMeasuredHeightAndState() & MEASURED_STATE_MASK;
                    int desiredHeight = gridHeight * columns;
                    desiredHeight += getPaddingTop() + getPaddingBottom();
                    desiredHeight += (columns - 1) * getVSpacing();
                    desiredHeight = resolveSizeAndState(desiredHeight, heightMeasureSpec, sizeAndState);
                    setMeasuredDimension(getMeasuredWidthAndState(), desiredHeight);
                }
            }
        }
    }

    public boolean isFittingAll() {
        // True when every item fits in the rows chosen by onMeasure; for example, 5 items in 4
        // columns gives 1 row, so 5 > 4 and this is false. Meaningful only after a measure pass.
        return getCount() <= columns * getNumColumns();
    }

    private int getVSpacing() {
        // getVerticalSpacing needs API 16, so older versions read the spacing from the
        // grid-spacing dimension instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getVerticalSpacing();
        }
        return getContext().getResources().getDimensionPixelOffset(R.dimen.v2_launcher_card_grid_spacing);
    }
}
