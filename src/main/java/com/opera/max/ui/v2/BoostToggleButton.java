/*
 * Toggle button whose text sits right-aligned when checked and left-aligned when unchecked,
 * vertically centred in both.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ToggleButton;

public class BoostToggleButton extends ToggleButton {
    public BoostToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BoostToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoostToggleButton(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // The alignment is set again after every change of checked state that goes through
        // setChecked.
        super.setChecked(checked);
        toggleGravity();
    }

    protected void toggleGravity() {
        if (isChecked()) {
            this.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
            this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
    }


}
