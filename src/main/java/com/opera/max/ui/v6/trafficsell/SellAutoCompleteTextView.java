package com.opera.max.ui.v6.trafficsell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Phone field of SellPhoneAutoFillView. Its dropdown rows handle their own clicks and the adapter's
 * items are positions, so the field filters at any length and never puts an item's text in place
 * of what was typed.
 */
public class SellAutoCompleteTextView extends AutoCompleteTextView {
    public SellAutoCompleteTextView(Context context) {
        super(context);
    }

    public SellAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SellAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An empty field lists the history, so there is no minimum length.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * Left empty so picking a row never overwrites the typed number.
     */
    @Override
    protected void replaceText(CharSequence text) {
    }
}
