/*
 * Holds a sorted list of app uids plus mobile and Wi-Fi flags, and decides whether the VPN should
 * run and which uids it should admit. setUids, clear and onNetworkChanged change this state, and
 * each change calls refresh and then notifies the registered FilterListeners. refresh subscribes
 * to foreground-app changes only while a network type is known and shouldUseVpn holds. While
 * subscribed, the uid of the app in front is tracked, and getAllowedUids appends it when it is not
 * already in the list. The public state methods synchronize on the instance.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Looper;

import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.vpn.NetworkChangeReceiver;

import java.util.Arrays;

public class VpnAppFilter implements ForegroundAppMonitor.OnForegroundChangedListener {

	public interface FilterListener {
		void onChanged();
	};

	private static VpnAppFilter instance;

	public static synchronized VpnAppFilter getInstance(Context context) {
		if (VpnAppFilter.instance == null) {
			VpnAppFilter.instance = new VpnAppFilter(context);
		}
		return VpnAppFilter.instance;
	}

	public static synchronized VpnAppFilter peekInstance() {
		return VpnAppFilter.instance;
	}

	private static class FilterUpdateTask extends CallbackWrapper {
		public FilterUpdateTask(FilterListener callback) {
			super(callback);
		}

		@Override
		protected void invoke() {
			((FilterListener) getTarget()).onChanged();
		}
	}

	private boolean registered;
	/**
	 * Uid of the foreground app while subscribed, or -1 when unknown, when it is a placeholder
	 * uid, or when not subscribed.
	 */
	private int currentUid = -1;
	private int[] uids;
	/**
	 * Network type from ConnectivityMonitor, with -1 treated as no known network.
	 */
	private int networkId = -1;
	private boolean mobileFlag;
	private boolean wifiFlag;
	private final Context context;
	private final CallbackList listeners = new CallbackList();

	private static final int[] EMPTY_UIDS = new int[0];

	private VpnAppFilter(Context context) {
		this.context = context.getApplicationContext();
	}

	public void addListener(FilterListener listener) {
		listeners.add(new FilterUpdateTask(listener));
	}

	public void removeListener(FilterListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Passing false for both flags means clear. The array is copied and sorted, so the caller's
	 * array is untouched and order does not matter: {30,10} and {10,30} both become {10,30}. A
	 * repeat call with the same set and flags returns without notifying anyone.
	 */
	public synchronized void setUids(int[] uids, boolean includeMobile, boolean includeWifi) {
		if (!includeMobile && !includeWifi) {
			clear();
			return;
		}

		if (uids != null)
			uids = Arrays.copyOf(uids, uids.length);

		if (uids != null)
			Arrays.sort(uids);

		if (mobileFlag == includeMobile &&
				wifiFlag == includeWifi &&
				Arrays.equals(this.uids, uids))
			return;

		this.uids = uids;
		// The network type is sampled here and afterwards changes only through onNetworkChanged.
		networkId = ConnectivityMonitor.getInstance(context).getNetworkType();

		mobileFlag = includeMobile;
		wifiFlag = includeWifi;

		refresh();
		notifyListeners();
	}

	/**
	 * Returns early when both flags are already off, so listeners hear about a clear only once.
	 */
	public synchronized void clear() {
		if (!mobileFlag && !wifiFlag)
			return;

		this.uids = null;
		mobileFlag = false;
		wifiFlag = false;

		refresh();
		notifyListeners();
	}

	/**
	 * True in three cases: a flag is set and the network is unknown (-1); the mobile flag is set
	 * and isConnectedType reports true for the stored type; or the Wi-Fi flag is set, the type is
	 * known and isConnectedType reports false.
	 */
	public synchronized boolean shouldUseVpn() {
		return networkId == -1 && (mobileFlag || wifiFlag)
				|| mobileFlag && isNetworkAllowed()
				|| wifiFlag && isNetworkBlocked();
	}

	public synchronized boolean isMobileEnabled() {
		return mobileFlag;
	}

	private boolean isNetworkAllowed() {
		return NetworkChangeReceiver.isConnectedType(networkId);
	}

	private boolean isNetworkBlocked() {
		return networkId == -1 ? false : !NetworkChangeReceiver.isConnectedType(networkId);
	}

	/**
	 * With no known network, the result is empty. Otherwise the foreground uid is appended when it
	 * is missing, without re-sorting: uids {10,30} and currentUid 20 give {10,30,20}. Null uids
	 * with currentUid -1 give a zero-length array. In the last branch the internal array itself is
	 * returned, not a copy.
	 */
	public synchronized int[] getAllowedUids() {
		int[] allowedUids;

		if (networkId == -1) {
			allowedUids = EMPTY_UIDS;
		} else if (uids == null || (currentUid != -1 && !containsUid(currentUid))) {
			int currentUidExtra = currentUid == -1 ? 0 : 1;

			if (uids != null) {
				allowedUids = Arrays.copyOf(uids, uids.length + currentUidExtra);
			} else {
				allowedUids = new int[currentUidExtra];
			}
			if (currentUid != -1)
				allowedUids[allowedUids.length - 1] = currentUid;
		} else {
			allowedUids = uids;
		}

		return allowedUids;
	}

	/**
	 * A linear scan; null uids count as containing nothing.
	 */
	private boolean containsUid(int uid) {
		boolean contains = false;
		if (uids != null) {
			for (int slotUid : uids) {
				if (slotUid == uid) {
					contains = true;
					break;
				}
			}
		}

		return contains;
	}

	/**
	 * The foreground subscription exists only while a network is known and the VPN is wanted; all
	 * other states drop it.
	 */
	private void refresh() {
		if (networkId != -1 && shouldUseVpn())
			registerMonitor();
		else
			unregisterMonitor();
	}

	private void registerMonitor() {
		if (registered)
			return;

		// Registering before reading the current uid means no foreground change falls between the
		// read and the subscription.
		ForegroundAppMonitor.getInstance(context).addListener(this, Looper.getMainLooper(), true);
		registered = true;
		// Reads the foreground app right away, so getAllowedUids can include it before the first
		// callback arrives.
		int currentUid = ForegroundAppMonitor.getInstance(context).getForegroundUidNow(3, true);
		ApplicationManager.AppEntry currentAppEntry = ApplicationManager.isPlaceholderUid(currentUid)
				? null
				: ApplicationManager.getInstance(context).getEntry(currentUid);
		this.currentUid = currentAppEntry == null ? -1 : currentAppEntry.getUid();
	}

	private void unregisterMonitor() {
		if (!registered)
			return;

		ForegroundAppMonitor.getInstance(context).removeListener(this);
		registered = false;
		// Resetting the uid keeps getAllowedUids from appending a stale foreground app after
		// unsubscribing.
		currentUid = -1;
	}

	private void notifyListeners() {
		listeners.notifyCallbacks();
	}

	@Override
	public synchronized void onForegroundChanged(int prevUid, int currentUid) {
		ApplicationManager.AppEntry currentAppEntry = ApplicationManager.isPlaceholderUid(currentUid)
				? null
				: ApplicationManager.getInstance(context).getEntry(currentUid);
		this.currentUid = currentAppEntry == null ? -1 : currentAppEntry.getUid();
		if (shouldUseVpn())
			notifyListeners();
	}

	/**
	 * Ignored while both flags are off; notifies only when the network type actually differs from
	 * the stored one.
	 */
	public synchronized void onNetworkChanged(NetworkInfo networkInfo) {
		if (this.mobileFlag || this.wifiFlag) {
			int newNetworkId = ConnectivityMonitor.getInstance(context).getNetworkType();
			if (networkId != newNetworkId) {
				networkId = newNetworkId;
				refresh();
				notifyListeners();
			}
		}
	}
}
