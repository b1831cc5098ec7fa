/*
 * Draws a three-step progress bar: three gray arrow-shaped segments spanning the view's width,
 * each labelled with a step string. onMeasure takes the spec sizes as given, rebuilds the segment
 * paths and then picks a text size and label positions. onDraw only paints what those two steps
 * computed. The text size is fitted to the first label and used for all three.
 */
package com.opera.max.ui.v6.trafficsell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.opera.max.ui.v2.UiUtils;

public class SellStepTextView extends TextView {
    private final Paint fillPaint;
    private final Path path1;
    private final Path path2;
    private final Path path3;
    private final Paint textPaint;
    /**
     * The horizontal gap between adjacent segments, 6 dp converted to pixels once per class.
     */
    private static final int stepMargin = UiUtils.dpToPx(6);
    private int viewWidth;
    private int viewHeight;
    private int arrowWidth;
    private int stepWidth;
    private int textBaseline;
    /**
     * These fields are the label x positions set by fitTextSize. buildPaths declares locals with
     * the same names for segment offsets.
     */
    private int step1X;
    private int step3X;
    private int step2X;
    private int textSize;


    public SellStepTextView(Context context, AttributeSet att) {
        super(context, att);
        fillPaint = new Paint();
        fillPaint.setColor(context.getResources().getColor(TrafficSellUtils.getColorResId("sell_gray_e4")));
        path1 = new Path();
        path2 = new Path();
        path3 = new Path();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(context.getResources().getColor(TrafficSellUtils.getColorResId("sell_gray_89")));
        setIncludeFontPadding(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The spec sizes are used whatever the spec mode, so the view's size comes from its layout
        // parameters rather than its text.
        this.viewHeight = MeasureSpec.getSize(heightSpec);
        this.viewWidth = MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        buildPaths();
        fitTextSize();
    }

    private void buildPaths() {
        // Example with width 300, height 40 and a 12 px margin: arrowWidth is 16 and stepWidth is
        // (300 - 24 - 16) / 3 = 86. The first segment is a pentagon with a flat left edge; the
        // other two are notched on the left to fit the arrow before them.
        arrowWidth = (int) (0.4 * viewHeight);
        stepWidth = (viewWidth - stepMargin * 2 - arrowWidth) / 3;
        path1.reset();
        path2.reset();
        path3.reset();
        path1.moveTo(0, 0);
        path1.lineTo(stepWidth, 0);
        path1.lineTo(stepWidth + arrowWidth, viewHeight / 2);
        path1.lineTo(stepWidth, viewHeight);
        path1.lineTo(0, viewHeight);
        path1.close();

        // A local that shadows the field of the same name. It is the second segment's left x, 86 +
        // 12 = 98 in the example.
        int step1X = stepWidth + stepMargin;
        path2.moveTo(step1X, 0);
        path2.lineTo(step1X + stepWidth, 0);
        path2.lineTo(step1X + stepWidth + arrowWidth, viewHeight / 2);
        path2.lineTo(step1X + stepWidth, viewHeight);
        path2.lineTo(step1X, viewHeight);
        path2.lineTo(step1X + arrowWidth, viewHeight / 2);
        path2.close();

        int step2X = 2 * stepWidth + 2 * stepMargin;
        path3.moveTo(step2X, 0);
        path3.lineTo(step2X + stepWidth, 0);
        path3.lineTo(step2X + stepWidth + arrowWidth, viewHeight / 2);
        path3.lineTo(step2X + stepWidth, viewHeight);
        path3.lineTo(step2X, viewHeight);
        path3.lineTo(step2X + arrowWidth, viewHeight / 2);
        path3.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path1, fillPaint);
        canvas.drawPath(path2, fillPaint);
        canvas.drawPath(path3, fillPaint);
        canvas.drawText(getContext().getString(TrafficSellUtils.getStringResId("v5_sell_pay_step_one")), step1X, textBaseline, textPaint);
        canvas.drawText(getContext().getString(TrafficSellUtils.getStringResId("v5_sell_pay_step_two")), step2X, textBaseline, textPaint);
        canvas.drawText(getContext().getString(TrafficSellUtils.getStringResId("v5_sell_pay_step_three")), step3X, textBaseline, textPaint);
    }

    private void fitTextSize() {
        // Grows the text size from 1 px in steps of 1 dp until the first label is at least
        // stepWidth - 2.5 × arrowWidth wide, which is 86 - 40 = 46 px in the example. The size is
        // incremented after each measurement, so the final size is one step above the first size
        // that fit.
        double maximumLength = arrowWidth * 2.5;
        textSize = 1;
        String text = getContext().getString(TrafficSellUtils.getStringResId("v5_sell_pay_step_one"));
        float length;
        do {
            textPaint.setTextSize(textSize);
            length = textPaint.measureText(text);
            textSize += UiUtils.dpToPx(1);
        } while (!(length >= (stepWidth - maximumLength)));
        textPaint.setTextSize(textSize);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The baseline is placed so that the line box from font top to font bottom sits roughly
        // centred on the view's mid-height.
        float yPos = viewHeight / 2 - metrics.descent;
        textBaseline = (int) (yPos + (metrics.bottom - metrics.top) / 2);
        // The first label starts 1.25 arrow widths in, 20 px in the example. The other labels
        // start 1.5 arrow widths past their segment's left edge, so step2X is 86 + 24 + 12 = 122.
        step1X = (int) (maximumLength / 2);
        step2X = (int) (stepWidth + arrowWidth * 1.5 + stepMargin);
        step3X = (int) (stepWidth * 2 + arrowWidth * 1.5 + 2 * stepMargin);
    }
}
