/*
 * Keeps one of two back ends behind a single static API and relays setting, app, network and meter
 * changes to it. When isEnabled() is true, start builds a BoostServiceClient in engine and most
 * calls go to engine.getCallback(); otherwise the callback is stored in VpnServiceHelper, the VPN
 * state manager and several singletons are started, and calls go to
 * VpnServiceHelper.getListener(). start then registers a listener on each change source and pushes
 * the current state once; stop removes them and tears down the back end. Every register and
 * unregister method picks its source by isEnabled(), so that value must stay the same from start
 * to stop. The static fields are the shared state, and passTracker is read by both the settings
 * listener and tracker().
 */
package com.opera.max.counters.state;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.counters.FeatureFlags;
import com.opera.max.counters.ListenerHub;
import com.opera.max.counters.service.VpnServiceHelper;
import com.opera.max.counters.ListenerHolders;
import com.opera.max.counters.UsageMath.KeyedCounter;
import com.opera.max.counters.UsageMath.NamedLimitedCounter;
import com.opera.max.counters.UsageMath.UsageSnapshot;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.StateLoader;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.TurboServerErrorEvent;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.SimCardTracker;
import com.opera.max.util.TurboClient;
import com.opera.max.vpn.ChannelChecksums;
import com.opera.max.web.ActiveUidTracker;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ExemptUidSet;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.VpnAppFilter;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebUsageManager;

import java.net.Socket;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// Routes every request either to the boost service client or to the in-process VPN, depending on isEnabled().
public class VpnController extends FeatureFlags {
	/**
	 * Listener fields are set by start and cleared by stop; each register method asserts its field
	 * is still null and each unregister asserts it is set, so a second start without stop trips
	 * these checks when assertions are on.
	 */
	private static ListenerHub.Listener appListener;
	private static ListenerHolders.SimpleListener statsListener;
	private static ExemptUidSet.Listener exemptUidListener;
	private static ProtectMeter.Listener meterListener0;
	private static StateLoader.LoadCallback passListener;
	private static ConnectivityMonitor.ConnectivityListener connectivityListener;
	private static RoamingMonitor.RoamingListener mobileListener;
	private static VpnSettings.DirectModeListener directModeListener;
	private static SimCardTracker.OperatorListener simListener;
	private static Settings2.NoOpListener qualityListener;
	private static VpnAppFilter.FilterListener arListener;
	private static PreinstallHandler.PreinstallListener preinstallListener;
	/**
	 * Created by registerPassListener on every start and cleared by unregisterPassListener; the
	 * Settings2 listener and tracker() both read it in between.
	 */
	private static ChannelChecksums passTracker;
	/**
	 * Non-null only in enabled mode between start and stop; every enabled-mode forwarder checks it
	 * and drops the call when it is null.
	 */
	private static BoostServiceClient engine;

	/**
	 * After the back end is up, each change source gets a listener, and each notify call placed
	 * after its register sends the current state at once instead of waiting for the first change.
	 */
	public static void start(final Context context, final VpnController.Callback callback) {
		if(isEnabled()) {
			assert engine == null;

			// Reached only with assertions off after a start with no matching stop; the old client
			// gets sendSettings(true) and is dropped before the new one replaces it.
			if(engine != null) {
				engine.sendSettings(true);
				engine = null;
			}

			engine = new BoostServiceClient(context, callback);
		} else {
			// The callback is stored before anything else in this branch because every later
			// notify call reaches it through VpnServiceHelper.getListener().
			VpnServiceHelper.setListener(callback);
			VpnStateManager manager = VpnStateManager.getInstance(context);
			manager.getActions().postStarted();
			WebUsageManager.initialize(context);
			ApplicationManager.initialize(context);
			Ipv6Manager.getInstance(context);
		}

		// Must run before registerQualityListener: it creates passTracker, which that listener's
		// onStringChanged reads when a checksum key changes.
		registerPassListener(context, callback);
		registerQualityListener(context, callback);
		registerAppListener();
		registerNetworkListeners(context);
		registerStatsListener();
		// The pairs send onFlush, onStop, onUids and onUpdate once, so the callback starts with
		// current stats, service, app-filter and meter state.
		notifyStatsChanged();
		registerServiceListener();
		notifyServiceChanged();
		registerArListener(context);
		notifyArChanged();
		registerPreinstallListener(context);
		registerMeterListener();
		notifyMeterChanged();
	}

