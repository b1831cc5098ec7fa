/*
 * Scales its drawable to the view's width while keeping the drawable's aspect ratio. onMeasure
 * takes the width from the width spec and derives a matching height from the intrinsic ratio.
 * onLayout then sets an image matrix that scales the drawable uniformly by the laid-out width over
 * its intrinsic width.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedAspectImageView extends ImageView {
    private final Matrix scaleMatrix = new Matrix();

    public FixedAspectImageView(Context context) {
        super(context);
        configureScaleType();
    }

    public FixedAspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureScaleType();
    }

    public FixedAspectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureScaleType();
    }

    private void configureScaleType() {
        // Matrix scale type leaves all scaling of the drawable to updateMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

        Drawable d = getDrawable();

        // Without a drawable or an intrinsic size there is no ratio, so the view measures 0 by 0.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            setMeasuredDimension(0, 0);
            return;
        }

        if (modeWidth == MeasureSpec.UNSPECIFIED) {
            // Width auto fit
            setMeasuredDimension(d.getIntrinsicWidth(),
                    resolveSizeAndState(d.getIntrinsicHeight(), heightMeasureSpec, 0));
        } else if (modeWidth == MeasureSpec.AT_MOST) {
            // Width auto fit limited to available width
            int width = Math.min(d.getIntrinsicWidth(), MeasureSpec.getSize(widthMeasureSpec));
            // A 400x200 drawable with 300 px at most gets factor 0.75 and height 150, and the
            // width carries MEASURED_STATE_TOO_SMALL because the image had to shrink.
            float layoutScaleFactor = ((float) width) / d.getIntrinsicWidth();
            setMeasuredDimension(width < d.getIntrinsicWidth()
                    ? width | MEASURED_STATE_TOO_SMALL : width,
                    resolveSizeAndState((int) (d.getIntrinsicHeight() * layoutScaleFactor),
                            heightMeasureSpec, 0));
        } else {
            // Width limited to available width
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Exact mode takes the given width, so the same drawable at 800 gets height 400; the
            // image may scale up.
            float layoutScaleFactor = ((float) width) / d.getIntrinsicWidth();
            setMeasuredDimension(width,
                    resolveSizeAndState((int) (d.getIntrinsicHeight() * layoutScaleFactor),
                            heightMeasureSpec, 0));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateMatrix();
    }

    /**
     * Scales by width only, so when the height spec forces another height the image keeps its
     * ratio instead of filling the height.
     */
    void updateMatrix() {
        Drawable d = getDrawable();

        if (d == null || d.getIntrinsicWidth() <= 0) {
            return;
        }

        float scaleFactor = ((float) getWidth()) / d.getIntrinsicWidth();
        scaleMatrix.setScale(scaleFactor, scaleFactor);
        setImageMatrix(scaleMatrix);
    }
}
