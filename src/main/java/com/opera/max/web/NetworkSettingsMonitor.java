/*
 * Watches for a network connection to come up after the user has been sent toward the system
 * Settings app, and posts a ConnectivityEvent on the EventBus when it does. startWatching records
 * a start time, arms a 240-second timeout on the main-thread handler and registers a connectivity
 * listener and a foreground-app listener. A connected network ends the watch and posts the event.
 * Leaving the Settings package shortens the timeout to 8 seconds, and being in Settings within 6
 * seconds of the start cancels the pending timeout so watching continues. onCheckTimeout removes
 * both listeners and any pending timeout.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.util.EventBus;

public class NetworkSettingsMonitor {
	private static NetworkSettingsMonitor instance;

	private final Context context;
	private final ConnectivityMonitor monitor;
	private final Handler handler;
	private final Runnable recheckTask = new Runnable() {
		@Override
		public void run() {
			onCheckTimeout();
		}
	};

	/**
	 * Guards registration so that repeated startWatching calls add each listener only once, and
	 * unregistering twice is harmless.
	 */
	private boolean watching;
	/**
	 * Set by startWatching and compared in settingsListener against the 6000 ms window.
	 */
	private long lastActivityTime;

	public static synchronized NetworkSettingsMonitor getInstance(Context context) {
		if (instance == null)
			instance = new NetworkSettingsMonitor(context);
		return instance;
	}

	private NetworkSettingsMonitor(Context context) {
		this.context = context.getApplicationContext();
		this.handler = new Handler(Looper.getMainLooper());
		this.monitor = ConnectivityMonitor.getInstance(this.context);
	}

	public void startWatching() {
		lastActivityTime = now();

		// Removing first keeps a single pending timeout, so a second startWatching restarts the
		// 240 s countdown instead of stacking another one.
		handler.removeCallbacks(recheckTask);
		handler.postDelayed(recheckTask, 240000);

		registerListeners();
	}

	/**
	 * Also serves as the end of a watch after a successful connection, so the pending task must be
	 * cleared as well as the listeners.
	 */
	public void onCheckTimeout() {
		unregisterListeners();
		cancelScheduled();
	}

	private void cancelScheduled() {
		handler.removeCallbacks(recheckTask);
	}

	private void registerListeners() {
		if (!watching) {
			watching = true;
			monitor.addListener(networkListener, Looper.getMainLooper());
			ForegroundAppMonitor.getInstance(context).addListener(settingsListener,
					Looper.getMainLooper(), true);
		}
	}

	private void unregisterListeners() {
		if (watching) {
			watching = false;
			ForegroundAppMonitor.getInstance(context).removeListener(settingsListener);
			monitor.removeListener(networkListener);
		}
	}

	private ConnectivityMonitor.ConnectivityListener networkListener = new ConnectivityMonitor.ConnectivityListener() {
		@Override
		public void onConnectivityChanged(NetworkInfo networkInfo) {
			// Only a connected network ends the watch; disconnects and other changes keep it
			// running.
			if (ConnectivityMonitor.isConnected(networkInfo)) {
				onCheckTimeout();
				// Listeners are removed before the event is posted, so one watch produces at most
				// one event from this listener.
				notifyChange();
			}
		}
	};

	private ForegroundAppMonitor.OnForegroundChangedListener settingsListener = new ForegroundAppMonitor.OnForegroundChangedListener() {
		@Override
		public void onForegroundChanged(int prevUid, int currentUid) {
			if (!ForegroundAppMonitor.isForegroundPackage(context, "com.android.settings")) {
				cancelScheduled();
				// Away from Settings, the remaining time shrinks to 8 s; each further foreground
				// change re-arms it.
				handler.postDelayed(recheckTask, 8000);
			} else if (now() - lastActivityTime < 6000) {
				cancelScheduled();
			}
		}
	};

	private void notifyChange() {
		EventBus.post(new ConnectivityEvent());
	}

	/**
	 * elapsedRealtime is monotonic and ignores wall-clock changes, so the 6000 ms comparison
	 * cannot go negative from a clock reset.
	 */
	private static long now() {
		return SystemClock.elapsedRealtime();
	}
}