	/**
	 * Listener removal comes first and back-end teardown last. isDisconnectedByUser goes to the
	 * client as sendSettings, or to the state manager as postStateChange.
	 */
	public static void stop(Context context, boolean isDisconnectedByUser) {
		unregisterMeterListener();
		unregisterPreinstallListener(context);
		unregisterArListener(context);
		unregisterServiceListener();
		unregisterStatsListener();
		unregisterAppListener();
		unregisterNetworkListeners(context);
		unregisterQualityListener(context);
		unregisterPassListener(context);
		// The quality listener is already removed before the unregisterPassListener call above, so
		// its onStringChanged can no longer read passTracker after that call clears it.
		if(isEnabled()) {
			assert engine != null;

			if(engine != null) {
				engine.sendSettings(isDisconnectedByUser);
				engine = null;
			}
		} else {
			VpnServiceHelper.setListener((Callback)null);
			VpnStateManager manager = VpnStateManager.getInstance(context);
			manager.getActions().postStateChange(isDisconnectedByUser);
		}

	}

	/**
	 * Returns null in enabled mode before start or after stop, because engine is null then.
	 */
	public static VpnController.Callback current() {
		return isEnabled()?(engine != null?engine.getCallback():null):VpnServiceHelper.getListener();
	}

	/**
	 * With no reachable callback the answer is false, so before start or after stop every uid and
	 * protocol check fails.
	 */
	public static boolean isAllowed(int uid, int protocol) {
		if(isEnabled()) {
			return engine != null && engine.getCallback() != null?engine.getCallback().isAllowed(uid, protocol):false;
		} else {
			return VpnServiceHelper.getListener() != null?VpnServiceHelper.getListener().isAllowed(uid, protocol):false;
		}
	}

	/**
	 * In the VPN-side mode the flag is posted to the state manager as a restart. In enabled mode
	 * this is only an assertion and does nothing when assertions are off.
	 */
	public static void setDirectMode(Context context, boolean enabled) {
		if(isEnabled()) {
			assert false;
		} else {
			VpnStateManager manager = VpnStateManager.getInstance(context);
			manager.getActions().postRestart(enabled);
		}
	}

	/**
	 * Same split as setDirectMode, but the VPN-side action is ensureStarted.
	 */
	public static void setPaused(Context context) {
		if(isEnabled()) {
			assert false;
		} else {
			VpnStateManager manager = VpnStateManager.getInstance(context);
			manager.getActions().ensureStarted();
		}
	}

	/**
	 * The VPN-side lookup passes 2 to getEntryForUid and returns the display package, or null when
	 * no entry matches.
	 */
	public static String appName(int uid) {
		if(isEnabled()) {
			return PackageRegistry.getInstance().getPackageName(uid);
		} else {
			ApplicationManager.AppEntry entry = ApplicationManager.getInstance().getEntryForUid(uid, 2);
			return entry != null?entry.getDisplayPackage():null;
		}
	}

	/**
	 * The result has one slot per uid, in input order. Null input gives null, and an empty array
	 * gives a new empty array before the mode is checked. In the VPN-side mode {0, 10123} becomes
	 * {null, the package of 10123}; an unknown uid or a group entry gives null.
	 */
	public static String[] appNames(int[] uids) {
		if(uids == null) {
			return null;
		} else if(uids.length == 0) {
			return new String[0];
		} else if(isEnabled()) {
			return PackageRegistry.getInstance().getPackageNames(uids);
		} else {
			String[] names = new String[uids.length];

			for(int i = 0; i < uids.length; ++i) {
				assert uids[i] >= 0;
				// Negative uids also land here when assertions are off, so they map to null as
				// well.
				if(uids[i] <= 0) {
					names[i] = null;
				} else {
					ApplicationManager.AppEntry entry = ApplicationManager.getInstance().getEntryForUid(uids[i], 2);
					names[i] = entry != null && !entry.isGroup()?entry.getPackageName():null;
				}
			}

			return names;
		}
	}

	/**
	 * Null or empty names return 0 without touching either registry; 0 is also what the VPN-side
	 * lookup returns on a miss.
	 */
	public static int appUid(String packageName) {
		if(packageName != null && !packageName.isEmpty()) {
			if(isEnabled()) {
				return PackageRegistry.getInstance().getUid(packageName);
			} else {
				ApplicationManager.AppEntry entry = ApplicationManager.getInstance().getEntryForPackage(packageName, 0);
				return entry != null?entry.getUid():0;
			}
		} else {
			return 0;
		}
	}

	public static void setAppNames(String[] names) {
		if(isEnabled()) {
			PackageRegistry.getInstance().watchPackages(names);
		} else {
			ApplicationManager.getInstance().notifyPackagesChanged(names);
		}

	}

	/**
	 * getExistingInstance is used, so the call is dropped when no Settings2 instance exists yet.
	 */
	public static void refreshGeoIp() {
		if(!isEnabled() && Settings2.getExistingInstance() != null) {
			Settings2.getExistingInstance().setBooleanSetting(Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED, true);
		}

	}

	/**
	 * The flag reaches getBlockedUidSet only in the VPN-side mode; in enabled mode it is ignored
	 * and the watched uids are returned.
	 */
	public static Set installedApps(boolean apps) {
		return isEnabled()?PackageRegistry.getInstance().getWatchedUids():ApplicationManager.getInstance().getBlockedUidSet(apps);
	}

