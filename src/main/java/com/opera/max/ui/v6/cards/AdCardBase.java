/*
 * Base FrameLayout for ad cards that watches scroll changes while it is attached to a window and
 * tracks whether it is fully on screen. Attaching registers the scroll listener and records an ad
 * display event. Detaching calls AdBlockManager.restoreAdBlock and unregisters the listener. The
 * lifecycle callbacks are empty.
 */
package com.opera.max.ui.v6.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.cards.CardLifecycle;

public class AdCardBase extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener, CardLifecycle {
    /**
     * True when the last scroll check found the card's whole height visible. It keeps its previous
     * value when no part of the card is visible.
     */
    private boolean fullyVisible;
    /**
     * Reused on every scroll callback rather than allocated each time.
     */
    private Rect visibleRect = new Rect();


    public AdCardBase(Context context) {
        super(context);
    }

    public AdCardBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdCardBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public AdCardBase(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void onCreate(Object args) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onScrollChanged() {
        boolean lastfullyVisible = fullyVisible;
        if (getGlobalVisibleRect(visibleRect)) {
            // Compares the visible height with the full height. For example, a 300 px card with
            // 200 px on screen gives false.
            fullyVisible = (visibleRect.bottom - visibleRect.top) == getHeight();
        }

        // Nothing is done yet when the card becomes fully visible
        if (fullyVisible && !lastfullyVisible) {
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added here and removed in onDetachedFromWindow, so it only fires while
        // the card is attached.
        getViewTreeObserver().addOnScrollChangedListener(this);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD, CardEvent.CardAction.DISPLAY));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before the listener is removed and before the superclass detaches.
        AdBlockManager.getInstance().restoreAdBlock();
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

}
