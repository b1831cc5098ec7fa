/*
 * An ImageView that, after drawing its image, paints an optional drawable as a strip 3 dp high
 * along its bottom edge. The strip takes the view's drawable state on every draw.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class UnderlineImageView extends ImageView {

    public UnderlineImageView(Context context) {
        super(context);
    }

    public UnderlineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnderlineImageView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public UnderlineImageView(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private Drawable underlineDrawable;

    /**
     * id is a drawable resource; no redraw is requested, so the change shows at the next draw.
     */
    public void setUnderline (int id) {
        underlineDrawable = getResources().getDrawable(id);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (underlineDrawable != null) {
            // 3 dp is converted to pixels and rounded; for example, density 2.0 gives 6.0 + 0.5,
            // so 6, and density 1.5 gives 4.5 + 0.5, so 5.
            int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()) + 0.5f);
            // Copying the view's state on every draw keeps the strip in step with states such as
            // pressed or selected.
            underlineDrawable.setState(getDrawableState());
            // The strip spans the full width and ends at the bottom edge.
            underlineDrawable.setBounds(0, getHeight() - height, getWidth(), getHeight());
            underlineDrawable.draw(canvas);
        }
    }
}
