/*
 * Broadcasts date, time and timezone changes to registered listeners and provides a one-shot
 * scheduler that fires a callback when a time range ends. The manifest-level receiver converts
 * each broadcast into a bit flag and forwards it only if the singleton already exists. TimeManager
 * hands each listener the flags, and each listener re-posts them onto its own Handler, so
 * onTimeChanged runs on the thread that created that listener. TimeChangeScheduler registers such
 * a listener while it is scheduled and recomputes its delay on every clock change, because a
 * shifted wall clock moves the range's end relative to now.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimeManager {

	public static class DateTimeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LocaleUtils.applyLocale(context);
			// peekInstance is used so that a broadcast never creates the singleton; with no
			// instance there are no listeners to tell.
			TimeManager mgr = peekInstance();
			if (mgr != null) {
				// Each action maps to its own bit: date change 1, time change 2, timezone change
				// 4. Other actions leave flags at 0 and nothing is sent.
				int flags = 0;
				if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
					flags |= 1;
				} else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
					flags |= 2;
				} else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					flags |= 4;
				}
				if (flags != 0) {
					mgr.notifyListeners(flags);
				}
			}
		}
	}

	public interface TimeCallback {
		void onFire();
	}

	/**
	 * One-shot: fire() clears the callback before stopping, and start() requires a non-null
	 * callback, so after firing the scheduler cannot be started again.
	 */
	public static class TimeChangeScheduler {

		private final TimeListener listener;
		private final TimeRange timeSource;
		private final Handler handler;
		private final Runnable tickRunnable;
		private TimeCallback callback;
		private boolean scheduled;

		public TimeChangeScheduler(TimeRange timeSource, TimeCallback callback) {
			assert callback != null;

			// Handler() binds to the constructing thread's Looper, so the tick and the callback
			// run on that thread.
			this.handler = new Handler();

			this.tickRunnable = new Runnable() {
				@Override
				public void run() {
					fire();
				}
			};

			this.timeSource = timeSource;
			this.callback = callback;
			this.listener = new TimeListener() {
				@Override
				public void onTimeChanged(int flags) {
					reschedule();
				}
			};
		}

		public synchronized void start() {
			if (!scheduled && callback != null) {
				scheduled = true;
				TimeManager.getInstance().addListener(listener);
				reschedule();
			}
		}

		public synchronized void stop() {
			if (scheduled) {
				scheduled = false;
				TimeManager.getInstance().removeListener(listener);
				handler.removeCallbacks(tickRunnable);
			}
		}

		/**
		 * The callback is taken and cleared, and the scheduler stopped, before onFire runs, so a
		 * callback that calls start() again has no effect.
		 */
		private synchronized void fire() {
			TimeCallback _callback = callback;
			callback = null;
			stop();
			if (_callback != null) {
				_callback.onFire();
			}
		}

		private synchronized void reschedule() {
			if (scheduled) {
				// Outside the range the delay is 0 and the callback fires at once. Inside it, the
				// delay is the time left until the end; for example, an end 10 s away posts the
				// tick with a delay of 10000 ms.
				final long next = (timeSource.containsNow()
						? Math.max(0, timeSource.getEnd() - TimeRange.now())
						: 0);
				// Any earlier pending tick is dropped first, so at most one tick is queued per
				// scheduler.
				handler.removeCallbacks(tickRunnable);
				if (next <= 0) {
					handler.post(tickRunnable);
				} else {
					handler.postDelayed(tickRunnable, next);
				}
			}
		}
	}

	public static abstract class TimeListener {
		/**
		 * Created with the thread that constructs the listener, which decides where onTimeChanged
		 * is delivered.
		 */
		private final Handler handler = new Handler();

		private void dispatch(final int flags) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onTimeChanged(flags);
				}
			});
		}

		public abstract void onTimeChanged(int flags);
	}

	private static TimeManager sInstance;
	private final long startTime = SystemClock.elapsedRealtime();
	private final List listeners = new ArrayList();

	public static synchronized TimeManager getInstance() {
		if (sInstance == null) {
			sInstance = new TimeManager();
		}
		return sInstance;
	}

	private static synchronized TimeManager peekInstance() {
		return sInstance;
	}

	private TimeManager() {}

	public void addListener(TimeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(TimeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * The dispatch calls only post work to each listener's handler, so no listener code runs while
	 * the list lock is held.
	 */
	private void notifyListeners(int flags) {
		synchronized (listeners) {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				((TimeListener)iter.next()).dispatch(flags);
			}
		}
	}
}
