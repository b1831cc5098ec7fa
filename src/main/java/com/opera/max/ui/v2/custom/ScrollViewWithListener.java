/*
 * A ScrollView that reports each scroll change as horizontal and vertical deltas to a single
 * listener.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewWithListener extends ScrollView {

    public ScrollViewWithListener(Context context) {
        super(context);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The lint warning is suppressed for the four-argument super constructor.
     */
    @SuppressLint("NewApi")
    public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The listener gets deltas, not positions; for example, moving from top 100 to 130
            // gives dy 30, and scrolling back up gives a negative dy.
            scrollListener.onScroll(l - oldl, t - oldt);
        }
    }

    public interface OnScrollListener {
        void onScroll(int dx, int dy);
    }

    /**
     * There is only one listener; setting another replaces it, and null stops reporting.
     */
    private OnScrollListener scrollListener;

    public void setScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }


}
