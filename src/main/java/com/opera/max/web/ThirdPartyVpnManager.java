/*
 * Tracks whether another app's VPN looks active by counting network interfaces whose names match
 * "tun" followed by digits, and notifies registered listeners whenever that flag flips. A
 * singleton owns an interface monitor that runs only when VpnUtils.useRunnerService is set. The
 * monitor starts a background thread and hands the read end of a pipe to a native
 * interface-watching loop. Writing one byte to the pipe's write end wakes that loop, so stopThread
 * can join the thread and then close both ends. Interface add and remove handlers keep a set of
 * names and recompute the flag only when the set actually changes.
 */
package com.opera.max.web;

import android.os.ParcelFileDescriptor;

import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.IoUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ThirdPartyVpnManager {

	public interface VpnChangeListener {
		public void onVpnChanged();
	}

	private static class ListenerTask extends CallbackWrapper {

		public ListenerTask(VpnChangeListener target) {
			super(target);
		}

		@Override
		protected void invoke() {
			((VpnChangeListener)getTarget()).onVpnChanged();
		}

	}
	private static ThirdPartyVpnManager sInstance;
	private final CallbackList listeners = new CallbackList();
	/**
	 * Guarded by this instance's lock; both isVpnActive and setVpnActive are synchronized.
	 */
	private boolean vpnActive;
	private InterfaceMonitor interfaceMonitor = new InterfaceMonitor();

	private ThirdPartyVpnManager() {}

	public static synchronized ThirdPartyVpnManager getInstance() {
		if (sInstance == null) {
			sInstance = new ThirdPartyVpnManager();
		}
		return sInstance;
	}

	public void startMonitoring() {
		if (VpnUtils.useRunnerService) {
			interfaceMonitor.startThread();
		}
	}

	public void stopMonitoring() {
		if (VpnUtils.useRunnerService) {
			interfaceMonitor.stopThread();
		}
	}

	/**
	 * When the runner service is off, this returns false whatever value vpnActive holds.
	 */
	public synchronized boolean isVpnActive() {
		if (VpnUtils.useRunnerService) {
			return vpnActive;
		}
		else {
			return false;
		}
	}

	/**
	 * Listeners are notified only on a real transition, so repeated reports of the same state
	 * cause no callbacks.
	 */
	private synchronized void setVpnActive(boolean value) {
		if (vpnActive != value) {
			vpnActive = value;
			listeners.notifyCallbacks();
		}
	}

	public void addListener(VpnChangeListener listener) {
		listeners.add(new ListenerTask(listener));
	}

	public void removeListener(VpnChangeListener listener) {
		listeners.remove(listener);
	}

	private static class InterfaceMonitor {

		/**
		 * The single byte written to the pipe to wake the native loop; only its arrival matters.
		 */
		private static byte WAKE_BYTE = 0x00;

		/**
		 * Indexes into the array returned by ParcelFileDescriptor.createPipe, where element 0 is
		 * the read side and element 1 is the write side.
		 */
		private static int READ_END = 0;
		private static int WRITE_END = 1;

		/**
		 * Used with matches(), so the whole name must fit: "tun0" and "tun12" count, but "tun" and
		 * "utun0" do not.
		 */
		private static Pattern tunPattern = Pattern.compile("tun[0-9]+");

		private final Set<String> interfaceNames = new HashSet<>();
		private Thread monitorThread;
		private ParcelFileDescriptor[] pipe;
		private boolean running;

		/**
		 * If the pipe cannot be created, running stays false and no thread starts, so a later call
		 * tries again.
		 */
		public void startThread() {
			if (!running) {
				try {
					pipe = ParcelFileDescriptor.createPipe();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				monitorThread =
						new Thread() {

					@Override
					public void run() {
						try {
							// The native loop receives only the read side as an int descriptor;
							// the write side stays in Java so sendSignal can wake it.
							runInterfaceMonitor(pipe[READ_END].getFd());
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				};
				monitorThread.start();
				running = true;
			}
		}

		/**
		 * Waits at most 5000 ms for the thread, then closes both pipe ends and clears the state in
		 * every case, so startThread can run again afterwards.
		 */
		public void stopThread() {
			if (running) {
				sendSignal(new byte[] { WAKE_BYTE });
				try {
					monitorThread.join(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				IoUtils.closeQuietly(pipe[WRITE_END]);
				IoUtils.closeQuietly(pipe[READ_END]);
				pipe = null;
				monitorThread = null;
				running = false;
			}
		}

		private void sendSignal(byte[] signal) {
			if (pipe != null && pipe[WRITE_END] != null) {
				FileOutputStream writeStream = null;
				try {
					writeStream = new FileOutputStream(pipe[WRITE_END].getFileDescriptor());
					writeStream.write(signal);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IoUtils.closeQuietly(writeStream);
				}
			}
		}

		private void onNewInterface(String name) {
			// Set.add returns false for a name already present, so a duplicate report does not
			// trigger a recount.
			if (interfaceNames.add(name)) {
				updateVpnState();
			}
		}

		private void onInterfaceDeleted(String name) {
			if (interfaceNames.remove(name)) {
				updateVpnState();
			}
		}

		/**
		 * More than one tun interface sets the flag, zero clears it, and exactly one leaves it as
		 * it was. For example, {tun0} gives a count of 1 and no change, while {tun0, tun1} gives 2
		 * and marks the VPN active.
		 */
		private void updateVpnState() {
			int tunInterfaces = countTunInterfaces();

			if (tunInterfaces > 1) {
				getInstance().setVpnActive(true);
			}
			else if (tunInterfaces == 0) {
				getInstance().setVpnActive(false);
			}
		}

		private int countTunInterfaces() {
			int tunInterfaces = 0;
			for (String name : interfaceNames) {
				// Names are trimmed first, so a report such as " tun3 " still counts.
				if (tunPattern.matcher(name.trim()).matches())
					tunInterfaces++;
			}
			return tunInterfaces;
		}

		private native boolean runInterfaceMonitor(int wakeReadFd);
	}
}
