/*
 * Keeps an estimate of server time as two offsets, one from the device's elapsed-since-boot clock
 * (elapsedDelta) and one from its wall clock (realDelta), and saves both in shared preferences so
 * they survive restarts and reboots. A background task asks the server for its time. A received
 * sample re-bases both offsets, marks the estimate certain and notifies listeners. Failed fetches
 * retry on a five-minute timer a few times and then fall back to watching connectivity. A daily
 * wall-clock alarm refreshes the sample, and an elapsed-clock alarm fires callbacks scheduled for
 * server times; those times are kept sorted in pendingTimes, with their callbacks in
 * timedCallbacks. start arms the alarms and begins fetching, and stop undoes this.
 */
package com.opera.max.web;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.EventDispatcher;
import com.opera.max.util.Logger;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TurboClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ServerTimeManager implements ConnectivityMonitor.ConnectivityListener {
    private static final String SHARED_PREFERENCES_NAME = "com.opera.boost.stm";
    private static final String STM_CERTAIN = "stm_certain";
    private static final String STM_LAST_BOOT_NUMBER = "stm_last_boot";
    private static final String STM_REAL_DELTA = "stm_delta_real";
    private static final String STM_ELAPSED_DELTA = "stm_delta_elapsed";
    private static final String STM_UPDATE_ALL = "stm_update";
    /**
     * Delay before a retry after a failed fetch: five minutes.
     */
    private static final int RETRY_MILLIS = 60000 * 5;
    /**
     * Number of failed fetches in a row before retrying stops; see requestServerTime.
     */
    private static final int RETRY_COUNT = 4;
    private static final long DAY_INTERVAL_MILLIS = AlarmManager.INTERVAL_DAY;
    private static final int DAILY_UPDATE_REQUEST_CODE = 1;
    private static final int ALARM_REQUEST_CODE = 0;
    /**
     * The daily refresh fires at 11:00 local wall-clock time.
     */
    private static final int UPDATE_HOUR_OF_DAY = 11;
	
	/**
	 * Runs fetchServerTime on a background thread and hands its result, which may be null, to the
	 * listener on the main thread through onPostExecute.
	 */
	private static class TimeFetchTask extends AsyncTask<Void, Void, TimeSample> {
		public interface TimeFetchListener {
			public void onTimeReceived(TimeSample sample);
		}
		private final TimeFetchListener listener;

		public TimeFetchTask(TimeFetchListener listener) {
			this.listener = listener;
		}

		@Override
		protected TimeSample doInBackground(Void... params) {
			return fetchServerTime();
		}

		@Override
		protected void onPostExecute(TimeSample result) {
			deliverResult(result);
		}

		/**
		 * Requests dynamic content for the time-sync channel with value 0 and reads that channel's
		 * value from the Etag header as whole seconds, so "120" gives 120000 ms. Any error, such
		 * as a bad response code or a non-numeric value, is logged and becomes null, and so does
		 * an empty value; the listener counts null as a failed attempt.
		 */
		protected TimeSample fetchServerTime() {
			try {
				String with = String.valueOf(TurboClient.DCChannelId.TIME_SYNC.value);
				ServerRequests.HttpResponse response = ServerRequests.fetchDynamicContent(with + "=0");
				response.checkResponseCode();
				String paramValue = ServerRequests.findParamValue(response.getHeader("Etag"), with);
				if (!StringUtils.isEmpty(paramValue)) {
					long unixTime = Integer.parseInt(paramValue) * 1000L;
					return new TimeSample(unixTime);
				}
			} catch (Throwable t) {
				Logger.error("ServerTimeManager", String.valueOf(t));
			}
			return null;
		}

		protected void deliverResult(TimeSample result) {
			listener.onTimeReceived(result);
		}
	}

	/**
	 * Pairs a server time with the elapsed clock at receipt, so the sample can be aged by the time
	 * that passes before it is applied.
	 */
	private static class TimeSample {
		private final long serverTimeMillis;
		private final long elapsedAtReceipt;

		public TimeSample(long serverTimeMillis) {
			this.serverTimeMillis = serverTimeMillis;
			this.elapsedAtReceipt = SystemClock.elapsedRealtime();
		}

		/**
		 * Adds the elapsed time since receipt, so 1000 ms received 250 ms ago gives 1250.
		 */
		public long getCurrentServerTime() {
			return serverTimeMillis + (SystemClock.elapsedRealtime() - elapsedAtReceipt);
		}
	}

    /**
     * Serves both alarms: the daily one carries the STM_UPDATE_ALL extra and the scheduled-time
     * one does not. getInstance creates the manager if none exists yet.
     */
    public static class ServerTimeAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServerTimeManager.getInstance(context).handleAlarm(intent);
        }
    }

    /**
     * Receives the scheduled server time it was registered for, not the current one.
     */
    public interface TimeDueCallback {
        public void onTimeDue(long serverTimeMillis);
    }
	
	private static ServerTimeManager instance;
	
	private final Context context;
	private final AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private PendingIntent dailyIntent;
	private final SharedPreferences.Editor editor;

	/**
	 * Each schedule call adds one entry to both timedCallbacks and pendingTimes. pendingTimes
	 * stays sorted ascending, so its head is the next alarm target.
	 */
	private final TimedCallbackList timedCallbacks = new TimedCallbackList();
	private final ArrayList<Long> pendingTimes = new ArrayList<Long>();
	
	/**
	 * Set by applySample, and cleared when the constructor sees a new boot number.
	 */
	private boolean certain;
	/**
	 * realDelta is server time minus wall clock, and elapsedDelta is server time minus elapsed
	 * clock, both in milliseconds.
	 */
	private long realDelta;
	private long elapsedDelta;

	private final CallbackList listeners = new CallbackList();
	
	public static synchronized ServerTimeManager getInstance(Context context) {
		if (instance == null) {
			instance = new ServerTimeManager(context);
		}
		return instance;
	}
	
	public static synchronized ServerTimeManager peekInstance() {
		return instance;
	}

	private ServerTimeManager(Context context) {
		this.context = context.getApplicationContext();
		this.alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences sp = this.context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.editor = sp.edit();

		this.certain = sp.getBoolean(STM_CERTAIN, false);
		int lastBootNumber = sp.getInt(STM_LAST_BOOT_NUMBER, -1);
		int bootNumber = BootCounter.getBootNumber(this.context);
		// The elapsed clock restarts on reboot, so the elapsed delta is rebuilt from the saved real-time delta
		if (lastBootNumber != bootNumber) {
			this.realDelta = sp.getLong(STM_REAL_DELTA, 0);
			// With a saved realDelta of 5000, wall clock W and elapsed clock E, elapsedDelta
			// becomes W + 5000 − E, so getServerTimeMillis returns W + 5000. The value now rests
			// on the wall clock, so the estimate is marked uncertain until the next sample.
			this.elapsedDelta = System.currentTimeMillis() + realDelta - SystemClock.elapsedRealtime();
			this.editor.putLong(STM_ELAPSED_DELTA, this.elapsedDelta).putInt(STM_LAST_BOOT_NUMBER, bootNumber).apply();
			setCertain(false);
		} else {
			// Within the same boot the elapsed clock kept running, so the saved elapsedDelta still
			// holds. realDelta is recomputed from it, which absorbs any wall-clock change made
			// while the process was not running.
			this.elapsedDelta = sp.getLong(STM_ELAPSED_DELTA, 0);
			this.realDelta = SystemClock.elapsedRealtime() + elapsedDelta - System.currentTimeMillis();
			this.editor.putLong(STM_REAL_DELTA, this.realDelta).apply();
		}
	}

	/**
	 * Arms both alarms and re-arms the scheduled-time alarm for any pending entries. It then
	 * follows wall-clock changes and starts a fetch, or starts watching connectivity when offline.
	 */
	public synchronized void start() {
		ensureAlarms();
		updateAlarm();
		TimeManager.getInstance().addListener(timeChangeListener);
		refresh(false);
	}

	/**
	 * Scheduled entries stay in pendingTimes and timedCallbacks, so the next start re-arms their
	 * alarm.
	 */
	public synchronized void stop() {
        if (dailyIntent != null) {
            alarmManager.cancel(dailyIntent);
            dailyIntent.cancel();
            dailyIntent = null;
        }
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
            alarmIntent = null;
        }
		TimeManager.getInstance().removeListener(timeChangeListener);
		unregisterConnectivity();
		cancelRetry();
	}
	
	/**
	 * Inserts the server time before the first strictly later entry, so equal times keep insertion
	 * order. The alarm is re-armed only when the new time lands at index 0. With [100, 200],
	 * scheduling 100 goes to index 1 and leaves the alarm alone, while scheduling 50 goes to index
	 * 0 and re-arms it.
	 */
	public synchronized void schedule(long timeMillis, TimeDueCallback callback) {
		boolean earliest = false;
		for (int i = 0; i <= pendingTimes.size(); i++) {
			if (i == pendingTimes.size() || timeMillis < pendingTimes.get(i)) {
				earliest = (i == 0);
				pendingTimes.add(i, timeMillis);
				break;
			}
		}
		timedCallbacks.add(timeMillis, callback);
		if (earliest) {
			updateAlarm();
		}
	}

	/**
	 * Each loop pass removes one entry of the callback: nextTimeFor gives its first time, and one
	 * matching time leaves both lists. The alarm is re-armed only if a removed time was the head
	 * and the new head differs. With [100, 100, 200] and the callback at 100, the head stays 100
	 * and the alarm is kept.
	 */
	public synchronized void cancel(TimeDueCallback callback) {
		boolean resetAlarm = false;
		long timeMillis;
		while ((timeMillis = timedCallbacks.nextTimeFor(callback)) != -1) {
			int i = pendingTimes.indexOf(timeMillis);
			assert (i != -1);
			if (i != -1) {
				pendingTimes.remove(i);
			}
			timedCallbacks.remove(callback, timeMillis);
			if (i == 0 && (pendingTimes.isEmpty() || pendingTimes.get(0) != timeMillis)) {
				resetAlarm = true;
			}
		}
		if (resetAlarm) {
			updateAlarm();
		}
	}
	
	public com.opera.max.util.Task addListener(ServerTimeListener listener) {
		listeners.add(listener);
		return new com.opera.max.util.ListenerHandle(listeners, listener);
	}
	
	public void removeListener(ServerTimeListener listener) {
		listeners.remove(listener);
	}

	public interface ServerTimeListener {
		public void onServerTimeChanged();
	}
	
	/**
	 * Built on the elapsed clock, so wall-clock changes do not move it.
	 */
	public synchronized long getServerTimeMillis() {
		return SystemClock.elapsedRealtime() + elapsedDelta;
	}
	
	/**
	 * Maps a server time to the device wall-clock time: with realDelta 5000, server time 20000
	 * maps to 15000.
	 */
	public synchronized long toDeviceTime(long serverTimeMillis) {
		return serverTimeMillis - realDelta;
	}
	
	public synchronized boolean isCertain() {
		return certain;
	}
	
	/**
	 * Each PendingIntent is created only while null, so a repeated start does not re-register. The
	 * daily alarm starts at 11:00 today, moved a day later when that is less than twelve hours
	 * after now. At 09:00, now plus twelve hours is 21:00, past 11:00, so the first firing is
	 * 11:00 tomorrow; it then repeats daily.
	 */
	private void ensureAlarms() {
		if (alarmIntent == null) {
			Intent intent = new Intent(context, ServerTimeAlarmReceiver.class);
			alarmIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, 0);
		}
		if (dailyIntent == null) {
			Calendar updateTime = Calendar.getInstance();
			updateTime.set(Calendar.HOUR_OF_DAY, UPDATE_HOUR_OF_DAY);
			updateTime.set(Calendar.MINUTE, 0);
			updateTime.set(Calendar.SECOND, 0);
			updateTime.set(Calendar.MILLISECOND, 0);
			long startUpdateTime = updateTime.getTimeInMillis();
			if (System.currentTimeMillis() + DAY_INTERVAL_MILLIS / 2 > startUpdateTime) {
				startUpdateTime += DAY_INTERVAL_MILLIS;
			}
            Intent intent = new Intent(context, ServerTimeAlarmReceiver.class)
                    .putExtra(STM_UPDATE_ALL, true);
            dailyIntent = PendingIntent.getBroadcast(context, DAILY_UPDATE_REQUEST_CODE, intent, 0);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startUpdateTime, DAY_INTERVAL_MILLIS, dailyIntent);
		}
	}
	
    @TargetApi(19)
    private synchronized void updateAlarm() {
        // Does nothing until start has created alarmIntent; an empty list cancels the alarm.
        if (alarmIntent != null) {
    		if (pendingTimes.size() == 0) {
    			alarmManager.cancel(alarmIntent);
    		} else {
    			// Server time S is reached at elapsed time S − elapsedDelta. From API 19 an exact
    			// alarm is used, because plain set may be delivered late.
    			long timeMillis = pendingTimes.get(0) - elapsedDelta;
    	        if (Settings2.isApi19OrLater) {
    	            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeMillis, alarmIntent);
    	        } else {
    	            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeMillis, alarmIntent);
    	        }
            }
		}
	}
	
	/**
	 * A daily firing only refreshes the sample. A scheduled firing pops every pendingTimes entry
	 * equal to the head time, fires all callbacks registered for exactly that time and arms the
	 * alarm for the new head.
	 */
	private synchronized void handleAlarm(Intent intent) {
        boolean updateAll = false;
        if (intent.getExtras() != null) {
            updateAll = intent.getExtras().getBoolean(STM_UPDATE_ALL, false);
        }
        if (updateAll) {
            refresh(false);
        } else {
            assert pendingTimes.size() > 0;
            if (pendingTimes.size() > 0) {
    			long timeMillis = pendingTimes.get(0);
    			while (pendingTimes.size() > 0) {
    				if (pendingTimes.get(0) == timeMillis) {
    					pendingTimes.remove(0);
    				} else {
    					break;
    				}
    			}
    			timedCallbacks.fireDue(timeMillis);
    			updateAlarm();
    		}
        }
	}

	/**
	 * Re-bases both offsets on the aged sample and saves them. The alarm is re-armed because a new
	 * elapsedDelta moves the elapsed-clock target of the head entry.
	 */
	private synchronized void applySample(TimeSample sample) {
		long serverTimeMillis = sample.getCurrentServerTime();
		realDelta = serverTimeMillis - System.currentTimeMillis();
		elapsedDelta = serverTimeMillis - SystemClock.elapsedRealtime();
		editor.putLong(STM_REAL_DELTA, realDelta).putLong(STM_ELAPSED_DELTA, elapsedDelta).apply();
		setCertain(true);
		updateAlarm();
		listeners.notifyListeners();
	}

	/**
	 * A wall-clock change leaves the elapsed-based server time unchanged, so only realDelta is
	 * recomputed and saved.
	 */
	private synchronized void updateRealDelta() {
		realDelta = getServerTimeMillis() - System.currentTimeMillis();
		editor.putLong(STM_REAL_DELTA, realDelta).apply();
	}

	/**
	 * Writes to preferences only when the value actually changes.
	 */
	private synchronized void setCertain(boolean certain) {
		if (this.certain != certain) {
			this.certain = certain;
			editor.putBoolean(STM_CERTAIN, certain).apply();
		}
	}

	//
	// Requesting and retrying
	//
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * retryCount holds the attempts left in a failure run and is 0 outside one. retryPending
	 * tracks whether refreshRunnable is posted, and connectivityRegistered tracks whether this
	 * object is a connectivity listener.
	 */
	private int retryCount;
	private boolean retryPending;
	private boolean connectivityRegistered;

	/**
	 * The listener runs on the main thread. The first failure sets the count to RETRY_COUNT, and
	 * each failure decrements it: 3, 2 and 1 each post a delayed retry. The fourth failure reaches
	 * 0, which ends retrying; if the estimate is not certain, connectivity is watched so that a
	 * change restarts fetching. A success resets the count.
	 */
	private void requestServerTime() {
		final TimeFetchTask task = new TimeFetchTask(new TimeFetchTask.TimeFetchListener() {
			@Override
			public void onTimeReceived(TimeSample sample) {
				if (sample == null) {
					if (retryCount == 0) {
						retryCount = RETRY_COUNT;
					}
					retryCount--;
					if (retryCount > 0) {
						refresh(true);
					} else if (!isCertain()) {
						refreshMonitoring(false, true);
					}
				} else {
					retryCount = 0;
					applySample(sample);
				}
			}
		});
		task.execute();
	}
	
	/**
	 * Returns true only when neither retry nor failed holds and the active network is connected. A
	 * retry watches connectivity and posts the delayed refresh. A final failure, or having no
	 * network, watches connectivity without a retry. A go-ahead stops both.
	 */
	private boolean refreshMonitoring(boolean retry, boolean failed) {
		NetworkInfo networkInfo = ConnectivityMonitor.getInstance(context).getActiveNetworkInfo();
		if (retry || failed) {
			registerConnectivity();
			if (retry) {
				scheduleRetry();
			} else {
				cancelRetry();
			}
			return false;
		}

		if (networkInfo == null || !networkInfo.isConnected()) {
			registerConnectivity();
			cancelRetry();
			return false;
		}
		unregisterConnectivity();
		cancelRetry();
		return true;
	}

	/**
	 * With retry set this never fetches at once; it only schedules the delayed refresh.
	 */
	private void refresh(boolean retry) {
		if (refreshMonitoring(retry, false)) {
			requestServerTime();
		}
	}
	
	/**
	 * Any connectivity change starts a fresh failure run with the full count; a null network info
	 * only resets the count.
	 */
	@Override
	public void onConnectivityChanged(NetworkInfo networkInfo) {
	    retryCount = 0;
		if (networkInfo != null) {
			refresh(false);
		}
	}
	
	private void registerConnectivity() {
		if (!connectivityRegistered) {
			ConnectivityMonitor.getInstance(context).addListener(this);
			connectivityRegistered = true;
		}
	}
	
	private void unregisterConnectivity() {
		if (connectivityRegistered) {
			ConnectivityMonitor.getInstance(context).removeListener(this);
			connectivityRegistered = false;
		}
	}

	/**
	 * Posted by scheduleRetry; runs on the main looper and fetches if the device is connected.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refresh(false);
		}
	};
	
	/**
	 * retryPending keeps at most one refreshRunnable posted.
	 */
	private void scheduleRetry() {
		if (!retryPending) {
			handler.postDelayed(refreshRunnable, RETRY_MILLIS);
			retryPending = true;
		}
	}
	
	private void cancelRetry() {
		if (retryPending) {
			handler.removeCallbacks(refreshRunnable);
			retryPending = false;
		}
	}
	
	private final TimeManager.TimeListener timeChangeListener = new TimeManager.TimeListener() {
		@Override
		public void onTimeChanged(int changeType) {
			updateRealDelta();
		}
	};
	
	//
	// Manage listeners
	//
	private static class CallbackList implements EventDispatcher {
		/**
		 * Wraps a listener so RepeatableTask's execute2 forwards to onServerTimeChanged.
		 */
		private static class ListenerTask extends RepeatableTask {

			private final ServerTimeListener listener;
			
			public ListenerTask(ServerTimeListener listener) {
				this.listener = listener;
			}

			@Override
			protected void execute2() {
				listener.onServerTimeChanged();
			}		
		}
		
		/**
		 * Each add creates its own task, so adding a listener twice gives two entries.
		 */
		private final List<ListenerTask> listeners = new ArrayList<ListenerTask>();

		@Override
		public void dispatch(Object listener) {
			notifyOne((ServerTimeListener)listener);
		}
		
		public synchronized void add(ServerTimeListener listener) {
			listeners.add(new ListenerTask(listener));
		}
		
		/**
		 * Removes only the first entry with the same instance and cancels its task; returns false
		 * when none matches.
		 */
		public synchronized boolean remove(ServerTimeListener listener) {
			for (int i = 0; i < listeners.size(); i++) {
				ListenerTask item = listeners.get(i);
				if (item.listener == listener) {
					item.cancel2();
					listeners.remove(i);
					return true;
				}
			}
			return false;
		}

		/**
		 * Calls post2 on every registered task.
		 */
		public synchronized void notifyListeners() {
			for (ListenerTask listenerTask: listeners) {
				listenerTask.post2();
			}
		}
		
		public synchronized void notifyOne(ServerTimeListener listener) {
			for (ListenerTask listenerTask: listeners) {
				if (listenerTask.listener == listener) {
					listenerTask.cancel2();
					break;
				}
			}
		}
	}
	
	/**
	 * One scheduled entry; execute2 passes the scheduled time to the callback.
	 */
	private static class TimedCallback extends RepeatableTask {

		private final TimeDueCallback callback;
		private final long time;

		public TimedCallback(long time, TimeDueCallback callback) {
			this.callback = callback;
			this.time = time;
		}

		@Override
		protected void execute2() {
			callback.onTimeDue(this.time);
		}
		
		public long getTime() {
			return this.time;
		}
	}
	
	private static class TimedCallbackList {
		
		private final List<TimedCallback> callbacks = new ArrayList<TimedCallback>();
		
		public synchronized void add(long time, TimeDueCallback callback) {
			callbacks.add(new TimedCallback(time, callback));
		}
		
		/**
		 * Removes a single entry matching both the callback instance and the time, and cancels its
		 * task.
		 */
		public synchronized boolean remove(TimeDueCallback callback, long time) {
			for (Iterator<TimedCallback> i = callbacks.iterator(); i.hasNext(); ) {
				TimedCallback item = i.next();
				if (item.callback == callback && item.time == time) {
					item.cancel2();
					i.remove();
					return true;
				}
			}
			return false;
		}

		/**
		 * Posts and removes every entry with exactly this time; entries with any other time stay.
		 */
		public synchronized void fireDue(long time) {
			for (Iterator<TimedCallback> i = callbacks.iterator(); i.hasNext(); ) {
				TimedCallback item = i.next();
				if (item.getTime() == time) {
					item.post2();
					i.remove();
				}
			}
		}
		
		/**
		 * Returns the callback's first registered time in insertion order, or -1 when it has none,
		 * which ends the loop in cancel.
		 */
		public synchronized long nextTimeFor(TimeDueCallback callback) {
			for (int i = 0; i < callbacks.size(); i++) {
				TimedCallback item = callbacks.get(i);
				if (item.callback == callback) {
					return item.getTime();
				}
			}
			return -1;
		}
	}
}
