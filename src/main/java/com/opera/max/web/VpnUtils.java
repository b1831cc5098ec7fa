/*
 * Helpers around the Android VPN service: choosing the service class, tracking whether the VPN is
 * active on each network type, getting the user's consent, and switching mobile data on through
 * reflection. useRunnerService is fixed at class load; when it is set, prepareVpn returns null and
 * no consent screen is shown. VpnStateTracker combines the VPN started state with the direct-mode
 * settings, and on a change pushes the flags to the network monitor and to its listeners.
 * PermissionRequester runs one consent request at a time for a PermissionHost such as
 * VpnPermissionActivity, then updates direct-mode settings and reports grant or denial to
 * VpnStateManager. MobileDataToggler starts or stops the VPN and then enables mobile data.
 */
package com.opera.max.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.opera.max.counters.service.VpnServiceHelper;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.VpnAuthorizeEvent;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.OverlayWarningDialog;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.dialogs.XposedWarningDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.Logger;
import com.opera.max.util.RepeatableTask;
import com.opera.max.vpn.NativeVPN;
import com.opera.max.vpn.NativeVPNRunnerService;
import com.opera.max.vpn.NativeVPNService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VpnUtils {
	/**
	 * Computed once in the static initializer; besides choosing the service class, it makes
	 * prepareVpn skip the system consent check.
	 */
	public static final boolean useRunnerService;

	static {
		useRunnerService = NativeVPN.isTunManConnectivityOk();
	}

	public static Class getVpnServiceClass() {
		return useRunnerService ? NativeVPNRunnerService.class : NativeVPNService.class;
	}

	/**
	 * Active on a network type means the VPN is started and direct mode is off for that type. For
	 * example, vpnOn true with directModeWifi true is active on mobile only.
	 */
	public static class VpnStateTracker {
		private final Context appContext;
		private boolean vpnOn;
		private boolean directModeMobile;
		private boolean directModeWifi;
		private final ListenerList listeners = new ListenerList();

		/**
		 * Synchronizes on the list object, apart from the tracker's own lock, and wraps each
		 * listener in a StateNotifier.
		 */
		private class ListenerList {
			private final List listenerList = new ArrayList();

			public synchronized void add(VpnStateManager.StateChangeListener listener) {
				StateNotifier task = new StateNotifier(listener);
				listenerList.add(task);
			}

			/**
			 * Matches by reference and removes only the first match, so a listener added twice
			 * needs two removals.
			 */
			public synchronized boolean remove(VpnStateManager.StateChangeListener listener) {
				for (int i = 0; i < listenerList.size(); i++) {
					StateNotifier task = (StateNotifier)listenerList.get(i);
					if (task.listener == listener) {
						task.cancel2();
						listenerList.remove(i);
						return true;
					}
				}
				return false;
			}

			public synchronized void notifyListeners() {
				Iterator i = listenerList.iterator();
				while (i.hasNext()) {
					StateNotifier task = (StateNotifier)i.next();
					task.post2();
				}
			}
		}

		/**
		 * execute2 reads the flags when it runs, not when notifyListeners was called, so a
		 * listener sees the state current at delivery.
		 */
		private class StateNotifier extends RepeatableTask {
			private final VpnStateManager.StateChangeListener listener;

			public StateNotifier(VpnStateManager.StateChangeListener listener) {
				this.listener = listener;
			}

			@Override
			protected void execute2() {
				listener.onStateChanged(isActiveOnMobile(), isActiveOnWifi());
			}
		}

		/**
		 * Direct-mode values are read from Settings2 once here; later changes arrive only through
		 * the setters.
		 */
		public VpnStateTracker(Context context, VpnStateManager.VpnState vpnState) {
			appContext = context.getApplicationContext();
			vpnOn = vpnState.isStarted();
			directModeMobile = Settings2.getInstance(appContext).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
			directModeWifi = Settings2.getInstance(appContext).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
		}

		public synchronized boolean isActiveOnMobile() {
			return vpnOn && !directModeMobile;
		}

		public synchronized boolean isActiveOnWifi() {
			return vpnOn && !directModeWifi;
		}

		public void addListener(VpnStateManager.StateChangeListener listener) {
			listeners.add(listener);
		}

		public void removeListener(VpnStateManager.StateChangeListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Notifies only when the effective state changes: while vpnOn is false, toggling direct
		 * mode changes nothing and posts nothing.
		 */
		public synchronized void setDirectModeMobile(boolean direct) {
			if (direct != directModeMobile) {
				boolean oldActiveOnMobile = isActiveOnMobile();
				directModeMobile = direct;
				if (oldActiveOnMobile != isActiveOnMobile())
					notifyChanged();
			}
		}

		public synchronized void setDirectModeWifi(boolean direct) {
			if (direct != directModeWifi) {
				boolean oldActiveOnWifi = isActiveOnWifi();
				directModeWifi = direct;
				if (oldActiveOnWifi != isActiveOnWifi())
					notifyChanged();
			}
		}

		/**
		 * Compares both flags before and after, so a start or stop that leaves both types in
		 * direct mode notifies no one.
		 */
		public synchronized void updateState(VpnStateManager.VpnState vpnState) {
			boolean newVpnOn = vpnState.isStarted();
			if (newVpnOn != vpnOn) {
				boolean oldActiveOnMobile = isActiveOnMobile();
				boolean oldActiveOnWifi = isActiveOnWifi();
				vpnOn = newVpnOn;
				if (oldActiveOnMobile != isActiveOnMobile() || oldActiveOnWifi != isActiveOnWifi())
					notifyChanged();
			}
		}

		/**
		 * The network monitor can be null, in which case only the listeners are told.
		 */
		private void notifyChanged() {
			NetworkTypes.NetworkStateTracker networkMonitor = WebUsageManager.getInstance(appContext).getNetworkMonitor();
			if (networkMonitor != null)
				networkMonitor.updateFlags(isActiveOnMobile(), isActiveOnWifi());
			listeners.notifyListeners();
		}
	}

	// Returns true unless VpnService.prepare reports that no consent intent is needed
	public static boolean needsVpnConsent(Context context) {
		boolean result = true;
		try {
			if (VpnUtils.prepareVpn(context) == null)
				result = false;
		} catch (PermissionException e) {
		}
		return result;
	}

	/**
	 * Synchronizing on VpnService.class serializes prepare calls, and any Throwable becomes a
	 * PermissionException. A null return means no consent screen is needed, either because the
	 * runner service is used or because VpnService.prepare found the app already prepared.
	 */
	public static Intent prepareVpn(Context context) throws PermissionException {
		try {
			synchronized (VpnService.class) {
				if (useRunnerService)
					return null;

				return VpnService.prepare(context);
			}
		} catch (Throwable t) {
			throw new PermissionException();
		}
	}

	private static interface PermissionHost {
		boolean startAuthorization(Intent intent, TimelineDataMode callback);

		Context getContext();

		void onAuthorizationDone(boolean result);

		void finishIfNeeded();
	}

	/**
	 * inProgress allows one request at a time; a second request while one is pending returns
	 * without effect (the assert fires only when assertions are enabled).
	 */
	private static class PermissionRequester {
		private final PermissionHost host;
		private boolean inProgress;

		public PermissionRequester(PermissionHost host) {
			this.host = host;
		}

		/**
		 * There are four outcomes. If prepareVpn throws, the request is denied and the exception
		 * rethrown. If an intent is returned, the host launches it. If the host cannot launch it,
		 * the request is denied. If no intent is returned, it is approved at once with the
		 * callback.
		 */
		public void requestAuthorization(TimelineDataMode callback) throws PermissionException {
			if (inProgress) {
				assert(false);
				return;
			}

			inProgress = true;

			Intent intent = null;
			try {
				intent = VpnUtils.prepareVpn(host.getContext());
			} catch (PermissionException e) {
				finishAuthorization(false, null);
				throw e;
			}

			if (intent != null) {
				if (!host.startAuthorization(intent, callback)) {
					finishAuthorization(false, null);
				}
			} else {
				finishAuthorization(true, callback);
			}
		}

		/**
		 * Any code other than RESULT_OK counts as denial. The event is recorded even if no request
		 * was pending, because completeAuthorization then just returns.
		 */
		public void onAuthorizationResult(int resultCode, TimelineDataMode callback) {
			assert(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED);
			finishAuthorization(resultCode == Activity.RESULT_OK, callback);

			// Report the result
			VpnAuthorizeEvent.AuthorizeResult authorizeResult = resultCode == Activity.RESULT_OK ?
					VpnAuthorizeEvent.AuthorizeResult.AUTHORIZE_SUCCEED : VpnAuthorizeEvent.AuthorizeResult.AUTHORIZE_FAILED;
			VpnAuthorizeEvent event = new VpnAuthorizeEvent(VpnAuthorizeEvent.AuthorizeAction.APPLY_AUTH, authorizeResult);
			DrarinoStatsReporter.getInstance().recordEvent(event);
		}

		/**
		 * Denies a pending request and lets the host finish; returns whether anything was pending.
		 */
		public boolean cancelAuthorization() {
			if (inProgress) {
				completeAuthorization(false, true, null);
				return true;
			}

			return false;
		}

		/**
		 * Like cancel, but never calls finishIfNeeded; it is used from onDestroy, when the
		 * activity is already going away.
		 */
		public void abortAuthorization() {
			if (inProgress) {
				completeAuthorization(false, false, null);
			}
		}

		private void finishAuthorization(boolean approved, TimelineDataMode callback) {
			completeAuthorization(approved, true, callback);
		}

		/**
		 * inProgress is cleared first, so host callbacks that cancel again find nothing pending.
		 * On approval with a callback, direct mode is switched off for each network type it
		 * includes, before VpnStateManager and the host are told.
		 */
		private void completeAuthorization(boolean approved, boolean finishLater, TimelineDataMode callback) {
			assert(inProgress);
			if (!inProgress)
				return;

			inProgress = false;

			Context context = host.getContext();
			if (approved) {
				if (callback != null) {
					if (callback.includesMobile())
						AppSettings.setVpnDirectModeOnMobile(context, false);

					if (callback.includesWifi())
						AppSettings.setVpnDirectModeOnWifi(context, false);
				}

				VpnStateManager.getInstance(context).getActions().onAuthorizationGranted();
			} else {
				VpnStateManager.getInstance(context).getActions().onAuthorizationDenied();
			}

			host.onAuthorizationDone(approved);

			if (finishLater)
				host.finishIfNeeded();
		}
	}

	public interface PermissionCallback {
		boolean needsVpnPermission();
		void requestPermission(TimelineDataMode callPackageName) throws PermissionException;
	}

	public static class PermissionException extends Exception {
	}

	/**
	 * Hosts the consent flow. The consent intent uses request code 0, and finishWhenDone decides
	 * whether the activity closes when a request completes.
	 */
	public static class VpnPermissionActivity extends BaseActivity implements XposedWarningDialog.XposedDismissListener, OverlayWarningDialog.OverlayWarningListener, PermissionHost, PermissionCallback {
		private final PermissionRequester authorizer = new PermissionRequester(this);
		private final boolean finishWhenDone;
		private Handler handler2;
		private boolean pendingResult;
		private long startTime;
		private boolean fromUserTouch;
		private TimelineDataMode timelineCallback;

		public VpnPermissionActivity(boolean finishWhenDone) {
			this.finishWhenDone = finishWhenDone;
		}

		@Override
		protected Handler getHandler() {
			// Created lazily; the no-argument Handler binds to the looper of the calling thread.
			if (handler2 == null)
				handler2 = new Handler();

			return handler2;
		}

		@Override
		protected void onResume() {
			super.onResume();
			// A cancelled consent result is handled here instead of in onActivityResult. If the
			// last touch came through an obscured window, the overlay warning may be shown;
			// otherwise the Xposed warning is judged by the time since the intent launched. Only
			// when neither is shown is the request denied; a shown dialog denies it later through
			// its dismiss callback.
			if (pendingResult) {
				boolean shown = false;
				if (fromUserTouch)
					shown = OverlayWarningDialog.showIfNotShown(this, this);

				if (!shown)
					shown = XposedWarningDialog.showIfNeeded(this, SystemClock.elapsedRealtime() - startTime, this);

				if (!shown)
					authorizer.onAuthorizationResult(Activity.RESULT_CANCELED, null);

				pendingResult = false;
			}
		}

		@Override
		public boolean needsVpnPermission() {
			return needsVpnConsent(this);
		}

		@Override
		public void requestPermission(TimelineDataMode dataMode) throws PermissionException {
			authorizer.requestAuthorization(dataMode);
		}

		/**
		 * Cancels any pending request as a side effect, returning whether one existed.
		 */
		public boolean hasPendingAuthorization() {
			return authorizer.cancelAuthorization();
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// True when the latest event carries FLAG_WINDOW_IS_OBSCURED, meaning another window
			// covered this one; onResume uses it to choose the overlay warning.
			fromUserTouch = (ev.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED;
			return super.dispatchTouchEvent(ev);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
			case 0:
				// A cancel is deferred to onResume so the warning dialogs can be offered first;
				// other codes finish immediately with the stored callback.
				if (resultCode == Activity.RESULT_CANCELED) {
					pendingResult = true;
				} else {
					authorizer.onAuthorizationResult(resultCode, timelineCallback);
				}
			}
		}

		@Override
		protected void onDestroy() {
			// Pending handler messages are dropped before teardown; the request is then aborted
			// without calling finish.
			if (handler2 != null)
				handler2.removeCallbacksAndMessages(null);
			super.onDestroy();
			authorizer.abortAuthorization();
		}

		@Override
		public boolean startAuthorization(Intent intent, TimelineDataMode callback) {
			boolean started = false;
			// The callback is stored for onActivityResult. startTime is set only after a
			// successful launch, and a missing activity returns false so the requester records a
			// denial.
			this.timelineCallback = callback;
			try {
				startActivityForResult(intent, 0);
				started = true;
				startTime = SystemClock.elapsedRealtime();
			} catch (ActivityNotFoundException e) {
				assert(false);
				e.printStackTrace();
			}
			return started;
		}

		@Override
		public Context getContext() {
			return this;
		}

		@Override
		public void onAuthorizationDone(boolean result) {
		}

		@Override
		public void finishIfNeeded() {
			if (finishWhenDone)
				finish();
		}

		@Override
		public void onDismissed2() {
			authorizer.cancelAuthorization();
		}

		@Override
		public void onDismissed() {
			authorizer.cancelAuthorization();
		}
	}

	public static class MobileDataToggler implements ConnectivityMonitor.ConnectivityListener {
		private final ConnectivityMonitor connectivityMonitor;
		private final boolean enableOnExit;
		private final Context context;
		private boolean transitionFinished;

		/**
		 * Both tasks are bound to the looper of the thread that constructs the toggler.
		 */
		private final RepeatableTask mobileDataHandler = new RepeatableTask(Looper.myLooper()) {
			@Override
			protected void execute2() {
				onMobileDataDisabled();
			}
		};

		private final RepeatableTask transitionHandler = new RepeatableTask(Looper.myLooper()) {
			@Override
			protected void execute2() {
				onVpnTransitionFinished();
			}
		};

		/**
		 * Applying the VPN state happens during construction; callers receive null whenever
		 * applyInitialState reports false.
		 */
		public static MobileDataToggler create(Context context, boolean enableOnExit) {
			MobileDataToggler instance = new MobileDataToggler(context, enableOnExit);
			if (!instance.applyInitialState())
				return null;

			return instance;
		}

		private MobileDataToggler(Context context, boolean enableOnExit) {
			this.context = context;
			this.connectivityMonitor = ConnectivityMonitor.getInstance(context);
			this.enableOnExit = enableOnExit;
		}

		/**
		 * Goes straight to the transition-finished path, which enables mobile data once.
		 */
		public void start() {
			onVpnTransitionFinished();
		}

		/**
		 * enableOnExit chooses between starting and stopping the VPN service.
		 */
		private void applyVpnState() {
			if (enableOnExit) {
				VpnServiceHelper.start(context);
			} else {
				VpnServiceHelper.stop();
			}
		}

		@Override
		public void onConnectivityChanged(NetworkInfo networkInfo) {
			// Any state outside the active ones, including missing info, triggers the disable
			// path.
			if (isMobileDataInactive())
				onMobileDataDisabled();
		}

		// Applies the VPN state; no toggler is kept afterwards
		private boolean applyInitialState() {
			applyVpnState();

			return false;
		}

		/**
		 * The pending task is cancelled and the listener removed so this runs once per trigger.
		 * The VPN state is then applied, and the transition is treated as finished 7000 ms later.
		 */
		private void onMobileDataDisabled() {
			Logger.info("VpnStateManagerUtils", "onMobileDataDisabled");
			mobileDataHandler.cancel2();
			connectivityMonitor.removeListener(this);

			applyVpnState();

			transitionHandler.postDelayed2(7000);
		}

		private void onVpnTransitionFinished() {
			// One-shot: later calls, through start or the delayed task, return immediately.
			if (transitionFinished)
				return;

			Logger.info("VpnStateManagerUtils", "onVpnTransitionFinished");

			transitionFinished = true;
			// Cancels the delayed task in case this run came from start rather than from that
			// task.
			transitionHandler.cancel2();

			enableMobileData();
		}

		private boolean isMobileDataActive() {
			NetworkInfo networkInfo = connectivityMonitor.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null) {
				// CONNECTING, CONNECTED and DISCONNECTING count as active; the other states fall
				// through to false.
				switch (networkInfo.getState()) {
				case CONNECTING:
				case CONNECTED:
				case DISCONNECTING:
					return true;
				case DISCONNECTED:
				case SUSPENDED:
				case UNKNOWN:
				}
			}

			return false;
		}

		private boolean isMobileDataInactive() {
			return !isMobileDataActive();
		}

		private boolean enableMobileData() {
			return setMobileDataEnabled(true);
		}

		/**
		 * Reads the private mService field of ConnectivityManager and calls its
		 * setMobileDataEnabled(boolean) by reflection. Any failure, such as a missing field or
		 * method or a refused call, is logged and returns false.
		 */
		private boolean setMobileDataEnabled(boolean enabled) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

				Class conmanClass = Class.forName(connectivityManager.getClass().getName());
				Field iConmanField = conmanClass.getDeclaredField("mService");
				iConmanField.setAccessible(true);
				Object iConmanInstance = iConmanField.get(connectivityManager);
				Class iConmanClass = Class.forName(iConmanInstance.getClass().getName());
				Method setMobileDataEnabledMethod = iConmanClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);

				Logger.info("VpnStateManagerUtils", "Mobile data ", (enabled ? "enable" : "disable"));
				setMobileDataEnabledMethod.invoke(iConmanInstance, enabled);

				return true;
			} catch (Exception e) {
				Logger.wtf("VpnStateManagerUtils", e);
				return false;
			}
		}
	}

}
