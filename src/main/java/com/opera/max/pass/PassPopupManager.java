/*
 * Decides when to show a pass popup while an app uses data: a reminder toast for apps covered by
 * an active pass, or a promo ticket for apps that an available pass could cover. setEnabled
 * registers for setting, pass-list and pass-state changes and for usage records, and any pass
 * change rebuilds the per-app slot table through rebuildPopups. onRecord queues usage records, and
 * updatePopups drains them on the main handler, tracking one foreground session at a time and
 * asking that app's slot whether to show. Show times and counts per app and pass are kept in the
 * "pass.popups" preferences.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;

import com.opera.max.ui.v2.ActionableToastManager;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.pass.SavingsPassWidget;
import com.opera.max.ui.v2.pass.TicketPopupActivity;
import com.opera.max.util.MainHandler;
import com.opera.max.util.Task;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.UsageAccess;
import com.opera.max.web.WebMonitors.RecordKey;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives usage records only between setEnabled(true) and setEnabled(false).
 */
public class PassPopupManager implements WebUsageManager.UsageListener {
	private final Context context;
	private boolean enabled;
	private final ForegroundAppMonitor usageTracker;
	private final SharedPreferences prefs;
	/**
	 * True when the VPN_DIRECT_MODE_ON_WIFI setting is off; while true, foreground Wi-Fi traffic
	 * counts toward a session the same way cellular traffic does.
	 */
	private boolean vpnDirectOnWifi;

	private final Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {
		@Override
		public void onBooleanChanged(Settings2.BooleanSetting setting, boolean newValue) {
			if (setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
				vpnDirectOnWifi = !newValue;
			}
		}
	};

	/**
	 * Shared by the active and the available pass lists, so a finished load of either one rebuilds
	 * every slot.
	 */
	private final StateLoader.LoadCallback passListener = new StateLoader.LoadCallback() {
		@Override
		public void onComplete() {
			rebuildPopups();
		}
	};

	private final PassManager.PassStateListener passStateListener = new PassManager.PassStateListener() {
		@Override
		public void onPassStateChanged(Pass pass, Pass.PassState passState) {
			// Only a change into an expired state triggers a rebuild; other state changes leave
			// the slots as they are.
			if (passState != null && passState.isExpired()) {
				rebuildPopups();
			}
		}
	};

	/**
	 * Holds the Tasks returned by addListener calls. Running one drops its listener's pending
	 * notification (the listener stays registered), which is what unsubscribeAll relies on.
	 */
	private List subscriptions = new ArrayList();

	public PassPopupManager(Context context) {
		// The application context is stored, so the listeners registered here never hold on to a
		// caller's activity.
		this.context = context.getApplicationContext();
		this.usageTracker = ForegroundAppMonitor.getInstance(context);
		this.prefs = this.context.getSharedPreferences("pass.popups", Context.MODE_PRIVATE);
	}

	public void setEnabled(boolean enabled) {
		// Repeated calls with the same value do nothing, so listeners are never registered twice.
		if (this.enabled != enabled) {
			this.enabled = enabled;

			PassManager passManager = PassManager.getInstance(context);
			WebUsageManager usageManager = WebUsageManager.getInstance(context);
			Settings2 settings = Settings2.getInstance(context);

			if (enabled) {
				// Seeds the cached flag from the current setting; settingsListener keeps it in
				// step after that.
				vpnDirectOnWifi = !settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
				settings.addListener(settingsListener);
				subscriptions.add(passManager.getActivePasses().addListener(passListener));
				subscriptions.add(passManager.getAvailablePasses().addListener(passListener));
				subscriptions.add(passManager.addListener(passStateListener));
				// Slots are built before usage records are accepted, so the first records already
				// find their slots.
				rebuildPopups();
				usageManager.addListener(this);
			} else {
				// Record delivery stops first, and then queued records and any posted checkTask
				// are discarded, so no update runs after disabling.
				usageManager.removeListener(this);
				clearPending();
				handler.removeCallbacks(checkTask);
				subscriptions.clear();
				passManager.removeListener(passStateListener);
				passManager.getAvailablePasses().removeListener(passListener);
				passManager.getActivePasses().removeListener(passListener);
				settings.removeListener(settingsListener);
			}
		}
	}

