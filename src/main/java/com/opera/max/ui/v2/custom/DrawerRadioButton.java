/*
 * A radio button whose text is drawn bold while checked and in the regular face otherwise.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class DrawerRadioButton extends RadioButton {
    public DrawerRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        // The typeface is switched before super.setChecked, so it is already in place when
        // checked-change listeners run.
        if (checked) {
            setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            setTypeface(Typeface.DEFAULT);
        }

        super.setChecked(checked);
    }
}
