/*
 * Bound service that answers stop requests over a Messenger. The first request while idle asks
 * StateTracker to release everything. If releaseAll reports work in progress, the reply waits for
 * a state change or a ten-second timeout; otherwise success is sent at once. Each waiting client
 * then gets one reply with arg1 0 for success or -1 for timeout, and the service returns to idle.
 * A cancel removes the client and stops waiting once none are left.
 */
package com.opera.max.web;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShutdownService extends Service implements StateTracker.StateListener {
	private static final int INCOMING_STOP_SERVICE = 1;
	private static final int INCOMING_CANCEL = 2;
	private static final int OUTGOING_STOP_SERVICE_DONE = 1;

	/**
	 * Holds the service weakly so the handler does not keep it alive; messages arriving after it
	 * is gone are dropped.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<ShutdownService> serviceRef;
		public MessageHandler(ShutdownService service) {
			this.serviceRef = new WeakReference<ShutdownService>(service);
		}
		@Override
		public void handleMessage(Message message) {
			ShutdownService service = serviceRef.get();
			if (service != null) {
				service.handleClientMessage(message);
			}
		}
	}
	
	private static final int TIMEOUT_SECONDS = 10;
	
	/**
	 * A replyTo sent twice is stored twice and gets two replies.
	 */
	private List<Messenger> clients = new ArrayList<Messenger>();
	private boolean started;
	private final Handler handler = new Handler();
	private boolean timeoutPending;
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			notifyClients(false);
		}
	};
	
	private final Messenger messenger = new Messenger(new MessageHandler(this));
	
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
	}
	
	@Override
	public void onDestroy() {
		clients.clear();
		stopAndUnregister();
	}
	
	/**
	 * Only a stop request while idle triggers releaseAll; later requests just join the clients
	 * waiting for the same reply.
	 */
	public void handleClientMessage(Message message) {
		switch (message.what) {
		case INCOMING_STOP_SERVICE:
			clients.add(message.replyTo);
			if (!started) {
				StateTracker stateTracker = StateTracker.getInstance();
				started = true;
				stateTracker.addStateListener(this);
				if (stateTracker.releaseAll()) {
					startTimeout();
				} else {
					notifyClients(true);
				}
			}
			break;
		case INCOMING_CANCEL:
			clients.remove(message.replyTo);
			if (clients.isEmpty()) {
				stopAndUnregister();
			}
			break;
		}
	}
	
	@Override
	public void onStateChanged() {
		notifyClients(true);
	}

	/**
	 * A client that cannot be reached is skipped. Clearing clients and returning to idle means the
	 * next request starts over.
	 */
	private void notifyClients(boolean success) {
		for (Messenger client: clients) {
			Message message = Message.obtain(null, OUTGOING_STOP_SERVICE_DONE);
			message.arg1 = (success ? 0 : -1);
			try {
				client.send(message);
			} catch (RemoteException e) {
			}
		}
		clients.clear();
		stopAndUnregister();
	}
	
	private void stopAndUnregister() {
		cancelTimeout();
		StateTracker.getInstance().removeStateListener(this);
		started = false;
	}
	
	/**
	 * Replaces any earlier timeout.
	 */
	private void startTimeout() {
		cancelTimeout();
		handler.postDelayed(timeoutRunnable, TIMEOUT_SECONDS * 1000);
		timeoutPending = true;
	}

	private void cancelTimeout() {
		if (timeoutPending) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutPending = false;
		}
	}

}