	@Override
	public void onRecord(RecordKey record) {
		// Only the record that makes the queue non-empty posts checkTask; later records join that
		// batch, and a single run drains them all.
		if (addPending(record)) {
			handler.post(checkTask);
		}
	}

	private boolean addPending(RecordKey record) {
		// Every access to the queue takes this lock, because onRecord and the handler's checkTask
		// both reach the list.
		synchronized (pendingEvents) {
			pendingEvents.add(record);
			return pendingEvents.size() == 1;
		}
	}

	private List drainPending() {
		synchronized (pendingEvents) {
			// Copies and clears under one lock, so a record added meanwhile finds an empty queue
			// and posts checkTask again for the next batch.
			List l = new ArrayList(pendingEvents);
			pendingEvents.clear();
			return l;
		}
	}

	private void clearPending() {
		synchronized (pendingEvents) {
			pendingEvents.clear();
		}
	}

	private void unsubscribeAll() {
		for (Task t : (List<Task>) subscriptions) {
			t.execute();
		}
	}

	private enum PopupType {
		PROMO,
		REMINDER,
	}

	/**
	 * Popup state for one app: passId holds the app id the slot was built for, and items holds the
	 * candidate passes. Preference keys take the form stem_appId_passid_tsh for the last show time
	 * and stem_appId_passid_nsh for the show count.
	 */
	private abstract static class PopupSlot {
		protected final PopupType type;
		protected final int passId;
		protected final List items;
		private final SharedPreferences prefs;
		private final String keyPrefix;

		public PopupSlot(PopupType type, int passId, List items, SharedPreferences prefs, String keyStem) {
			this.type = type;
			this.passId = passId;
			this.items = items;
			this.keyPrefix = keyStem + "_" + passId + "_";
			this.prefs = prefs;
		}

