/*
 * Decides when to show pass dialogs for the app in the foreground while connections are blocked or
 * the device is roaming on a connected network. Blocker, connectivity and roaming monitors, and
 * while needed the pass manager and active pass list, all call refresh, which recomputes passIds
 * as the matched app ids of active passes. While passIds is not empty a foreground listener calls
 * showPassDialog for each newly foreground app. enabledSince and roamingSince keep the
 * elapsed-realtime time of the last dialog per app id, with id 0 shared by wildcard passes, to
 * rate-limit dialogs.
 */
package com.opera.max.pass;

import android.app.AlarmManager;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.ui.v2.pass.DialogEnablePasses;
import com.opera.max.ui.v2.pass.DialogRoamingPasses;
import com.opera.max.util.Task;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.RoamingMonitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PassAlertController {

	private final Context context;

	private final Set passIds = new HashSet();

	private final SparseArray enabledSince = new SparseArray();
	private final SparseArray roamingSince = new SparseArray();

	private boolean enabled;

	private boolean roamingAtLastCheck;
	private boolean roamingOnVpnAtLastCheck;

	private boolean alertShown;
	private boolean listening;

	public PassAlertController(Context context) {
		this.context = context.getApplicationContext();

	}

	private final ConnectionBlocker.Listener webListener = new ConnectionBlocker.Listener() {
		@Override
		public void onChanged() {
			refresh();
		}
	};

	/**
	 * Refreshes only when the roaming-on-network flag differs from the last check, so other
	 * connectivity changes are ignored.
	 */
	private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
		@Override
		public void onConnectivityChanged(NetworkInfo networkInfo) {
			if (roamingOnVpnAtLastCheck != isRoamingOnVpn()) {
				refresh();
			}
		}
	};

	private final RoamingMonitor.RoamingListener carrierListener = new RoamingMonitor.RoamingListener() {
		@Override
		public void onRoamingChanged() {
			refresh();
		}
	};

	private final PassManager.PassStateListener passListener = new PassManager.PassStateListener() {
		@Override
		public void onPassStateChanged(Pass pass, Pass.PassState state) {
			refresh();
		}
	};

	private final StateLoader.LoadCallback appListener = new StateLoader.LoadCallback() {
		@Override
		public void onComplete() {
			refresh();
		}
	};

	private final List<Task> listeners = new ArrayList<Task>();

	/**
	 * Snapshotting both flags before refresh means that turning the controller on is not itself
	 * seen as a flag change. Turning it off makes refresh unregister the pass listeners and clear
	 * both time tables.
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;

			if (enabled) {
				ConnectionBlocker.getInstance(context)
						.addListener(webListener);
				ConnectivityMonitor.getInstance(context).addListener(
						connectivityListener);
				RoamingMonitor.getInstance(context).addListener(
						carrierListener);

				roamingAtLastCheck = ConnectionBlocker.getInstance(context)
						.isBlocked();
				roamingOnVpnAtLastCheck = isRoamingOnVpn();
			} else {
				ConnectionBlocker.getInstance(context).removeListener(
						webListener);
				ConnectivityMonitor.getInstance(context).removeListener(
						connectivityListener);
				RoamingMonitor.getInstance(context).removeListener(
						carrierListener);
			}

			refresh();
		}
	}

	/**
	 * Runs each stored Task before recomputing; the old ids and flags are kept so the dialog
	 * decision below can compare against them.
	 */
	private void refresh() {
		for (Task task : this.listeners) {
			task.execute();
		}

		Set oldAppIds = new HashSet(passIds);

		passIds.clear();

		boolean wasRoamingAtLastCheck = roamingAtLastCheck;
		boolean wasRoamingOnVpnAtLastCheck = roamingOnVpnAtLastCheck;

		roamingAtLastCheck = ConnectionBlocker.getInstance(context).isBlocked();
		roamingOnVpnAtLastCheck = isRoamingOnVpn();

		// The listening flag ensures the pass manager listeners are added once and removed once,
		// with their Tasks dropped from listeners on removal.
		if (enabled && (roamingAtLastCheck || roamingOnVpnAtLastCheck)) {
			if (!listening) {
				listening = true;

				listeners.add(PassManager.getInstance(context).addListener(
						passListener));
				listeners.add(PassManager.getInstance(context)
						.getActivePasses()
						.addListener(appListener));
			}

			List<Pass> activePasses = SuggestionFilter.getActiveItems(
					PassManager.getInstance(context), true);

			for (Pass pass : activePasses) {
				if (pass.getState()
						.isActive()) {
					passIds.addAll(pass.matchedAppIds); // exclude deactivated
				}
			}
		} else if (listening) {
			listening = false;

			PassManager.getInstance(context)
					.removeListener(passListener);
			PassManager.getInstance(context)
					.getActivePasses()
					.removeListener(appListener);

			listeners.clear();
		}

		if (!enabled || !roamingAtLastCheck) {
			enabledSince.clear();
		}

		if (!enabled
				|| (!roamingOnVpnAtLastCheck && !RoamingMonitor
						.getInstance(context)
						.isRoaming())) {
			roamingSince.clear();
		}

		if (!passIds.isEmpty()) {
			if (!alertShown) {
				alertShown = true;

				ForegroundAppMonitor.getInstance(context).addListener(
						usageListener, Looper.getMainLooper(), true);
			}

			pruneEntries(enabledSince);
			pruneEntries(roamingSince);

			// True when the new id set is a subset of the old one; a dialog is checked only if
			// there were no old ids, some app id is new, or either flag changed.
			boolean quotaChanged = !oldAppIds.isEmpty()
					&& oldAppIds.containsAll(passIds);

			boolean weChanged = wasRoamingAtLastCheck != roamingAtLastCheck
					|| wasRoamingOnVpnAtLastCheck != roamingOnVpnAtLastCheck;

			if (oldAppIds.isEmpty() || !quotaChanged || weChanged) {
				int appId = ForegroundAppMonitor
						.getInstance(context)
						.getForegroundUid(3);

				showPassDialog(appId);
			}
		} else if (alertShown) {
			alertShown = false;

			ForegroundAppMonitor.getInstance(context).removeListener(
					usageListener);
		}
	}

	private boolean isRoamingOnVpn() {
		ConnectivityMonitor monitor = ConnectivityMonitor
				.getInstance(context);
		NetworkInfo info = monitor.getNetworkInfo();

		boolean roaming = info != null
				&& NetworkChangeReceiver.isConnectedType(info.getType())
				&& info.isConnected()
				&& info.isRoaming();

		return roaming;
	}

	/**
	 * i is decremented after removeAt so the entry shifted into slot i is checked too; key 0, the
	 * shared wildcard slot, is always kept.
	 */
	private void pruneEntries(SparseArray array) {
		for (int i = 0; i < array.size(); i++) {
			int key = array.keyAt(i);
			if (key != 0 && !passIds.contains(key)) {
				array.removeAt(i);
				i--;
			}
		}
	}

	/**
	 * Example with INTERVAL_HOUR (3,600,000 ms): shown at 1,000,000 and checked at 2,000,000 gives
	 * 1,000,000 < 3,600,000, so it counts as recent.
	 */
	private static boolean isRecentlyShown(long elapsedRealtime,
			SparseArray shownAt, int id, long withinPeriod) {
		Long time = (Long) shownAt.get(id);
		return time != null && elapsedRealtime - time < withinPeriod;
	}

	/**
	 * Needs both more than one matched app and an app name of exactly ".*"; a pass matching one
	 * app is never treated as a wildcard.
	 */
	private static boolean hasWildcardRoaming(Pass pass) {
		boolean wildcardFound = pass.matchedAppIds.size() > 1;

		if (wildcardFound) {
			wildcardFound = false;

			for (Object name : pass.appNames) {
				if (".*".equals(name)) {
					wildcardFound = true;
					break;
				}
			}
		}

		return wildcardFound;
	}

	/**
	 * The blocked case wins: it uses enabledSince with a one-hour limit and opens
	 * DialogEnablePasses; only when not blocked but roaming on the network is roamingSince with a
	 * twelve-hour limit and DialogRoamingPasses used.
	 */
	private void showPassDialog(int appId) {
		if (passIds.contains(appId)) {
			boolean roamingEntered = ConnectionBlocker.getInstance(context)
					.isBlocked();

			boolean roamingExited = isRoamingOnVpn();

			if (roamingEntered || roamingExited) {
				long elapsedRealtime = SystemClock.elapsedRealtime();

				boolean recentlyNotifiedForApp = (roamingEntered && isRecentlyShown(
						elapsedRealtime, enabledSince, appId,
						AlarmManager.INTERVAL_HOUR))
						|| (!roamingEntered && roamingExited && isRecentlyShown(elapsedRealtime,
								roamingSince, appId,
								AlarmManager.INTERVAL_DAY / 2));

				if (!recentlyNotifiedForApp) {
					List<Pass> activePasses = SuggestionFilter.getActiveItems(
							PassManager.getInstance(context), true);

					// Only the first active pass matching the app gets a dialog; a wildcard pass
					// whose shared slot is still recent is skipped so a later pass can be tried.
					for (Pass pass : activePasses) {
						if (pass.getState()
								.isActive()
								&& pass.matchedAppIds.contains(appId)) {
							int id;
							if (hasWildcardRoaming(pass)) {
								// passes matching all apps share one alert slot
								id = 0;
								if ((roamingEntered && isRecentlyShown(
										elapsedRealtime, enabledSince, id,
										AlarmManager.INTERVAL_HOUR))
										|| (!roamingEntered && roamingExited && isRecentlyShown(
												elapsedRealtime, roamingSince,
												id,
												AlarmManager.INTERVAL_DAY / 2))) {
									continue;
								}
							} else {
								id = appId;
							}

							if (roamingEntered) {
								enabledSince.put(id, elapsedRealtime);

								DialogEnablePasses.start(context, pass.id);

								return;
							}

							if (roamingExited) {
								roamingSince.put(id, elapsedRealtime);

								DialogRoamingPasses.start(context, pass.id);
							}

							return;
						}
					}
				}
			}
		}
	}

	private final ForegroundAppMonitor.OnForegroundChangedListener usageListener = new ForegroundAppMonitor.OnForegroundChangedListener() {
		@Override
		public void onForegroundChanged(int oldId, int newId) {
			showPassDialog(newId);
		}
	};
}
