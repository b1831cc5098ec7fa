package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay that dims the screen except the views it highlights. The highlighted views stay where
 * they are in their own parents; the dimmer only leaves their areas uncovered. Touches on them
 * pass through, and a touch anywhere else is reported to the listener.
 */
public class Dimmer extends View {
    public interface OnOutsideTouchListener {
        void onOutsideTouch();
    }

    /**
     * An alpha of 0x99 is 153/255, about 60% black.
     */
    private static final int DIM_COLOR = 0x99000000;

    private final List<View> highlighted = new ArrayList<View>();
    private final Rect rect = new Rect();
    private final int[] location = new int[2];
    private final int[] ownLocation = new int[2];
    private OnOutsideTouchListener listener;

    public Dimmer(Context context) {
        super(context);
    }

    public Dimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Dimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(OnOutsideTouchListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Null views and views already highlighted are ignored. */
    public void addView(View view) {
        if (view != null && !highlighted.contains(view)) {
            highlighted.add(view);
            invalidate();
        }
    }

    public void removeView(View view) {
        if (highlighted.remove(view)) {
            invalidate();
        }
    }

    public boolean containsView(View view) {
        return highlighted.contains(view);
    }

    public void clearViews() {
        highlighted.clear();
        invalidate();
    }

    /** Area of the view in this dimmer's coordinates, or false when it is not shown. */
    private boolean getArea(View view, Rect out) {
        // A view that is not shown or is detached has no usable screen position, so it leaves no
        // hole and takes no touches.
        if (!view.isShown() || view.getWindowToken() == null) {
            return false;
        }
        // Both positions are taken on screen, so their difference is in this view's coordinates
        // whatever parents lie between.
        view.getLocationOnScreen(location);
        getLocationOnScreen(ownLocation);
        int left = location[0] - ownLocation[0];
        int top = location[1] - ownLocation[1];
        out.set(left, top, left + view.getWidth(), top + view.getHeight());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // restore undoes the clipping so it does not carry over to later drawing.
        canvas.save();
        for (View view : highlighted) {
            if (getArea(view, rect)) {
                // DIFFERENCE cuts each view's area out of the region the dim colour fills.
                canvas.clipRect(rect, Region.Op.DIFFERENCE);
            }
        }
        canvas.drawColor(DIM_COLOR);
        canvas.restore();
        // Highlighted views move as their lists scroll, so the holes follow them frame by frame.
        if (!highlighted.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (View view : highlighted) {
            if (getArea(view, rect) && rect.contains((int) event.getX(), (int) event.getY())) {
                // Returning false leaves the touch to the views beneath, so the highlighted view
                // receives it.
                return false;
            }
        }
        // Only the down event is reported, so one gesture calls the listener once; returning true
        // still consumes the rest of that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onOutsideTouch();
        }
        return true;
    }
}
