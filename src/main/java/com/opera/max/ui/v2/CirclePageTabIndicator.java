package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a pager, one per page, with the current page's dot filled. The dots follow
 * the pager as it scrolls.
 */
public class CirclePageTabIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private ViewPager viewPager;
    private int currentPage;
    private float pageOffset;

    public CirclePageTabIndicator(Context context) {
        this(context, null);
    }

    public CirclePageTabIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageTabIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 12 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager pager) {
        // Detach from the previous pager so its scrolling no longer moves these dots.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Dot centres sit spacing apart, so the gap between two dots is spacing - 2 * radius. With
        // 3 pages at density 2 (radius 8, spacing 24), the content width is 3*16 + 2*8 + 1 = 65.
        // The +1 covers truncation to int.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * (spacing - 2 * radius) + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // With no pager, no adapter or an empty adapter, nothing is drawn.
        if (count == 0) {
            return;
        }
        // This is the distance from the first dot centre to the last. The row is centred in the
        // whole width, padding included.
        float totalWidth = (count - 1) * spacing;
        float startX = (getWidth() - totalWidth) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // A stroke is centred on its outline, so shrinking the radius by half the stroke keeps
            // each ring the size of the filled dot.
            canvas.drawCircle(startX + i * spacing, cy, radius - strokePaint.getStrokeWidth() / 2, strokePaint);
        }
        // The filled dot slides between rings: page 1 with offset 0.5 draws it halfway between the
        // second and third rings.
        canvas.drawCircle(startX + (currentPage + pageOffset) * spacing, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While scrolling, position is the left page and positionOffset the fraction toward the
        // next, so the two together place the filled dot.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
