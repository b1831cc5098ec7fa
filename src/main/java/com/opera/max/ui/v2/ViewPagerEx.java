/*
 * Pager whose swiping can be switched off, and whose touch handling ignores exceptions thrown by
 * the base pager. When swiping is disabled or the base pager throws, both handlers return false,
 * so the event is neither intercepted nor consumed and can reach other views.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends MirroredViewPager {
    private boolean swipeEnabled = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Disabled swiping means children always receive the gesture.
        if (swipeEnabled) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception ex) {
                // Exceptions from the pager are ignored.
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (Exception ex) {
            // Exceptions from the pager are ignored.
        }
        return false;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }
}