		/**
		 * Returns (pass-id segment, app id) or null. Example: "promo_12_345_nsh" has separators at
		 * 5, 8 and 12, so it returns ("345", 12). Empty middle segments or a non-numeric app id
		 * give null.
		 */
		public static Pair parseKey(String key) {
			int firstSep = key.indexOf('_');
			if (firstSep > 0) {
				int secondSep = key.indexOf('_', firstSep + 1);
				if (secondSep > firstSep + 1) {
					int lastSep = key.lastIndexOf('_');
					if (lastSep > secondSep + 1) {
						try {
							Integer passId = Integer.valueOf(key.substring(firstSep + 1, secondSep));
							return Pair.create(key.substring(secondSep + 1, lastSep), passId);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return null;
		}

		public static boolean isCountKey(String key) {
			return key.endsWith("_nsh");
		}

		/**
		 * Returns -1 when the pass was never shown, which passes the period check in isEligible;
		 * otherwise gives the wall-clock milliseconds since the last show.
		 */
		public long getElapsedSinceShown(int index) {
			String timeKey = keyPrefix + ((Pass) items.get(index)).id + "_tsh";
			long t = prefs.getLong(timeKey, 0L);
			if (t == 0L) {
				return -1L;
			} else {
				long now = currentTime();
				if (t > now) {
					// A stored time in the future means the clock moved back; it is reset to now
					// and treated as never shown, so the gap restarts.
					prefs.edit().putLong(timeKey, now).apply();
					return -1L;
				} else {
					return (long) (now - t);
				}
			}
		}

		public int getShownCount(int index) {
			String countKey = keyPrefix + ((Pass) items.get(index)).id + "_nsh";
			return prefs.getInt(countKey, 0);
		}

		/**
		 * Time and count are written in one edit, so they stay paired.
		 */
		protected void markShown(int index) {
			String timeKey = keyPrefix + ((Pass) items.get(index)).id + "_tsh";
			String countKey = keyPrefix + ((Pass) items.get(index)).id + "_nsh";
			int nsh = prefs.getInt(countKey, 0);
			++nsh;
			prefs.edit().putLong(timeKey, currentTime()).putInt(countKey, nsh).apply();
		}

		private long currentTime() {
			return System.currentTimeMillis();
		}

		/**
		 * Called with the app uid, the bytes counted so far in the session and the session age in
		 * ms. It returns true only if a popup was actually shown and recorded.
		 */
		public abstract boolean shouldShow(int passId, long usage, long sessionMillis);

	}


	private class ReminderPopup extends PopupSlot {
		/**
		 * This field initializer runs after super() has set items, so the choice is fixed when the
		 * slot is built; shouldShow then rechecks that the chosen pass still has time left.
		 */
		private final int bestIndex = selectBestIndex();

		public ReminderPopup(int passId, List items, SharedPreferences prefs) {
			super(PopupType.REMINDER, passId, items, prefs, "reminder");
		}

		@Override
		public boolean shouldShow(int passId, long usage, long time) {
			if (this.passId != passId) {
				return false;
			}

			Pass pass = (Pass) items.get(bestIndex);
			if (pass.getRemainingTime() <= 0L) {
				return false;
			}

			// markShown runs only after the widget is really shown, so a declined attempt leaves
			// the period and the count untouched.
			if (pass.maxReminder.isEligible(getElapsedSinceShown(bestIndex), time)
					&& showWidget(pass)) {
				markShown(bestIndex);
				return true;
			}

			return false;
		}

		/**
		 * Highest reminder priority wins, but a higher-priority pass with no remaining time is
		 * skipped; ties go to the longer remaining time. Example: priorities [1,2,2] with
		 * remaining times [100,0,50] select index 2.
		 */
		private int selectBestIndex() {
			int bestIndex = 0;
			// Item 0 is the default even if it has no remaining time; shouldShow then declines it.
			long maxRemainingTime = ((Pass) items.get(0)).getRemainingTime();

			if (items.size() > 1) {
				int maxPriority = ((Pass) items.get(0)).maxReminder.getPriority();

				for (int i = 1; i < items.size(); ++i) {
					Pass pass = (Pass) items.get(i);
					int passPriority = pass.maxReminder.getPriority();

					if (passPriority > maxPriority) {
						long remainingTime = pass.getRemainingTime();
						if (remainingTime > 0) {
							bestIndex = i;
							maxPriority = passPriority;
							maxRemainingTime = remainingTime;
						}
					} else if (passPriority == maxPriority) {
						long remainingTime = pass.getRemainingTime();
						if (remainingTime > maxRemainingTime) {
							bestIndex = i;
							maxRemainingTime = remainingTime;
						}
					}
				}
			}

			return bestIndex;
		}

		private boolean showWidget(Pass pass) {
			// With no cached small icon, no toast is shown: the image is cached and false is
			// returned, and popupShown stays false, so a later record in the same session can
			// retry.
			if (pass.getDrawable(context, PassIconSet.IconSize.SMALL, false) == null) {
				// Force the pass image to be cached, for next time
				pass.cacheImage(context);
			} else if (ForegroundAppMonitor.getInstance(context).getForegroundUidNow(3, true) == passId &&
					!UiUtils.isKeyboardShown(context)) {
				// Reached only while the app is still in the foreground and no keyboard is shown.
				// The one message replaces all three status texts, so it appears whatever the pass
				// state.
				final ActionableToastManager toastManager = ActionableToastManager.getInstance(context);
				String message = pass.maxReminder.getMessageText(context, passId);
				final SavingsPassWidget widget = new SavingsPassWidget(context, true);
				widget.setCustomExpiredMessage(message);
				widget.setCustomLowOnSavingsMessage(message);
				widget.setCustomFullyChargedMessage(message);
				widget.setPass(pass);
				widget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toastManager.dismissIfCurrent(widget);
						context.startActivity(AppIntents.buildIntentCode5(context));
					}
				});

				// The toast duration comes from the reminder config, where parsing clamps it to
				// 2–25 seconds.
				toastManager.showToast(widget, pass.maxReminder.getDurationMillis());
				return true;
			}

			return false;
		}
	}

