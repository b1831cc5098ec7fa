/*
 * Runs a callback once the phone's call state returns to idle. whenIdle registers a call-state
 * listener and keeps it only while a call is in progress. When an idle state arrives, the listener
 * unregisters itself before running the stored callback.
 */
package com.opera.max.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallMonitor {
	private final TelephonyManager telephony;
	private final Context appContext;
	private Runnable onIdleCallback;
	private CallStateListener callStateListener;

	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Events from a listener that was stopped or replaced are ignored by comparing it with
			// the current one.
			if (callStateListener == this) {
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						stopListening();
						fireIdleCallback();
						break;
					default:
						break;
				}
			}
		}
	}

	public PhoneCallMonitor(Context context) {
		this.appContext = context.getApplicationContext();
		telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Returns whether a call is in progress. A null callback only queries the state, and with no
	 * call in progress the callback is not run at all.
	 */
	public boolean whenIdle(Runnable onIdleCallback) {
		if (onIdleCallback == null) {
			return isInCall();
		}
		else {
			startListening();
			if (isInCall()) {
				this.onIdleCallback = onIdleCallback;
				return true;
			}
			else {
				stopListening();
				return false;
			}
		}
	}

	public void cancel() {
		stopListening();
	}

	public boolean isInCall() {
		return telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	private void fireIdleCallback() {
		if (onIdleCallback != null) {
			onIdleCallback.run();
		}
	}

	private void startListening() {
		if (callStateListener == null) {
			callStateListener = new CallStateListener();
			telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	private void stopListening() {
		if (callStateListener != null) {
			telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			callStateListener = null;
		}
	}
}