	public static int[] installedUids(boolean includeSystemApps) {
		return toIntArray(installedApps(includeSystemApps));
	}

	/**
	 * In enabled mode a new empty set is returned each time, so allUids then yields a zero-length
	 * array.
	 */
	public static Set emptyUids() {
		return isEnabled()?new HashSet():ApplicationManager.getInstance().getFlaggedUids();
	}

	public static int[] allUids() {
		return toIntArray(emptyUids());
	}

	/**
	 * Every element must be an Integer or the cast throws. The loop's update clause stores the
	 * element that the body just fetched, so a set iterating as 7, 3 gives [7, 3]; an empty set
	 * gives a zero-length array.
	 */
	private static int[] toIntArray(Set uids) {
		int[] result = new int[uids.size()];
		int idx = 0;

		Object uid;
		for(Iterator iterator = uids.iterator(); iterator.hasNext(); result[idx++] = ((Integer)uid).intValue()) {
			uid = iterator.next();
		}

		return result;
	}

	/**
	 * When includeSelf is set and this process's uid has no entry, the app's own package name is
	 * appended under that uid; an existing entry for it is left as it is.
	 */
	public static SparseArray uidNames(boolean includeSelf) {
		SparseArray names = isEnabled()?PackageRegistry.getInstance().getUidPackageMap():ApplicationManager.getInstance().getUidNames();
		if(includeSelf) {
			int uid = android.os.Process.myUid();
			if(names.get(uid) == null) {
				names.append(uid, BoostApplication.getAppContext().getPackageName());
			}
		}

		return names;
	}

	/**
	 * Enabled mode queues the whole snapshot with EventBatcher. The VPN-side mode records each
	 * plain counter per app key with primary and secondary bytes, then each limited counter by
	 * name with primary, limited and secondary bytes; neither loop changes the snapshot's maps.
	 */
	public static void applySettings(UsageSnapshot usage) {
		if(isEnabled()) {
			EventBatcher.getInstance().addPending(usage);
		} else {
			WebUsageManager manager = WebUsageManager.getInstance();
			Iterator iterator = usage.plainCounters.values().iterator();

			while(iterator.hasNext()) {
				KeyedCounter counter = (KeyedCounter)iterator.next();
				manager.recordUsageForApp(counter.getKey(), counter.getPrimaryBytes(), counter.getSecondaryBytes());
			}

			iterator = usage.limitedCounters.values().iterator();

			while(iterator.hasNext()) {
				NamedLimitedCounter limited = (NamedLimitedCounter)iterator.next();
				manager.recordUsage(limited.getName(), limited.getPrimaryBytes(), limited.getLimitedBytes(), limited.getSecondaryBytes());
			}
		}

	}

