/*
 * Keeps a synchronized list of callbacks, each wrapped in a RepeatableTask bound to the Looper
 * given when it was added, and the wrapper's execute2 calls onEvent. notifyListeners calls post2
 * on every wrapper, and removeListener calls cancel2 on a wrapper before dropping it. Adding a
 * listener does not notify it.
 */
package com.opera.max.counters;

import android.os.Looper;

import com.opera.max.util.RepeatableTask;

import java.util.ArrayList;
import java.util.List;

public class ListenerHolders {

	public interface SimpleListener {
		public void onEvent();
	}

	public static class SimpleListenerList {
		private final List<SimpleListenerHandler> listeners = new ArrayList<SimpleListenerHandler>();

		public synchronized void addListener(SimpleListener listener, Looper looper) {
			SimpleListenerHandler handler = new SimpleListenerHandler(listener, looper);
			listeners.add(handler);
		}

		/**
		 * Matches by reference, so a listener added twice has two wrappers, and each call cancels
		 * and removes only the first one found.
		 */
		public synchronized boolean removeListener(SimpleListener listener) {
			for (int i = 0; i < listeners.size(); ++i) {
				SimpleListenerHandler handler = listeners.get(i);
				if (handler.listener == listener) {
					handler.cancel2();
					listeners.remove(i);
					return true;
				}
			}
			return false;
		}

		public synchronized void notifyListeners() {
			for (SimpleListenerHandler handler : listeners) {
				handler.post2();
			}
		}
	}

	private static class SimpleListenerHandler extends RepeatableTask {
		private final SimpleListener listener;

		public SimpleListenerHandler(SimpleListener listener, Looper looper) {
			super(looper);
			this.listener = listener;
		}

		@Override
		protected void execute2() {
			listener.onEvent();
		}
	}
}
