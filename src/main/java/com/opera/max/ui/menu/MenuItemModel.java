/*
 * Defines a menu entry by its id and group, and by whether it can be checked, is checked, and uses
 * radio style.
 */
package com.opera.max.ui.menu;

public interface MenuItemModel {
    public int getId();

    public int getGroupId();

    public boolean isCheckable();

    public boolean isChecked();

    public void setChecked(boolean checked);

    public boolean isRadioStyle();
}
