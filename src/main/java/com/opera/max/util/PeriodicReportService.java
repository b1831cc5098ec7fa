/*
 * scheduleReports sets a repeating alarm that broadcasts to OnAlarmReceive, which starts this
 * IntentService on its worker thread. When BoostProperties exists and its enabled flag is false,
 * each run rolls over and sends usage reports. It then drains every queued traffic sample and logs
 * each one as a network statistics event with per-day traffic totals. OnShutdownReceiver cancels
 * the alarm and saves the sample state, but only when NetworkStats already exists.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.opera.max.util.StatisticsTracker.MetricKey;
import com.opera.max.vpn.BoostProperties;
import com.opera.max.web.NetworkTypes.CarrierType;
import com.opera.max.web.NetworkTypes.TriState;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import java.util.HashMap;
import java.util.Map;

public class PeriodicReportService extends IntentService {

	/**
	 * Three hours: 3 * 60 * 60 * 1000 = 10,800,000 ms.
	 */
	private static final int REPORTING_PERIOD = 3 * 60 * 60 * 1000;

	public static void scheduleReports(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		Intent serviceIntent = new Intent(context, OnAlarmReceive.class);
		// A new alarm with an equal PendingIntent replaces the old one, so repeated scheduling
		// keeps a single alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
				serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME does not wake the device; the first run comes one period after
		// scheduling, and runs may drift because the alarm is inexact.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + REPORTING_PERIOD,
				REPORTING_PERIOD, pi);
	}

	public static void cancelReports(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		Intent serviceIntent = new Intent(context, OnAlarmReceive.class);
		// FLAG_NO_CREATE returns null when nothing was scheduled, so cancelling never creates a
		// PendingIntent.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
				serviceIntent, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			am.cancel(pi);
			// Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
			pi.cancel();
		}
	}

	public PeriodicReportService() {
		// The name labels the worker thread.
		super(PeriodicReportService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BoostProperties properties = BoostProperties.getInstance();

		if (properties != null && !properties.enabled) {
			UsageReporter reporter = UsageReporter.getInstance(this);
			reporter.rollOverAndSend();

			WebUsageManager webManager = WebUsageManager.getInstance(this);
			NetworkStats networkStats = NetworkStats.getInstance(this);
			networkStats.refreshNetworkType(this);
			if (networkStats.hasSamples()) {
				// Each poll removes a sample, so the loop ends once the queue is empty.
				while (networkStats.hasSamples()) {
					NetworkStats.TrafficSample sample = networkStats
							.pollSample();
					reportNetworkStats(sample, webManager);
				}
			}
		}
	}

	private void reportNetworkStats(NetworkStats.TrafficSample sample,
			WebUsageManager webManager) {
		// Totals are taken for the calendar day of the sample, whose start time holds the end of
		// that day.
		TimeRange range = TimeRange.dayRange(sample.getStartTime() - 1);

		// Three queries over the same day: all cellular traffic, cellular with the screen on, and
		// Wi-Fi together with other bearers.
		WebMonitors.TrafficTotals cellularTotal = webManager
				.fetchWeeklyStats(
						range,
						WebMonitors.TrafficFilter.forBearers(new CarrierType[] { CarrierType.CARRIER_CELLULAR }),
						null).getTotals();

		WebMonitors.TrafficTotals cellularWithScreenOn = webManager
				.fetchWeeklyStats(
						range,
						WebMonitors.TrafficFilter.forBearersAndScreen(new CarrierType[] { CarrierType.CARRIER_CELLULAR },
								TriState.ON), null).getTotals();
		WebMonitors.TrafficTotals wifiTotal = webManager
				.fetchWeeklyStats(
						range,
						WebMonitors.TrafficFilter.forBearers(new CarrierType[] {
								CarrierType.CARRIER_WIFI,
								CarrierType.CARRIER_OTHER }), null).getTotals();

		// Every value, including the range bounds in milliseconds, is converted to float for the
		// tracker.
		Map<MetricKey, Float> metrics = new HashMap<MetricKey, Float>();
		metrics.put(MetricKey.WIFI_TIME, (float) sample.getWifiBytes());
		metrics.put(MetricKey.CELLULAR_TIME, (float) sample.getCellularBytes());
		metrics.put(MetricKey.NO_NETWORK_TIME, (float) sample.getIdleBytes());
		metrics.put(MetricKey.TRAFFIC_USED,
				(float) cellularTotal.getRxWithOverhead());
		metrics.put(MetricKey.TRAFFIC_USED_SAVINGS_ON,
				(float) cellularWithScreenOn.getRxWithOverhead());
		metrics.put(MetricKey.TRAFFIC_SAVED,
				(float) cellularTotal.getTxExcess());
		metrics.put(MetricKey.WIFI_USAGE,
				(float) wifiTotal.getRxWithOverhead());
		metrics.put(MetricKey.DATE_FROM, (float) range.getStart());
		metrics.put(MetricKey.DATE_TO, (float) range.getEnd());

		StatisticsTracker.logVpnActionWithParams(getApplicationContext(),
				StatisticsTracker.EventName.NETWORK_STATS,
				StatisticsTracker.uiParams, metrics);
	}

	public static class OnAlarmReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			context.startService(new Intent(context, PeriodicReportService.class));
		}
	}

	public static class OnShutdownReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This getInstance takes no context, so nothing happens when the stats were never
			// created.
			NetworkStats stats = NetworkStats.getInstance();
			if (stats != null) {
				cancelReports(context);
				stats.refreshNetworkType(context);
				stats.save(context);
			}
		}
	}
}
