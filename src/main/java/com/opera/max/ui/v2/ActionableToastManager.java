/*
 * Shows toast views in one of two ways. When SystemUtil.isDeviceFlagSet() is false, each view is
 * handed to a platform Toast at once. Otherwise requests are queued, and only the head of
 * pendingToasts is on screen, added to the window manager inside a SwipeableFrameLayout. showNext
 * attaches the head, fades it in and schedules hideRunnable; the timeout or an explicit hide
 * starts a fade-out, and the end of that fade removes the head and shows the next request. A swipe
 * out removes the head at once without fading, and the hide timer runs on a main-looper Handler.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.opera.max.util.Logger;
import com.opera.max.util.SystemUtil;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ActionableToastManager implements SwipeableFrameLayout.OnSlideOutListener {
    private static String TAG = "ActionableToastManager";

    private static ActionableToastManager instance = null;

    /**
     * Queue of ToastRequest objects in arrival order; index 0 is the toast on screen (or fading
     * out), and it stays there until removeCurrent drops it.
     */
    private final ArrayList pendingToasts = new ArrayList();

    private final Handler handler;
    private final Context appContext;
    private final FrameLayout.LayoutParams toastParams;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams windowParams;
    /**
     * Replaced by a fresh layout in each attachView, so the instance built in the constructor is
     * only a placeholder until the first queued toast.
     */
    private SwipeableFrameLayout swipeableLayout;

    /**
     * Set from the start of a fade-out until it ends or is cancelled; hideCurrent returns early
     * while it is true, so one toast never gets two fade-outs.
     */
    private boolean animating;

    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator ani) {
            animating = false;
        }

        @Override
        public void onAnimationStart(Animator ani) {
        }

        @Override
        public void onAnimationRepeat(Animator ani) {
        }

        // fadeOut installs this listener, so reaching the end of the fade-out is what removes the
        // head toast and brings up the next one.
        @Override
        public void onAnimationEnd(Animator ani) {
            animating = false;
            dismissCurrent();
        }
    };

    /**
     * Posted by scheduleHide for the head's duration; it starts the fade-out rather than removing
     * the view directly.
     */
    private final Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            hideCurrent();
        }
    };

    /**
     * groupId and subId together form the lookup key for dismissByKey and dismissFirstByKey;
     * showToast uses 0 and 0, so all unkeyed toasts share one key.
     */
    private static class ToastRequest {
        View view;
        long duration;

        final int groupId;
        final int subId;

        ToastRequest(View view, long duration, int groupId, int subId) {
            this.view = view;
            this.duration = duration;
            this.groupId = groupId;
            this.subId = subId;
        }

        public boolean matchesKey(int groupId, int subId) {
            return this.groupId == groupId && this.subId == subId;
        }

    }

    private ActionableToastManager(Context context) {

        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
        final int margin = appContext.getResources().getDimensionPixelSize(
                R.dimen.v2_margin_actionable_toast);

        // Centres the toast content and gives it the same horizontal margin on both sides; applied
        // to every queued view before it is wrapped.
        toastParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        toastParams.gravity = Gravity.CENTER;
        toastParams.setMargins(margin, 0, margin, 0);

        // A toast-type overlay that never takes focus and lets touches outside it reach the
        // windows behind, spanning the full width at the bottom with a vertical margin of 2% of
        // the screen.
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.verticalMargin = 0.02f;

        swipeableLayout = new SwipeableFrameLayout(appContext);

    }

    /**
     * Lazily creates one shared manager; the constructor keeps only the application context, not
     * the caller's context.
     */
    public static ActionableToastManager getInstance(Context context) {
        if (instance == null) {
            instance = new ActionableToastManager(context);
        }
        return instance;
    }

    private void fadeIn(final View target) {
        target.animate().alpha(1.0f).setDuration(500);
    }

    private void fadeOut(final View target) {
        target.animate().alpha(0.0f).setDuration(500).setListener(animatorListener);

        animating = true;
    }

    /**
     * The listener is detached before cancelling so the cancel cannot reach animatorListener and
     * run dismissCurrent while removeCurrent is already removing the head.
     */
    private void cancelFade(View target) {
        target.animate().setListener(null).cancel();
        animating = false;
    }

    public void showToast(View view, long duration) {
        showToastWithKey(view, duration, 0, 0);
    }

    public void showToastWithKey(View view, long duration, int groupId, int subId) {

        if (view == null) {
            Logger.error(TAG, "Attempt in showing a null toast");
            return;
        }

        // A duration of zero or less falls back to 10000 ms.
        if (duration <= 0) {
            duration = 10000;
        }

        if (!SystemUtil.isDeviceFlagSet()) {
            Toast toast = new Toast(appContext);
            // The platform only offers two lengths: 3000 ms or more maps to LENGTH_LONG, and for
            // example 2999 maps to LENGTH_SHORT.
            toast.setDuration(duration >= 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setView(view);

            toast.show();
        } else {
            pendingToasts.add(new ToastRequest(view, duration, groupId, subId));

            // A size of 1 means the queue was empty, so nothing is showing and display starts now;
            // otherwise the removal of the current head will call showNext.
            if (pendingToasts.size() == 1) {
                showNext();
            }
        }
    }

    private void showNext() {

        if (!pendingToasts.isEmpty()) {

            ToastRequest requestedToast = (ToastRequest) pendingToasts.get(0);
            View view = requestedToast.view;
            attachView(view);
            scheduleHide(requestedToast.duration);
            fadeIn(view);
        }
    }

    private void dismissCurrent() {

        if (!pendingToasts.isEmpty()) {
            removeCurrent();

            showNext();
        } else {
            Logger.error(TAG, "Trying to clean up after a non-existing toast!");
        }

    }

    /**
     * Compares by reference, so only the exact view instance at the head is hidden; a queued but
     * not yet shown view is ignored.
     */
    public void dismissIfCurrent(View currentView) {
        if (!pendingToasts.isEmpty()) {
            ToastRequest current = (ToastRequest) pendingToasts.get(0);
            if (current.view == currentView)
                hideCurrent();
        }
    }

    /**
     * Does nothing when the queue is empty or a fade-out is already running. It also cancels the
     * pending timer, so hideRunnable cannot start a second fade later.
     */
    public void hideCurrent() {
        if (pendingToasts.isEmpty() || animating) {
            return;
        }

        View view = ((ToastRequest) pendingToasts.get(0)).view;
        fadeOut(view);
        cancelScheduledHide();
    }

    /**
     * Finds the index of the first request whose key matches, or -1 if there is none. A match at
     * the head is faded out through hideCurrent, while a waiting match is dropped without ever
     * being shown. Example: with queue [A(1,1), B(2,0), C(2,0)], calling dismissByKey(2,0) removes
     * only B, leaving C queued.
     */
    public void dismissByKey(int groupId, int subId) {

        if (!pendingToasts.isEmpty()) {
            int i = 0;
            Iterator iter = pendingToasts.iterator();

            while (true) {
                if (!iter.hasNext()) {
                    i = -1;
                    break;
                }
                ToastRequest toast = (ToastRequest) iter.next();
                if (toast.matchesKey(groupId, subId))
                    break;
                i++;
            }
            if (i != -1) {
                if (i == 0)
                    hideCurrent();
                else
                    pendingToasts.remove(i);
                
            }
        }

    }

    /**
     * When the head already has the key, nothing happens and it stays on screen. Otherwise the
     * first match must sit behind the head, so dismissByKey removes that waiting request; the
     * shown toast is never hidden by this path.
     */
    public void dismissFirstByKey(int groupId, int subId) {

        if (!pendingToasts.isEmpty()) {
            ToastRequest toast = (ToastRequest) pendingToasts.get(0);

            if (!toast.matchesKey(groupId, subId))
                dismissByKey(groupId, subId);
        }
    }
    private void removeCurrent() {

        if (!pendingToasts.isEmpty()) {

            ToastRequest requestedToast = (ToastRequest) pendingToasts.get(0);
            View view = requestedToast.view;
            // The fade and timer are stopped before the view is detached, so neither callback
            // later acts on a view that is no longer in the window.
            cancelFade(view);
            cancelScheduledHide();
            detachView(view);

            pendingToasts.remove(0);
        }

    }

    private void scheduleHide(long duration) {
        // Clearing first keeps at most one hide timer pending.
        handler.removeCallbacks(hideRunnable);

        handler.postDelayed(hideRunnable, duration);

    }

    private void cancelScheduledHide() {
        handler.removeCallbacks(hideRunnable);
    }

    private void detachView(View view) {
        swipeableLayout.removeView(view);
        // The whole wrapper window is removed, not just the child, so each toast gets its own
        // window.
        windowManager.removeView(swipeableLayout);

        swipeableLayout.setSlideOutListener(null);
    }

    private void attachView(View view) {
        // A new wrapper per toast, because the previous one was removed from the window manager in
        // detachView.
        swipeableLayout = new SwipeableFrameLayout(appContext);
        view.setLayoutParams(toastParams);
        swipeableLayout.addView(view);
        swipeableLayout.setSlideOutListener(this);
        windowManager.addView(swipeableLayout, windowParams);
    }

    @Override
    public void onSlideOut() {
        removeCurrent();
        showNext();
    }
}
