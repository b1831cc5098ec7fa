/*
 * Draws a circular progress ring as two stroked arcs, a progress arc and a remainder arc, with
 * optional icons on the ring and up to three text lines (header, title, subtitle) scaled to fit
 * inside it. Progress is a percentage that sets the arc angle, and values above 100 wrap so that
 * only the excess shows as arc. animateToProgress starts a chain of messages through
 * AnimationHandler that ticks every 10 ms, moving currentProgress toward the target, notifying the
 * ProgressListener and asking the ColorProvider for both arc colors, while onDraw works out the
 * sweep separately from elapsed time. Layout sets ringBounds, the stroke width and the inner
 * radius, and both layout and the text setters recompute the text bounds and the content scale
 * that onDraw applies around the ring center.
 */
package com.opera.max.ui.v6.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.opera.max.Styleables;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.MathUtils;

import java.lang.ref.WeakReference;

public class ProgressRing extends View {
    /**
     * Sets where the header sits relative to the title: CASCADE puts it centered above, and the
     * CORNER values put it beside the title's top on the left or right. readAttributes maps an
     * integer attribute to these constants by ordinal, so their order matters.
     */
    public enum Placement {
        CASCADE,
        CORNER_LEFT,
        CORNER_RIGHT
    }

    private static final Placement defaultPlacement = Placement.CORNER_RIGHT;
    private Placement placement;

    /**
     * Radius of the stroke's inner edge in pixels: half the shorter padded side minus the stroke
     * width. Text fitting and touch hit-testing both start from it.
     */
    private int radius;
    /**
     * When true, onLayout recomputes strokeWidth at each layout as ringWidthRatio times half the
     * shorter side. When false, the stroke is a fixed dp value set once.
     */
    private boolean fractionalRing;
    private float ringWidthRatio;
    private int strokeWidth;

    private int iconSpacing;
    /**
     * Each count is a number of reserved characters, and its paired width field holds the measured
     * pixel width of that many copies of a fixed glyph. The content is sized for this reserved
     * width rather than for the current string.
     */
    private int headerCharCount;
    private int headerCharsWidth;
    private int headerTextSize;
    private int subtitleDigitCount;
    private int subtitleDigitsWidth;
    private int subtitleOffset;
    private int subtitleTextSize;
    private int titleDigitCount;
    private int titleDigitsWidth;
    private int titleTextSize;

    private int contentGap;
    private int edgeInset;
    /**
     * Factor applied to all centered content in onDraw so the text block fits inside the inner
     * circle. It is recomputed by updateTextBounds.
     */
    private float contentScale;

    private String headerTitle;
    private String title;
    private String subtitle;
    private Drawable subtitleIcon;
    private Drawable haloIcon;
    private float haloScale;

    /**
     * Square around the stroke centerline, set in onLayout. Its center is the origin for arcs,
     * icons, centered text and touch tests.
     */
    private final RectF ringBounds = new RectF();
    private final Rect titleBounds = new Rect();
    private final Rect subtitleBounds = new Rect();
    private final Rect headerBounds = new Rect();

    /**
     * leftPaint draws the remaining part of the ring and rightPaint the progress part. Both are
     * stroke-only with width strokeWidth.
     */
    private final Paint leftPaint = new Paint();
    private final Paint rightPaint = new Paint();
    private final Paint titlePaint = new Paint();
    private final Paint subtitlePaint = new Paint();
    private final Paint headerPaint = new Paint();

    private boolean animating;

    /**
     * During an animation, the drawn sweep grows linearly from zero to targetAngle (degrees, 0 to
     * 360) over animationDuration ms from animationStartTime, while currentProgress follows
     * targetProgress in ticks.
     */
    private long animationStartTime;
    private int animationDuration;
    private int targetAngle;
    private boolean clockwise;
    private int targetProgress;
    private int currentProgress;
    private int colorLevel;

    // Animation update interval
    private static final int AnimationTickInterval = 10; // ms

    /**
     * Supplies both arc colors on every refresh. progress is the current animated value,
     * maxProgress the target, and level the caller's value passed through unchanged.
     */
    public interface ColorProvider {
        int getLeftColor(int progress, int maxProgress, int level);

        int getRightColor(int progress, int maxProgress, int level);
    }

    /**
     * Called on each animation tick with the current and target progress. setProgress does not
     * call it.
     */
    public interface ProgressListener {
        void onProgressChanged(int progress, int maxProgress);
    }

    /**
     * Fallback used when no provider or a null one is set: gray remainder and red progress,
     * whatever the inputs.
     */
    private final ColorProvider defaultColorProvider = new ColorProvider() {
        @Override
        public int getLeftColor(int progress, int maxProgress, int level) {
            return Color.GRAY;
        }

        @Override
        public int getRightColor(int progress, int maxProgress, int level) {
            return Color.RED;
        }
    };

