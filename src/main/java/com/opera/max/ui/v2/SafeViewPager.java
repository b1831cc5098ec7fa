/*
 * A ViewPager that catches IllegalArgumentException thrown during touch handling, logs it, and
 * reports the event as not handled. It also never intercepts touches while a fake drag is in
 * progress.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.opera.max.util.Logger;

public class SafeViewPager extends MirroredViewPager {

    public SafeViewPager(Context context) {
        super(context);
    }

    public SafeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // The fake-drag check runs first, so the base class is not consulted during a fake
            // drag.
            return !isFakeDragging() && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.wtf("SafeViewPager", e);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }
}