	private class PromoPopup extends PopupSlot {
		/**
		 * Fixed at construction like the reminder choice, since the field initializer runs after
		 * super() sets items.
		 */
		private final int bestIndex = selectBestIndex();

		public PromoPopup(int passId, List items, SharedPreferences prefs) {
			super(PopupType.PROMO, passId, items, prefs, "promo");
		}

		@Override
		public boolean shouldShow(int passId, long usage, long time) {
			if (this.passId != passId) {
				return false;
			}

			Pass pass = (Pass) items.get(bestIndex);

			// Requires the gap since the last show, the show-count limit, the session delay and
			// the usage threshold all to pass before the ticket is attempted.
			if (pass.maxPromo.isEligible(getElapsedSinceShown(bestIndex), getShownCount(bestIndex), time, usage)
					&& showTicket(pass)) {
				markShown(bestIndex);
				return true;
			}

			return false;
		}

		/**
		 * Highest promo priority wins, and ties go to the longer pass duration, with the earlier
		 * item kept on an exact tie. Example: priorities [0,1,1] with durations [5,3,8] select
		 * index 2.
		 */
		private int selectBestIndex() {
			int bestIndex = 0;

			if (items.size() > 1) {
				int maxPriority = ((Pass) items.get(0)).maxPromo.getPriority();
				long longestDuration = ((Pass) items.get(0)).duration;

				for (int i = 1; i < items.size(); ++i) {
					Pass pass = (Pass) items.get(i);
					int passPriority = pass.maxPromo.getPriority();

					if (passPriority > maxPriority) {
						longestDuration = pass.duration;
						bestIndex = i;
						maxPriority = passPriority;
					} else if (passPriority == maxPriority) {
						if (pass.duration > longestDuration) {
							longestDuration = pass.duration;
							bestIndex = i;
						}
					}
				}
			}

			return bestIndex;
		}

		private boolean showTicket(Pass pass) {
			// Shown only when TicketPopupActivity allows it for this pass and the app is still in
			// the foreground with no keyboard.
			if (TicketPopupActivity.shouldShowPopup(context, pass) &&
					ForegroundAppMonitor.getInstance(context).getForegroundUidNow(3, true) == passId &&
					!UiUtils.isKeyboardShown(context)) {
				TicketPopupActivity.startWithMessage(context, pass.id,
						pass.maxPromo.getIntroText(context, passId, pass));
				return true;
			}

			return false;
		}
	}

	/**
	 * A monotonic clock used for session timing, so wall-clock changes do not affect it, unlike
	 * the currentTimeMillis stamps kept in preferences.
	 */
	private static long getElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	private static final long EXPIRATION_TIME = 5 * 60 * 1000L; // 5 minutes

