/*
 * Menu item view for SmartMenu: a LinearLayout that reads its radio flag and group id from XML and
 * exposes its check state through an optional compound button child. The item is checkable only if
 * inflation found that child; otherwise every check call is a no-op.
 */
package com.opera.max.ui.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.opera.max.Styleables;
import com.drarino.safedata.R;

public class SmartMenuItemView extends LinearLayout implements MenuItemModel {
    private boolean radioStyle;
    private int groupId;
    private CompoundButton checkBox;

    public SmartMenuItemView(Context context) {
        super(context, null);
        readAttributes(context, null);
    }

    public SmartMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SmartMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    @SuppressLint("NewApi")
    public SmartMenuItemView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readAttributes(context, attrs);
    }

    /**
     * Reads attributes by index: 0 is the radio flag (default false) and 1 is the group id
     * (default -1). The array is recycled even if a read throws.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.SmartMenuItemView);
        try {
            radioStyle = a.getBoolean(0, false);
            groupId = a.getInteger(1, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up after inflation, when the children exist. A null result makes the item
        // non-checkable.
        checkBox = (CompoundButton) findViewById(R.id.smart_menu_item_compound_button);
    }

    @Override
    public boolean isRadioStyle() {
        return radioStyle;
    }

    @Override
    public boolean isCheckable() {
        return checkBox != null;
    }

    @Override
    public boolean isChecked() {
        // Items that cannot be checked report unchecked.
        return checkBox != null ? checkBox.isChecked() : false;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    @Override
    public int getGroupId() {
        return groupId;
    }
}
