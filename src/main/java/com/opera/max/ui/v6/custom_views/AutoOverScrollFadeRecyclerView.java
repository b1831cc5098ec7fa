/*
 * Keeps the caller's requested over-scroll mode in a field while, by default, choosing the real
 * mode itself after every layout. When the content cannot scroll either way vertically the mode is
 * OVER_SCROLL_NEVER, and otherwise OVER_SCROLL_IF_CONTENT_SCROLLS. setOverScrollMode and
 * getOverScrollMode work on the saved field. The saved value reaches the superclass only while
 * automatic mode is off, which enableAutoShowOverScrollFade(false) sets.
 */
package com.opera.max.ui.v6.custom_views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutoOverScrollFadeRecyclerView extends RecyclerView {

    /**
     * Holds -1 until init copies the superclass mode in.
     */
    private int overScrollMode = -1;
    private boolean autoShowFade;

    public AutoOverScrollFadeRecyclerView(Context context) {
        super(context);
        init();
    }

    public AutoOverScrollFadeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoOverScrollFadeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from each constructor and again from onFinishInflate, and each run re-reads the
     * superclass mode and sets autoShowFade back to true.
     */
    protected void init() {
        // Initialize the overScrollMode
        overScrollMode = super.getOverScrollMode();
        autoShowFade = true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Just save it if auto show fade
        overScrollMode = mode;

        if (!autoShowFade) {
            // Auto show fade disabled. Set it right now
            super.setOverScrollMode(overScrollMode);
        }
    }

    /**
     * Returns the saved request, which can differ from the mode the superclass applies while
     * automatic mode is on.
     */
    @Override
    public int getOverScrollMode() {
        return overScrollMode;
    }

    public void enableAutoShowOverScrollFade(boolean enabled) {
        this.autoShowFade = enabled;

        if (!autoShowFade) {
            super.setOverScrollMode(overScrollMode);
        } else {
            updateOverScrollFade();
        }
    }

    private void updateOverScrollFade() {
        // Direction 1 checks scrolling down and -1 checks scrolling up, so both false means all
        // content fits.
        if (!canScrollVertically(1) && !canScrollVertically(-1)) {
            // Cannot scroll, hide over-scroll fade
            super.setOverScrollMode(OVER_SCROLL_NEVER);
        } else {
            // overScrollMode has no effect if autoShowFade is true
            super.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Content size changes show up after layout, so the mode is chosen again after each pass.
        if (autoShowFade) {
            // Update over scroll fade
            updateOverScrollFade();
        }
    }
}