	/**
	 * Rebuilds the whole table from the current pass lists. Reminder and promo keys never overlap,
	 * because promos skip every app in reminderAppIds, and reminder slots come only from those
	 * apps.
	 */
	private void rebuildPopups() {
		// Load notifications still pending are dropped: this rebuild already covers them.
		unsubscribeAll();
		popups.clear();

		// Reminder popups are only created for active passes
		PassManager passManager = PassManager.getInstance(context);

		// Apps covered by active passes; these get no promo popups
		Set reminderAppIds = new HashSet();

		// Find reminder popups
		SparseArray map = new SparseArray();

		List list = passManager.getActivePasses().getPasses();

		for (Pass pass : (List<Pass>) list) {
			if (pass.getState().isActive()) {
				// Every app of an active pass is recorded, even when the pass has no reminder, so
				// such apps get neither kind of popup.
				reminderAppIds.addAll(pass.matchedAppIds);

				if (pass.maxReminder != null && SuggestionFilter.isReminder(pass, passManager)) {
					for (int appId : (Set<Integer>) pass.matchedAppIds) {
						List passList = (List) map.get(appId);
						if (passList == null) {
							passList = new ArrayList();
							map.put(appId, passList);
						}

						passList.add(pass);
					}
				}
			}
		}

		for (int i = 0; i < map.size(); ++i) {
			int appId = map.keyAt(i);
			List passList = (List) map.valueAt(i);
			// One slot per app, holding every active pass with a reminder that matches the app.
			popups.append(appId, new ReminderPopup(appId, passList, prefs));
		}

		// Find promo popups
		list = passManager.getAvailablePasses().getPasses();
		// The same SparseArray is reused for the promo candidates once cleared.
		map.clear();

		for (Pass pass : (List<Pass>) list) {
			if (pass.maxPromo != null && SuggestionFilter.isPromo(pass, passManager)) {
				for (int appId : (Set<Integer>) pass.matchedAppIds) {
					// Exclude apps covered by an active pass
					if (!reminderAppIds.contains(appId)) {
						List passList = (List) map.get(appId);

						if (passList == null) {
							passList = new ArrayList();
							map.put(appId, passList);
						}

						passList.add(pass);
					}
				}
			}
		}

		for (int i = 0; i < map.size(); ++i) {
			int appId = map.keyAt(i);
			List passList = (List) map.valueAt(i);
			// SparseArray.append falls back to a normal sorted insert when a key is not above the
			// largest one, so promo keys stay ordered among the reminder keys.
			popups.append(appId, new PromoPopup(appId, passList, prefs));
		}

		removeStalePrefs();
	}

	private void removeStalePrefs() {
		PassManager passManager = PassManager.getInstance(context);

		// Pruning runs only when both lists report hasChanged(); otherwise the preferences are
		// left untouched.
		if (passManager.getActivePasses().hasChanged() && passManager.getAvailablePasses().hasChanged()) {
			Map reminders = passManager.getActivePasses().getPassesById();
			Map promos = passManager.getAvailablePasses().getPassesById();
			SharedPreferences.Editor e = null;

			Map<String, ?> allPrefs = prefs.getAll();

			for (String key : allPrefs.keySet()) {
				Map map = null;

				if (key.startsWith("reminder")) {
					map = reminders;
				} else if (key.startsWith("promo")) {
					map = promos;
				}

				// Keys with neither prefix, unparseable keys, unknown pass ids and apps the pass
				// no longer matches are all removed.
				boolean keyExpired = true;

				if (map != null) {
					Pair p = PopupSlot.parseKey(key);
					if (p != null) {
						Pass pass = (Pass) map.get(p.first);
						if (pass != null) {
							// Pass still exists
							keyExpired = !pass.matchedAppIds.contains(p.second);
							// When a pass also appears as an active pass, its promo count key is
							// dropped, but its promo time key stays.
							if (!keyExpired && map == promos && PopupSlot.isCountKey(key)) {
								Pass reminder = (Pass) reminders.get(p.first);
								if (reminder != null && reminder.getState().isActive()) {
									// Promo and reminder clash: remove promo key
									keyExpired = true;
								}
							}
						}
					}
				}

				if (keyExpired) {
					// The editor is created only when the first key is removed, and a single apply
					// commits all removals.
					if (e == null) {
						e = prefs.edit();
					}

					e.remove(key);
				}
			}

			if (e != null) {
				e.apply();
			}
		}
	}

