/*
 * Adjusts the data boost area for an introduction screen: the message lines are hidden, no ad is
 * requested, and the meter is paused from initMode until a REMOVE event. Presses and finished
 * boosts go to an optional listener instead of opening ResultActivity.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.drarino.safedata.R;

public final class IntroductionBoostButtonArea extends ExtendDataBoostButtonArea {
    private IntroductionListener listener;

    public IntroductionBoostButtonArea(Context context) {
        super(context);
    }

    public IntroductionBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntroductionBoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IntroductionBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static interface IntroductionListener {
        void onBoostPressed();
        void onBoostDone();
    }

    /**
     * May be null; both callbacks are skipped while no listener is set.
     */
    public void setListener(IntroductionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void init() {
        super.init();
        findViewById(R.id.v2_boost_messages).setVisibility(View.GONE);
    }

    @Override
    public void initMode(boolean isMobile) {
        super.initMode(isMobile);
        meter.pause();
    }

    @Override
    protected void onButtonPressed() {
        super.onButtonPressed();
        if (listener != null) {
            listener.onBoostPressed();
        }
    }

    @Override
    protected boolean needRequestAdBeforeBoost() {
        return false;
    }

    /**
     * Starts the meter's boost without opening ResultActivity, then reports that the boost is
     * done.
     */
    @Override
    protected void doBoost() {
        meter.startBoost();
        if (listener != null) {
            listener.onBoostDone();
        }
    }

    @Override
    public void onVisibilityEvent(VisibilityAction action) {
        super.onVisibilityEvent(action);

        // Neither superclass handles REMOVE, so this is the only place where the meter paused in
        // initMode resumes.
        if (action == VisibilityAction.REMOVE) {
            meter.resume();
        }
    }

}
