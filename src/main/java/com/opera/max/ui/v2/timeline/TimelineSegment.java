/*
 * Draws one vertical piece of the timeline rail: a plain line, a line split into three colored
 * parts, or lines joined by one or two stamp bitmaps. Items build an immutable SegmentProps
 * through its factory methods and pass it to setProps, which ignores equal props and otherwise
 * requests a new layout or just a redraw. onMeasure sizes the view from the props type and bitmap.
 * onDraw splits the padded height into line pieces, which drawSegment and drawSegmentWithOffset
 * stroke with one shared Paint, and then places the bitmaps with drawDot.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.drarino.safedata.R;

public class TimelineSegment extends View {
	/**
	 * Holds an immutable drawing spec. For LINE_PARTS and the dot types, startOffset and endOffset
	 * hold colors, not distances: the color of the line before and after the middle part or the
	 * dot. Dot types other than DOTS_TOP_BOTTOM keep color 0 and no style.
	 */
	public static class SegmentProps {
		private final SegmentType type;
		private final Bitmap bitmap;
		private final LineStyle style;
		private final int color;
		private final int startOffset;
		private final int endOffset;

		public SegmentType getType() { return type; }

		public Bitmap getBitmap() {
			assert type != SegmentType.LINE && type != SegmentType.LINE_PARTS;
			return bitmap;
		}

		public LineStyle getStyle() {
			assert type != null &&
					(type == SegmentType.LINE || type == SegmentType.LINE_PARTS || type == SegmentType.DOTS_TOP_BOTTOM);
			return style;
		}

		public int getColor() {
			assert type != null &&
					(type == SegmentType.LINE || type == SegmentType.LINE_PARTS || type == SegmentType.DOTS_TOP_BOTTOM);
			return color;
		}

		public int getStartOffset() {
			assert type != SegmentType.LINE;
			return startOffset;
		}

		public int getEndOffset() {
			assert type != SegmentType.LINE;
			return endOffset;
		}

		private SegmentProps(SegmentType type, Bitmap bitmap, LineStyle style, int color, int startOffset, int endOffset) {
			this.type = type;
			this.bitmap = bitmap;
			this.style = style;
			this.color = color;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
		}

		/**
		 * Bitmaps are compared by reference, so two props holding separate bitmap objects count as
		 * different.
		 */
		public boolean isSameAs(SegmentProps segmentProps) {
			return type == segmentProps.type && bitmap == segmentProps.bitmap && style == segmentProps.style
					&& color == segmentProps.color && startOffset == segmentProps.startOffset
					&& endOffset == segmentProps.endOffset;
		}

		public static SegmentProps ofLine(LineStyle style, int color) {
			assert style != null;
			return new SegmentProps(SegmentType.LINE, null, style != null ? style : LineStyle.SOLID, color, 0, 0);
		}

		public static SegmentProps ofLineParts(LineStyle style, int beforeColor, int color, int afterColor) {
			assert style != null;
			return new SegmentProps(SegmentType.LINE_PARTS, null, style != null ? style : LineStyle.SOLID, color, beforeColor, afterColor);
		}

		public static SegmentProps ofDotsTopBottom(Context context, StampType borderStamp, int beforeColor, int afterColor) {
			borderStamp = resolveStamp(borderStamp);
			return new SegmentProps(SegmentType.DOTS_TOP_BOTTOM, TimelineStamps.getInstance(context).getStamp(borderStamp),
					LineStyle.SOLID, TimelineStamps.getInstance(context).getColor(borderStamp), beforeColor, afterColor);
		}

		/**
		 * For a top dot, the line below it takes the stamp's own color and the given color is used
		 * above it; ofDotBottom does the reverse.
		 */
		public static SegmentProps ofDotTop(Context context, StampType stamp, int color) {
			stamp = resolveStamp(stamp);
			return new SegmentProps(SegmentType.DOT_TOP, TimelineStamps.getInstance(context).getStamp(stamp), null, 0,
					color, TimelineStamps.getInstance(context).getColor(stamp));
		}

		public static SegmentProps ofDotBottom(Context context, StampType stamp, int color) {
			stamp = resolveStamp(stamp);
			return new SegmentProps(SegmentType.DOT_BOTTOM, TimelineStamps.getInstance(context).getStamp(stamp), null, 0,
					TimelineStamps.getInstance(context).getColor(stamp), color);
		}

		public static SegmentProps ofDotCenter(Context context, StampType stamp, int beforeColor, int afterColor) {
			stamp = resolveStamp(stamp);
			return new SegmentProps(SegmentType.DOT_CENTER, TimelineStamps.getInstance(context).getStamp(stamp), null, 0,
					beforeColor, afterColor);
		}

		/**
		 * A null stamp maps to COMPRESSED when assertions are off, so the factories never pass
		 * null to TimelineStamps.
		 */
		private static StampType resolveStamp(StampType borderStamp) {
			assert borderStamp != null;
			return borderStamp != null ? borderStamp : StampType.COMPRESSED;
		}
	}

	public enum LineStyle {
		SOLID, DOTTED
	}

	public enum SegmentType {
		LINE, LINE_PARTS, DOTS_TOP_BOTTOM, DOT_TOP, DOT_BOTTOM, DOT_CENTER
	}

	private int thickness;
	private int dotEdgeOffset;
	/**
	 * Starts as a line with color 0, which has zero alpha, so nothing is drawn until setProps is
	 * called.
	 */
	private SegmentProps props = SegmentProps.ofLine(LineStyle.SOLID, 0);

	private final Paint paint = new Paint();

	public TimelineSegment(Context context) {
		super(context);
		readResources(context);
	}

	public TimelineSegment(Context context, AttributeSet attrs) {
		super(context, attrs);
		readResources(context);
	}

	public TimelineSegment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readResources(context);
	}

	/**
	 * The stroke width equals the rail thickness, so each drawLine below produces a line that is
	 * thickness pixels wide.
	 */
	private void readResources(Context context) {
		Resources res = context.getResources();

		thickness = res.getDimensionPixelSize(R.dimen.v2_timeline_thickness);
		dotEdgeOffset = res.getDimensionPixelOffset(R.dimen.v2_timeline_dot_edge_offset);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(thickness);
	}

	public void setProps(SegmentProps newProps) {
		assert newProps != null;
		// With assertions off, null props are ignored and the previous props stay in place.
		if (newProps != null && !props.isSameAs(newProps)) {
			// The measured size depends only on the type and, for dot types, on the bitmap
			boolean needsLayout = props.getType() != newProps.getType() || (
					newProps.getType() != SegmentType.LINE
					&& newProps.getType() != SegmentType.LINE_PARTS
					&& props.getBitmap() != newProps.getBitmap()
			);

			props = newProps;

			if (needsLayout) {
				requestLayout();
			} else {
				invalidate();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = 0;
		int measuredHeight = 0;

		// Example with thickness 4, dotEdgeOffset 10 and a 16x16 stamp: a line is 4 wide and 0
		// tall, DOT_CENTER is 16 by 20, and DOTS_TOP_BOTTOM is 16 by 36, each plus padding. The
		// parent's measure spec can still override these through resolveSizeAndState.
		switch (props.getType()) {
			case LINE:
			case LINE_PARTS:
				measuredWidth = thickness;
				break;
			case DOTS_TOP_BOTTOM:
			case DOT_CENTER:
			case DOT_TOP:
			case DOT_BOTTOM:
				int spacing = dotEdgeOffset * 2;
				measuredWidth = Math.max(thickness, props.getBitmap().getWidth());
				measuredHeight = spacing + (props.getType() == SegmentType.DOTS_TOP_BOTTOM
						? props.getBitmap().getHeight() : 0);
				break;
		}

		measuredWidth += getPaddingLeft() + getPaddingRight();
		measuredHeight += getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, 0),
				resolveSizeAndState(measuredHeight, heightMeasureSpec, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// right and bottom are the last pixel indices. The content runs from top to bottom minus
		// the bottom padding, and centerX and centerY are its midpoints.
		final int right = getWidth() - 1;
		final int bottom = getHeight() - 1;
		final int top = getPaddingTop();
		final int dotTop = top + dotEdgeOffset;
		final int dotBottom = bottom - getPaddingBottom() - dotEdgeOffset;
		final float centerX = getPaddingLeft() + (right - getPaddingLeft() - getPaddingRight()) / 2.0f;
		final float centerY = top + (bottom - getPaddingBottom() - top) / 2.0f;

		switch (props.getType()) {
			case LINE:
				drawSegment(canvas, props.getStyle(), props.getColor(), centerX, top, bottom - getPaddingBottom());
				break;
			case LINE_PARTS:
				// The middle part is a third of the content height, capped at six thicknesses and
				// centered. Example: a height of 90 with thickness 4 gives m 30, y1 24 and ofs 33.
				// The before color covers 0 to 33, the styled middle 33 to 57, and the after color
				// 57 to 90.
				final float m = (bottom - getPaddingBottom() - top) / 3.0f;
				final float y1 = Math.min(m, thickness * 6);
				final float ofs = ((bottom - getPaddingBottom() - top) - y1) / 2.0f;
				drawSegment(canvas, LineStyle.SOLID, props.getStartOffset(), centerX, top, top + ofs);
				drawSegmentWithOffset(canvas, props.getStyle(), props.getColor(), centerX, top + ofs, bottom - getPaddingBottom() - ofs, true);
				drawSegment(canvas, LineStyle.SOLID, props.getEndOffset(), centerX, bottom - getPaddingBottom() - ofs, bottom - getPaddingBottom());
				break;
			case DOTS_TOP_BOTTOM:
				drawSegment(canvas, LineStyle.SOLID, props.getStartOffset(), centerX, top, dotTop);
				drawSegment(canvas, props.getStyle(), props.getColor(), centerX, dotTop, dotBottom);
				drawSegment(canvas, LineStyle.SOLID, props.getEndOffset(), centerX, dotBottom, bottom - getPaddingBottom());
				// Dots are drawn after the lines, so the bitmaps lie over the line ends.
				drawDot(canvas, centerX, dotTop);
				drawDot(canvas, centerX, dotBottom);
				break;
			case DOT_TOP:
				drawSegment(canvas, LineStyle.SOLID, props.getStartOffset(), centerX, top, dotTop);
				drawSegment(canvas, LineStyle.SOLID, props.getEndOffset(), centerX, dotTop, bottom - getPaddingBottom());
				drawDot(canvas, centerX, dotTop);
				break;
			case DOT_BOTTOM:
				drawSegment(canvas, LineStyle.SOLID, props.getStartOffset(), centerX, top, dotBottom);
				drawSegment(canvas, LineStyle.SOLID, props.getEndOffset(), centerX, dotBottom, bottom - getPaddingBottom());
				drawDot(canvas, centerX, dotBottom);
				break;
			case DOT_CENTER:
				drawSegment(canvas, LineStyle.SOLID, props.getStartOffset(), centerX, top, centerY);
				drawSegment(canvas, LineStyle.SOLID, props.getEndOffset(), centerX, centerY, bottom - getPaddingBottom());
				drawDot(canvas, centerX, centerY);
				break;
		}
	}

	private void drawSegment(Canvas canvas, LineStyle lineStyle, int color, float x, float y1, float y2)
	{
		assert lineStyle != null;

		// Transparent colors are skipped, which is how a color of 0 hides a part of the rail.
		if (y1 >= y2 || Color.alpha(color) == 0 || lineStyle == null) {
			return;
		}

		paint.setColor(color);

		switch (lineStyle) {
			case DOTTED:
				if (thickness > 0) {
					// This counts the three-thickness steps in the length. Below 3, or with zero
					// thickness, the case falls through to a solid line.
					final int dotCount = (int)Math.floor((y2 - y1) * 2 / ((thickness * 2) * 3));
					if (dotCount >= 3) {
						float dotSize = thickness * 2;
						// Example with length 120 and thickness 4: solid from y1 to y1+20, then
						// dashes of length 4 starting at y1+24 every 8 pixels up to one at y1+88,
						// then solid again from y1+96 to y2.
						float y = y1 + (y2 - y1) / 6.0f;
						canvas.drawLine(x, y1, x, y, paint);
						float y2a = y2 - (y2 - y1) / 6.0f;
						y += thickness * 3;
						while (y <= y2a) {
							canvas.drawLine(x, y - dotSize, x, y - thickness, paint);
							y += dotSize;
						}
						canvas.drawLine(x, y - dotSize, x, y2, paint);
						return;
					}
				}
			case SOLID:
				canvas.drawLine(x, y1, x, y2, paint);
				return;
			default:
				return;
		}
	}

	private void drawSegmentWithOffset(Canvas canvas, LineStyle style, int color, float x, float y1, float y2, boolean ensureDotted)
	{
		assert style != null;

		if (y1 >= y2 || Color.alpha(color) == 0 || style == null) {
			return;
		}

		paint.setColor(color);

		switch (style) {
			case DOTTED:
				if (thickness > 0) {
					float dotSize = thickness * 2;
					// Dashes of length thickness start every two thicknesses. With ensureDotted
					// the first dash starts one thickness below y1, which leaves a gap next to the
					// neighbouring solid part.
					float y = y1 + (ensureDotted ? thickness : 0);
					while (y < y2) {
						canvas.drawLine(x, y, x, y + thickness, paint);
						y += dotSize;
					}
					return;
				}
			case SOLID:
				canvas.drawLine(x, y1, x, y2, paint);
				return;
			default:
				return;
		}
	}

	private void drawDot(Canvas canvas, float centerX, float centerY) {
		Bitmap bitmap = props.getBitmap();
		assert bitmap != null;
		if (bitmap != null) {
			// The bitmap is centered on the given point and drawn without a paint.
			canvas.drawBitmap(bitmap, centerX - bitmap.getWidth() / 2.0f, centerY - bitmap.getHeight() / 2.0f, null);
		}
	}
}
