/*
 * Keeps a persistent catalogue of installed packages and their shared-uid groups and serves
 * read-only snapshots of it to the rest of the app. Package scans, locale changes and package
 * broadcasts run on a single-thread executor. That work updates the packages and groups maps and
 * stages serialized records in a SharedPreferences editor. commitChanges then applies the editor,
 * swaps in a fresh AppSnapshot and notifies observers and listeners. Each AppEntry in a snapshot
 * sends block, background and exemption state to the mobile or Wi-Fi AppBlockManager and to the
 * ExemptUidSet. That state is keyed by the entry's effective id, not by the Linux uid.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.counters.ListenerHolders;
import com.opera.max.counters.ListenerHub;
import com.opera.max.counters.ParcelHolders;
import com.opera.max.ui.v2.AppBlockedDialogActivity;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ApplicationManager extends SavedNetworks.RecordFactory {

	private static ApplicationManager sInstance;
	/**
	 * Group records, keyed by the group's key string; filled from prefs at load and by createGroup
	 * during scans.
	 */
	private final Map groups;
	/**
	 * Package records keyed by package name; records are never removed, only have their uid
	 * cleared, so their ids stay stable.
	 */
	private final Map packages;
	/**
	 * Packages named by broadcasts and not yet processed; guarded by its own monitor because the
	 * receiver and the executor both touch it.
	 */
	private final Set pendingPackages;
	private final SharedPreferences prefs;
	/**
	 * One shared editor: every change stages a write here, and nothing reaches disk until
	 * commitChanges calls apply.
	 */
	private final SharedPreferences.Editor prefsEditor;
	/**
	 * Next record id; ids are dense, so this stays at the group count plus the package count plus
	 * one.
	 */
	private int nextId;
	private final AppBlockManager mobileBlocker;
	private final AppBlockManager wifiBlocker;
	private final ExemptUidSet flagStore;
	private final Object snapshotLock;
	/**
	 * Replaced as a whole under snapshotLock; readers keep whatever snapshot they fetched, which
	 * does not change under them.
	 */
	private AppSnapshot snapshot;
	/**
	 * Source of AppSnapshot ids, bumped once per snapshot built.
	 */
	private static long snapshotCounter;
	private final ChangeNotifier observers;
	private final Object observersLock;
	/**
	 * Receives the change callbacks of both blockers.
	 */
	private final ListenerHub.ListenerRegistry networkNotifier;
	/**
	 * Fired after each committed catalogue change.
	 */
	private final ListenerHolders.SimpleListenerList stateNotifier;
	private final AppBlockManager.BlockChangeListener statusListener;
	private final LocaleUtils.LocaleListener localeListener;
	private final Context appContext;
	private final PackageManager packageManager;
	private final String packageName;
	private String langCode;
	/**
	 * Single thread, so rescans and pending-package batches never run at the same time against the
	 * maps and the editor.
	 */
	private final ExecutorService executor;
	private final Runnable processPendingTask;
	private final Runnable refreshTask;

	public String mediaServerName;

	/**
	 * Immutable index over the catalogue at one moment, with lookups by entry id, by uid and by
	 * package name. AppEntry objects are rebuilt for every snapshot, so their parent links belong
	 * to one snapshot only.
	 */
	public class AppSnapshot {
		private final Map packageMap;
		private final Map groupMap;
		private final SparseArray uidMap;
		private final SparseArray flaggedMap;
		private final long id = snapshotCounter++;
		private final String lang;
		/**
		 * Entry id of the tethering entry, or -3 when the catalogue has none.
		 */
		private final int placeholderUid;

		/**
		 * Packages must be wrapped first because each group constructor looks its members up in
		 * packageMap and sets their parent links.
		 */
		private AppSnapshot() {
			this.packageMap = new HashMap();
			this.groupMap = new HashMap();
			this.uidMap = new SparseArray();
			this.flaggedMap = new SparseArray();
			this.lang = langCode;

			for (SavedNetworks.SavedNetwork record : (Collection<SavedNetworks.SavedNetwork>) packages.values()) {
				AppEntry entry = new AppEntry(record);
				packageMap.put(record.getSsid(), entry);
			}

			assert (packageMap.size() == packages.size());

			for (SavedNetworks.NetworkGroup group : (Collection<SavedNetworks.NetworkGroup>) groups.values()) {
				AppEntry entry = new AppEntry(group, packageMap);
				groupMap.put(group.getSsid(), entry);
			}

			assert (groupMap.size() == groups.size());

			// -3 is the "no tethering entry" sentinel tested by isPlaceholder.
			int placeholder = -3;
			for (Object value : packageMap.values()) {
				AppEntry entry = (AppEntry) value;
				uidMap.put(entry.getId(), entry);
				// flaggedMap keys by uid and holds ungrouped packages plus non-empty groups. A
				// grouped member is reached through its group, so a shared uid maps to one entry.
				if (entry.hasUid() && !entry.hasParent()) {
					flaggedMap.put(entry.getUid(), entry);
				}
				if (entry.isTetheringEntry()) {
					placeholder = entry.getId();
				}
			}

			for (Object value : groupMap.values()) {
				AppEntry entry = (AppEntry) value;
				uidMap.put(entry.getId(), entry);
				if (entry.hasUid()) {
					if (entry.hasMembers()) {
						flaggedMap.put(entry.getUid(), entry);
					}
				}
			}

			this.placeholderUid = placeholder;

			// Holds only if package ids and group ids never overlap, since uidMap is keyed by
			// entry id.
			assert(uidMap.size() == packageMap.size() + groupMap.size());
		}

		public long getId() {
			return id;
		}

		/** Same as getId: each rebuilt snapshot has a higher one. */
		public long getVersion() {
			return id;
		}

		/**
		 * Despite the parameter name, uidMap is keyed by entry id; flags 0 means no group
		 * resolution.
		 */
		public AppEntry getEntry(int id) {
			return getEntryForUid(id, 0);
		}

		// Flag 0x1 resolves a group member to its group; flag 0x2 keeps the member when it is the group's only one.
		public AppEntry getEntryForUid(int uid, int flags) {
			boolean resolveGroup = (flags & 0x1) != 0;
			boolean keepSingle = (flags & 0x2) != 0;
			AppEntry entry = (AppEntry) this.uidMap.get(uid);
			if (entry != null) {
				if ((resolveGroup) && (entry.hasParent())) {
					if ((!keepSingle) ||
							(entry.parent.getSingleMember() ==
							null)) {
						entry = entry.parent;
					}
				}
			}
			return entry;
		}

		/**
		 * Looks up by real uid in flaggedMap. Only flag 0x2 matters here: it unwraps a group that
		 * has exactly one member to that member.
		 */
		public AppEntry getGroupEntryForUid(int id, int flags) {
			boolean preferSingle = (flags & 0x2) != 0;
			AppEntry entry = (AppEntry) this.flaggedMap.get(id);
			if ((entry != null) && (preferSingle) &&
					(entry.isGroup())) {
				AppEntry single = entry.getSingleMember();
				if (single != null) {
					entry = single;
				}
			}
			return entry;
		}

		/**
		 * Same flag rules as getEntryForUid, with the lookup keyed by package name.
		 */
		public AppEntry getEntryForPackage(String ssid, int flags) {
			boolean resolveGroup = (flags & 0x1) != 0;
			boolean keepSingle = (flags & 0x2) != 0;
			AppEntry entry = (AppEntry) this.packageMap.get(ssid);
			if (entry != null) {
				if ((resolveGroup) && (entry.hasParent())) {
					if ((!keepSingle) ||
							(entry.parent.getSingleMember() ==
							null)) {
						entry = entry.parent;
					}
				}
			}
			return entry;
		}

		/**
		 * The set removes duplicate groups. Example: group G holds A and B, group H holds only C,
		 * and D is ungrouped. Flags 1 give {G, H, D}, flags 3 give {G, C, D} and flags 0 give {A,
		 * B, C, D}.
		 */
		public Set getEntriesByFlags(int flags) {
			boolean resolve = (flags & 0x1) != 0;
			boolean forceResolve = (flags & 0x2) != 0;
			Set result = new HashSet();
			Iterator iterator = this.packageMap.values().iterator();
			while (iterator.hasNext()) {
				AppEntry entry = (AppEntry) iterator.next();
				if ((resolve) && (entry.hasParent()) &&
						((!forceResolve) ||
								(entry.parent.getSingleMember() == null))) {
					result.add(entry.parent);
				}
				else {
					result.add(entry);
				}
			}
			return result;
		}

		/**
		 * Returns the snapshot's own map, not a copy.
		 */
		public Map getPackageMap() {
			return this.packageMap;
		}

		public Map getGroupMap() {
			return this.groupMap;
		}

		/**
		 * Returns the language code captured when this snapshot was built, which the locale
		 * listener compares with the current one.
		 */
		public String getPackageName() {
			return this.lang;
		}

		/**
		 * The sentinel check stops a caller passing -3 from matching when no tethering entry
		 * exists.
		 */
		public boolean isPlaceholder(int id) {
			return (id == this.placeholderUid) &&
					(this.placeholderUid != -3);
		}

		public ApplicationManager getOuterManager() {
			return ApplicationManager.this;
		}

	}

	/**
	 * Only queues the package; a broadcast that arrives before the manager exists is dropped.
	 */
	public static class PackageUpdatesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ApplicationManager appManager = getExistingInstance();
			if (appManager != null) {
				String action = intent.getAction();
				if (action.equals("android.intent.action.PACKAGE_ADDED") ||
						action.equals("android.intent.action.PACKAGE_REMOVED") ||
						action.equals("android.intent.action.PACKAGE_REPLACED")) {
					Uri data = intent.getData();
					if (data != null) {
						appManager.queuePackageUpdate(data.getSchemeSpecificPart());
					}
				}
			}
		}
	}

	private static class ChangeNotifier extends Observable {
		public void notifyChanged() {
			// Observable.notifyObservers does nothing unless setChanged was called first.
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * One package or one group as seen by a snapshot; groups have a non-null members list and
	 * packages have null.
	 */
	public class AppEntry {
		private final int id;
		private final String packageName;
		private final String label;
		private final int uid;
		private final boolean system;
		private final boolean internet;
		private final List members;
		/**
		 * Set by the owning group's constructor while the snapshot is built; it is the only
		 * non-final field.
		 */
		private AppEntry parent;
		private final int[] uids;

		/**
		 * uid comes from the record's priority, system from isEnabled and internet from
		 * isAutoJoin.
		 */
		private AppEntry(SavedNetworks.SavedNetwork record) {
			this.id = record.getId();
			this.packageName = record.getSsid();
			this.label = record.getName();
			this.uid = record.getPriority();
			this.system = record.isEnabled();
			this.members = null;
			this.uids = buildUids();
			this.internet = record.isAutoJoin();
		}

		/**
		 * Members are resolved from the package entries already built; a record with no entry is
		 * skipped and the group is not linked to it.
		 */
		private AppEntry(SavedNetworks.NetworkGroup group, Map entriesByPackage) {
			this.id = group.getGroupId();
			this.packageName = group.getSsid();
			this.label = group.getDisplayName();
			this.uid = group.getPriority();
			this.system = group.isEnabledForAll();
			this.members = new ArrayList();
			for (Object item : group.getRecords()) {
				SavedNetworks.SavedNetwork record = (SavedNetworks.SavedNetwork) item;
				AppEntry member = (AppEntry) entriesByPackage.get(record.getSsid());
				assert (member != null);
				if (member != null) {
					this.members.add(member);
					member.parent = this;
				}
			}
			this.uids = buildUids();
			this.internet = group.hasAutoJoin();
		}

		public int getId() {
			return this.id;
		}

		/**
		 * Empty input returns false. A group matches any member's package name, and a single entry
		 * matches only its own.
		 */
		public boolean isInGroup(String ssid) {
			assert (!StringUtils.isEmpty(ssid));
			boolean result;
			if (StringUtils.isEmpty(ssid)) {
				result = false;
			} else if (isGroup()) {
				result = false;
				for (Object entry : members) {
					AppEntry entry1 = (AppEntry) entry;
					if (entry1.packageName.equals(ssid)) {
						result = true;
						break;
					}
				}
			} else {
				result = packageName.equals(ssid);
			}
			return result;
		}

		public String getPackageName() {
			return this.packageName;
		}

		public String getLabel() {
			return this.label;
		}

		public int getUid() {
			return this.uid;
		}

		public boolean isSystem() {
			return this.system;
		}

		/** A system app with no launcher entry: it came with the device and works in the background. */
		public boolean isPreinstalled() {
			return this.system && !this.internet;
		}

		/** Installed and launchable, so the app has a row in app lists. */
		public boolean isListed() {
			return hasUid() && this.internet;
		}

		/** The built-in tethering and media server entries: no app of their own to block or open. */
		public boolean isExcluded() {
			return isTetheringEntry() || isStreamingEntry();
		}

		public boolean hasInternetAccess() {
			return this.internet;
		}

		public boolean isGroup() {
			return this.members != null;
		}

		/**
		 * A uid of 0 marks a record whose package is no longer installed, since scans clear the
		 * priority that feeds uid.
		 */
		public boolean hasUid() {
			return uid != 0;
		}

		public boolean isTetheringEntry() {
			// Integer.MAX_VALUE is the uid given to the tethering entry by ensureTetheringEntry.
			return this.uid == 2147483647;
		}

		public boolean isStreamingEntry() {
			return (this.uid == 1013) &&
					(StringUtils.equalsNullSafe(this.packageName,
							"com.opera.max.streaming"));
		}

		/**
		 * For the two built-in entries, a pattern whose source begins with their key prefix never
		 * matches. A namespace-wide pattern therefore skips them.
		 */
		public boolean matchesPattern(Pattern pattern) {
			if (isTetheringEntry() || isStreamingEntry()) {
				if (pattern.pattern().startsWith("com.opera.max")) {
					return false;
				}
			}
			return pattern.matcher(this.packageName).matches();
		}

		/**
		 * Picks the entry whose id carries stored state. A member of the two-app group G resolves
		 * to G. A member of a one-app group resolves to itself, because the single member is this
		 * entry. A group with one member resolves to that member.
		 */
		public AppEntry resolveEffective() {
			AppEntry parent = this;
			if (!isGroup()) {
				if (AppEntry.this.parent != null) {
					parent = AppEntry.this.parent.getSingleMember();
					if (parent == null) {
						parent = AppEntry.this.parent;
					}
				}
			} else {
				AppEntry single = getSingleMember();
				if (single != null) {
					parent = single;
				}
			}
			return parent;
		}

		/**
		 * All of these state methods key the blocker on the effective id, so every member of a
		 * multi-member group shares the group's state.
		 */
		public boolean isBlocked(boolean mobile) {
			int id = resolveEffective().getId();
			return blockerFor(mobile).isAppBlocked(id);
		}

		public boolean hasAppState(boolean mobile) {
			int id = resolveEffective().getId();
			return blockerFor(mobile).hasAppState(id);
		}

		public boolean isBackgroundBlocked(boolean mobile) {
			int id = resolveEffective().getId();
			return blockerFor(mobile).isBackgroundApp(id);
		}

		public boolean isPersistent(boolean mobile) {
			int id = resolveEffective().getId();
			return blockerFor(mobile).isPersistent(id);
		}

		public void setBlocked(boolean blocked, boolean mobile) {
			int id = resolveEffective().getId();
			blockerFor(mobile).setBlockState(id, blocked ? AppBlockManager.BlockState.BLOCKED : AppBlockManager.BlockState.UNBLOCKED);
		}

		public void setBackgroundBlocked(boolean background, boolean mobile) {
			int id = resolveEffective().getId();
			blockerFor(mobile).setBackgroundApp(id, background);
		}

		/** Blocks or unblocks the app for its current session only. */
		public void setSessionBlocked(boolean blocked, boolean mobile) {
			int id = resolveEffective().getId();
			blockerFor(mobile).setBlockState(id, blocked ? AppBlockManager.BlockState.TEMP_BLOCKED : AppBlockManager.BlockState.TEMP_UNBLOCKED);
		}

		public void markPersistent(boolean mobile) {
			int id = resolveEffective().getId();
			blockerFor(mobile).markPersistent(id);
		}

		/** Savings are blocked for an app exempt from compression. */
		public boolean isSavingsBlocked() {
			return flagStore.isExempt(resolveEffective().getId());
		}

		public void setSavingsBlocked(boolean exempt) {
			flagStore.setExempt(resolveEffective().getId(), exempt);
		}

		/**
		 * Acts only on the permanent BLOCKED state; temporary states fall through to the
		 * background check. When usage access is supported but not granted, the user is told once,
		 * tracked by the suppress preference, and no dialog is shown. Once access is granted, the
		 * preference is reset and the notifications are cancelled. Persistent entries get
		 * showBlockedDialog and the others get startDialog.
		 */
		private void handleBlockedState(
				ForegroundAppMonitor.ForegroundAppCheck check,
				boolean mobile) {
			AppEntry effective = resolveEffective();
			if (blockerFor(mobile).getBlockState(effective.getId()) ==
					AppBlockManager.BlockState.BLOCKED) {
				UsageAccess usageAccess = UsageAccess.getInstance();
				if (usageAccess.isSupported()) {
					boolean needsPermission = usageAccess.needsPermission();
					Settings2.BooleanPref suppressPref =
							AppSettings.getSettings().usageAccessSuppressBlockingNotification;
					boolean suppressed = suppressPref.get();
					if (needsPermission) {
						if (!suppressed) {
							UsageAccessDialog.showNotification(appContext,
									UsageAccessDialog.LaunchContext.APP_BLOCKING);
							suppressPref.set(true);
						}
						return;
					}
					if (suppressed) {
						suppressPref.set(false);
						UsageAccessDialog.cancelNotifications(appContext);
					}
				}
				if (isPersistent(mobile)) {
					AppBlockedDialogActivity.showBlockedDialog(getContext(),
							effective, check,
							mobile);
				} else {
					AppBlockedDialogActivity.startDialog(getContext(),
							effective, check,
							mobile);
				}
			} else if (blockerFor(mobile).isBackgroundApp(
					effective.getId())) {
				if (UsageAccess.getInstance().isPermissionRequired()) {
					UsageAccessDialog.showNotification(appContext,
							UsageAccessDialog.LaunchContext.APP_BLOCKING);
					// Both blockers are told, whichever network triggered the check.
					blockerFor(true).persistBackground();
					blockerFor(false).persistBackground();
				}
			}
		}

		/**
		 * Produces the entry's own id followed by member ids. For example, group 12 with members 4
		 * and 9 gives {12, 4, 9}, and an ungrouped entry 7 gives {7}.
		 */
		private int[] buildUids() {
			int[] result;
			if ((members != null) && (members.size() > 0)) {
				result = new int[members.size() + 1];
				result[0] = id;
				int i = 1;
				for (Object entry : members) {
					AppEntry member = (AppEntry) entry;
					result[i] = member.getId();
					i++;
				}
			} else {
				result = new int[] { id };
			}
			return result;
		}

		/**
		 * For groups, prefers the first member that still has a uid, then the first member, then
		 * null for an empty group.
		 */
		public String getDisplayPackage() {
			if (members != null) {
				for (int i = 0; i < members.size(); i++) {
					AppEntry entry = (AppEntry) members.get(i);
					if (entry.hasUid()) {
						return entry.getPackageName();
					}
				}
				return !members.isEmpty() ?
						((AppEntry) members.get(0)).getPackageName() : null;
			}
			return getPackageName();
		}

		/**
		 * Leaves out packages whose uid was cleared; an uninstalled ungrouped entry gives an empty
		 * list.
		 */
		public List getPackageNames() {
			List result = new ArrayList();
			if (members != null) {
				for (Object item : members) {
					AppEntry member =
							(AppEntry) item;
					if (member.hasUid()) {
						result.add(member.getPackageName());
					}
				}
			} else if (hasUid()) {
				result.add(getPackageName());
			}
			return result;
		}


		/**
		 * Non-null only for a group with exactly one member; that case makes resolution skip the
		 * group.
		 */
		private AppEntry getSingleMember() {
			return (members != null) && (members.size() == 1) ?
					(AppEntry) members.get(0) : null;
		}


		private boolean hasParent() {
			return parent != null;
		}


		private boolean hasMembers() {
			return (members != null) && (!members.isEmpty());
		}
	}


	public static boolean isDownloadsProvider(String pkg) {
		return StringUtils.equalsNullSafe(pkg,
				"com.android.providers.downloads");
	}


	/**
	 * Uses the display package, so a group counts when its first installed member is the downloads
	 * provider.
	 */
	public static boolean isDownloadsEntry(AppEntry entry) {
		return (entry != null) && (entry.hasUid()) &&
				(isDownloadsProvider(entry.getDisplayPackage()));
	}

	/**
	 * Uids of 0 and below are labels for unattributed traffic, not app uids.
	 */
	public static boolean isPlaceholderUid(int uid) {
		return uid <= 0;
	}


	/**
	 * Only -1, 0 and -2 have labels; any other value trips the assertion and returns "?".
	 */
	public static String placeholderLabel(int uid) {
		switch (uid) {
			case -1:
				return "~adjusted~";
			case 0:
				return "~undetected~";
			case -2:
				return "~offline~";
		}
		assert (false);
		return "?";
	}

	/**
	 * Listeners are attached before the catalogue is loaded. The first snapshot is built before
	 * any scan, so getSnapshot always has a value. With no saved records, the scan runs on the
	 * calling thread so the first real snapshot is complete before the constructor returns.
	 * Otherwise the saved data is served at once and the rescan runs on the executor.
	 */
	private ApplicationManager(Context context) {
		this.groups = new HashMap();
		this.packages = new HashMap();
		this.pendingPackages = new HashSet();
		this.snapshotLock = new Object();
		this.observers = new ChangeNotifier();
		this.observersLock = new Object();
		this.networkNotifier = new ListenerHub.ListenerRegistry();
		this.statusListener = new AppBlockManager.BlockChangeListener() {
			@Override
			public void onChanged() {
				networkNotifier.notifyListeners();
			}
		};
		this.localeListener = new LocaleUtils.LocaleListener() {
			@Override
			public void onLocaleChanged() {
				if (!StringUtils.equalsNullSafe(LocaleUtils.getLanguage(),
						ApplicationManager.this.getLang())) {
					// A rescan rewrites lang_code and, through commitChanges, builds a snapshot
					// carrying the new language and labels.
					executor.submit(refreshTask);
				}
			}
		};
		this.stateNotifier = new ListenerHolders.SimpleListenerList();
		this.appContext = context.getApplicationContext();
		mediaServerName = context.getResources().getString(R.string.v2_label_media_server_name_app);
		this.prefs =
				this.appContext.getSharedPreferences("com.opera.boost.apps2", 0);
		this.prefsEditor = this.prefs.edit();
		this.mobileBlocker = new AppBlockManager(this.appContext, true);
		this.mobileBlocker.setChangeListener(this.statusListener);
		this.wifiBlocker = new AppBlockManager(this.appContext, false);
		this.wifiBlocker.setChangeListener(this.statusListener);
		this.flagStore = new ExemptUidSet();
		LocaleUtils.getInstance().addListener(this.localeListener);

		this.packageManager = this.appContext.getPackageManager();
		this.packageName = this.appContext.getPackageName();
		this.langCode = LocaleUtils.getLanguage();

		this.executor = Executors.newSingleThreadExecutor();
		this.processPendingTask = new Runnable() {
			@Override
			public void run() {
				processPendingUpdates();
			}
		};

		this.refreshTask = new Runnable() {
			@Override
			public void run() {
				scanInstalledPackages(false);
			}
		};

		boolean hasEntries = loadPersistedState();

		rebuildSnapshot();

		if (!hasEntries) {
			// Nothing persisted yet, so scan the installed packages right away
			scanInstalledPackages(true);
		} else {
			// Rescan the installed packages in the background
			executor.submit(this.refreshTask);
		}
	}

	/**
	 * getInstance and initialize both create the singleton lazily under the class lock, so only
	 * one instance is ever built.
	 */
	public static synchronized ApplicationManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ApplicationManager(context);
		}
		return sInstance;
	}

	public static ApplicationManager getInstance() {
		return getInstance(com.opera.max.BoostApplication.getAppContext());
	}

	/**
	 * Returns null until some getInstance or initialize call has run.
	 */
	public static synchronized ApplicationManager getExistingInstance() {
		return sInstance;
	}

	public static synchronized void initialize(Context context) {
		if (sInstance == null) {
			sInstance = new ApplicationManager(context);
		}
	}

	private Context getContext() {
		return this.appContext;
	}

	public String getPackageName() {
		return packageName;
	}

	private AppBlockManager blockerFor(boolean mobile) {
		return mobile ? this.mobileBlocker : this.wifiBlocker;
	}

	/**
	 * Takes an entry id and checks whether that entry carries the media server uid 1013 used by
	 * ensureStreamingEntry.
	 */
	public boolean isSystemUid(int id) {
		AppEntry entry = getSnapshot().getEntry(id);
		return (entry != null) && (entry.getUid() == 1013);
	}

	/**
	 * An entry whose uid was cleared counts as not tracked.
	 */
	public boolean isTrackedPackage(String pkg) {
		AppEntry entry = getEntryForPackage(pkg, 0);
		return (entry != null) && (entry.hasUid());
	}

	public AppEntry getEntry(int id) {
		return getSnapshot().getEntry(id);
	}

	/**
	 * Uids of 0 and below always give null, matching isPlaceholderUid.
	 */
	public AppEntry getEntryForUid(int uid, int flags) {
		return uid > 0 ?
				getSnapshot().getGroupEntryForUid(uid, flags) : null;
	}

	/**
	 * Null or empty names return null before the snapshot is consulted.
	 */
	public AppEntry getEntryForPackage(String pkg, int flags) {
		return (pkg != null) && (!pkg.isEmpty()) ?
				getSnapshot().getEntryForPackage(pkg, flags) : null;
	}

	public Set getPackagesByFlags(int flags) {
		return getSnapshot().getEntriesByFlags(flags);
	}

	/**
	 * For example, 0 gives "~undetected~", and an unknown positive id gives an empty string.
	 */
	public String getDisplayName(int id) {
		String name;
		if (isPlaceholderUid(id))
			name = placeholderLabel(id);
		else {
			AppEntry entry = getEntry(id);
			name = entry != null ? entry.getLabel() : "";
		}
		return name;
	}

	public boolean isDefaultUid(int id) {
		return getSnapshot().isPlaceholder(id);
	}

	public boolean isFlagged(int id) {
		return this.flagStore.isExempt(id);
	}


	/** Static form of AppEntry.resolveEffective: the entry whose state and id stand for this one. */
	public static AppEntry getAppInfo(AppEntry entry) {
		if (entry != null) {
			if (entry.isGroup()) {
				AppEntry single = entry.getSingleMember();
				if (single != null) {
					entry = single;
				}
			} else if ((entry.parent != null) && (entry.parent.getSingleMember() == null)) {
				entry = entry.parent;
			}
		}
		return entry;
	}

	public Map getPackageMap() {
		return getSnapshot().getPackageMap();
	}

	public String getLang() {
		return getSnapshot().getPackageName();
	}

	/**
	 * Checks the background flag for the id exactly as given, with no group resolution.
	 */
	public boolean isBlockedFor(int id, boolean mobile) {
		return blockerFor(mobile).isBackgroundApp(id);
	}

	public void setBlocked(Set ids, boolean background, boolean mobile) {
		blockerFor(mobile).setBackgroundApps(ids, background);
	}

	/**
	 * Each exempt id is resolved to its effective entry and checked again before its uid is taken.
	 * An id whose state moved to a group or a single member is then reported only if the resolved
	 * entry is itself exempt.
	 */
	public Set getFlaggedUids() {
		Set result = new HashSet();
		Set uids = flagStore.getUids();
		if (!uids.isEmpty()) {
			AppSnapshot appSnapshot = getSnapshot();
			Iterator iterator = uids.iterator();
			while (iterator.hasNext()) {
				Integer id = (Integer) iterator.next();
				AppEntry entry = appSnapshot.getEntry(id);
				assert (entry != null);
				if (entry != null) {
					entry = entry.resolveEffective();
				}
				if ((entry != null) && (entry.hasUid()) &&
						(entry.isSavingsBlocked())) {
					result.add(entry.getUid());
				}
			}
		}
		return result;
	}

	/**
	 * Flags 0 list every package entry, so packages that share a uid are joined with commas, e.g.
	 * uid 10050 gives "a,b". The order follows set iteration.
	 */
	public SparseArray getUidNames() {
		SparseArray result = new SparseArray();
		for (Object value : getSnapshot().getEntriesByFlags(0)) {
			AppEntry entry = (AppEntry) value;
			if (entry.hasUid()) {
				int i = entry.getUid();
				String name = (String) result.get(i);
				if (name == null) result.append(i, entry.getPackageName());
				else result.put(i, name + "," + entry.getPackageName());
			}
		}
		return result;
	}

	/**
	 * Works only with the screen on. The network counts as mobile whenever Wi-Fi is down, and
	 * nothing happens if mobile is not connected either. Flags 3 resolve each package to its
	 * group, or to itself when it is the group's only member.
	 */
	public void notifyPackagesChanged(String[] pkgs) {
		if ((pkgs != null) && (pkgs.length > 0)) {
			if (ForegroundAppMonitor.getInstance(getContext()).isScreenOn2()) {
				ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(getContext());
				boolean mobile = !connectivityMonitor.isWifiConnected();
				if ((!mobile) || (connectivityMonitor.isMobileConnected())) {
					ForegroundAppMonitor.ForegroundAppCheck check = ForegroundAppMonitor.getInstance(getContext()).createCheck(3);
					for (String pkg : pkgs) {
						if (!StringUtils.isEmpty(pkg)) {
							AppEntry entry = getEntryForPackage(pkg, 3);
							if (entry != null) {
								entry.handleBlockedState(check, mobile);
							}
						}
					}
				}
			}
		}
	}

	public void notifyPackageSet(Set pkgs) {
		if ((pkgs != null) && (!pkgs.isEmpty())) {
			String[] pkgArray = (String[]) pkgs.toArray(new String[pkgs.size()]);
			notifyPackagesChanged(pkgArray);
		}
	}

	/**
	 * Groups are expanded into their members' packages, and only members that still have a uid
	 * count. A group whose own uid is 0 is skipped entirely.
	 */
	public ParcelHolders.SparseSetParcel getUidToPackagesMap() {
		SparseArray map = new SparseArray();
		for (Object value : getSnapshot().getEntriesByFlags(3)) {
			AppEntry entry = (AppEntry) value;
			if (entry.hasUid()) {
				if (entry.members != null) {
					for (Object value1 : entry.members) {
						AppEntry member = (AppEntry) value1;
						if (member.hasUid()) {
							int uid = member.getUid();
							Set pkgs = (Set) map.get(uid);
							if (pkgs == null) {
								pkgs = new HashSet();
								map.append(uid, pkgs);
							}
							pkgs.add(member.getPackageName());
						}
					}
				} else {
					int uid = entry.getUid();
					Set pkgs = (Set) map.get(uid);
					if (pkgs == null) {
						pkgs = new HashSet();
						map.append(uid, pkgs);
					}
					pkgs.add(entry.getPackageName());
				}
			}
		}
		return new ParcelHolders.SparseSetParcel(map);
	}

	/**
	 * Maps the blocker's stored ids to effective entries that are still blocked and returns their
	 * package names. Groups are expanded to members with a uid.
	 */
	public ParcelHolders.StringSetParcel getBlockedUids(boolean mobile) {
		Set result = new HashSet();
		int[] ids = blockerFor(mobile).getBlockedAppIds();
		if (ids.length > 0) {
			AppSnapshot appSnapshot = getSnapshot();
			for (int id : ids) {
				AppEntry entry = appSnapshot.getEntry(id);
				assert (entry != null);
				if (entry != null) {
					entry = entry.resolveEffective();
				}
				if ((entry != null) && (entry.hasUid()) &&
						(entry.isBlocked(mobile))) {
					if (entry.members != null) {
						for (Object item : entry.members) {
							AppEntry member =
									(AppEntry) item;
							if (member.hasUid()) {
								result.add(member.getPackageName());
							}
						}
					} else {
						result.add(entry.getPackageName());
					}
				}
			}
		}
		return new ParcelHolders.StringSetParcel(result);
	}

	/**
	 * Same walk as getBlockedUids, but collects the effective entries' uids.
	 */
	public Set getBlockedUidSet(boolean mobile) {
		Set result = new HashSet();
		int[] ids = blockerFor(mobile).getBlockedAppIds();
		if (ids.length > 0) {
			AppSnapshot appSnapshot = getSnapshot();
			for (int id : ids) {
				AppEntry entry = appSnapshot.getEntry(id);
				assert (entry != null);
				if (entry != null) {
					entry = entry.resolveEffective();
				}
				if ((entry != null) &&
						(entry.hasUid()) &&
						(entry.isBlocked(mobile))) {
					result.add(entry.getUid());
				}
			}
		}
		return result;
	}

	/**
	 * Mobile state is checked when a network is connected and the device is not on Wi-Fi alone.
	 * Wi-Fi state is checked whenever cellular is down. An entry is kept if it has any stored
	 * state or background flag on a checked network.
	 */
	public Set getBlockingEntries() {
		Set result = new HashSet();
		ConnectivityMonitor connectivityMonitor =
				ConnectivityMonitor.getInstance(this.appContext);
		boolean wifi = connectivityMonitor.isWifiConnected();
		boolean cellular = connectivityMonitor.isMobileConnected();
		Set entries = getExistingInstance().getPackagesByFlags(3);
		boolean checkMobile = (UiUtils.isNetworkConnected(this.appContext)) &&
				!((!cellular) && (wifi));
		boolean checkWifi = !cellular;
		for (Object item : entries) {
			AppEntry entry = (AppEntry) item;
			if ((entry.hasUid()) &&
					(((checkMobile) &&
							((entry.hasAppState(true)) ||
									(entry.isBackgroundBlocked(true)))) ||
							((checkWifi) &&
									((entry.hasAppState(false)) ||
											(entry.isBackgroundBlocked(false)))))) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Null and "other" carrier types are ignored. An id with no entry in the snapshot is passed to
	 * the blocker unchanged.
	 */
	public void applyPolicy(int id, NetworkTypes.CarrierType carrierType, boolean block) {
		if ((carrierType != null) && (!carrierType.isOther())) {
			AppEntry entry = getSnapshot().getEntry(id);
			int i = entry != null ? entry.resolveEffective().getId() : id;
			boolean mobile = carrierType.isCellular();
			blockerFor(mobile).blockBackgroundApps(i, block);
		}
	}

	public void addNetworkListenerOn(ListenerHub.Listener listener,
									 Looper looper) {
		this.networkNotifier.addListener(listener, looper);
	}

	public void addNetworkListener(ListenerHub.Listener listener) {
		// Callbacks are delivered on the caller's looper, so this must be called on a thread that
		// has one.
		this.networkNotifier.addListener(listener, Looper.myLooper());
	}

	public boolean removeNetworkListener(ListenerHub.Listener listener) {
		return this.networkNotifier.removeListener(listener);
	}

	public void addFlagListener(ListenerHolders.SimpleListener listener) {
		this.stateNotifier.addListener(listener, Looper.myLooper());
	}

	public boolean removeFlagListener(ListenerHolders.SimpleListener listener) {
		return this.stateNotifier.removeListener(listener);
	}

	public void addExemptListener(ExemptUidSet.Listener listener) {
		flagStore.addListener(listener);
	}

	public void removeExemptListener(ExemptUidSet.Listener listener) {
		this.flagStore.removeListener(listener);
	}

	/**
	 * Package-private; outside code goes through ObserverProxy.
	 */
	void addObserver(Observer observer) {
		synchronized (this.observersLock) {
			this.observers.addObserver(observer);
		}
	}

	void removeObserver(Observer observer) {
		synchronized (this.observersLock) {
			this.observers.deleteObserver(observer);
		}
	}

	public AppSnapshot getSnapshot() {
		synchronized (this.snapshotLock) {
			assert (this.snapshot != null);
			return this.snapshot;
		}
	}

	private void rebuildSnapshot() {
		synchronized (this.snapshotLock) {
			this.snapshot = new AppSnapshot();
		}
	}

	/**
	 * Only keys that parse as positive integers hold records; "lang_code" holds the language and
	 * other keys are skipped. A value is "s" plus a serialized group or "p" plus a serialized
	 * package. Groups are parsed first so package records can join them through createGroup. The
	 * assert checks that no new group appeared during that step. Returns whether any record was
	 * loaded.
	 */
	private boolean loadPersistedState() {
		List groupSsids = new ArrayList();
		List persistedSsids = new ArrayList();
		Map all = this.prefs.getAll();
		if ((all != null) && (all.size() > 0)) {
			for (Object entry : all.entrySet()) {
				Map.Entry entry2 = (Map.Entry) entry;
				String key = (String) entry2.getKey();
				if (key.equals("lang_code")) {
					this.langCode = entry2.getValue().toString();
					continue;
				}
				try {
					int id =
							Integer.parseInt(key);
					assert ((id > 0));
					if (id > 0) {
						String value = entry2.getValue().toString();
						assert ((value.length() > 1) &&
								((value.charAt(0) == 's') ||
										(value.charAt(0) == 'p')));
						if ((value.length() > 1) &&
								((value.charAt(0) == 's') || (value.charAt(0) == 'p'))) {
							if (value.charAt(0) == 's') {
								groupSsids.add(value.substring(1));
							} else if (value.charAt(0) == 'p') {
								persistedSsids.add(value.substring(1));
							}
						}
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		for (Object entry : groupSsids) {
			String str = (String) entry;
			try {
				SavedNetworks.NetworkGroup group =
						new SavedNetworks.NetworkGroup(str);
				this.groups.put(group.getSsid(), group);
			} catch (IllegalArgumentException e) {
			}
		}
		int i = this.groups.size();
		for (Object entry : persistedSsids) {
			String str = (String) entry;
			try {
				SavedNetworks.SavedNetwork record =
						new SavedNetworks.SavedNetwork(str, this);
				this.packages.put(record.getSsid(), record);
			} catch (IllegalArgumentException e) {
			}
		}
		assert (i == this.groups.size());
		// For example, 3 groups and 7 packages set nextId to 11.
		this.nextId = (this.groups.size() + this.packages.size() + 1);
		return (this.groups.size() + this.packages.size() > 0);
	}

	/**
	 * The assertion holds only if every allocated id is put into groups or packages before the
	 * next allocation.
	 */
	private int allocateId() {
		assert (this.nextId == this.groups.size() + this.packages.size() + 1);
		return this.nextId++;
	}

	/**
	 * Called by records built with this factory. A null passphrase means no group. A new group is
	 * staged in prefs with the "s" prefix, while joining an existing group stages nothing here.
	 */
	@Override
	protected SavedNetworks.NetworkGroup createGroup(SavedNetworks.SavedNetwork network) {
		String passphrase = network.getPassphrase();
		SavedNetworks.NetworkGroup group = null;
		if (passphrase != null) {
			group = (SavedNetworks.NetworkGroup) this.groups.get(passphrase);
			if (group == null) {
				group = new SavedNetworks.NetworkGroup(allocateId(), network);
				this.prefsEditor.putString(Integer.toString(group.getGroupId()), "s" + group.serialize());
				this.groups.put(passphrase, group);
			} else {
				group.addRecord(network);
			}
		}
		return group;
	}

	/**
	 * Broadcasts about the app's own package are ignored. The task is submitted only when the set
	 * goes from empty to non-empty, because one run drains everything queued until then.
	 */
	private void queuePackageUpdate(String pkg) {
		assert (!StringUtils.isEmpty(pkg));
		if ((!StringUtils.isEmpty(pkg)) && (!this.packageName.equals(pkg))) {
			boolean wasEmpty;
			synchronized (this.pendingPackages) {
				wasEmpty = this.pendingPackages.isEmpty();
				this.pendingPackages.add(pkg);
			}
			if (wasEmpty) {
				this.executor.submit(this.processPendingTask);
			}
		}
	}

	/**
	 * Returns null rather than an empty list when nothing is pending.
	 */
	private List drainPendingPackages() {
		List pending = null;
		synchronized (this.pendingPackages) {
			if (!this.pendingPackages.isEmpty()) {
				pending = new ArrayList();
				pending.addAll(this.pendingPackages);
				this.pendingPackages.clear();
			}
		}
		return pending;
	}

	/**
	 * The snapshot is rebuilt before any notification, so observers and listeners read the new
	 * data. The migration runs after the rebuild so its package lookup sees the new entries.
	 */
	private void commitChanges() {
		this.prefsEditor.apply();
		rebuildSnapshot();
		migrateYoutubeBlock();
		synchronized (this.observersLock) {
			this.observers.notifyChanged();
		}
		this.stateNotifier.notifyListeners();
	}

	/**
	 * Runs only on pre-KitKat devices while the preference is set. The exemption is applied on the
	 * main handler and the preference is cleared at once, so the migration happens a single time.
	 */
	private void migrateYoutubeBlock() {
		if (!Settings2.isPreKitKat) return;
		Settings2 settings = Settings2.getInstance(appContext);
		if (!settings.disableYoutubeSavings.get()) return;
		final AppEntry youtube = getEntryForPackage("com.google.android.youtube", 0);
		if (youtube == null) return;
		MainHandler.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				youtube.setSavingsBlocked(true);
			}
		});
		settings.disableYoutubeSavings.set(false);
	}

	private void processPendingUpdates() {
		List pending = drainPendingPackages();
		if (pending != null) {
			boolean changed = false;
			for (Object pkg : pending) {
				// The non-short-circuit | makes every pending package get refreshed even after a
				// change is found.
				changed = refreshPackage((String) pkg) | changed;
			}
			if (changed) {
				commitChanges();
			}
		}
	}

	/**
	 * Records each installed package except the app itself. Tracked packages that were not seen
	 * lose their uid but keep their record and id. The built-in keys are added to visited so they
	 * are never cleared. The streaming entry is created on the first scan and only relabelled on
	 * later ones, and only when no installed package owns uid 1013.
	 */
	private void scanInstalledPackages(boolean initial) {
		boolean foundSystem = false;
		Set visited = new HashSet();
		boolean changed = false;

		List installed = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		langCode = LocaleUtils.getLanguage();
		prefsEditor.putString("lang_code", langCode);

		for (Object pkg : installed) {
			PackageInfo info = (PackageInfo) pkg;
			if (info.applicationInfo.uid == 1013) {
				foundSystem = true;
			}
			if (!StringUtils.isEmpty(info.packageName) && (!packageName.equals(info.packageName))) {
				changed = updatePackageEntry(info) | changed;
				visited.add(info.packageName);
			}
		}

		if (!foundSystem) {
			if (initial) {
				changed = ensureStreamingEntry() | changed;
			} else {
				changed = ensureMediaServerEntry() | changed;
			}
			visited.add("com.opera.max.streaming");
		}

		SavedNetworks.SavedNetwork tethering = (SavedNetworks.SavedNetwork) this.packages.get("com.opera.max.tethering");
		if (tethering == null) {
			changed = ensureTetheringEntry() | changed;
		} else {
			changed = updateTetheringEntry() | changed;
		}
		visited.add("com.opera.max.tethering");

		for (Object value : this.packages.values()) {
			SavedNetworks.SavedNetwork entry = (SavedNetworks.SavedNetwork) value;
			String ssid = entry.getSsid();
			if (!visited.contains(ssid) && entry.hasPriority()) {
				entry.clearPriority();
				prefsEditor.putString(String.valueOf(entry.getId()), "p" + entry.serialize());
				changed = true;
			}
		}

		if (changed) {
			commitChanges();
		}
	}

	/**
	 * A package that can no longer be found keeps its record but has its uid cleared.
	 */
	private boolean refreshPackage(String pkg) {
		boolean changed = false;
		PackageInfo info;
		try {
			info = packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
		}
		if (info != null) {
			changed = updatePackageEntry(info);
		} else {
			SavedNetworks.SavedNetwork stored = (SavedNetworks.SavedNetwork) this.packages.get(pkg);
			if (stored != null && stored.hasPriority()) {
				stored.clearPriority();
				prefsEditor.putString(String.valueOf(stored.getId()), "p" + stored.serialize());
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * An unknown package is tracked only if it requests the INTERNET permission, while an existing
	 * record is updated whatever it requests. Label lookups that throw leave the label null. A
	 * change is staged only when update reports one. Returns true when anything was staged.
	 */
	private boolean updatePackageEntry(PackageInfo info) {
		assert (!StringUtils.isEmpty(info.packageName));
		if (info.applicationInfo == null) return false;

		boolean hasInternet = false;
		if (info.requestedPermissions != null) {
			for (String perm : info.requestedPermissions) {
				if (perm.equals("android.permission.INTERNET")) {
					hasInternet = true;
					break;
				}
			}
		}

		SavedNetworks.SavedNetwork existing = (SavedNetworks.SavedNetwork) this.packages.get(info.packageName);
		if (existing == null && !hasInternet) return false;

		CharSequence labelSeq;
		String label;
		String ssid = info.packageName;
		try {
			labelSeq = info.applicationInfo.loadLabel(this.packageManager);
			label = labelSeq != null ? StringUtils.emptyToNull(labelSeq.toString()) : null;
		} catch (Throwable e) {
			label = null;
		}

		// Bit 1 is ApplicationInfo.FLAG_SYSTEM.
		boolean system = (info.applicationInfo.flags & 1) != 0;
		int uid = info.applicationInfo.uid;

		String sharedUserId = null;
		String sharedUserLabel = null;
		if (!StringUtils.isEmpty(info.sharedUserId)) {
			sharedUserId = info.sharedUserId;
			if (info.sharedUserLabel != 0) {
				try {
					labelSeq = this.packageManager.getText(info.packageName, info.sharedUserLabel, info.applicationInfo);
					sharedUserLabel = labelSeq != null ? StringUtils.emptyToNull(labelSeq.toString()) : null;
				} catch (Throwable e) {
				}
			}
		}

		boolean launchable = this.packageManager.getLaunchIntentForPackage(ssid) != null;

		if (existing != null) {
			if (existing.update(label, system, launchable, uid, sharedUserId, sharedUserLabel, this)) {
				prefsEditor.putString(String.valueOf(existing.getId()), "p" + existing.serialize());
				return true;
			}
			return false;
		}

		SavedNetworks.SavedNetwork newEntry = new SavedNetworks.SavedNetwork(allocateId(), ssid, label, system, launchable, uid, sharedUserId, sharedUserLabel, this);
		prefsEditor.putString(String.valueOf(newEntry.getId()), "p" + newEntry.serialize());
		packages.put(ssid, newEntry);
		return true;
	}

	/**
	 * Creates the streaming entry only if its key is absent; an existing record is left as is.
	 */
	private boolean ensureStreamingEntry() {
		return ensureSystemEntry("com.opera.max.streaming", this.mediaServerName, 1013);
	}

	private boolean ensureTetheringEntry() {
		String tethering = getContext().getResources().getString(
				R.string.v2_tethering);
		return ensureSystemEntry(
				"com.opera.max.tethering",
				tethering,
				2147483647);
	}

	/**
	 * Reloads the label for the current locale and applies it to the first record with uid 1013.
	 * If none exists, nothing is created.
	 */
	private boolean ensureMediaServerEntry() {
		this.mediaServerName = getContext().getResources().getString(
				R.string.v2_label_media_server_name_app);
		return ensureEntryForUid(this.mediaServerName, 1013);
	}

	/**
	 * Refreshes the tethering label after a locale change and restores its Integer.MAX_VALUE uid.
	 * It stages a write only when update reports a change.
	 */
	private boolean updateTetheringEntry() {
		boolean result = false;
		SavedNetworks.SavedNetwork tethering =
				(SavedNetworks.SavedNetwork) this.packages
						.get("com.opera.max.tethering");
		if (tethering != null) {
			String str =
					getContext().getResources()
							.getString(R.string.v2_tethering);
			if ((!StringUtils.equalsNullSafe(tethering.getName(), str)) ||
					(tethering
							.getPriority() != 2147483647)) {
				if (tethering
						.update(str, true, false, 2147483647, null,
								null, null)) {
					prefsEditor.putString(String
							.valueOf(tethering.getId()),
							"p"
									+ tethering
									.serialize());
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Built-in entries are marked system and not launchable, and they join no group.
	 */
	private boolean ensureSystemEntry(String key, String display, int uid) {
		boolean result = false;
		if (packages.get(key) == null) {
			SavedNetworks.SavedNetwork record = new SavedNetworks
					.SavedNetwork(this.allocateId(), key, display, true, false, uid, null, null, this);
			this.prefsEditor.putString(String.valueOf(record.getId()),
					"p" + record.serialize());
			packages.put(key, record);
			result = true;
		}
		return result;
	}

	/**
	 * Stops at the first record with the given uid whether or not it changed, so at most one
	 * record is touched.
	 */
	private boolean ensureEntryForUid(String label, int uid) {
		boolean result = false;
		Iterator iterator = this.packages.values().iterator();
		while (iterator.hasNext()) {
			SavedNetworks.SavedNetwork record = (SavedNetworks.SavedNetwork) iterator.next();
			if (record.getPriority() != uid)
				continue;
			if (record.update(label, true, false,
					uid, null, null, null)) {
				this.prefsEditor.putString(String.valueOf(record.getId()),
						"p" + record.serialize());
				result = true;
			}
			break;
		}
		return result;
	}

	/**
	 * Gives subclasses outside the package access to the observer methods; constructing one
	 * creates the manager if it does not exist yet.
	 */
	public static class ObserverProxy {
		protected final ApplicationManager manager;

		public ObserverProxy(Context context) {
			this.manager = ApplicationManager.getInstance(context);
		}

		protected void addObserver(Observer observer) {
			this.manager.addObserver(observer);
		}

		protected void removeObserver(Observer observer) {
			this.manager.removeObserver(observer);
		}
	}
}