	/**
	 * Forwards the flag to onSetEnabled on whichever callback is reachable; with none, the call is
	 * dropped.
	 */
	public static void setGeoLimit(boolean enabled) {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onSetEnabled(enabled);
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onSetEnabled(enabled);
			}
		}

	}

	/**
	 * Enabled mode reads VpnSettings, the other mode reads Settings2. registerQualityListener
	 * watches the same store for each mode, so a change to this value produces onReset.
	 */
	public static boolean isDirectWifi(Context context) {
		return isEnabled()?VpnSettings.getInstance(context).isDirectModeOn(VpnSettings.DirectMode.DIRECT_MODE_ON_WIFI):Settings2.getInstance(context).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
	}

	/**
	 * Same sources as isDirectWifi, for the mobile flag.
	 */
	public static boolean isDirectMobile(Context context) {
		return isEnabled()?VpnSettings.getInstance(context).isDirectModeOn(VpnSettings.DirectMode.DIRECT_MODE_ON_MOBILE):Settings2.getInstance(context).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
	}

	/**
	 * Called by either quality listener when a direct-mode flag flips. onReset carries no value;
	 * the new flags are read through isDirectWifi and isDirectMobile.
	 */
	private static void notifyDirectMode() {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onReset();
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onReset();
			}
		}

	}

	/**
	 * Returns -1 when no callback is reachable, which a sort reads as the first name being
	 * smaller.
	 */
	public static int compareApps(String packageName1, String packageName2) {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				return engine.getCallback().compareApps(packageName1, packageName2);
			}
		} else if(VpnServiceHelper.getListener() != null) {
			return VpnServiceHelper.getListener().compareApps(packageName1, packageName2);
		}

		return -1;
	}

	/**
	 * Only uid 500 sets the flag, and only in the VPN-side mode once Settings2 exists; any other
	 * uid is ignored.
	 */
	public static void setDisconnectedByUser(int uid) {
		if(!isEnabled() && uid == 500 && Settings2.getExistingInstance() != null) {
			Settings2.getExistingInstance().setBooleanSetting(Settings2.BooleanSetting.DISCONNECTED_BY_USER, true);
		}

	}

	/**
	 * Enabled mode returns fixed values, 3 on mobile and 0 on Wi-Fi; the other mode reads the
	 * IntSetting for the given network.
	 */
	public static int imageQuality(Context context, boolean isMobile) {
		return isEnabled()?(isMobile?3:0):(Settings2.getInstance(context).getIntSetting(isMobile?Settings2.IntSetting.IMAGE_QUALITY_ON_MOBILE:Settings2.IntSetting.IMAGE_QUALITY_ON_WIFI));
	}

	/**
	 * Same fixed 3 and 0 split as imageQuality, else the video IntSetting.
	 */
	public static int videoQuality(Context context, boolean isMobile) {
		return isEnabled()?(isMobile?3:0):(Settings2.getInstance(context).getIntSetting(isMobile?Settings2.IntSetting.VIDEO_QUALITY_ON_MOBILE:Settings2.IntSetting.VIDEO_QUALITY_ON_WIFI));
	}

	/**
	 * Same fixed 3 and 0 split as imageQuality, else the audio IntSetting.
	 */
	public static int audioQuality(Context context, boolean isMobile) {
		return isEnabled()?(isMobile?3:0):(Settings2.getInstance(context).getIntSetting(isMobile?Settings2.IntSetting.AUDIO_QUALITY_ON_MOBILE:Settings2.IntSetting.AUDIO_QUALITY_ON_WIFI));
	}

	/**
	 * The Settings2 listener calls this with the new image-quality value, passing true for the
	 * mobile setting and false for Wi-Fi; the value reaches the callback as onSetting.
	 */
	public static void setImageBlocked(int value, boolean enabled) {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onSetting(value, enabled);
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onSetting(value, enabled);
			}
		}

	}

	/**
	 * Same routing as setImageBlocked, but the value reaches the callback as onBlocked.
	 */
	public static void setVideoBlocked(int value, boolean enabled) {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onBlocked(value, enabled);
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onBlocked(value, enabled);
			}
		}

	}

	/**
	 * Same routing as setImageBlocked, but the value reaches the callback as onSetImage.
	 */
	public static void setAudioBlocked(int value, boolean enabled) {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onSetImage(value, enabled);
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onSetImage(value, enabled);
			}
		}

	}

	/**
	 * Forwards the flag unchanged to onEnabled on whichever callback is reachable.
	 */
	public static void setMobileEnabled(boolean onWifi) {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onEnabled(onWifi);
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onEnabled(onWifi);
			}
		}

	}

	/**
	 * With assertions off a negative index is clamped, so -2 reaches onLevel as 0.
	 */
	public static void setLevel(int index) {
		assert index >= 0;

		if(index < 0) {
			index = 0;
		}

		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onLevel(index);
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onLevel(index);
			}
		}

	}

	/**
	 * Only the VPN-side mode subscribes. In enabled mode all three fields stay null, which
	 * unregisterNetworkListeners allows because it checks each field on its own.
	 */
	private static void registerNetworkListeners(final Context context) {
		assert connectivityListener == null && mobileListener == null && simListener == null;

		// Reached only with assertions off; leftover listeners from a missed stop are removed
		// first so no monitor holds two of them.
		if(connectivityListener != null || mobileListener != null || simListener != null) {
			unregisterNetworkListeners(context);
		}

		if(!isEnabled()) {
			connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
				@Override
				public void onConnectivityChanged(NetworkInfo info) {
					// current() is read when the event fires, not when the listener is made, so
					// the callback the back end holds at that moment is the one reached.
					VpnController.Callback listener = current();
					if(listener != null) {
						listener.onRelease();
					}

				}
			};
			ConnectivityMonitor.getInstance(context).addListener(connectivityListener);
			mobileListener = new RoamingMonitor.RoamingListener() {
				@Override
				public void onRoamingChanged() {
					VpnController.Callback listener = current();
					if(listener != null) {
						listener.onRelease();
					}

				}
			};
			RoamingMonitor.getInstance(context).addListener(mobileListener);
			simListener = new SimCardTracker.OperatorListener() {
				@Override
				public void onOperatorChanged() {
					// A null SIM operator is not forwarded to onSetName.
					VpnController.Callback listener = current();
					String simOperator = SimCardTracker.getInstance(context).getSimOperator();
					if(listener != null && simOperator != null) {
						listener.onSetName(simOperator);
					}

				}
			};
			SimCardTracker.getInstance(context).addOperatorListener(simListener);
		}

	}

	/**
	 * Each field is cleared right after removal, so a second call does nothing.
	 */
	private static void unregisterNetworkListeners(Context context) {
		if(connectivityListener != null) {
			ConnectivityMonitor.getInstance(context).removeListener(connectivityListener);
			connectivityListener = null;
		}

		if(mobileListener != null) {
			RoamingMonitor.getInstance(context).removeListener(mobileListener);
			mobileListener = null;
		}

		if(simListener != null) {
			SimCardTracker.getInstance(context).removeOperatorListener(simListener);
			simListener = null;
		}

	}

	/**
	 * Both sources lead to notifyAppChanged, which sends onRefresh; the source is the package
	 * registry in enabled mode and ApplicationManager otherwise.
	 */
	private static void registerAppListener() {
		assert appListener == null;

		if(appListener != null) {
			unregisterAppListener();
		}

		appListener = new ListenerHub.Listener() {
			@Override
			public void onEvent() {
				notifyAppChanged();
			}
		};
		if(isEnabled()) {
			PackageRegistry.getInstance().addConnectionListener(appListener);
		} else {
			ApplicationManager.getInstance().addNetworkListener(appListener);
		}

	}

	/**
	 * Picks the source to remove from by isEnabled(), so it must see the same value as
	 * registerAppListener did.
	 */
	public static void unregisterAppListener() {
		assert appListener != null;

		if(appListener != null) {
			if(isEnabled()) {
				PackageRegistry.getInstance().removeConnectionListener(appListener);
			} else {
				ApplicationManager.getInstance().removeNetworkListener(appListener);
			}

			appListener = null;
		}

	}

	/**
	 * In enabled mode the listener is still created and stored but attached to nothing, so it
	 * never fires; unregister still clears it.
	 */
	private static void registerServiceListener() {
		assert exemptUidListener == null;

		if(exemptUidListener != null) {
			unregisterServiceListener();
		}

		exemptUidListener = new ExemptUidSet.Listener() {
			@Override
			public void onChanged() {
				notifyServiceChanged();
			}
		};
		if(!isEnabled()) {
			ApplicationManager.getInstance().addExemptListener(exemptUidListener);
		}

	}

	public static void unregisterServiceListener() {
		assert exemptUidListener != null;

		if(exemptUidListener != null) {
			if(!isEnabled()) {
				ApplicationManager.getInstance().removeExemptListener(exemptUidListener);
			}

			exemptUidListener = null;
		}

	}

	/**
	 * Only the Wi-Fi protect meter is watched, and only in the VPN-side mode; the meter passed to
	 * the listener is ignored and current() gets onUpdate.
	 */
	private static void registerMeterListener() {
		assert meterListener0 == null;

		if(meterListener0 != null) {
			unregisterMeterListener();
		}

		meterListener0 = new ProtectMeter.Listener() {
			@Override
			public void onMeterChanged(ProtectMeter meter) {
				notifyMeterChanged();
			}
		};
		if(!isEnabled()) {
			MeterManager.getInstance().getWifiProtectMeter().addListener(meterListener0);
		}

	}

	public static void unregisterMeterListener() {
		assert meterListener0 != null;

		if(meterListener0 != null) {
			if(!isEnabled()) {
				MeterManager.getInstance().getWifiProtectMeter().removeListener(meterListener0);
			}

			meterListener0 = null;
		}

	}

	/**
	 * Enabled mode reacts only to VpnSettings direct-mode changes. The VPN-side mode watches
	 * Settings2 for the two direct-mode booleans, six media-quality ints and three string keys,
	 * and sends some results to the captured callback.
	 */
	private static void registerQualityListener(final Context context, final VpnController.Callback listener) {
		if(isEnabled()) {
			assert directModeListener == null;
			if(directModeListener != null) {
				unregisterQualityListener(context);
			}

			directModeListener = new VpnSettings.DirectModeListener() {
				@Override
				public void onDirectModeChanged(VpnSettings.DirectMode mode, boolean enabled) {
					if(mode == VpnSettings.DirectMode.DIRECT_MODE_ON_WIFI || mode == VpnSettings.DirectMode.DIRECT_MODE_ON_MOBILE) {
						VpnController.notifyDirectMode();
					}

				}
			};
			VpnSettings.getInstance(context).addListener(directModeListener);
		} else {
			assert qualityListener == null;
			if(qualityListener != null) {
				unregisterQualityListener(context);
			}

			qualityListener = new Settings2.NoOpListener() {
				@Override
				public void onBooleanChanged(Settings2.BooleanSetting setting, boolean value) {
					if(setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE || setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
						VpnController.notifyDirectMode();
					}

				}

				@Override
				public void onIntChanged(Settings2.IntSetting setting, int value) {
					// Each quality setting maps to one forwarder, with true for mobile and false
					// for Wi-Fi; for example VIDEO_QUALITY_ON_WIFI set to 2 calls
					// setVideoBlocked(2, false). Any other int setting is ignored.
					switch(setting) {
					case IMAGE_QUALITY_ON_MOBILE:
						VpnController.setImageBlocked(value, true);
						break;
					case VIDEO_QUALITY_ON_MOBILE:
						VpnController.setVideoBlocked(value, true);
						break;
					case AUDIO_QUALITY_ON_MOBILE:
						VpnController.setAudioBlocked(value, true);
						break;
					case IMAGE_QUALITY_ON_WIFI:
						VpnController.setImageBlocked(value, false);
						break;
					case VIDEO_QUALITY_ON_WIFI:
						VpnController.setVideoBlocked(value, false);
						break;
					case AUDIO_QUALITY_ON_WIFI:
						VpnController.setAudioBlocked(value, false);
						break;
					default:
						break;
					}

				}

				@Override
				public void onStringChanged(String key) {
					// A match on either checksum key that makes refreshChecksums return true sends
					// the new ids and returns early, skipping the header check. If it returns
					// false, the key still goes on to the debug-header test.
					Settings2 settings = AppSettings.getSettings();
					if(settings.trafficRoutingChecksum.matches(key) || settings.activePassesChecksum.matches(key)) {
						// passTracker is set whenever this runs: registerPassListener creates it
						// before this listener is added, and stop removes this listener before
						// clearing it.
						if(VpnController.passTracker.refreshChecksums()) {
							// Uses the callback captured when start ran, not current().
							listener.onIds(VpnController.passTracker.getChecksums());
							return;
						}
					}

					if(settings.debugExtraHeaders.matches(key)) {
						// Sends the packed extras of a new HelloProperties, the same payload
						// notifyPreinstall sends.
						TurboClient.HelloProperties helo = new TurboClient.HelloProperties();
						listener.onBytes(helo.getPackedExtras());
					}

				}
			};
			Settings2.getInstance(context).addListener(qualityListener);
		}

	}

	/**
	 * Like the register method, branches on isEnabled() to pick which of the two fields and stores
	 * to clear.
	 */
	public static void unregisterQualityListener(Context context) {
		if(isEnabled()) {
			assert directModeListener != null;
			if(directModeListener != null) {
				VpnSettings.getInstance(context).removeListener(directModeListener);
				directModeListener = null;
			}
		} else {
			assert qualityListener != null;
			if(qualityListener != null) {
				Settings2.getInstance(context).removeListener(qualityListener);
				qualityListener = null;
			}
		}

	}

	/**
	 * As with the service listener, enabled mode creates and stores the listener without attaching
	 * it.
	 */
	private static void registerArListener(Context context) {
		assert arListener == null;

		if(arListener != null) {
			unregisterArListener(context);
		}

		arListener = new VpnAppFilter.FilterListener() {
			@Override
			public void onChanged() {
				notifyArChanged();
			}
		};
		if(!isEnabled()) {
			VpnAppFilter.getInstance(context).addListener(arListener);
		}

	}

	public static void unregisterArListener(Context context) {
		assert arListener != null;

		if(arListener != null) {
			if(!isEnabled()) {
				VpnAppFilter.getInstance(context).removeListener(arListener);
			}

			arListener = null;
		}

	}

	/**
	 * Sends whether the filter wants the VPN together with its allowed uids in one onUids call;
	 * nothing is sent in enabled mode or before the helper has a listener.
	 */
	private static void notifyArChanged() {
		if(!isEnabled() && VpnServiceHelper.getListener() != null) {
			VpnAppFilter appFilter = VpnAppFilter.peekInstance();
			boolean arEnabled = appFilter.shouldUseVpn();
			VpnServiceHelper.getListener().onUids(arEnabled, appFilter.getAllowedUids());
		}

	}

	/**
	 * Always false in enabled mode, which has no app filter.
	 */
	public static boolean isArEnabled(Context context) {
		return isEnabled()?false:VpnAppFilter.getInstance(context).shouldUseVpn();
	}

	/**
	 * Attached to PreinstallHandler only in the VPN-side mode; in enabled mode the stored listener
	 * never fires.
	 */
	private static void registerPreinstallListener(Context context) {
		assert preinstallListener == null;

		if(preinstallListener != null) {
			unregisterPreinstallListener(context);
		}

		preinstallListener = new PreinstallHandler.PreinstallListener() {
			@Override
			public void onPreinstallChanged() {
				notifyPreinstall();
			}
		};

		if(!isEnabled()) {
			PreinstallHandler.getInstance(context).addListener(preinstallListener);
		}
	}

	public static void unregisterPreinstallListener(Context context) {
		assert preinstallListener != null;

		if(preinstallListener != null) {
			if(!isEnabled()) {
				PreinstallHandler.getInstance(context).removeListener(preinstallListener);
			}

			preinstallListener = null;
		}
	}

	/**
	 * A preinstall change is answered with the same packed-extras payload as a debug-header
	 * change, but through the helper's listener rather than a captured one.
	 */
	private static void notifyPreinstall() {
		if(!isEnabled() && VpnServiceHelper.getListener() != null) {
			TurboClient.HelloProperties helo = new TurboClient.HelloProperties();
			VpnServiceHelper.getListener().onBytes(helo.getPackedExtras());
		}
	}
	/**
	 * A new ChannelChecksums is made in both modes, but only the VPN-side mode hooks the
	 * traffic-routing pass. onComplete forwards the version to onName only when setVersion returns
	 * true, and the seeding below gives the tracker its starting checksums and version.
	 */
	private static void registerPassListener(final Context context, final VpnController.Callback listener) {
		assert passTracker == null;

		if(passTracker != null) {
			unregisterPassListener(context);
		}

		passTracker = new ChannelChecksums();
		if(isEnabled()) {
			assert false;
		} else {
			final PassManager passManager = PassManager.getInstance(context);
			passListener = new StateLoader.LoadCallback() {
				@Override
				public void onComplete() {
					if(VpnController.passTracker.setVersion(passManager.getTrafficRoutingPass().serialize())) {
						listener.onName(VpnController.passTracker.getVersion());
					}

				}
			};
			passManager.getTrafficRoutingPass().addListener(passListener);
			passTracker.refreshChecksums();
			passTracker.setVersion(passManager.getTrafficRoutingPass().serialize());
		}

	}

	/**
	 * passTracker is cleared first; from then on tracker() fails its assertion or returns null.
	 */
	private static void unregisterPassListener(Context context) {
		assert passTracker != null;

		if(passTracker != null) {
			passTracker = null;
			if(isEnabled()) {
				assert false;
			} else {
				PassManager.getInstance(context).getTrafficRoutingPass().removeListener(passListener);
				passListener = null;
			}
		}

	}

	/**
	 * Signals an app change as onRefresh with no data; the signal is dropped when no callback is
	 * reachable.
	 */
	private static void notifyAppChanged() {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onRefresh();
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onRefresh();
			}
		}

	}

	/**
	 * Sends onStop when the exempt-uid set changes, and once at start.
	 */
	private static void notifyServiceChanged() {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onStop();
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onStop();
			}
		}

	}

	/**
	 * Both sources lead to notifyStatsChanged, which sends onFlush; the source is the package
	 * registry's state listeners in enabled mode and ApplicationManager's flag listeners
	 * otherwise.
	 */
	private static void registerStatsListener() {
		assert statsListener == null;

		if(statsListener != null) {
			unregisterStatsListener();
		}

		statsListener = new ListenerHolders.SimpleListener() {
			@Override
			public void onEvent() {
				notifyStatsChanged();
			}
		};
		if(isEnabled()) {
			PackageRegistry.getInstance().addStateListener(statsListener);
		} else {
			ApplicationManager.getInstance().addFlagListener(statsListener);
		}

	}

	private static void unregisterStatsListener() {
		assert statsListener != null;

		if(statsListener != null) {
			if(isEnabled()) {
				PackageRegistry.getInstance().removeStateListener(statsListener);
			} else {
				ApplicationManager.getInstance().removeFlagListener(statsListener);
			}

			statsListener = null;
		}

	}

	/**
	 * Sends onFlush when stats-related flags change, and once at start.
	 */
	private static void notifyStatsChanged() {
		if(isEnabled()) {
			if(engine != null && engine.getCallback() != null) {
				engine.getCallback().onFlush();
			}
		} else {
			if(VpnServiceHelper.getListener() != null) {
				VpnServiceHelper.getListener().onFlush();
			}
		}

	}

	/**
	 * Stored in Settings2 only when an instance already exists; in enabled mode this is only an
	 * assertion.
	 */
	public static void setTurboAvailable(boolean enabled) {
		if(isEnabled()) {
			assert false;
		} else {
			Settings2 setting = Settings2.getExistingInstance();
			if(setting != null) {
				setting.setBooleanSetting(Settings2.BooleanSetting.TURBO_SERVICE_AVAILABLE, enabled);
			}
		}

	}

	/**
	 * In enabled mode the list goes to the service client and is dropped when there is none;
	 * otherwise it goes to ActiveUidTracker.
	 */
	public static void setUids(int[] uids) {
		if(isEnabled()) {
			if(engine != null) {
				engine.sendUidList(uids);
			}
		} else {
			ActiveUidTracker.getInstance().setActiveUids(uids);
		}

	}

	/**
	 * Reaches the Ipv6Manager through peekInstance; in this mode start has already called
	 * Ipv6Manager.getInstance.
	 */
	public static void setCompressionEnabled(boolean enabled) {
		if(!isEnabled()) {
			Ipv6Manager.peekInstance().setThrottleEnabled(enabled);
		} else {
			assert false;
		}

	}

	/**
	 * Returns null in enabled mode; otherwise returns the connection manager's node.
	 */
	public static String turboId() {
		return !isEnabled()?ServerRequests.getConnectionManager().getNode():null;
	}

	public static void setTurboId(String turboId) {
		if(!isEnabled()) {
			ServerRequests.getConnectionManager().setNode(turboId);
		} else {
			assert false;
		}

	}

	/**
	 * Channel numbers that DCChannelId.find does not match are dropped without a push.
	 */
	public static void sendTurboChannel(int channel, int data, byte[] blob) {
		if(isEnabled()) {
			assert false;
		} else {
			TurboClient.DCChannelId channelType = TurboClient.DCChannelId.find(channel);
			if(channelType != null) {
				TurboClient.notifyPush2(channelType, data, blob);
			}
		}

	}

	/**
	 * Valid only between start and stop; outside that window the assertion fails or null is
	 * returned.
	 */
	public static ChannelChecksums tracker() {
		assert passTracker != null;

		return passTracker;
	}

	/**
	 * Returns 0 in enabled mode; otherwise returns the TurboClient connection type.
	 */
	public static int turboVersion() {
		return isEnabled()?0:TurboClient.getConnectionType();
	}

	public static String turboValue(String src) {
		return !isEnabled()?ServerRequests.getConnectionManager().getHost(src):null;
	}

	/**
	 * Always false in enabled mode; otherwise reports whether the Wi-Fi protect meter's state is
	 * active.
	 */
	public static boolean isBoostActive() {
		return !isEnabled()?MeterManager.getInstance().getWifiProtectMeter().getState().isActive():false;
	}

	/**
	 * Goes through current() instead of branching on isEnabled(), which reaches the same callback
	 * as the explicit branches in the other notify methods.
	 */
	private static void notifyMeterChanged() {
		VpnController.Callback listener = current();
		if(listener != null) {
			listener.onUpdate();
		}

	}

	/**
	 * Returns false in enabled mode. Otherwise it passes 1 as the third argument, the same value
	 * setTurboFlag passes when unregistering.
	 */
	public static boolean checkTurboPair(String token, String sig) {
		return !isEnabled()?ServerRequests.getConnectionManager().registerConnection(token, sig, 1):false;
	}

	public static void setTurboFlag(String id) {
		if(!isEnabled()) {
			ServerRequests.getConnectionManager().unregisterConnection(id, 1);
		}

	}

	/**
	 * Has no effect in enabled mode; otherwise asks the connection manager to remove its idle
	 * hosts.
	 */
	public static void resetTurbo() {
		if(!isEnabled()) {
			ServerRequests.getConnectionManager().removeIdleHosts();
		}

	}

	/**
	 * Only the VPN-side mode hands the callback and ads flag to ProxyHub; in enabled mode the call
	 * does nothing.
	 */
	public static void setCallback(Callback listener, boolean ads) {
		if(!isEnabled()) {
			ProxyHub.getInstance().setListener(listener, ads);
		}

	}

	/**
	 * The work is posted to the main looper, so AdBlockManager is updated on the main thread
	 * whatever thread calls this. The long uid is narrowed with an int cast before use.
	 */
	public static void postUidAction(final long uid, final int host) {
		if(!isEnabled()) {
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					// Host 2 records a blocked request and any other value records a blocked
					// entry, both passing 1.
					if(host == 2) {
						AdBlockManager.getInstance().recordBlockedRequest((int)uid, 1);
					} else {
						AdBlockManager.getInstance().recordBlocked((int)uid, 1);
					}

				}
			});
		}

	}

	/**
	 * event indexes ErrorType.values() inside the posted runnable, so an out-of-range event throws
	 * later on the main thread, not in the caller.
	 */
	public static void reportStat(final int event, final int port, final String action, final String ip, final String hash) {
		if(!isEnabled()) {
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					DrarinoStatsReporter.getInstance().recordEvent(new TurboServerErrorEvent(TurboServerErrorEvent.ErrorType.values()[event], port, action, ip, hash));
				}
			});
		}

	}

	/**
	 * Implemented by whoever calls start. The controller reaches it through engine.getCallback()
	 * in enabled mode and through VpnServiceHelper otherwise, and the pass and settings listeners
	 * also hold the instance passed to start.
	 */
	public interface Callback {
		void onFlush();

		void onName(String name);

		boolean isSocketAllowed(Socket socket);

		void onIds(int[] ids);

		void onChanged();

		void onEnabled(boolean enabled);

		void onSetImage(int value, boolean mobile);

		void onLevel(int level);

		void onCollection(Collection items);

		void onSetIds(int[] ids);

		void onUids(boolean enabled, int[] uids);

		void onSetName(String name);

		void onSetTag(String tag);

		boolean isAllowed(int uid, int protocol);

		void onUpdate();

		void onBlocked(int value, boolean mobile);

		void onSetLevels(int[] levels);

		void onBytes(byte[] data);

		void onStop();

		void onRefresh();

		void onReset();

		void onSetEnabled(boolean enabled);

		void onSetting(int value, boolean mobile);

		void onSetCollection(Collection items);

		int compareApps(String first, String second);

		void onRelease();
	}
}
