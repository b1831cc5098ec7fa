/*
 * Singleton that reconciles the user's VPN choice, which is persisted as an enum ordinal in
 * private preferences, with the VPN service lifecycle STOPPED, STARTING, STARTED, STOPPING. Start
 * requests pass through startInternal, which enters STARTING and either asks for consent through a
 * PermissionCallback or creates a mobile-data toggler. The service side reports back through
 * VpnActions, which posts onStarted and onStopped to the main looper. targetState records a
 * reversal requested mid-transition, such as a stop during STARTING, and onStarted and onStopped
 * carry it out once the transition ends. Changes reach state listeners on their own loopers,
 * StateChangeListeners through VpnStateTracker, and start callbacks through a CallbackList.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.core.UserSettings;
import com.opera.max.counters.service.VpnServiceHelper;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.Settings2.BooleanSetting;
import com.opera.max.ui.v2.VpnNotSupportedActivity;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.RepeatableTask;
import com.opera.max.web.VpnUtils.MobileDataToggler;
import com.opera.max.web.VpnUtils.PermissionCallback;
import com.opera.max.web.VpnUtils.PermissionException;
import com.opera.max.web.VpnUtils.VpnPermissionActivity;
import com.opera.max.web.VpnUtils.VpnStateTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VpnStateManager implements StateTracker.Releasable {
	public static class StartVPNServiceActivity extends VpnPermissionActivity {
		/**
		 * The flags launch the activity as a fresh task kept out of recents. The extra marks
		 * requests made during VPN startup, and only those make onAuthorizationDone start or abort
		 * the VPN.
		 */
		public static Intent createIntent(Context context, boolean partOfStartup, TimelineDataMode timelineDataMode) {
			Intent intent = new Intent(context.getApplicationContext(), StartVPNServiceActivity.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// Mark the request as part of the VPN startup
			if (partOfStartup) {
				intent.putExtra("part.of.vpn.startup", true);
			}
			if (timelineDataMode != null) {
				timelineDataMode.putInIntent(intent);
			}

			return intent;
		}

		private boolean partOfStartup;

		public StartVPNServiceActivity() {
			super(true);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// A missing intent or extra counts as not part of startup.
			partOfStartup = getIntent() != null && getIntent().getBooleanExtra("part.of.vpn.startup", false);

			TimelineDataMode timelineDataMode = TimelineDataMode.fromIntent(getIntent(), null);
			try {
				requestPermission(timelineDataMode);
			} catch (PermissionException ex) {
				hasPendingAuthorization();
			}
		}

		@Override
		protected void onStop() {
			super.onStop();

			hasPendingAuthorization();
		}

		@Override
		public void onAuthorizationDone(boolean authorized) {
			// Outside startup the result is ignored here, and the VPN state is not touched.
			if (partOfStartup) {
				VpnActions actions = VpnStateManager.getInstance(this).getActions();
				if (authorized) {
					actions.startVpn();
				} else {
					actions.abortVpn();
				}
			}
		}

	}

	/**
	 * TARGET_UNDEFINED means no reversal is pending once the current transition completes.
	 */
	private static enum TargetState {
		TARGET_UNDEFINED,
		TARGET_STARTED,
		TARGET_STOPPED;

		public boolean isTargetStarted() {
			return this == TARGET_STARTED;
		}

		public boolean isTargetStopped() {
			return this == TARGET_STOPPED;
		}

	}

	public static enum UserVpnState {
		ENABLED,
		DISABLED;

		public boolean isEnabled() {
			return this == ENABLED;
		}
	}

	public static enum VpnState {
		STOPPED,
		STARTING,
		STARTED,
		STOPPING;

		public boolean isStarted() {
			return this == STARTED;
		}

		public boolean isStarting() {
			return this == STARTING;
		}

		public boolean isStartingOrStarted() {
			return this == STARTED || this == STARTING;
		}

		public boolean isStopped() {
			return this == STOPPED;
		}

		public boolean isStopping() {
			return this == STOPPING;
		}

	}

	private static final UserVpnState DEFAULT_STATE = UserVpnState.DISABLED;

	private static VpnStateManager sInstance;

	/**
	 * Static and volatile so it can be read without the instance. stop() clears it, and allowAll
	 * sets it; while it is false, startInternal does nothing.
	 */
	private static volatile boolean allowed = true;

	private final Context context;
	private final SharedPreferences prefs;
	private final SharedPreferences.Editor prefsEditor;

	private final CallbackList listeners = new CallbackList();
	private boolean connected;

	private TrafficMonitor notificationManager;

	private UserVpnState userState;
	private VpnState state;
	private final VpnStateTracker stateNotifier;
	private volatile boolean vpnSupported = true;
	/**
	 * Set from !connected in most transitions, and cleared when the user starts the VPN and by
	 * stop().
	 */
	private boolean turnedOffByUser;

	/**
	 * Togglers created by prepareStart and prepareStop are held here until onStarted or onStopped
	 * (or stop()) runs them and then drops them.
	 */
	private MobileDataToggler startRequest;
	private MobileDataToggler stopRequest;

	private TargetState targetState = TargetState.TARGET_UNDEFINED;

	private final VpnActions actions = new VpnActions();
	private final List stateListeners = new ArrayList();
	private final CallbackList callbacks = new CallbackList();

	/**
	 * sInstance is assigned before applyInitialState runs, so any getInstance or peekInstance
	 * reached from it returns this instance instead of building a second one.
	 */
	public static synchronized VpnStateManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VpnStateManager(context);
			sInstance.applyInitialState();
		}
		return sInstance;
	}

	public static VpnStateManager getInstance() {
		return getInstance(com.opera.max.BoostApplication.getAppContext());
	}

	public static synchronized VpnStateManager peekInstance() {
		return sInstance;
	}

	private VpnStateManager(Context context) {
		this.context = context.getApplicationContext();

		prefs = this.context.getSharedPreferences("com.opera.boost.vpn_state_manager", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		try {
			// The preference stores the ordinal, so 0 means ENABLED and 1 means DISABLED.
			// Reordering the enum would change the meaning of saved values. A non-int stored value
			// throws ClassCastException and falls back to DISABLED.
			userState = UserVpnState.values()[prefs.getInt("vpn_state", DEFAULT_STATE.ordinal())];
		} catch (ClassCastException ex) {
			userState = DEFAULT_STATE;
		}

		// At construction only STOPPED or STARTED is possible, taken from whether the service is
		// already running.
		state = VpnServiceHelper.isServiceRunning(context) ? VpnState.STARTED : VpnState.STOPPED;
		connected = checkNetwork(ConnectivityMonitor.getInstance(this.context).getNetworkInfo());

		stateNotifier = new VpnStateTracker(context, state);

		// Re-evaluate the network state when the ad blocking setting changes
		UserSettings.getInstance().addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Only this settings key triggers a re-check; other UserSettings changes are
				// ignored.
				if ("ad_blk_enabled".equals(data)) {
					onNetworkChanged(ConnectivityMonitor.getInstance(context).getNetworkInfo());
				}
			}
		});
	}

	private void applyInitialState() {
		// Instantiate notification manager
		notificationManager = new TrafficMonitor(context);

		// Check initial state for errors
		if (isStarted() && (!userState.isEnabled() || !connected)) {
			// A service found running while the user has it disabled, or with no usable network,
			// is stopped right away without changing the saved choice.
			turnedOffByUser = !connected;
			stopInternal(false);
		} else if (isStopped()) {
			turnedOffByUser = !connected;
		}

		updateTrafficMonitor();
	}

	private boolean updateConnected(NetworkInfo networkInfo) {
		boolean oldConnected = connected;
		connected = checkNetwork(networkInfo);
		return oldConnected != connected;
	}

	private boolean checkNetwork(NetworkInfo networkInfo) {
		if (AdBlockManager.getInstance().isEnabled()) {
		}
		// Every network is currently treated as usable
		return true;
	}

	/**
	 * The traffic monitor runs only while the VPN is fully stopped; STARTING and STOPPING leave it
	 * as it is.
	 */
	private void updateTrafficMonitor() {
		if (isStarted()) {
			notificationManager.stop();
		} else if (isStopped()) {
			notificationManager.start();
		}
	}

	/**
	 * Each handler posts onStateChanged to the Looper it was registered with, so delivery is
	 * asynchronous.
	 */
	private void notifyStateListeners() {
		synchronized (stateListeners) {
			Iterator iter = stateListeners.iterator();
			while (iter.hasNext()) {
				((StateListenerHandler)iter.next()).post2();
			}
		}
	}

	private void onStarted() {
		assert state.isStopped() || state.isStarting();
		// A start report that arrives after stop() (state STOPPED) sets the static allowed flag
		// again and notifies start callbacks.
		if (state.isStopped()) {
			allowAll();
		}
		setState(VpnState.STARTED);

		if (startRequest != null) {
			startRequest.start();
			startRequest = null;
		}

		if (userState.isEnabled() && connected) {
			turnedOffByUser = false;
			assert !targetState.isTargetStopped();
		} else if (!connected) {
			turnedOffByUser = true;
			assert targetState.isTargetStopped();
		}

		// A stop requested while STARTING is carried out now that the service is up.
		if (targetState.isTargetStopped()) {
			stopInternal(false);
		} else {
			targetState = TargetState.TARGET_UNDEFINED;
		}
	}

	private void onStopped() {
		assert state.isStarted() || state.isStopping();
		setState(VpnState.STOPPED);

		if (stopRequest != null) {
			stopRequest.start();
			stopRequest = null;
		}

		if (!userState.isEnabled() && connected) {
			turnedOffByUser = false;
			assert !targetState.isTargetStarted();
		} else if (!connected) {
			turnedOffByUser = true;
		}

		// A start requested while STOPPING is carried out now as a non-user start.
		if (targetState.isTargetStarted()) {
			startDefault(false);
		} else {
			targetState = TargetState.TARGET_UNDEFINED;
		}
	}

	/**
	 * A hard stop: it blocks later starts, jumps straight to STOPPED without STOPPING, runs any
	 * pending togglers, clears the target and saves DISABLED.
	 */
	public void stop() {
		allowed = false;
		setState(VpnState.STOPPED);

		if (startRequest != null) {
			startRequest.start();
			startRequest = null;
		}

		if (stopRequest != null) {
			stopRequest.start();
			stopRequest = null;
		}

		turnedOffByUser = false;
		targetState = TargetState.TARGET_UNDEFINED;

		setUserState(UserVpnState.DISABLED);
	}

	private void onNetworkChanged(NetworkInfo networkInfo) {
		// Nothing happens unless the connected flag actually changed.
		boolean networkChanged = updateConnected(networkInfo);
		if (networkChanged) {
			if (userState.isEnabled()) {
				if (connected) {
					// Network is allowed: start the vpn.
					startDefault(false);
				} else {
					// Network is not allowed: stop the vpn.
					if (isStarted()) {
						turnedOffByUser = true;
					}
					stopInternal(false);
				}
			} else if (isStopped()) {
				// User has not enabled vpn and it is stopped: track whether the network is unavailable.
				turnedOffByUser = !connected;
			}
		}
	}

	private void startService() {
		prepareStart();
	}

	/**
	 * Returns to STOPPED and saves DISABLED so a refused or failed consent leaves the user's
	 * choice off.
	 */
	private void abortStart() {
		assert state.isStarting();
		targetState = TargetState.TARGET_UNDEFINED;
		setState(VpnState.STOPPED);
		setUserState(UserVpnState.DISABLED);
		turnedOffByUser = !connected;
	}

	private void prepareStart() {
		startRequest = MobileDataToggler.create(context, true);
	}

	private void prepareStop() {
		stopRequest = MobileDataToggler.create(context, false);
	}

	/**
	 * apply() writes the preference asynchronously. Listeners are notified only when the value
	 * changes.
	 */
	private void setUserState(UserVpnState state) {
		if (userState != state) {
			userState = state;
			prefsEditor.putInt("vpn_state", userState.ordinal());
			prefsEditor.apply();
			notifyStateListeners();
		}
	}

	/**
	 * Order matters: the tracker, traffic monitor and listeners see the new state first. STARTING
	 * registers this object as a Releasable, so release() stops the VPN; STOPPED unregisters it
	 * and turns off IPv6 throttling.
	 */
	private void setState(VpnState state) {
		assert VpnStateManager.this.state != state;
		if (VpnStateManager.this.state != state) {
			VpnStateManager.this.state = state;
			stateNotifier.updateState(state);
			updateTrafficMonitor();
			notifyStateListeners();

			if (state.isStarting() || state.isStopped()) {
				Settings2.getInstance(context).setBooleanSetting(BooleanSetting.TURBO_SERVICE_AVAILABLE, true);
			}
			if (state.isStarting()) {
				StateTracker.getInstance().addReleasable(this);
			}
			if (state.isStopped()) {
				Ipv6Manager.getInstance(context).setThrottleEnabled(false);
				StateTracker.getInstance().removeReleasable(this);
			}

		}
	}

	public VpnActions getActions() {
		return actions;
	}

	public void addStateListener(StateListener listener, Looper looper) {
		synchronized (stateListeners) {
			stateListeners.add(new StateListenerHandler(listener, looper));
		}
	}

	public void addStateListener(StateListener listener) {
		addStateListener(listener, Looper.myLooper());
	}

	/**
	 * Matches by identity and removes only the first handler for that listener, cancelling any
	 * delivery it had queued.
	 */
	public boolean removeStateListener(StateListener listener) {
		synchronized (stateListeners) {
			for (int i = 0; i < stateListeners.size(); i++) {
				StateListenerHandler handler = (StateListenerHandler)stateListeners.get(i);
				if (handler.listener == listener) {
					handler.cancel2();
					stateListeners.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	public void addListener(StateChangeListener listener) {
		stateNotifier.addListener(listener);
	}

	public void removeListener(StateChangeListener listener) {
		stateNotifier.removeListener(listener);
	}

	public void addStartCallback(StartCallback callback) {
		callbacks.add(new StartCallbackTask(callback));
	}

	public void removeStartCallback(StartCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * A null callback uses defaultStartCallback, which asks for consent by launching
	 * StartVPNServiceActivity as part of startup.
	 */
	public void start(PermissionCallback permission) {
		if (permission != null) {
			startInternal(true, permission);
		} else {
			startDefault(true);
		}
	}

	private void startDefault(boolean userAction) {
		startInternal(userAction, defaultStartCallback);
	}

	private final PermissionCallback defaultStartCallback = new PermissionCallback() {
		@Override
		public void requestPermission(TimelineDataMode timelineDataMode) {
			context.startActivity(StartVPNServiceActivity.createIntent(context, true, timelineDataMode));
		}

		@Override
		public boolean needsVpnPermission() {
			return VpnUtils.needsVpnConsent(context);
		}
	};

	/**
	 * From STARTING or STOPPING this only records TARGET_STARTED; only from STOPPED does a start
	 * begin. For example, during STOPPING the target becomes STARTED, and onStopped then calls
	 * startDefault(false). A user action saves ENABLED in every case where allowed is set.
	 */
	private void startInternal(boolean userAction, PermissionCallback permission) {
		assert allowed;
		if (!allowed) {
			return;
		}

		if (connected && !isStarted()) {
			targetState = TargetState.TARGET_STARTED;
		}

		if (connected && this.isStopped()) {
			if (userAction) {
				assert !turnedOffByUser;
				turnedOffByUser = false;
			}

			setState(VpnState.STARTING);

			// If consent is needed, the request is made and startup continues through
			// onAuthorizationDone. A PermissionException rolls back through abortStart. Otherwise
			// the start toggler is created at once.
			if (permission.needsVpnPermission()) {
				try {
					permission.requestPermission(null);
				} catch (PermissionException ex) {
					abortStart();
				}
			} else {
				startService();
			}
		}

		if (userAction) {
			setUserState(UserVpnState.ENABLED);
		}
	}

	@Override
	public void release() {
		requestStop();
	}

	public void requestStop() {
		stopInternal(true);
	}

	/**
	 * The mirror of startInternal: any non-stopped state records TARGET_STOPPED, but only STARTED
	 * moves to STOPPING. A stop during STARTING is applied later by onStarted.
	 */
	private void stopInternal(boolean userAction) {
		if (!isStopped()) {
			targetState = TargetState.TARGET_STOPPED;
		}

		if (isStarted()) {
			setState(VpnState.STOPPING);
			prepareStop();
		}

		if (userAction) {
			setUserState(UserVpnState.DISABLED);
		}
	}

	public VpnState getState() {
		return state;
	}

	public boolean isStarted() {
		return state.isStarted();
	}

	public boolean isStartingOrStarted() {
		return state.isStartingOrStarted();
	}

	public boolean isStopped() {
		return state.isStopped();
	}

	public boolean isPrepared() {
		return stateNotifier.isActiveOnMobile();
	}

	public boolean isPending() {
		return stateNotifier.isActiveOnWifi();
	}

	public boolean isVpnSupported() {
		return vpnSupported;
	}

	/**
	 * Whether this device lets the VPN run at all; false once a start failed for good.
	 */
	public boolean isNetworkAllowed() {
		return isVpnSupported();
	}

	public static boolean isAllowed() {
		return allowed;
	}

	/**
	 * Only the switch from false to true notifies start callbacks, and only if the manager already
	 * exists.
	 */
	public static void allowAll() {

		if (!allowed) {
			allowed = true;

			// peekInstance avoids creating the manager just to notify it.
			VpnStateManager mgr = peekInstance();
			if (mgr != null) {
				mgr.getActions().notifyCallbacks();
			}
		}
	}

	public boolean needsVpnConsent() {
		return VpnUtils.needsVpnConsent(context);
	}

	private static class StartCallbackTask extends CallbackWrapper {

		public StartCallbackTask(StartCallback target) {
			super(target);
		}

		@Override
		protected void invoke() {
			((StartCallback)getTarget()).onCallback();
		}

	}

	private static class StateListenerHandler extends RepeatableTask {
		private final StateListener listener;

		public StateListenerHandler(StateListener listener, Looper looper) {
			super(looper);
			this.listener = listener;
		}

		@Override
		protected void execute2() {
			listener.onStateChanged();
		}

	}

	public static interface StartCallback {
		void onCallback();
	}

	public static interface StateListener {
		void onStateChanged();
	}

	public static interface StateChangeListener {
		void onStateChanged(boolean prepared, boolean pending);
	}

	/**
	 * Entry points for the service and the permission flow. Runnables posted through handler run
	 * on the main thread, while direct calls such as networkChanged and startVpn run on the
	 * caller's thread.
	 */
	public class VpnActions {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Runnable onStarted = new Runnable() {
			@Override
			public void run() {
				onStarted();
			}
		};
		private final Runnable onStopped = new Runnable() {
			@Override
			public void run() {
				onStopped();
			}
		};
		private final Runnable onStop = new Runnable() {
			@Override
			public void run() {
				stop();
			}
		};

		/**
		 * vpnSupported is set to false and nothing shown resets it, so isVpnSupported and
		 * isNetworkAllowed stay false afterwards.
		 */
		private class RestartTask implements Runnable {
			private boolean showRestart;

			public RestartTask(boolean showRestart) {
				this.showRestart = showRestart;
			}

			@Override
			public void run() {
				requestStop();
				vpnSupported = false;
				notifyStateListeners();
				if (showRestart) {
					DialogRestartPhone.launch(context);
				} else {
					VpnNotSupportedActivity.launch(context);
				}
			}
		}

		public void postStarted() {
			handler.post(onStarted);
		}

		/**
		 * true reports a completed stop (STARTED or STOPPING to STOPPED); false runs the hard
		 * stop().
		 */
		public void postStateChange(boolean stopped) {
			handler.post(stopped ? onStopped : onStop);
		}

		public void postRestart(boolean showRestart) {
			handler.post(new RestartTask(showRestart));
		}

		public void networkChanged(NetworkInfo networkInfo) {
			onNetworkChanged(networkInfo);
		}

		public void startVpn() {
			startService();
		}

		public void abortVpn() {
			abortStart();
		}

		public void setDirectModeOnMobile(boolean direct) {
			stateNotifier.setDirectModeMobile(direct);
		}

		public void setDirectModeOnWifi(boolean direct) {
			stateNotifier.setDirectModeWifi(direct);
		}

		public void notifyCallbacks() {
			callbacks.notifyCallbacks();
		}

		public void notifyListeners() {
			listeners.notifyCallbacks();
		}

		/**
		 * Restarts a running VPN: requestStop moves it to STOPPING with TARGET_STOPPED and saves
		 * DISABLED. start(null) then sets TARGET_STARTED and saves ENABLED, so onStopped starts
		 * the service again.
		 */
		private final Runnable onEnsureStarted = new Runnable() {
			@Override
			public void run() {
				if (state.isStarted()) {
					requestStop();
					start(null);
				}
			}
		};

		public void ensureStarted() {
			handler.post(onEnsureStarted);
		}

		/**
		 * The user gave the VPN consent: the VPN is started as a user action, and the start
		 * callbacks check the consent again.
		 */
		public void onAuthorizationGranted() {
			start(null);
			notifyCallbacks();
		}

		/**
		 * The user refused the VPN consent: the VPN is turned off as a user action.
		 */
		public void onAuthorizationDenied() {
			requestStop();
		}

	}
}
