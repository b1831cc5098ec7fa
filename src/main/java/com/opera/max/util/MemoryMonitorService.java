/*
 * startMonitoring deletes the previous log and starts the service. Each start appends one line to
 * a log in the app's external files directory and schedules an alarm that starts the service again
 * one second later. Lines keep coming until stopMonitoring stops the service and cancels that
 * alarm. A flag in private preferences records whether monitoring was started, and isAlarmSet
 * reads only that flag.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.IBinder;

import com.opera.max.ui.v2.Settings2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

// Logs java and native heap snapshots (size, allocated, free) and the memory
// still available to the process; an alarm restarts the service every second.
public class MemoryMonitorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		writeLog(formatMemoryInfo());
		scheduleAlarm(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Opens the log in append mode and writes the column header only when the file did not exist
	 * before; returns null for a null file or an IOException.
	 */
	private PrintWriter openLogWriter(File logFile) {
		PrintWriter writer;
		if (logFile != null) {
			try {
				// Checked before FileWriter creates the file, otherwise the header would never be
				// written.
				boolean isNewFile = !logFile.exists();
				writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile,
						true)));
				if (isNewFile) {
					writer.write("Time DalvikHeapSize(kb) DalvikHeapAlloc(kb) DalvikHeapFree(kb) NativeHeapSize(kb) NativeAllocatedHeap(kb) NativeFreeHeap(kb) ProccesAvailableMemory(kb)\n");
				}
			} catch (IOException e) {
				writer = null;
			}
		} else {
			writer = null;
		}
		return writer;
	}

	/**
	 * Opens, writes and closes the log for each line; nothing is written when external storage
	 * gives no directory.
	 */
	private void writeLog(String info) {
		Context context = getApplicationContext();
		File logDir = context.getExternalFilesDir(null);
		if (logDir != null) {
			PrintWriter pw = openLogWriter(new File(logDir,
					"boost_memory_monitor.txt"));
			if (pw != null) {
				pw.write(info);
				pw.flush();
				pw.close();
			}
		}
	}

	private String formatMemoryInfo() {
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		// Room the heap may still grow into: a 256 MB maximum with 64 MB committed gives 192 MB,
		// logged as 196608.
		long availableMemory = Runtime.getRuntime().maxMemory()
				- Runtime.getRuntime().totalMemory();

		long heapSize = Runtime.getRuntime().totalMemory();
		long heapFree = Runtime.getRuntime().freeMemory();
		long heapAllocated = heapSize - heapFree;

		long allocatedNativeHeap = Debug.getNativeHeapAllocatedSize();
		long freeNativeHeap = Debug.getNativeHeapFreeSize();
		long nativeHeapSize = Debug.getNativeHeapSize();

		// Column order matches the header; time is epoch milliseconds and sizes are bytes divided
		// by 1024 with truncation.
		return String.format(Locale.US, "%d %d %d %d %d %d %d %d\n",
				System.currentTimeMillis(), heapSize / 1024,
				heapAllocated / 1024, heapFree / 1024,
				nativeHeapSize / 1024, allocatedNativeHeap / 1024,
				freeNativeHeap / 1024, availableMemory / 1024);
	}

	private static void scheduleAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(context, MemoryMonitorService.class);
		// Same context, request code and intent as in stopMonitoring, so the cancel there matches
		// this alarm.
		PendingIntent pi = PendingIntent.getService(context, 0, serviceIntent,
				0);
		long trigger = System.currentTimeMillis() + 1000 * 1;
		// From API 19 set may be deferred and batched, so setExact keeps the one-second cadence.
		if (Settings2.isApi19OrLater) {
			am.setExact(AlarmManager.RTC_WAKEUP, trigger, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, trigger, pi);
		}
	}

	public static boolean startMonitoring(Context context) {
		boolean result;
		File logDir = context.getExternalFilesDir(null);
		// Returns false without starting anything when there is no external directory or the old
		// log cannot be deleted.
		if (logDir != null && deleteLogFile(logDir)) {
			Intent intent = new Intent(context, MemoryMonitorService.class);
			context.startService(intent);
			setAlarmFlag(context, true);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public static void stopMonitoring(Context context) {
		Intent intent = new Intent(context, MemoryMonitorService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		context.stopService(intent);
		// Cancelling the alarm is needed as well, or a pending alarm would start the service
		// again.
		am.cancel(pi);
		setAlarmFlag(context, false);
	}

	public static boolean isAlarmSet(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				MemoryMonitorService.class.getSimpleName(), Context.MODE_PRIVATE);
		return preferences.getBoolean("alarm_set_flag", false);
	}

	private static void setAlarmFlag(Context context, boolean set) {
		SharedPreferences preferences = context.getSharedPreferences(
				MemoryMonitorService.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("alarm_set_flag", set);
		// commit writes synchronously, so isAlarmSet sees the new value at once.
		editor.commit();
	}

	private static boolean deleteLogFile(File logDir) {
		File logFile = new File(logDir, "boost_memory_monitor.txt");
		// A missing log counts as deleted.
		return logFile.exists() ? logFile.delete() : true;
	}

}
