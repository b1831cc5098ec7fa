/*
 * Keeps a synchronized list of callbacks, each wrapped in a RepeatableTask tied to the Looper
 * given when it was added, and the wrapper's execute2 calls onEvent. addListener posts the new
 * wrapper once straight away, notifyListeners calls post2 on all wrappers, and removeListener
 * calls cancel2 first.
 */
package com.opera.max.counters;

import android.os.Looper;

import com.opera.max.util.RepeatableTask;

import java.util.ArrayList;
import java.util.List;

public class ListenerHub {

	public interface Listener {
		public void onEvent();
	}

	public static class ListenerRegistry {
		private final List<ListenerHandler> listeners = new ArrayList<ListenerHandler>();

		public synchronized void addListener(Listener listener, Looper looper) {
			ListenerHandler handler = new ListenerHandler(listener, looper);
			listeners.add(handler);
			// A newly added listener is notified right away
			handler.post2();
		}

		/**
		 * Comparison is by reference, and only the first matching wrapper is cancelled and
		 * removed; false means nothing matched.
		 */
		public synchronized boolean removeListener(Listener listener) {
			for (int i = 0; i < listeners.size(); ++i) {
				ListenerHandler handler = listeners.get(i);
				if (handler.listener == listener) {
					handler.cancel2();
					listeners.remove(i);
					return true;
				}
			}
			return false;
		}

		public synchronized void notifyListeners() {
			for (ListenerHandler handler : listeners) {
				handler.post2();
			}
		}
	}

	private static class ListenerHandler extends RepeatableTask {
		private final Listener listener;

		public ListenerHandler(Listener listener, Looper looper) {
			super(looper);
			this.listener = listener;
		}

		@Override
		protected void execute2() {
			listener.onEvent();
		}
	}
}
