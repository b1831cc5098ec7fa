package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * A layout-ViewGroup used to animate a scanning effect over its child. It
 * automatically redraws itself to drive the animation. It's able to determine
 * the actual area of the child to be scanned with {@link #updateBounds()}.
 */
public class ScanLayout extends FrameLayout {
    /**
     * Bounds are kept in fields, and the path is reused so each frame does not allocate a new
     * Path.
     */
    private Path scanPath;
    private Paint fillPaint, linePaint;
    private float left, top, right, bottom, curveOffset;
    private Interpolator interpolator;

    // colors
    private final int FILL_COLOR = 0x9999CC00;
    private final int LINE_COLOR = 0x9999CC00;

    private void initPaints() {
        final float density = getResources().getDisplayMetrics().density;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(FILL_COLOR);
        fillPaint.setStyle(Paint.Style.FILL);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(LINE_COLOR);
        scanPath = new Path();
        interpolator = new AccelerateDecelerateInterpolator();
        curveOffset = 33 * density;
    }

    public ScanLayout(Context context) {
        super(context);
        initPaints();
    }

    public ScanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ScanLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBounds();
    }

    /**
     * Updates the drawing bounds. This method should be called when the
     * layout-ViewGroup or its child is changed.
     * <p>
     * <b>Note that the padding of each side in this class is hack, should read from the padding attributes. </b>
     */
    void updateBounds() {
        final View child = getChildAt(0);
        // Without a child the bounds keep their previous values, which are zero before the first
        // layout.
        if (child != null) {
            final float horizontalPadding, verticalPadding;
            final float density = getResources().getDisplayMetrics().density;
            // The negative horizontal padding widens the scan area 20dp past each side of the
            // child; the vertical padding shrinks it by 40dp at the top and bottom.
            horizontalPadding = -20 * density;
            verticalPadding = 40 * density;

            left = child.getLeft() + horizontalPadding;
            right = child.getRight() - horizontalPadding;
            top = child.getTop() + verticalPadding;
            bottom = child.getBottom() - verticalPadding;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawScanning(canvas);
    }

    /**
     * Draws scanning effect over canvas.
     */
    protected void drawScanning(Canvas canvas) {
        final float frameTime = getFrameTime();
        // frameTime moves from 0 to 1 and back, so the line sweeps from top to bottom and returns.
        final float scanLineY = top + frameTime * (bottom - top);
        // The tail end stays near the vertical middle, moving within 10% of the height above or
        // below it as the line sweeps.
        final float tailBottomY = top + (bottom - top) * 0.5f + (frameTime - 0.5f) * 0.2f
                * (bottom - top);
        final float cx = right * 0.33f;
        final float cy = (tailBottomY + scanLineY) / 2f;
        final float radius = right * 0.2f;
        // A new gradient is created each frame because its center follows the moving line.
        fillPaint.setShader(new RadialGradient(cx, cy, radius, 0x4C99CC00, 0x9999CC00, Shader.TileMode.CLAMP));
        final Path path = scanPath;
        path.reset();
        path.moveTo(0, tailBottomY);
        path.quadTo(left + curveOffset, scanLineY, left, scanLineY);
        path.lineTo(right, scanLineY);
        path.quadTo(right - curveOffset, scanLineY, 0, top + (bottom - top) * 0.5f);
        path.close();
        canvas.drawPath(path, fillPaint);
        canvas.drawLine(left, scanLineY, right, scanLineY, linePaint);
        // Requests another frame every time it draws, so the animation runs for as long as the
        // view is drawn.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Returns the interpolated time. Based on {@link #ANIM_DURATION}.
     *
     * @return float value between 0f and 1f
     */
    private float getFrameTime() {
        // One cycle lasts 1200 ms: the first 600 ms go from 0 to 1 and the last 600 ms go from 1
        // back to 0, both eased. For example, 900 ms into the cycle gives 1 - interpolate(0.5).
        final long period = SystemClock.uptimeMillis() % (ANIM_DURATION * 2);
        float frameTime;
        if (period < ANIM_DURATION) {
            frameTime = (float) (period) / ANIM_DURATION;
            frameTime = interpolator.getInterpolation(frameTime);
        } else {
            frameTime = (float) (period - ANIM_DURATION) / ANIM_DURATION;
            frameTime = 1f - interpolator.getInterpolation(frameTime);
        }
        return frameTime;
    }

    private static final long ANIM_DURATION = 600;
}
