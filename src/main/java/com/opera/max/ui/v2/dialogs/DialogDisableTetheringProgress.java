/*
 * Progress dialog shown while tethering stops, kept on screen for at least TIMER_DURATION
 * milliseconds. onCreate records the start time and registers a tethering listener. Whenever
 * tethering is found inactive, either at creation or in a later change event, scheduleClose either
 * finishes now or waits out the remaining time through closeTimer. onDestroy cancels the timer and
 * removes the listener.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.util.RepeatableTask;
import com.opera.max.web.TetheringManager;
import com.drarino.safedata.R;

public class DialogDisableTetheringProgress extends DialogActivityBase {
    /**
     * Milliseconds, because it is compared against SystemClock.elapsedRealtime.
     */
    private static final long TIMER_DURATION = 3000;
    /**
     * This refers to tetheringManager, which onCreate assigns before adding the listener, so
     * callbacks never see it null.
     */
    private final TetheringManager.TetheringListener tetheringListener = new TetheringManager.TetheringListener() {
        @Override
        public void onTetheringChanged() {
            if (!tetheringManager.isTetheringActive()) {
                scheduleClose();
            }
        }
    };

    private final RepeatableTask closeTimer = new RepeatableTask() {
        @Override
        protected void execute2() {
            finish();
        }
    };

    private TetheringManager tetheringManager;
    private long startTime;
    /**
     * Keeps repeated change events from posting the close task more than once.
     */
    private boolean timerScheduled;

    public static void launchIfActive(Context context) {
        if (TetheringManager.getInstance(context).isTetheringActive())
            launch(context);
    }

    public static void launch(Context context) {
        Intent dialogIntent = new Intent(context, DialogDisableTetheringProgress.class);
        context.startActivity(dialogIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDialogTitle(getString(R.string.v2_app_name));

        tetheringManager = TetheringManager.getInstance(this);
        // elapsedRealtime is not affected by changes to the wall clock, so the minimum display
        // time holds.
        startTime = SystemClock.elapsedRealtime();
        tetheringManager.addListener(tetheringListener);

        if (!tetheringManager.isTetheringActive()) {
            scheduleClose();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentContainer) {
        View contentView = inflater.inflate(
                R.layout.v6_dialog_disable_tethering_progress, contentContainer, false);
        return contentView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        closeTimer.cancel2();
        // Without this, the manager would keep calling back into a destroyed activity.
        tetheringManager.removeListener(tetheringListener);
    }

    /** Closes the dialog once it has been shown for at least TIMER_DURATION. */
    private final void scheduleClose() {
        if (!timerScheduled) {
            // Example: tethering found inactive 1000 ms after start gives a delay of 2000 ms.
            // Found at 3500 ms, the delay is -500, so the dialog finishes immediately.
            long delay = startTime + TIMER_DURATION - SystemClock.elapsedRealtime();
            if (delay > 0) {
                closeTimer.postDelayed2(delay);
                timerScheduled = true;
            } else {
                finish();
            }
        }
    }
}
