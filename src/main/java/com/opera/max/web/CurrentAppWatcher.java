/*
 * Tracks the string returned by ApplicationManager.getLang and calls onValueChanged only when a
 * manager change notification brings a value that differs from the last one, starting from the
 * value read at construction.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.util.StringUtils;

public abstract class CurrentAppWatcher extends ManagerObserver {

    private String currentValue;

    public CurrentAppWatcher(Context context) {
        super(context);
        currentValue = ApplicationManager.getInstance(context).getLang();
    }

    public abstract void onValueChanged(ApplicationManager manager);

    @Override
    public void onManagerChanged(ApplicationManager manager) {
        String newValue = manager.getLang();
        if (!StringUtils.equalsNullSafe(currentValue, newValue)) {
            currentValue = newValue;
            onValueChanged(manager);
        }
    }
}
