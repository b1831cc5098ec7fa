/*
 * Keeps a per-day record, as a singleton, of how long the device spends on cellular, Wi-Fi or no
 * network. Each network change credits the milliseconds since the previous change to the latest
 * day's sample, under the network type in effect until then. A new sample is opened once the day
 * has passed. Completed samples are handed out oldest first by pollSample, and the whole state is
 * written to a private text file that is deleted after each load. All public instance methods lock
 * on the instance.
 */
package com.opera.max.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class NetworkStats {
	public static enum NetworkType {
		CELLULAR, NO_NETWORK, WIFI
	}

	private static NetworkStats instance;

	/**
	 * Returns null until getInstance(Context) has run.
	 */
	public static synchronized NetworkStats getInstance() {
		return instance;
	}

	public static synchronized NetworkStats getInstance(Context context) {
		if (instance != null) {
			return instance;
		}

		instance = loadStats(context);
		if (instance != null) {
			// Time between the saved timestamp and now is dropped, because the clock restarts at
			// now before the real network type is read.
			instance.setCurrentNetwork(NetworkType.NO_NETWORK, TimeRange.now());
			instance.refreshNetworkType(context);
		}
		else {
			instance = new NetworkStats(context, false);
		}
		return instance;
	}

	/**
	 * Any failure, including a missing file or a malformed line, yields null. A file that was
	 * opened is deleted afterwards either way, so a saved state is loaded at most once.
	 */
	private static NetworkStats loadStats(Context context) {
		NetworkStats stats = null;
		InputStream is = null;
		try {
			is = context.openFileInput("network.stats");

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			// 1 - read current network type
			String[] tokens = reader.readLine().split(",");
			stats = new NetworkStats(context, true);
			// The type is stored as its ordinal, so reordering NetworkType would change what saved
			// files mean.
			stats.currentNetwork = NetworkType.values()[Integer.valueOf(tokens[0])];
			stats.lastTimestamp = Long.valueOf(tokens[1]);

			// 2 - read samples
			String line = null;
			while ((line = reader.readLine()) != null) {
				tokens = line.split(",");
				long cellular = Long.valueOf(tokens[0]);
				long idle = Long.valueOf(tokens[1]);
				long other = Long.valueOf(tokens[2]);
				long startTime = Long.valueOf(tokens[3]);
				long wifi = Long.valueOf(tokens[4]);

				// The saved time is the exclusive end of the sample's day; the day is the one before it.
				TrafficSample sample = new TrafficSample(startTime - 1);
				sample.addCellularBytes(cellular);
				sample.addIdleBytes(idle);
				sample.addOtherBytes(other);
				sample.addWifiBytes(wifi);

				stats.samples.addLast(sample);
			}

		}
		catch (Exception e) {
			stats = null;
		}

		if (is != null) {
			try {
				is.close();
			}
			catch (IOException e) {
				// Ignore
			}
			context.deleteFile("network.stats");
		}

		return stats;
	}

	public static class TrafficSample {
		/**
		 * Holds the value TimeRange.endOfDay returned for the given time; onNetworkChanged
		 * compares against it to detect that the day is over.
		 */
		private final long startTime;

		private long cellularBytes = 0;
		private long idleBytes = 0;
		private long otherBytes = 0;
		private long wifiBytes = 0;

		public TrafficSample(long startTime) {
			this.startTime = TimeRange.endOfDay(startTime);
		}

		public void addCellularBytes(long cellularBytes) {
			this.cellularBytes += cellularBytes;
		}

		public void addIdleBytes(long idleBytes) {
			this.idleBytes += idleBytes;
		}

		public void addOtherBytes(long otherBytes) {
			this.otherBytes += otherBytes;
		}

		public void addWifiBytes(long wifiBytes) {
			this.wifiBytes += wifiBytes;
		}

		public long getCellularBytes() {
			return cellularBytes;
		}

		public long getIdleBytes() {
			return idleBytes;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getWifiBytes() {
			return wifiBytes;
		}
	}

	/**
	 * Oldest first; the last element is the sample still being filled.
	 */
	private final BlockingDeque<TrafficSample> samples = new LinkedBlockingDeque<TrafficSample>();
	private NetworkType currentNetwork;
	private long lastTimestamp;

	private NetworkStats(Context context, boolean loaded) {
		if (loaded) {
			return;
		}

		this.currentNetwork = networkTypeOf(ConnectivityMonitor.getInstance(context).getActiveNetworkInfo());
		this.lastTimestamp = TimeRange.now();
		this.samples.addLast(new TrafficSample(lastTimestamp));
	}

	/**
	 * Adds the milliseconds since lastTimestamp to the counter of the network in effect, and
	 * leaves lastTimestamp for the caller to move. For example, thirty minutes on WIFI adds
	 * 1800000 to the Wi-Fi counter.
	 */
	private void accumulate(long timestamp) {
		TrafficSample current = samples.getLast();

		switch (currentNetwork) {
			case CELLULAR:
				current.addCellularBytes(timestamp - lastTimestamp);
				break;
			case WIFI:
				current.addWifiBytes(timestamp - lastTimestamp);
				break;
			case NO_NETWORK:
				current.addIdleBytes(timestamp - lastTimestamp);
				break;
		}
	}

	public synchronized TrafficSample pollSample() {
		return hasSamples() ? samples.pollFirst() : null;
	}

	private NetworkType networkTypeOf(NetworkInfo ni) {
		if (ni == null) {
			return NetworkType.NO_NETWORK;
		}

		if (!ni.isConnected()) {
			return NetworkType.NO_NETWORK;
		}

		// Any connected type not listed, such as Ethernet, is counted as WIFI.
		switch (ni.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_WIMAX:
				return NetworkType.CELLULAR;
		}

		return NetworkType.WIFI;
	}

	/**
	 * The last sample is still open, so only earlier, finished days count. This also keeps polling
	 * from emptying the deque that getLast reads.
	 */
	public synchronized boolean hasSamples() {
		return samples.size() > 1;
	}

	public synchronized void onNetworkChanged(NetworkInfo ni) {
		long timestamp = TimeRange.now();
		if (timestamp > samples.getLast().getStartTime()) {
			startNewSample(timestamp);
		}
		else {
			accumulate(timestamp);
		}

		setCurrentNetwork(networkTypeOf(ni), timestamp);
	}

	public synchronized void refreshNetworkType(Context context) {
		onNetworkChanged(ConnectivityMonitor.getInstance(context).getActiveNetworkInfo());
	}

	/**
	 * Writes the header line, then one line per sample in the field order loadStats reads,
	 * including the open sample. A failed write deletes the file so a partial one is never loaded.
	 */
	public synchronized void save(Context context) {
		boolean save = true;
		OutputStream os = null;
		try {
			os = context.openFileOutput("network.stats", Context.MODE_PRIVATE);
			StringBuffer buffer = new StringBuffer();

			// 1 - write current network
			buffer.append(currentNetwork.ordinal()).append(',');
			buffer.append(lastTimestamp).append('\n');

			// 2 - write samples
			for (TrafficSample sample : samples) {
				buffer.append(sample.cellularBytes).append(',');
				buffer.append(sample.idleBytes).append(',');
				buffer.append(sample.otherBytes).append(',');
				buffer.append(sample.startTime).append(',');
				buffer.append(sample.wifiBytes).append('\n');
			}

			os.write(buffer.toString().getBytes());
		}
		catch (FileNotFoundException e) {
			save = false;
		}
		catch (IOException e) {
			save = false;
		}

		if (os != null) {
			try {
				os.close();
			}
			catch (IOException e) {
				// Can't recover, ignore
			}
		}

		if (!save) {
			context.deleteFile("network.stats");
		}
	}

	private void setCurrentNetwork(NetworkType networkType, long timestamp) {
		this.currentNetwork = networkType;
		this.lastTimestamp = timestamp;
	}

	/**
	 * Closes the old day up to its end, restarts timing at the start of the new day (or at the last
	 * timestamp if that is later), then credits the time so far to the new sample. This assumes the
	 * gap spans at most one day boundary.
	 */
	private void startNewSample(long timestamp) {
		// Example: the open sample ends at E, the last change was at E minus 1 h on CELLULAR, and
		// the new change comes at E plus 2 h. Then 1 h goes to the old sample, timing restarts at
		// E if the new day starts there, and 2 h go to the new sample.
		accumulate(Math.max(samples.getLast().getStartTime(), lastTimestamp));

		setCurrentNetwork(currentNetwork, Math.max(TimeRange.startOfDay(timestamp), lastTimestamp));

		samples.addLast(new TrafficSample(timestamp));

		accumulate(timestamp);
	}
}
