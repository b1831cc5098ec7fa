/*
 * Draws a horizontal bar split into coloured strips whose widths are proportional to each strip's
 * value, with fixed-width gaps only between strips that have a positive value. Callers set the
 * colours with initStrips and then set values by index with setStripValue, and a value change
 * invalidates the view only when the value actually differs. onDraw first sums the positive values
 * and counts those strips, then lays them out left to right, or right to left under an RTL layout
 * direction. Strips and gaps whose colour has zero alpha still take up width but are not painted.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StripChart extends View {
    private static class Strip {
        private final Paint paint;
        private final boolean transparent;
        private float value;

        public Strip(int color) {
            paint = new Paint();
            setupPaint(paint);
            paint.setColor(color);
            // The alpha is the top byte of the ARGB colour; an alpha of 0 makes onDraw skip
            // painting the strip but keep its width.
            transparent = (((color >> 24) & 0xFF) == 0);
        }

        public Paint getPaint() {
            return paint;
        }

        public boolean isTransparent() {
            return transparent;
        }

        public float getValue() {
            return value;
        }

        /**
         * Returns true only when the value differs, so setStripValue invalidates only on a real
         * change.
         */
        public boolean setValue(float value) {
            boolean changed = false;
            if (this.value != value) {
                this.value = value;
                changed = true;
            }
            return changed;
        }
    }

    private final List strips = new ArrayList();
    private final Rect contentBounds = new Rect();
    /**
     * Starts true because readAttributes sets the gap colour to 0x00000000, whose alpha is 0.
     */
    private boolean transparentGap = true;
    private final Paint gapPaint = new Paint();
    private int gapWidth;

    public StripChart(Context context) {
        super(context);
        readAttributes(context);
    }

    public StripChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context);
    }

    public StripChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context);
    }

    private void readAttributes(Context context) {
        gapWidth = context.getResources().getDimensionPixelSize(R.dimen.v2_width_card_apps_usage_item_strips_gap);
        setupPaint(gapPaint);
        gapPaint.setColor(0x00000000);
    }

    /**
     * Replaces every strip. New strips have a value of 0, so nothing is drawn until setStripValue
     * gives one a positive value.
     */
    public void initStrips(int[] colors) {
        resetStrips();
        assert colors.length > 0;
        if (colors.length > 0) {
            for (int color : colors)
                strips.add(new Strip(color));
        }
    }

    public void resetStrips() {
        strips.clear();
        invalidate();
    }

    public int getStripCount() {
        return strips.size();
    }

    public boolean isEmpty() {return strips.isEmpty();}

    public void setGapColor(int color) {
        if (gapPaint.getColor() != color) {
            gapPaint.setColor(color);
            {
                int aplha = color >> 24;
                aplha = aplha & 0xFF;
                boolean value = aplha == 0;
                if (transparentGap != value) {
                    transparentGap = value;
                    invalidate();
                }
            }
        }
    }

    public void setGapWidth(int width) {
        assert width >= 0;
        if (width >= 0 && width != gapWidth) {
            gapWidth = width;
            invalidate();
        }
    }

    /**
     * With assertions disabled, an out-of-range index is ignored and a negative value is clamped
     * to 0.
     */
    public void setStripValue(int i, float v) {
        final boolean validIndex = (0 <= i && i < strips.size());
        assert validIndex;
        if (validIndex) {
            assert v >= 0.0f;
            if (v < 0f) v = 0f;
            if (((Strip) strips.get(i)).setValue(v))
                invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        contentBounds.left = getPaddingLeft();
        contentBounds.top = getPaddingTop();
        // Math.max keeps the bounds from inverting when padding exceeds the size; the width or
        // height then becomes 0, and onDraw draws nothing.
        contentBounds.right = Math.max(w - getPaddingRight(), contentBounds.left);
        contentBounds.bottom = Math.max(h - getPaddingBottom(), contentBounds.top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!strips.isEmpty() && !contentBounds.isEmpty()) {
            float totalValue = 0;

            // Pass 0, measure
            int count = 0;
            Iterator itr = strips.iterator();
            while (itr.hasNext()) {
                Strip strip = (Strip) itr.next();
                float v = strip.getValue();
                if (v > 0) {
                    count++;
                    totalValue += v;
                }
            }
            // Gaps go only between positive strips, so n positive strips get n-1 gaps.
            if (count > 0)
                count--;
            // For example, a width of 200, a gap of 4 and three positive strips leave 200 - 2*4 =
            // 192 pixels for the strips.
            int stripsW = contentBounds.width() - count * gapWidth;
            boolean isRtl = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;

            // Pass 1, draw gaps and strips
            if (totalValue > 0 && stripsW > 0) {
                int iStart, iStop, iDelta;
                if (isRtl) {
                    iStart = strips.size() - 1;
                    iStop = -1;
                    iDelta = -1;
                } else {
                    iStart = 0;
                    iStop = strips.size();
                    iDelta = 1;
                }
                int gapCount = 0;
                float valueSum = 0, startF = 0, stopF;
                for (int i = iStart; i != iStop; i += iDelta) {
                    Strip strip = (Strip) strips.get(i);
                    float v = strip.getValue();
                    if (v > 0) {
                        valueSum += v;
                        // Each end position comes from the running sum and is truncated to an int,
                        // so rounding never accumulates and the last strip ends exactly at
                        // stripsW. With 192 pixels and values 1, 1 and 1, the stops are 64, 128
                        // and 192.
                        stopF = (int) (stripsW * valueSum / totalValue);
                        // Every earlier positive strip adds one gap width of shift. Each gap fills
                        // the gapWidth pixels just before its strip's start, and only strips after
                        // the first have one.
                        int gapOffset = contentBounds.left + gapCount * gapWidth;
                        if (!transparentGap && gapCount > 0)
                            canvas.drawRect(gapOffset + startF - gapWidth, contentBounds.top, gapOffset + startF, contentBounds.bottom, gapPaint);
                        if (!strip.isTransparent())
                            canvas.drawRect(gapOffset + startF, contentBounds.top, gapOffset + stopF, contentBounds.bottom, strip.getPaint());
                        gapCount += 1;
                        startF = stopF;
                    }
                }
            }
        }
    }

    private static void setupPaint(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
    }
}
