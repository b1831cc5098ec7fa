/*
 * Scales its drawable to the view's height while keeping the aspect ratio, and centers it
 * horizontally by setting an image matrix each time the frame changes. It also maps rectangles
 * given as fractions of the drawable back to view pixels for hit testing, so hit tests rely on the
 * values from the last setFrame.
 */
package com.opera.max.ui.v6;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitHeightImageView extends ImageView {
    /**
     * Set in setFrame once a drawable exists. Before that, scale is 1 and the drawable size is 0,
     * so every mapped rectangle collapses to a single point.
     */
    private float scale;
    private float offsetX;
    private float offsetY;
    private int drawableHeight;
    private int drawableWidth;

    public FitHeightImageView(Context context) {
        super(context);

        scale = 1.0f;
        offsetX = 0f;
        offsetY = 0f;

        setMatrixScaleType();
    }

    public FitHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scale = 1.0f;
        offsetX = 0f;
        offsetY = 0f;

        setMatrixScaleType();
    }

    public FitHeightImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        scale = 1.0f;
        offsetX = 0f;
        offsetY = 0f;

        setMatrixScaleType();
    }

    private void setMatrixScaleType() {
        this.setScaleType(ScaleType.MATRIX);
    }

    /**
     * The rectangle holds fractions of the intrinsic drawable size. For example, with a 200x100
     * drawable in a 300x50 view, scale is 0.5 and offsetX is 100.5, so left 0.5 maps to
     * 200*0.5*0.5+100.5 = 150.5, truncated to 150.
     */
    public boolean isInTouchArea(float x, float y, RelativeRect rect) {
        Rect rect2 = new Rect(
                toScreenX(rect.left),
                toScreenY(rect.top),
                toScreenX(rect.right),
                toScreenY(rect.bottom)
        );
        // Rect.contains counts the left and top edges but not the right and bottom ones.
        return rect2.contains((int) x, (int) y);
    }

    private int toScreenX(double percent) {
        return (int) ((double) drawableWidth * percent * (double) scale + offsetX);
    }

    private int toScreenY(double percent) {
        return (int) ((double) drawableHeight * percent * (double) scale + offsetY);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        float w = r - l;
        float h = b - t;
        if (getDrawable() != null) {
            drawableHeight = getDrawable().getIntrinsicHeight();
            drawableWidth = getDrawable().getIntrinsicWidth();
            scale = h / drawableHeight;
            // The added 0.5 makes the int casts at the translate step round to nearest rather than
            // truncate.
            offsetX = (w - drawableWidth * scale) * 0.5f + 0.5f;
            offsetY = (h - drawableHeight * scale) * 0.5f + 0.5f;

            Matrix matrix = getImageMatrix();
            matrix.setScale(scale, scale, 0, 0);
            matrix.postTranslate((int) offsetX, (int) offsetY);
            setImageMatrix(matrix);
        }

        // The matrix is set before the base class takes the new frame.
        return super.setFrame(l, t, r, b);
    }

    public static class RelativeRect {
        public double left;
        public double top;
        public double right;
        public double bottom;
    }
}
