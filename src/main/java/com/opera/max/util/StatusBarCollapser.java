/*
 * Collapses the notification panel by reflecting on the hidden status bar manager obtained from
 * the system service, and ignores any failure.
 */
package com.opera.max.util;

import android.os.Build;

import com.opera.max.BoostApplication;

import java.lang.reflect.Method;

public class StatusBarCollapser {

    /**
     * Collapses the status bar quietly.
     */
    public static void collapseStatusBar() {
        try {
            Object sbservice = BoostApplication.getAppContext().getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method method;
            // From API 17 the method is collapsePanels; earlier levels name it collapse.
            if (Build.VERSION.SDK_INT >= 17) {
                method = statusbarManager.getMethod("collapsePanels");
            } else {
                method = statusbarManager.getMethod("collapse");
            }
            method.invoke(sbservice);
        } catch (Exception e) {
        }
    }
}
