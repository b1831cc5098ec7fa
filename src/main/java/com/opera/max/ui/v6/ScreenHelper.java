/*
 * Detects full-screen mode and screen orientation by placing a one-pixel-wide, full-height overlay
 * view in the window manager. show adds it once, trying a full-screen window first and falling
 * back to a plain one if that throws. Each global layout of the overlay then reads its screen
 * position, updates wideScreen and screenMode, and posts a LayoutEvent on the EventBus. isCompact
 * combines both results for callers such as CellularDataAlert.
 */
package com.opera.max.ui.v6;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.opera.max.BoostApplication;
import com.opera.max.util.EventBus;

public class ScreenHelper {
    private static String TAG = "ScreenHelper";

    public enum ScreenMode {
        Unknown, FullScreen, Normal;

        public boolean isFullScreen() {
            return this == FullScreen;
        }
    }

    public static class LayoutEvent {
        public ScreenMode mode;
        public boolean wide;

        LayoutEvent(ScreenMode mode, boolean wide) {
            this.mode = mode;
            this.wide = wide;
        }
    }

    private static ScreenHelper instance;

    private final Context appContext;
    private final WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private View overlayView;
    private boolean fullScreen;
    private boolean wideScreen;
    private boolean overlayAdded;

    private final int screenHeight;
    private final int screenWidth;
    /**
     * Stays Unknown until a layout pass, and remains so when only the plain overlay could be
     * added.
     */
    private ScreenMode screenMode = ScreenMode.Unknown;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try {
                int[] location = new int[2];
                overlayView.getLocationOnScreen(location);

                int left = location[0];
                int top = location[1];

                // Each ratio is the smaller value over the larger, so it lies between 0 and 1;
                // left 1200 on a 1080-wide screen gives 1080/1200 = 0.9.
                double xRatio = left < screenWidth ? (left * 1.0) / screenWidth : (screenWidth * 1.0) / left;
                double yRatio = left < screenHeight ? (left * 1.0) / screenHeight : (screenHeight * 1.0) / left;

                wideScreen = xRatio > yRatio;
                // Only the full-screen overlay can report a mode: top 0 means FullScreen, and any
                // other top means Normal.
                screenMode = fullScreen ? top == 0 ? ScreenMode.FullScreen : ScreenMode.Normal : ScreenMode.Unknown;

                EventBus.post(new LayoutEvent(screenMode, wideScreen));

            } catch (Exception e) {

            }
        }
    };

    private ScreenHelper(Context context) {
        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) this.appContext.getSystemService("window");
        this.screenHeight = windowManager.getDefaultDisplay().getHeight();
        this.screenWidth = windowManager.getDefaultDisplay().getWidth();
    }

    private static ScreenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenHelper(context);
        }
        return instance;
    }

    public static ScreenHelper getInstance() {
        return getInstance(BoostApplication.getAppContext());
    }

    private void setupLayout(boolean fullScreen) {
        this.fullScreen = fullScreen;
        // The fullScreen flag picks one of two window types and flag sets for the overlay.
        this.layoutParams = new WindowManager.LayoutParams(this.fullScreen ? 2006 : 2005, this.fullScreen ? 0 : 262440, -2);
        this.layoutParams.height = -1;
        // Width 1 with height -1 (match parent) keeps the overlay a thin full-height strip.
        this.layoutParams.width = 1;
        this.layoutParams.gravity = 53;
        this.overlayView = new View(this.appContext);
    }

    public void show() {
        // overlayAdded is set only after addView succeeds, so a failed show can be retried.
        if (!overlayAdded) {
            try {
                addOverlay(true);
            } catch (Exception ignored) {
                try {
                    addOverlay(false);
                } catch (Exception ignoredToo) {
                }
            }
        }
    }

    private void addOverlay(boolean fullScreen) {
        setupLayout(fullScreen);
        windowManager.addView(overlayView, layoutParams);
        overlayView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        overlayAdded = true;
    }

    public ScreenMode getScreenMode() {
        return screenMode;
    }

    public boolean isCompact() {
        // True in full-screen mode or when the screen was not judged wide.
        return this.screenMode.isFullScreen() || !this.wideScreen;
    }
}
