/*
 * A Preference that holds an optional long-click listener. It hooks into no view itself, so other
 * code has to call dispatchLongClick with the view that was long-pressed.
 */
package com.opera.max.ui.v6;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class LongClickablePreference extends Preference {
    private View.OnLongClickListener longClickListener;

    public LongClickablePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LongClickablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongClickablePreference(Context context) {
        super(context);
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Returns false when no listener is set; otherwise returns the listener's result, which says
     * whether the long click was consumed.
     */
    public boolean dispatchLongClick(View v) {
        if (this.longClickListener != null) {
            return this.longClickListener.onLongClick(v);
        }
        return false;
    }
}
