package com.opera.max.ui.v6.trafficsell;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Original price of a discounted product, struck through.
 */
public class SellDiscountTextView extends TextView {
    /**
     * Every constructor applies the strike, so views built in code and from layouts both get it.
     */
    public SellDiscountTextView(Context context) {
        super(context);
        strikeThrough();
    }

    public SellDiscountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strikeThrough();
    }

    public SellDiscountTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strikeThrough();
    }

    private void strikeThrough() {
        // Adds to the current flags instead of replacing them, so flags set by the style stay;
        // anti-aliasing smooths the struck text.
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }
}
