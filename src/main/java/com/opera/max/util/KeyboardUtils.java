/*
 * Shows and hides the soft keyboard through the InputMethodManager, with an optional callback
 * after a hide. The callback is raced between the input method's result and a 500 ms timeout on
 * the main thread. A run-once wrapper makes sure only the first of the two to arrive runs it.
 */
package com.opera.max.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.List;

public class KeyboardUtils {

	/**
	 * Its flag is not synchronized. Both callers run it on the main-thread handler, so they never
	 * overlap.
	 */
	private static class RunOnceRunnable implements Runnable {
		private final Runnable delegate;
		private boolean ran;

		RunOnceRunnable(Runnable r) {
			delegate = r;
		}

		@Override
		public void run() {
			if (!ran) {
				delegate.run();
				ran = true;
			}
		}
	}

	public static enum SoftInputMode {
		ADJUST_RESIZE,
		ADJUST_NOTHING,
		ADJUST_PAN;
	}

	private static SoftInputMode softInputMode = SoftInputMode.ADJUST_RESIZE;

	private static List<View> preserveHeightPendingList = new ArrayList<View>(1);

	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void showSoftInput(View focusedView) {
		InputMethodManager imm = (InputMethodManager) BoostApplication.getAppContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(focusedView, 0);
	}

	public static void hideSoftInput(View inTree) {
		hideSoftInputWithCallback(inTree, null);
	}

	public static void hideSoftInputWithCallback(View inTree, Runnable onKeyboardToggleEventDelivered) {
		if (inTree != null) {
			ResultReceiver resultReceiver = null;
			if (onKeyboardToggleEventDelivered != null) {
				// make sure callback is called exactly once
				final RunOnceRunnable once = new RunOnceRunnable(onKeyboardToggleEventDelivered);
				// fallback timeout in case the result is never delivered
				resultReceiver = new ResultReceiver(mainHandler) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						// Cancels the pending timeout so the callback does not wait in the queue
						// after it has already run.
						mainHandler.removeCallbacks(once);
						once.run();
					}
				};
				mainHandler.postDelayed(once, 500);
			}

			// Without a window token no hide request is sent, yet a given callback still runs
			// after the 500 ms timeout. A null inTree skips everything, the callback included.
			IBinder windowToken = inTree.getWindowToken();
			if (windowToken != null) {
				InputMethodManager imm = (InputMethodManager) BoostApplication.getAppContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(windowToken, 0, resultReceiver);
			}
		}
	}
}
