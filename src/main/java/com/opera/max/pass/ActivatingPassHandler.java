/*
 * Runs a pass activation or a status download through a PassActivator and reports the outcome to
 * the ActivationController base. Each doActivate or doDownload call drops any previous activator
 * and starts a new one with this handler as its listener; the pass moves to ACTIVATING_PASS only
 * if the request was started. Success or error callbacks then end the activation for the pass held
 * by the current activator.
 */
package com.opera.max.pass;

import com.opera.max.util.IoFailureException;

public class ActivatingPassHandler extends ActivationController implements
		PassActivator.PassListener {

	private PassActivator activator;

	public ActivatingPassHandler() {
		super(PassType.STANDARD);
	}

	public ActivatingPassHandler(PassType passType) {
		super(passType);
	}

	@Override
	protected boolean doActivate(Pass pass) {
		boolean result = false;

		// Resets and drops the earlier activator first, so its pending request, redirect page and
		// poll timer cannot call back into this handler.
		releaseActivator();

		activator = new PassActivator(pass, this);
		if (activator.activate()) {
			setState(pass.id, ActivationState.ACTIVATING_PASS);
			result = true;
		}

		return result;
	}

	@Override
	protected boolean doDownload(Pass pass) {
		boolean result = false;

		releaseActivator();

		activator = new PassActivator(pass, this);
		if (activator.checkStatus()) {
			setState(pass.id, ActivationState.ACTIVATING_PASS);
			result = true;
		}

		return result;
	}

	private void releaseActivator() {
		if (activator != null) {
			activator.reset();
			activator = null;
		}
	}

	@Override
	protected void onStarted() {
		activator.cancel();
	}

	@Override
	public void onStateChanged() {
	}

	@Override
	public void onResult(boolean hasUpdates) {
		finishActivation(activator.getPass().id,
				new ActivationResult(ActivationResult.Status.OK), hasUpdates);
	}

	@Override
	public void onError(Exception e) {
		finishActivation(activator.getPass().id, toResult(e), false);
	}

	/**
	 * Wrapped protocol failures (non-200 reply, bad JSON, unknown status) are IoFailureException
	 * and map to SERVER_ERROR; any other exception, such as a plain IOException, maps to
	 * NETWORK_ERROR.
	 */
	private ActivationResult toResult(Exception e) {
		ActivationResult result;

		if (e == null) {
			result = new ActivationResult(ActivationResult.Status.OK);
		} else if (e instanceof IoFailureException) {
			result = new ActivationResult(ActivationResult.Status.SERVER_ERROR, e.toString());
		} else {
			result = new ActivationResult(ActivationResult.Status.NETWORK_ERROR, e.toString());
		}

		return result;
	}
}
