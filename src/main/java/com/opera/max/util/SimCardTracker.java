/*
 * Keeps the SIM state and operator code in one shared tracker and notifies listeners when they
 * change. Values are read at construction and again on each broadcast to SimStateChangeReceiver,
 * which is ignored until getInstance(Context) has created the tracker. The operator comes from
 * ServerConfig.FORCED_MCC_MNC when that is non-empty, otherwise from TelephonyManager only while
 * the SIM is ready. Listeners are wrapped in CallbackWrapper subclasses and called through
 * CallbackList.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.opera.max.ServerConfig;

public class SimCardTracker {

	private static SimCardTracker instance;

	/**
	 * Returns null until getInstance(Context) has run.
	 */
	public synchronized static SimCardTracker getInstance() {
		return instance;
	}

	public synchronized static SimCardTracker getInstance(Context context) {
		if (instance == null)
			instance = new SimCardTracker(context);
		return instance;
	}

	private final Context context;

	private String simOperator;
	/**
	 * -1 matches no TelephonyManager SIM state, so the first update always records the state.
	 */
	private int simState = -1;

	private final CallbackList operatorListeners = new CallbackList();
	private final CallbackList stateListeners = new CallbackList();

	public SimCardTracker(Context context) {
		// Only the application context is held, since the shared instance lives for the process.
		this.context = context.getApplicationContext();
		updateSimState();
	}

	public synchronized String getSimOperator() {
		return simOperator;
	}

	public synchronized int getSimState() {
		return simState;
	}

	public boolean isSimReady() {
		return getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	private synchronized void setSimOperator(String mccMnc) {
		simOperator = mccMnc;
	}

	private synchronized void setSimState(int state) {
		simState = state;
	}

	private void updateSimState() {
		TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int state = mgr.getSimState();
		String simOperator = null;
		if (!TextUtils.isEmpty(ServerConfig.FORCED_MCC_MNC)) {
			simOperator = ServerConfig.FORCED_MCC_MNC;
		} else if (state == TelephonyManager.SIM_STATE_READY) {
			simOperator = mgr.getSimOperator();
		}

		// A null or empty operator never replaces a known one, so a removed SIM keeps the last
		// operator; listeners hear only of a new non-empty value.
		if (!TextUtils.equals(simOperator, getSimOperator()) && !TextUtils.isEmpty(simOperator)) {
			setSimOperator(simOperator);
			notifyOperatorChanged();
		}

		// State listeners are called on every change, including changes to states that are not
		// ready.
		if (state != simState) {
			setSimState(state);
			stateListeners.notifyCallbacks();
		}

	}

	private void notifyOperatorChanged() {
		operatorListeners.notifyCallbacks();
	}

	public void addOperatorListener(OperatorListener listener) {
		operatorListeners.add(new OperatorListenerWrapper(listener));
	}

	public void removeOperatorListener(OperatorListener listener) {
		operatorListeners.remove(listener);
	}

	public void addStateListener(SimStateListener listener) {
		stateListeners.add(new StateListenerWrapper(listener));
	}

	public void removeStateListener(SimStateListener listener) {
		stateListeners.remove(listener);
	}

	/**
	 * Adapts a SimStateListener to the CallbackWrapper invoke call.
	 */
	private class StateListenerWrapper extends CallbackWrapper {

		public StateListenerWrapper(SimStateListener listener) {
			super(listener);
		}

		@Override
		protected void invoke() {
			((SimStateListener) getTarget()).onStateChanged();
		}
	}

	private class OperatorListenerWrapper extends CallbackWrapper {
		public OperatorListenerWrapper(OperatorListener listener) {
			super(listener);
		}

		@Override
		protected void invoke() {
			((OperatorListener) getTarget()).onOperatorChanged();
		}
	}

	public interface OperatorListener {
		void onOperatorChanged();
	}

	public interface SimStateListener {
		void onStateChanged();
	}

	public static class SimStateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			SimCardTracker simCardInfo = SimCardTracker.getInstance();
			if (simCardInfo != null)
				simCardInfo.updateSimState();
		}
	}

}
