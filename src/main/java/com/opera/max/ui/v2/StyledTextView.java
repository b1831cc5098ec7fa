/*
 * Switches a TextView between two text appearances, read from the textAppearanceEnabled and
 * textAppearanceDisabled attributes. It applies the style that matches the enabled state at
 * construction and again whenever setEnabled actually changes that state.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drarino.safedata.R;

/**
 * A text view with customed styles of enabled and disabled states.
 */

public class StyledTextView extends TextView {
    private static final int[] styleAttrs = {
            R.attr.textAppearanceEnabled,
            R.attr.textAppearanceDisabled
    };

    /**
     * -1 means no style was given, and applyAppearance then leaves the appearance alone. The
     * context-only constructor never reads attributes, so both stay -1.
     */
    private int enabledStyle = -1;
    private int disabledStyle = -1;

    public StyledTextView(Context context) {
        super(context);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyle(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyle(context, attrs);
    }

    private void readStyle(Context context, AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, styleAttrs);
        try {
            // Indices 0 and 1 follow the order of the entries in styleAttrs.
            enabledStyle = a.getResourceId(0, enabledStyle);
            disabledStyle = a.getResourceId(1, disabledStyle);
        } finally {
            a.recycle();
        }
        applyAppearance(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean oldEnabled = isEnabled();
        super.setEnabled(enabled);
        // The appearance is reapplied only when the state actually flips, so repeated calls with
        // the same value cost nothing.
        if (enabled != oldEnabled) applyAppearance(enabled);
    }

    private void applyAppearance(boolean enabled) {
        int styleId = enabled ? enabledStyle : disabledStyle;
        if (styleId != -1)
            setTextAppearance(getContext(), styleId);
    }
}