    private ColorProvider colorProvider = defaultColorProvider;

    private ProgressListener progressListener;

    /**
     * Drives the animation ticks. It holds the view only weakly, and its queue is cleared on
     * detach.
     */
    private final Handler handler = new AnimationHandler(this);

    public ProgressRing(Context context) {
        super(context);
        initDefaults();
    }

    public ProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults come first so that the XML attributes read next override them. readAttributes
        // also re-measures widths, which needs the paints and counts already set.
        initDefaults();
        readAttributes(context, attrs, 0);
    }

    public ProgressRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();
        readAttributes(context, attrs, defStyle);
    }

    public void setColorProvider(ColorProvider colorProvider) {
        // A null argument restores the default provider. Colors are then queried again at once
        // from the current progress state.
        this.colorProvider = (colorProvider != null) ? colorProvider : defaultColorProvider;

        // Refresh colors
        refreshColors();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Values above 100 keep only the remainder: 150 gives 50 and 120 gives 20. 100 stays 100, so
     * full progress draws a complete ring.
     */
    private static int wrapPercent(int percent) {
        return percent > 100 ? percent % 100 : percent;
    }

    /**
     * Maps an animation fraction from 0 to 100 onto the target. The whole hundred above the first
     * lap is added as is, so only the wrapped part animates. For example, progress 50 toward 150:
     * wrap gives 50, 50*0.5 = 25, plus 100 gives 125. Progress 100 toward 80 gives 80.
     */
    private static int scaleProgress(int progress, int percent) {
        return (int) (wrapPercent(percent) * (progress / 100.0f)) + (percent - wrapPercent(percent));
    }

    private void setStrokeWidth(int width) {
        strokeWidth = width;
        leftPaint.setStrokeWidth(strokeWidth);
        rightPaint.setStrokeWidth(strokeWidth);

        // Halo bounds depend on the stroke width, so they are reset whenever it changes.
        updateHaloBounds();
    }

    private void updateHaloBounds() {
        if (hasHaloIcon()) {
            setHaloBounds();
        }
    }

    /**
     * Square centered on the origin with a side of about strokeWidth. drawHaloIcons moves the
     * origin onto the stroke centerline and may scale it: a stroke of 10 gives -5..5, drawn 35 px
     * wide at the default scale 3.5. haloIcon must be non-null here.
     */
    private void setHaloBounds() {
        int bounds = (int) (strokeWidth / 2.0f);
        haloIcon.setBounds(-bounds, -bounds, bounds, bounds);
    }

    /**
     * Header alignment makes the x that drawHeaderTitle passes the header's edge nearest the
     * title. It is centered for CASCADE, right-aligned to end left of the title for CORNER_LEFT,
     * and left-aligned to start right of it otherwise.
     */
    private void setPlacement(Placement placement) {
        this.placement = placement;
        if (this.placement == Placement.CASCADE) {
            headerPaint.setTextAlign(Align.CENTER);
        } else if (this.placement == Placement.CORNER_LEFT) {
            headerPaint.setTextAlign(Align.RIGHT);
        } else {
            headerPaint.setTextAlign(Align.LEFT);
        }
    }

    /**
     * Colors come from currentProgress measured against targetProgress, so this must run after
     * either one changes.
     */
    private void refreshColors() {
        applyColors(currentProgress, targetProgress, colorLevel);
    }

    private void applyColors(int progress, int maxProgress, int level) {
        setLeftColor(colorProvider.getLeftColor(progress, maxProgress, level));
        setRightColor(colorProvider.getRightColor(progress, maxProgress, level));
    }

    /**
     * Builds charCount copies of maxChar and measures their tight bounds at the paint's current
     * text size, so it must be called again after a size change. A count of zero gives width 0.
     */
    private static int measureCharsWidth(int charCount, Paint paint, char maxChar) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < charCount; i++) {
            builder.append(maxChar);
        }
        String text = builder.toString();
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * Re-measures only when the count changes. Code that changes the text size must re-measure
     * directly, as readAttributes does.
     */
    private void setTitleDigitCount(int titleDigitCount) {
        if (this.titleDigitCount != titleDigitCount) {
            this.titleDigitCount = titleDigitCount;
            titleDigitsWidth = measureCharsWidth(this.titleDigitCount, titlePaint, '0');
        }
    }

    private void setSubtitleDigitCount(int subtitleDigitCount) {
        if (this.subtitleDigitCount != subtitleDigitCount) {
            this.subtitleDigitCount = subtitleDigitCount;
            subtitleDigitsWidth = measureCharsWidth(this.subtitleDigitCount, subtitlePaint, '\uf97e');
        }
    }

    private void setHeaderCharCount(int charCount) {
        if (this.headerCharCount != charCount) {
            this.headerCharCount = charCount;
            headerCharsWidth = measureCharsWidth(this.headerCharCount, headerPaint, 'M');
        }
    }

    /**
     * Invalidates only when the color actually changes, which avoids redraws on repeated calls.
     */
    private void setPaintColor(int color, Paint paint) {
        if (paint.getColor() != color) {
            paint.setColor(color);
            invalidate();
        }
    }

    /**
     * Ring width 0.1 is below 1, so the stroke is a tenth of half the shorter side, applied at
     * layout. Text sizes are set before the counts because measuring uses the size. The counts
     * start at 0, so the setters' change check passes and they measure.
     */
    private void initDefaults() {
        setRingWidth(0.1f);
        subtitleOffset = UiUtils.dpToPx(0.0f);
        iconSpacing = UiUtils.dpToPx(5.0f);
        contentGap = UiUtils.dpToPx(5.0f);

        leftPaint.setStyle(Paint.Style.STROKE);
        leftPaint.setAntiAlias(true);
        rightPaint.setStyle(Paint.Style.STROKE);
        rightPaint.setAntiAlias(true);
        refreshColors();

        titleTextSize = UiUtils.spToPx(40.0f);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextAlign(Align.CENTER);
        titlePaint.setAntiAlias(true);
        setTitleDigitCount(4);

        subtitleTextSize = UiUtils.spToPx(20.0f);
        subtitlePaint.setTextSize(subtitleTextSize);
        subtitlePaint.setColor(Color.BLACK);
        subtitlePaint.setTextAlign(Align.CENTER);
        subtitlePaint.setAntiAlias(true);
        setSubtitleDigitCount(4);

        headerTextSize = UiUtils.spToPx(20.0f);
        headerPaint.setTextSize(headerTextSize);
        headerPaint.setColor(Color.BLACK);
        headerPaint.setAntiAlias(true);
        setHeaderCharCount(1);

        setPlacement(defaultPlacement);
        setAnimationDuration(1000);

        edgeInset = UiUtils.dpToPx(2.0f);
        haloScale = 3.5f;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending ticks so a detached view is no longer driven. The animating flag stays
        // set, but onDraw clamps elapsed time to the duration, so a later draw shows the full
        // sweep.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Geometry is recomputed only when the bounds change. Otherwise the values from the
        // previous layout stay.
        if (changed) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int width = (right - left) - paddingLeft - getPaddingRight();
            int height = (bottom - top) - paddingTop - getPaddingBottom();
            int min;
            // When the view is wide or square, height limits the ring and the ring is centered
            // horizontally. Example with 300x200, no padding and ratio 0.1: min 100, stroke 10,
            // radius 90, top 5, bottom 195, offset 50, left 55, right 245. This gives a 190 px
            // square around (150,100).
            if (width >= height) {
                min = height / 2;
                if (fractionalRing) {
                    setStrokeWidth((int) (min * ringWidthRatio));
                }
                // The inset of half the stroke lets the stroke's outer edge touch the padded area
                // instead of being clipped.
                float inset = strokeWidth / 2f;
                radius = min - strokeWidth;
                ringBounds.top = paddingTop + inset;
                ringBounds.bottom = ringBounds.top + height - strokeWidth;
                int offset = Math.abs((height - width) / 2);
                ringBounds.left = paddingLeft + inset + offset;
                ringBounds.right = ringBounds.left + height - strokeWidth;
            } else {
                min = width / 2;
                if (fractionalRing) {
                    setStrokeWidth((int) (min * ringWidthRatio));
                }
                float inset = strokeWidth / 2f;
                radius = min - strokeWidth;
                ringBounds.left = paddingLeft + inset;
                ringBounds.right = ringBounds.left + width - strokeWidth;
                int offset = Math.abs((height - width) / 2);
                ringBounds.top = paddingTop + inset + offset;
                ringBounds.bottom = ringBounds.top + width - strokeWidth;
            }

            // The text scale depends on the new radius, so it is recomputed here.
            updateTextBounds();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float progressAngle;
        // The sweep comes from the clock rather than from tick state, so each redraw matches
        // elapsed time. For example, 250 ms of 1000 toward 180 degrees gives 45. The ticks'
        // invalidate calls are what trigger these redraws.
        if (animating) {
            long currentTime = SystemClock.uptimeMillis();
            long timePassed = currentTime - animationStartTime;
            progressAngle = (Math.min(timePassed, animationDuration) / (float) animationDuration) * targetAngle;
        } else {
            progressAngle = targetAngle;
        }

        drawRingArcs(canvas, progressAngle, clockwise);
        drawHaloIcons(canvas, progressAngle, clockwise);

        // Draw content at center
        int restoreCount = canvas.save();
        // Moves the origin to the ring center so text is drawn around (0,0). Content is scaled
        // down when contentScale is below 1 and is not scaled up here.
        canvas.translate((ringBounds.left + ringBounds.right) / 2.0f, (ringBounds.top + ringBounds.bottom) / 2.0f);
        if (contentScale < 1.0f) {
            canvas.scale(contentScale, contentScale);
        }

        drawTitle(canvas);
        drawHeaderTitle(canvas);
        drawSubtitle(canvas);
        canvas.restoreToCount(restoreCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches beyond the stroke's outer edge (radius plus strokeWidth) are consumed and go no
        // further. Touches on or inside the ring get the default View handling. For example, with
        // radius 90 and stroke 10, a touch at distance 101 is consumed.
        float x = event.getX() - (ringBounds.left + ringBounds.right) / 2.0f;
        float y = event.getY() - (ringBounds.top + ringBounds.bottom) / 2.0f;
        float maxRadius = radius + strokeWidth;
        return x * x + y * y > maxRadius * maxRadius ? true : super.onTouchEvent(event);
    }

    private void notifyProgress(int progress, int maxProgress) {
        if (progressListener != null) {
            progressListener.onProgressChanged(progress, maxProgress);
        }
    }

    /**
     * Measures the tight bounds of each string, or zeroes them for null or empty text, then
     * derives the content scale.
     */
    private void updateTextBounds() {
        if (!TextUtils.isEmpty(title)) {
            titlePaint.getTextBounds(title, 0, title.length(), titleBounds);
        } else {
            titleBounds.set(0, 0, 0, 0);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            subtitlePaint.getTextBounds(subtitle, 0, subtitle.length(), subtitleBounds);
        } else {
            subtitleBounds.set(0, 0, 0, 0);
        }

        if (!TextUtils.isEmpty(headerTitle)) {
            headerPaint.getTextBounds(headerTitle, 0, headerTitle.length(), headerBounds);
        } else {
            headerBounds.set(0, 0, 0, 0);
        }

        // CASCADE may use the full inner radius. Corner placements raise the title by
        // getTitleDrawOffset, so the usable half-width is the half-chord at that height. Example:
        // radius 90 and offset 5 give ceil(sqrt(8100-25)) = 90.
        int maxOffset;
        if (placement == Placement.CASCADE) {
            maxOffset = radius;
        } else {
            int centerOffset = getTitleDrawOffset();
            maxOffset = (int) Math.ceil(Math.sqrt(radius * radius - centerOffset * centerOffset));
        }
        // Scales the farthest content corner to lie within maxOffset less edgeInset. Because
        // getMaxOffsetRadius returns at least radius, the scale is at most (maxOffset -
        // edgeInset)/radius. For example, maxOffset 90, inset 4 and extent 120 give about 0.72.
        contentScale = (maxOffset - edgeInset) / getMaxOffsetRadius();
    }

    /**
     * Finds the farthest point of unscaled content from the ring center. For each block it takes
     * the hypotenuse to the block's far corner (half its width across, its far edge down or up),
     * then keeps the largest of these and radius. It uses reserved widths rather than the actual
     * strings, so the scale holds steady as the text changes.
     */
    private float getMaxOffsetRadius() {
        float r = radius;
        int titleHeight = getTextHeight(titlePaint);

        if (placement == Placement.CASCADE) {
            int headerHeight = getTextHeight(headerPaint);

            // CASCADE case: the title box corner, then the header stacked above the title with
            // contentGap between them.
            float top = titleDigitsWidth / 2.0f;
            float left = titleHeight / 2.0f;
            r = Math.max(r, (float) Math.sqrt(top * top + left * left));

            float bottom = headerHeight + (titleHeight / 2.0f + contentGap);
            left = headerCharsWidth / 2.0f;
            r = Math.max(r, (float) Math.sqrt(bottom * bottom + left * left));
        } else {
            // Corner case: the header sits beside the title, so the horizontal extent adds the gap
            // and the reserved header width.
            float top = titleDigitsWidth / 2.0f + contentGap + headerCharsWidth;
            float left = titleHeight / 2.0f;
            r = Math.max(r, (float) Math.sqrt(top * top + left * left));
        }

        // The subtitle row sits below the title, and a visible icon widens it. Setting the icon
        // bounds here is the only place they are set, and drawSubtitle reads them.
        if (hasSubtitleIcon()) {
            // Scale icon to match text height
            int iw = subtitleIcon.getIntrinsicWidth();
            int ih = subtitleIcon.getIntrinsicHeight();

            // The icon height matches the subtitle's measured text height, and the width keeps the
            // intrinsic aspect ratio. An intrinsic size of -1 (none) is replaced by the text
            // height. For example, a 48x24 icon with text height 20 becomes 40x20.
            int iconSize = subtitleBounds.height();
            iw = iw == -1 ? iconSize : iw;
            ih = ih == -1 ? iconSize : ih;

            iw = iconSize * iw / ih;
            ih = iconSize;
            subtitleIcon.setBounds(0, 0, iw, ih);

            float left = (iw + iconSpacing + subtitleDigitsWidth) / 2.0f;
            float bottom = titleHeight / 2.0f + subtitleOffset + getTextHeight(subtitlePaint);
            r = Math.max(r, (float) Math.sqrt(left * left + bottom * bottom));
        } else {
            float left = subtitleDigitsWidth / 2.0f;
            float bottom = titleHeight / 2.0f + subtitleOffset + getTextHeight(subtitlePaint);
            r = Math.max(r, (float) Math.sqrt(left * left + bottom * bottom));
        }
        return r;
    }

    /**
     * Full font height from the top to the bottom metric, independent of the string. Layout
     * therefore does not jump as the shown digits change.
     */
    private static int getTextHeight(Paint paint) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return metrics.bottom - metrics.top;
    }

    /**
     * Angles are in degrees, with 0 at three o'clock and positive sweeps clockwise, so 270 is
     * twelve o'clock. Clockwise, the progress arc runs clockwise from the top and the remainder
     * fills the rest; counterclockwise mirrors this. For example, at 90 the clockwise progress arc
     * spans 270 to 360 (top to right), and the counterclockwise one spans 180 to 270 (left to
     * top). Each pair covers 360 degrees.
     */
    private void drawRingArcs(Canvas canvas, float progressAngle, boolean clockwise) {
        if (clockwise) {
            canvas.drawArc(ringBounds, 270.0f + progressAngle, 360.0f - progressAngle, false, leftPaint);
            canvas.drawArc(ringBounds, 270.0f, progressAngle, false, rightPaint);
        } else {
            canvas.drawArc(ringBounds, 270.0f, 360.0f - progressAngle, false, leftPaint);
            canvas.drawArc(ringBounds, 270.0f - progressAngle, progressAngle, false, rightPaint);
        }
    }

    private void drawHaloIcons(Canvas canvas, float progressAngle, boolean clockwise) {
        if (hasHaloIcon()) {
            // r is the stroke centerline radius, so each icon copy sits centered on the stroke:
            // one at the start point at the top, and one at the leading end of the progress arc.
            float r = radius + strokeWidth / 2f;
            float cx = (ringBounds.left + ringBounds.right) / 2.0f;
            float cy = (ringBounds.top + ringBounds.bottom) / 2.0f;

            int restoreCount = canvas.save();
            canvas.translate(cx, cy);

            // After rotating by 270, the +x axis points to twelve o'clock, so translate(r, 0)
            // lands on the top of the ring.
            canvas.rotate(270.0f);

            canvas.save();
            canvas.translate(r, 0);
            boolean scale = haloScale != 1.0f;
            if (scale) {
                canvas.save();
                canvas.scale(haloScale, haloScale);
            }
            haloIcon.draw(canvas);
            if (scale) {
                canvas.restore();
            }
            canvas.restore();

            // This rotation adds to the 270 base, so the second copy lands where the progress arc
            // ends, in the same direction drawRingArcs uses.
            canvas.rotate(clockwise ? progressAngle : -progressAngle);

            canvas.save();
            canvas.translate(r, 0);
            if (scale) {
                canvas.save();
                canvas.scale(haloScale, haloScale);
            }
            haloIcon.draw(canvas);
            if (scale) {
                canvas.restore();
            }

            // Unwinds both the save at the second translate, which has no matching restore, and
            // the outer save.
            canvas.restoreToCount(restoreCount);
        }
    }

    /**
     * Corner placements raise the title baseline by 10% of its measured height (height 50 gives
     * 5), and CASCADE uses 0. The same offset shrinks maxOffset in updateTextBounds and matches
     * the header's y.
     */
    private int getTitleDrawOffset() {
        return placement != Placement.CASCADE ? (int) (0.1f * titleBounds.height()) : 0;
    }

    private void drawTitle(Canvas canvas) {
        if (!TextUtils.isEmpty(title)) {
            // A baseline half the glyph-box height below center roughly centers the text
            // vertically. This uses integer division of the height.
            float baseLine = titleBounds.height() / 2 - getTitleDrawOffset();
            canvas.drawText(title, 0, baseLine, titlePaint);
        }
    }

    private void drawSubtitle(Canvas canvas) {
        if (!TextUtils.isEmpty(subtitle)) {
            // The row starts below half the title's font height plus subtitleOffset. With an icon,
            // the row (icon, spacing and reserved digit width) is centered about x = 0, and the
            // text is left-aligned after the icon.
            int titleHeight = getTextHeight(titlePaint);
            if (hasSubtitleIcon()) {
                int restoreCount = canvas.save();
                canvas.translate(-(subtitleIcon.getBounds().width() + iconSpacing + subtitleDigitsWidth) / 2.0f,
                        titleHeight / 2.0f + subtitleOffset);
                subtitleIcon.draw(canvas);
                canvas.translate(subtitleIcon.getBounds().width() + iconSpacing, 0);
                // The baseline is the icon's height, measured from the row top that the translate
                // already reached. That height equals subtitleBounds.height() because
                // getMaxOffsetRadius sized the icon to it.
                drawTextLine(canvas, subtitle, subtitleBounds.height(), subtitlePaint, subtitleBounds);
                canvas.restoreToCount(restoreCount);
            } else {
                drawTextLine(canvas, subtitle, titleHeight / 2 + subtitleOffset
                        + subtitleBounds.height(), subtitlePaint, subtitleBounds);
            }
        }
    }

    /**
     * Shifts the baseline by half the gap between the font's top and the text's own top, both
     * negative above the baseline, using integer division. Example: metrics.top -30 and bounds.top
     * -20 raise the text by 5.
     */
    private static void drawTextLine(Canvas canvas, String text, float baseLine, Paint paint, Rect textBounds) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        canvas.drawText(text, 0, baseLine - (textBounds.top - metrics.top) / 2, paint);
    }

    private void drawHeaderTitle(Canvas canvas) {
        if (!TextUtils.isEmpty(headerTitle)) {
            float x;
            float y;

            // CASCADE: the header is centered at x = 0, with its measured top contentGap above the
            // top of the title's font box.
            if (placement == Placement.CASCADE) {
                int titleHeight = getTextHeight(titlePaint);
                x = 0;
                y = -titleHeight / 2.0f - contentGap + headerBounds.height();
            } else if (placement == Placement.CORNER_LEFT) {
                x = -titleBounds.width() / 2.0f - contentGap;
                y = -titleBounds.height() / 2.0f + headerBounds.height() - titleBounds.height() * 0.1f;
            } else { // CORNER_RIGHT
                x = titleBounds.width() / 2.0f + contentGap;
                y = -titleBounds.height() / 2.0f + headerBounds.height() - titleBounds.height() * 0.1f;
            }

            canvas.drawText(headerTitle, x, y, headerPaint);
        }
    }

    public void animateToProgress(int progress, int level) {
        animateToProgress(progress, false, level);
    }

    /**
     * Uses a fixed 1000 ms, not the value given to setAnimationDuration.
     */
    public void animateToProgress(int progress, boolean clockwise, int level) {
        animateToProgress(progress, 1000, clockwise, level);
    }

    /**
     * Clamps to 0..199 so that progress wraps at most once. The angle comes from the wrapped
     * value: 150 gives 180 degrees, 100 gives 360, and 199 gives 356. The sweep restarts from zero
     * on each call.
     */
    public void animateToProgress(int progress, int duration, boolean clockwise, int level) {
        if (progress < 0 || progress >= 200) {
            // Only support up to 200%
            progress = MathUtils.clamp(progress, 0, 199);
        }

        targetProgress = progress;
        colorLevel = level;

        int angle = (int) ((wrapPercent(targetProgress) / 100.0f) * 360.0f);
        startAnimation(angle, duration, clockwise);
    }

    private void startAnimation(int targetAngle, int duration, boolean clockwise) {
        // Cancels any pending tick so only one chain of ticks runs, records the start, and posts
        // the first tick 10 ms later.
        handler.removeMessages(MessageId.MSG_UPDATE_COLOR);
        animationStartTime = SystemClock.uptimeMillis();
        animationDuration = duration;
        animating = true;
        this.targetAngle = targetAngle;
        this.clockwise = clockwise;
        handler.sendMessageAtTime(handler.obtainMessage(MessageId.MSG_UPDATE_COLOR),
                animationStartTime + AnimationTickInterval);
    }

    /**
     * Replays the last animation from zero with the stored target, duration and direction.
     * targetProgress and the level are left unchanged.
     */
    public void animateToCurrentProgress() {
        startAnimation(targetAngle, animationDuration, clockwise);
    }

    public void setProgress(int progress, int level) {
        setProgress(progress, false, level);
    }

    /**
     * Jumps without animation and does not call the listener. Negative values throw, but large
     * values are not clamped, so wrapping applies: 250 gives 180 degrees.
     */
    public void setProgress(int progress, boolean clockwise, int level) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress must be positive");
        }
        handler.removeMessages(MessageId.MSG_UPDATE_COLOR);
        animating = false;
        targetProgress = progress;
        currentProgress = targetProgress;
        colorLevel = level;
        targetAngle = (int) ((wrapPercent(progress) / 100.0f) * 360.0f);
        this.clockwise = clockwise;
        refreshColors();
        invalidate();
    }

    /**
     * The text bounds and the scale depend on the strings and paints, so this follows every text,
     * size or icon change.
     */
    private void refresh() {
        updateTextBounds();
        invalidate();
    }

    public void setHeaderTitle(int resId) {
        setHeaderTitle(getResources().getString(resId));
    }

    public void setHeaderTitle(String s) {
        if (!TextUtils.equals(headerTitle, s)) {
            headerTitle = s;
            refresh();
        }
    }

    public void setHeaderTitleColor(int color) {
        setPaintColor(color, headerPaint);
    }

    public void setTitle(String s) {
        if (!TextUtils.equals(title, s)) {
            title = s;
            refresh();
        }
    }

    public void setTitle(int resid) {
        setTitle(getResources().getString(resid));
    }

    /**
     * Compares the paint's float size with the int argument. A change recomputes the bounds and
     * the scale.
     */
    public void setTitleSize(int size) {
        if (titlePaint.getTextSize() != size) {
            titlePaint.setTextSize(size);
            refresh();
        }
    }

    public void setTitleColor(int color) {
        setPaintColor(color, titlePaint);
    }

    public void setSubtitle(String s) {
        if (!TextUtils.equals(subtitle, s)) {
            subtitle = s;
            refresh();
        }
    }

    public void setSubtitle(int resid) {
        setSubtitle(getResources().getString(resid));
    }

    public void setSubtitleColor(int color) {
        setPaintColor(color, subtitlePaint);
    }

    public void setSubtitleIcon(int resid) {
        setSubtitleIcon(getResources().getDrawable(resid));
    }

    /**
     * Compares by identity. The subtitle alignment depends on whether a visible icon is present,
     * so it is updated before the refresh.
     */
    public void setSubtitleIcon(Drawable drawable) {
        if (subtitleIcon != drawable) {
            subtitleIcon = drawable;
            updateSubtitleAlignment();
            refresh();
        }
    }

    public void setHaloIcon(Drawable drawable) {
        if (haloIcon != drawable) {
            haloIcon = drawable;
            updateHaloBounds();
            refresh();
        }
    }

    public void setHaloIcon(int resId) {
        setHaloIcon(getResources().getDrawable(resId));
    }

    public void setHaloIconScaleFactor(float scaleFactor) {
        if (haloScale != scaleFactor) {
            haloScale = scaleFactor;
            invalidate();
        }
    }

    /**
     * An invisible drawable counts as absent for both sizing and drawing.
     */
    private boolean hasSubtitleIcon() {
        return subtitleIcon != null && subtitleIcon.isVisible();
    }

    private boolean hasHaloIcon() {
        return haloIcon != null && haloIcon.isVisible();
    }

    private void updateSubtitleAlignment() {
        subtitlePaint.setTextAlign(hasSubtitleIcon() ? Align.LEFT : Align.CENTER);
    }

    /**
     * Does nothing without an icon. Visibility decides both the alignment and whether the icon
     * widens the subtitle row.
     */
    public void setSubtitleIconVisible(boolean flag) {
        if (subtitleIcon != null) {
            subtitleIcon.setVisible(flag, true);
            updateSubtitleAlignment();
            refresh();
        }
    }

    /**
     * Bounds are set when the icon is shown because updateHaloBounds skips invisible icons, so
     * stroke changes made while hidden are applied here.
     */
    public void setHaloIconVisible(boolean flag) {
        if (haloIcon != null) {
            haloIcon.setVisible(flag, true);
            if (flag) {
                setHaloBounds();
            }
            refresh();
        }
    }

    /**
     * Each tick either ends the animation once elapsed time passes the duration, or schedules the
     * next tick 10 ms ahead and computes progress for that later time. Example: start 0, now 495,
     * duration 1000 and target 80 give the next tick at 505, ceil(50.5) = 51, and 80*0.51
     * truncated to 40. The final tick clamps elapsed time to the duration, giving 100, so
     * currentProgress equals the target.
     */
    private void onAnimationTick() {
        if (animating) {
            long currentTime = SystemClock.uptimeMillis();
            if (currentTime - animationStartTime > animationDuration) {
                animating = false;
            } else {
                currentTime += AnimationTickInterval;
                handler.sendMessageAtTime(handler.obtainMessage(MessageId.MSG_UPDATE_COLOR), currentTime);
            }

            long timePassed = currentTime - animationStartTime;
            int animationProgress = (int) Math.ceil((Math.min(timePassed, animationDuration) / (float) animationDuration)
                    * 100);

            currentProgress = scaleProgress(animationProgress, targetProgress);

            notifyProgress(currentProgress, targetProgress);
            refreshColors();
            invalidate();
        }
    }

    /**
     * Values below 1 are a ratio of half the shorter side. Values of 1 and above are dp, truncated
     * to an int, so 4.7 becomes 4 dp. Zero or less throws.
     */
    private void setRingWidth(float ringWidth) {
        if (ringWidth <= 0) {
            throw new IllegalStateException("ring width must be positive");
        }

        if (ringWidth < 1) {
            fractionalRing = true;
            ringWidthRatio = ringWidth;
        } else {
            fractionalRing = false;
            setStrokeWidth(UiUtils.dpToPx((int) ringWidth));
        }
    }

    /**
     * The next refreshColors call, from a tick, setProgress or setColorProvider, replaces this
     * color with the provider's.
     */
    public void setLeftColor(int color) {
        if (leftPaint.getColor() != color) {
            leftPaint.setColor(color);
            invalidate();
        }
    }

    public void setRightColor(int color) {
        if (rightPaint.getColor() != color) {
            rightPaint.setColor(color);
            invalidate();
        }
    }

    /**
     * The stored duration is used by onDraw, the ticks and animateToCurrentProgress. The next
     * animateToProgress call overwrites it.
     */
    public void setAnimationDuration(int milliseconds) {
        animationDuration = milliseconds;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Only attributes present are visited, identified by their position in the styleable
        // array, and each case mirrors a setter.
        TypedArray styleArray = context.obtainStyledAttributes(attrs, Styleables.Styleable.ProgressRing);

        try {
            int n = styleArray.getIndexCount();
            for (int i = 0; i < n; i++) {
                int index = styleArray.getIndex(i);
                switch (index) {
                    case 0:
                        // A value below 1 sets a ratio, and any other value sets a dp width.
                        setRingWidth(styleArray.getFloat(index, strokeWidth));
                        break;
                    case 1:
                        // The size is set directly and the width re-measured, because
                        // setTitleDigitCount skips the measure when the count is unchanged. The
                        // same holds for the subtitle and header sizes below.
                        titleTextSize = styleArray.getDimensionPixelSize(index, titleTextSize);
                        titlePaint.setTextSize(titleTextSize);
                        titleDigitsWidth = measureCharsWidth(titleDigitCount, titlePaint, '0');
                        break;
                    case 2:
                        setTitleColor(styleArray.getColor(index, Color.BLACK));
                        break;
                    case 3:
                        subtitleTextSize = styleArray.getDimensionPixelSize(index, subtitleTextSize);
                        subtitlePaint.setTextSize(subtitleTextSize);
                        subtitleDigitsWidth = measureCharsWidth(subtitleDigitCount, subtitlePaint, '\uf97e');
                        break;
                    case 4:
                        setSubtitleColor(styleArray.getColor(index, Color.BLACK));
                        break;
                    case 5:
                        subtitleOffset = styleArray.getDimensionPixelSize(index, subtitleOffset);
                        break;
                    case 6:
                        iconSpacing = styleArray.getDimensionPixelSize(index, iconSpacing);
                        break;
                    case 7:
                        setSubtitleIcon(styleArray.getDrawable(index));
                        break;
                    case 8:
                        setHaloIcon(styleArray.getDrawable(index));
                        break;
                    case 9:
                        setHaloIconScaleFactor(styleArray.getFloat(index, 3.5f));
                        break;
                    case 10:
                        headerTextSize = styleArray.getDimensionPixelSize(index, headerTextSize);
                        headerPaint.setTextSize(headerTextSize);
                        headerCharsWidth = measureCharsWidth(headerCharCount, headerPaint, 'M');
                        break;
                    case 11:
                        setHeaderTitleColor(styleArray.getColor(index, Color.BLACK));
                        break;
                    case 12:
                        contentGap = styleArray.getDimensionPixelSize(index, contentGap);
                        break;
                    case 13:
                        setLeftColor(styleArray.getInt(index, leftPaint.getColor()));
                        break;
                    case 14:
                        setRightColor(styleArray.getInt(index, rightPaint.getColor()));
                        break;
                    case 15:
                        setTitleDigitCount(styleArray.getInt(index, 4));
                        break;
                    case 16:
                        setHeaderCharCount(styleArray.getInt(index, 1));
                        break;
                    case 17:
                        setSubtitleDigitCount(styleArray.getInt(index, 4));
                        break;
                    case 18:
                        setAnimationDuration(styleArray.getInt(index, 1000));
                        break;
                    case 19:
                        // The integer must be 0, 1 or 2, the ordinals of CASCADE, CORNER_LEFT and
                        // CORNER_RIGHT.
                        int placementIndex = styleArray.getInt(index, placement.ordinal());
                        setPlacement(Placement.values()[placementIndex]);
                        break;
                }
            }
        } finally {
            // Returns the TypedArray in finally so it is released even when a setter throws.
            styleArray.recycle();
        }
    }

    /**
     * The weak reference keeps queued messages from holding the view reachable. If the view is
     * gone, the message is dropped and the tick chain ends.
     */
    private static class AnimationHandler extends Handler {
        private final WeakReference<ProgressRing> ringRef;

        AnimationHandler(ProgressRing ring) {
            ringRef = new WeakReference<>(ring);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MessageId.MSG_UPDATE_COLOR:
                    if (ringRef.get() != null) {
                        ringRef.get().onAnimationTick();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Single message code for the tick chain, used both to post ticks and to cancel pending ones.
     */
    private static class MessageId {
        static final int MSG_UPDATE_COLOR = 100001;
    }
}
