/*
 * Measures an ImageView so it keeps its drawable's width-to-height ratio. The layout params or the
 * parent's size fix one side, and the other side is scaled from the drawable's intrinsic size.
 * Without a drawable, or without a positive intrinsic size, normal ImageView measuring is used.
 */
package com.opera.max.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Only the sizes are read; the measure-spec modes are ignored.
        int viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int sourceWidth = drawable.getIntrinsicWidth();
        int sourceHeight = drawable.getIntrinsicHeight();

        int resultWidth;
        int resultHeight;

        // Drawables with no intrinsic size report -1; any size that is not positive
        // falls back here, avoiding division by zero.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Example: a 1080 px parent width and a 400x300 drawable give a height of 1080 * 300 / 400
        // = 810; integer division rounds down.
        if (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            resultWidth = viewWidth;
            resultHeight = resultWidth * sourceHeight / sourceWidth;
        } else if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT && layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            resultHeight = viewHeight;
            resultWidth = resultHeight * sourceWidth / sourceHeight;
        } else if (layoutParams.width > 0 && layoutParams.height <= 0) {
            resultWidth = layoutParams.width;
            resultHeight = resultWidth * sourceHeight / sourceWidth;
        } else if (layoutParams.width <= 0 && layoutParams.height > 0) {
            resultHeight = layoutParams.height;
            resultWidth = resultHeight * sourceWidth / sourceHeight;
        } else {
            resultWidth = sourceWidth;
            resultHeight = sourceHeight;
        }

        // Setting the dimension directly skips super.onMeasure, so padding and measure-spec limits
        // are not added here.
        setMeasuredDimension(resultWidth, resultHeight);
    }

}
