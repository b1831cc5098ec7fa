/*
 * Shows a single overlay banner, sized to the status bar and placed at the top of the screen,
 * carrying a text message that hides itself after a configurable timeout. One shared instance is
 * created on first use, with its timeout taken from the VPN config's showoff life in seconds. show
 * attaches the window if needed, sets the text, restarts the hide timer and fades the banner in.
 * The timer or hideIfIdle fades it out, and the end of that fade or a swipe removes the window.
 * The window listens for layout events on the EventBus only while it is attached.
 */
package com.opera.max.ui.v6;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.SwipeableFrameLayout;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.EventBus;
import com.opera.max.util.OverlayPermissionUtils;
import com.opera.max.vpn.VpnConfigManager;
import com.drarino.safedata.R;

public class ShowOffWindow implements SwipeableFrameLayout.OnSlideOutListener {

    private final Context appContext;
    private final WindowManager windowManager;
    private final Handler handler;

    private WindowManager.LayoutParams windowParams;
    private SwipeableFrameLayout slideLayout;
    private View rootView;
    private TextView messageView;

    private long timeoutMillis;

    private static ShowOffWindow INSTANCE;

    /**
     * True while a fade-out runs: set by fadeOut, cleared by cancelFade and the listener;
     * hideIfIdle does nothing while it is set.
     */
    private boolean fadingIn;
    private boolean attached;

    private static String TAG = "ShowOffWindow";

    private final Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ShowOffWindow.this.fadingIn = false;
            onFadeOutEnd();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled fade-out leaves the window attached; only a completed one removes it.
            ShowOffWindow.this.fadingIn = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Do nothing
        }

    };

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideIfIdle();
        }

    };

    private ShowOffWindow(Context context) {
        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
        // Main looper, so the hide timer runs on the UI thread whichever thread created the
        // instance.
        this.handler = new Handler(Looper.getMainLooper());
        initLayout();
    }

    private static ShowOffWindow obtain(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ShowOffWindow(context);
            // Seconds from the config become milliseconds; the value is read only when the
            // instance is created, and later setTimeoutMillis calls override it.
            INSTANCE.setTimeoutMillis(VpnConfigManager.getInstance().getConfig().showoff.life * 1000L);
        }
        return INSTANCE;
    }

    public static ShowOffWindow getInstance() {
        return obtain(BoostApplication.getAppContext());
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    private void initLayout() {
        // With overlay permission the window uses the system-error type, otherwise the toast type.
        windowParams = new WindowManager.LayoutParams(OverlayPermissionUtils.canDrawOverlays() ?
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR :
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        windowParams.height = UiUtils.getStatusBarHeight();
        windowParams.width = DeviceInfo.getScreenWidth();

        windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        // Without overlay permission and outside full screen, the banner moves down by one status
        // bar height; otherwise it sits at y 0.
        windowParams.y = !OverlayPermissionUtils.canDrawOverlays() && !ScreenHelper.getInstance()
                .getScreenMode().isFullScreen() ? UiUtils.getStatusBarHeight() : 0;

        // Each call builds a fresh layout and fresh views, replacing the previous ones.
        slideLayout = new SwipeableFrameLayout(appContext);

        LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.v6_showoff, null);

        messageView = (TextView)rootView.findViewById(R.id.v2_toast_text);
        slideLayout.addView(rootView);
        slideLayout.setSlideOutListener(this);
    }

    private void fadeIn(View view) {
        cancelFade(view);
        view.animate().alpha(1f).setDuration(500);
    }

    /**
     * Attaches fadeListener, so the end of this animation detaches the window. fadeIn cancels
     * any running fade and clears the listener first, so it never detaches the window.
     */
    private void fadeOut(View view) {
        view.animate().alpha(0).setDuration(500).setListener(fadeListener);
        fadingIn = true;
    }

    private void cancelFade(View view) {
        view.animate().setListener(null).cancel();
        fadingIn = false;
    }

    public void show(String message) {
        showText(message, TextView.BufferType.NORMAL, 0);
    }

    private void showText(CharSequence text, TextView.BufferType bufferType, int lineSpacing) {
        // Attaching comes first because addToWindow rebuilds the views through initLayout; text
        // set before it would land on a discarded view.
        addToWindow(rootView);
        messageView.setText(text, bufferType);
        UiUtils.adjustLineSpacing(messageView, lineSpacing);
        // Each show restarts the timer, so a new message gets the full timeout.
        scheduleHide(timeoutMillis);
        // Also cancels a fade-out in progress, so a message shown during fading stays up.
        fadeIn(rootView);
    }

    private void onFadeOutEnd() {
        hideNow();
    }

    public void hideIfIdle() {
        if (!fadingIn) {
            fadeOut(rootView);
            // The pending timer is dropped because the fade-out now drives removal.
            cancelScheduledHide();
        }
    }

    private void hideNow() {
        cancelFade(rootView);
        cancelScheduledHide();
        removeFromWindow(rootView);
    }

    private void scheduleHide(long delayMillis) {
        // Removing the old callback first keeps at most one hide pending.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMillis);
    }

    private void cancelScheduledHide() {
        handler.removeCallbacks(hideRunnable);
    }

    private void removeFromWindow(View view) {
        // The flag makes repeated removal a no-op.
        if (attached) {
            attached = false;
            EventBus.unregister(this);
            windowManager.removeView(slideLayout);
        }
    }

    private void addToWindow(View view) {
        if (!attached) {
            // Rebuilding here picks up the current overlay permission, screen mode and screen
            // width on every attach.
            initLayout();
            windowManager.addView(slideLayout, windowParams);
            attached = true;
            EventBus.register(this);
        }
    }

    public void onEventMainThread(ScreenHelper.LayoutEvent event) {
        ViewGroup.LayoutParams layoutParams = slideLayout.getLayoutParams();
        // Only the width follows the screen; height and position keep the values set at attach
        // time.
        layoutParams.width = DeviceInfo.getScreenWidth();
        windowManager.updateViewLayout(slideLayout, layoutParams);
    }

    @Override
    public void onSlideOut() {
        // A swipe removes the window at once, without a fade.
        hideNow();
    }

}
