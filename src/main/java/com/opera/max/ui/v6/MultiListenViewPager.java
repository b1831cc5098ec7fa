/*
 * A ViewPager that sends each page-change callback to a list of listeners. Each constructor
 * installs one internal dispatcher with setOnPageChangeListener. The add and remove overrides only
 * edit the local list and never register with the base class, so every callback passes through the
 * dispatcher.
 */
package com.opera.max.ui.v6;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.opera.max.ui.v6.custom_views.HeightWrappingViewPager;

import java.util.LinkedList;
import java.util.List;

public class MultiListenViewPager extends HeightWrappingViewPager {
    /**
     * Holds listeners in the order they were added, which is also the order they are called.
     * Adding the same listener twice makes it fire twice, and each remove drops one entry.
     */
    private final List listeners = new LinkedList();
    private final ViewPager.OnPageChangeListener pageChangeDispatcher = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            for (ViewPager.OnPageChangeListener listener : (List<ViewPager.OnPageChangeListener>) listeners) {
                listener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (ViewPager.OnPageChangeListener listener : (List<ViewPager.OnPageChangeListener>) listeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (ViewPager.OnPageChangeListener listener : (List<ViewPager.OnPageChangeListener>) listeners) {
                listener.onPageSelected(position);
            }
        }
    };

    public MultiListenViewPager(Context context) {
        super(context);
        setOnPageChangeListener(pageChangeDispatcher);
    }

    public MultiListenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPageChangeListener(pageChangeDispatcher);
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        listeners.remove(listener);
    }

}
