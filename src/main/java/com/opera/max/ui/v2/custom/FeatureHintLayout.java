/*
 * The observer and target widget id are read from XML attributes through HintManager, or set in
 * code. The layout listens to the observer only while attached and only with a target id, and it
 * redraws on each hint change. After drawing its children, it asks HintManager to draw the
 * indicator over the target when the observer is active. Both setters keep the listener
 * registration consistent with the attach state.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.ui.v2.HintManager;

/**
 * A FrameLayout that draws an indicator over the child view that has an id set by featureHintWidgetId.
 */
public class FeatureHintLayout extends FrameLayout implements HintManager.HintListener {
    /**
     * This stays null when the layout is created in code without attributes.
     */
    private HintManager.HintObserver featureSet;
    /**
     * NO_ID turns off both listening and drawing.
     */
    private int featureHintWidgetId = View.NO_ID;

    public FeatureHintLayout(Context context) {
        super(context);
        loadFeatures(context, null);
    }

    public FeatureHintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFeatures(context, attrs);
    }

    public FeatureHintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadFeatures(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FeatureHintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadFeatures(context, attrs);
    }

    private void loadFeatures(Context context, AttributeSet attrs) {
        if (attrs != null) {
            featureSet = HintManager.getInstance(context).fromAttributes(attrs);
            featureHintWidgetId = HintManager.getInstance(context).getResourceId(attrs);
        }
    }

    public HintManager.HintObserver getFeatureSet() {
        return featureSet;
    }

    public void setFeatureSet(HintManager.HintObserver featureSet) {
        // Passing the same instance changes nothing, so an existing registration is kept.
        if (featureSet != this.featureSet) {

            if (this.featureSet != null) {
                // The outgoing observer's listener is cleared whatever it was.
                this.featureSet.setListener(null);
            }

            // When not yet attached, or with no target, registration waits for onAttachedToWindow.
            if (featureSet != null && ViewCompat.isAttachedToWindow(this) && featureHintWidgetId != View.NO_ID) {
                featureSet.setListener(this);
            }

            this.featureSet = featureSet;
            invalidate();
        }
    }

    public void setFeatureHintWidgetId(int featureHintWidgetId) {
        this.featureHintWidgetId = featureHintWidgetId;
        if (featureSet != null && ViewCompat.isAttachedToWindow(this)) {
            // NO_ID clears the listener, while any other id makes this layout the listener; when
            // not attached, only the field changes.
            featureSet.setListener(featureHintWidgetId == View.NO_ID ? null : this);
        }
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the direct children get the new state; super is not called, so the layout's own
        // enabled flag is left as it was.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void onHintChanged() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This mirrors the detach branch, so registration matches attach state for the same
        // observer and id.
        if (featureSet != null && featureHintWidgetId != View.NO_ID) {
            featureSet.setListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (featureSet != null && featureHintWidgetId != View.NO_ID) {
            featureSet.setListener(null);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The indicator is drawn after super, so it sits on top of the children.
        if (featureHintWidgetId != View.NO_ID && featureSet != null && featureSet.isActive()) {
            // findViewById searches this layout's whole subtree, itself included.
            View view = findViewById(featureHintWidgetId);
            if (view != null) {
                HintManager.getInstance(getContext()).draw(canvas, view, this);
            }
        }
    }
}