	/**
	 * Drains one batch of records in order, updating the single tracked session and showing at
	 * most one popup per session.
	 */
	private void updatePopups() {
		List pending = drainPending();
		// Read once per batch; the idle-expiry check below compares every record with this value.
		int foregroundUid = usageTracker.getForegroundUid(3);
		boolean isRoaming = RoamingMonitor.getInstance(context).isRoaming();
		boolean connectionBlocked = ConnectionBlocker.getInstance(context).isBlocked();

		UsageAccess usageAccess = UsageAccess.getInstance();
		boolean usageNotificationAllowed = false;

		// Work out whether the usage access notification may be shown
		if (usageAccess.isSupported()) {
			boolean needsPermission = usageAccess.needsPermission();
			Settings2.BooleanPref pref = AppSettings.getSettings().usageAccessSuppressAppPassNotification;
			boolean suppressed = pref.get();
			// The prompt is allowed only while usage access is still needed and the prompt is not
			// already suppressed.
			usageNotificationAllowed = !suppressed && needsPermission;

			if (suppressed && !needsPermission) {
				// App has changed from suppressed to not needing permission: un-suppress
				pref.set(false);
				UsageAccessDialog.cancelNotifications(context);
			}
		}

		for (RecordKey record : (List<RecordKey>) pending) {
			// Only background traffic from an app with a reminder slot triggers the prompt.
			// Suppression is then persisted so it is not repeated.
			if (usageNotificationAllowed && !record.isForeground()) {
				PopupSlot promoSlot = (PopupSlot) popups.get(record.getUid());
				if (promoSlot != null && promoSlot.type == PopupType.REMINDER) {
					UsageAccessDialog.showNotification(context, UsageAccessDialog.LaunchContext.PASSES);
					// Only show one notification at a time
					usageNotificationAllowed = false;
					AppSettings.getSettings().usageAccessSuppressAppPassNotification.set(true);
				}
			}

			// Foreground records on cellular, or on Wi-Fi while vpnDirectOnWifi is true, extend
			// the session; every other record can only expire it.
			if (record.isForeground() && (record.getBearer().isCellular() ||
					(vpnDirectOnWifi && record.getBearer().isWifi()))) {
				// A different uid starts a new session. Example: records for uid A and then uid B
				// reset the session at B, so A's bytes never count toward B.
				if (record.getUid() != currentPassId) {
					currentPassId = record.getUid();
					sessionStartTime = getElapsedRealtime();
					lastActiveTime = sessionStartTime;
					accumulatedUsage = 0;
					popupShown = false;
				} else { // same UID
					lastActiveTime = getElapsedRealtime();
				}

				// Bytes accumulate even while roaming or blocked, so the usage threshold may
				// already be met once those conditions clear.
				accumulatedUsage += record.getTotalBytes();

				// popupShown caps a session at one popup, whichever slot type showed it.
				boolean conditionsMet = !isRoaming && !connectionBlocked && !popupShown;
				if (conditionsMet) {
					PopupSlot popup = (PopupSlot) popups.get(currentPassId);

					if (popup != null) {
						// The session age comes from elapsedRealtime, so the config delay counts
						// from the session's first counted record.
						long sessionTime = getElapsedRealtime() - sessionStartTime;
						if (popup.shouldShow(currentPassId, accumulatedUsage, sessionTime)) {
							popupShown = true;
						}
					}
				}

			} else {
				// Expire an idle session (lastActiveTime==0 means it was already reset)
				if (currentPassId != -3 && foregroundUid != currentPassId && lastActiveTime > 0L
						&& getElapsedRealtime() - lastActiveTime >= EXPIRATION_TIME) {
					// Example: a last counted record at 0 ms, a different foreground app, and a
					// record at 300000 ms together meet EXPIRATION_TIME, so the session resets to
					// the -3 no-session state.
					currentPassId = -3;
					sessionStartTime = getElapsedRealtime();
					lastActiveTime = 0L;
					accumulatedUsage = 0;
					popupShown = false;
				}
			}
		}
	}

	/**
	 * Slot table keyed by app uid; rebuildPopups replaces it in full, and updatePopups reads it on
	 * the handler.
	 */
	private final SparseArray popups = new SparseArray();

	private final Handler handler = MainHandler.getInstance().getHandler();

	/**
	 * Records queued by onRecord, guarded by the list's own monitor.
	 */
	private final List pendingEvents = new ArrayList();

	private final Runnable checkTask = new Runnable() {
		@Override
		public void run() {
			updatePopups();
		}
	};

	/**
	 * Uid of the app whose foreground session is being tracked, or -3 when there is none.
	 */
	private int currentPassId = -3;

	/**
	 * The session fields below reset together whenever a session starts or expires, and only
	 * updatePopups changes them.
	 */
	private long sessionStartTime;

	private long lastActiveTime;

	private long accumulatedUsage;

	private boolean popupShown;
}
