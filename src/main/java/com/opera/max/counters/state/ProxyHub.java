/*
 * Process-wide holder of the current VpnController.Callback, whose presence defines the active
 * state. shouldRouteSocket asks that callback whether a socket is allowed, and returns false when
 * none is set. StateListeners are one-shot: on the next change between inactive and active, the
 * list is copied, cleared and notified of the new state. Every public method synchronizes on the
 * instance, and listeners are called while that lock is held.
 */
package com.opera.max.counters.state;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProxyHub {

    private static ProxyHub instance;

    private VpnController.Callback listener;
    private final List listeners = new ArrayList();

    public static interface StateListener {

        public void onStateChanged(boolean active);
    }

    public static synchronized ProxyHub getInstance() {
        if (instance == null) {
            instance = new ProxyHub();
        }
        return instance;
    }

    public synchronized boolean isActive() {
        return listener != null;
    }

    /**
     * With activate true, only a change from null to set notifies; replacing one callback with
     * another does not. With activate false, the callback is cleared only if it is the same object
     * as newListener, so a different caller's callback is left in place.
     */
    public synchronized void setListener(VpnController.Callback newListener, boolean activate) {
        if (activate) {
            if (listener == null) {
                listener = newListener;
                notifyListeners(true);
            } else {
                listener = newListener;
            }
        } else {
            if (listener == newListener) {
                listener = null;
                notifyListeners(false);
            }
        }
    }

    public synchronized boolean shouldRouteSocket(Socket socket) {
        return listener != null && listener.isSocketAllowed(socket);
    }

    // registers a one-shot listener unless the state already equals the awaited one
    public synchronized boolean registerListener(StateListener listener, boolean awaitedActive) {
        // A false return means the state already matches, so the caller can go on without waiting.
        boolean added = isActive() != awaitedActive;
        if (added) {
            listeners.add(listener);
        }
        return added;
    }

    public synchronized void unregisterListener(StateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(boolean active) {
        if (!listeners.isEmpty()) {
            // The list is copied and cleared before calling out, so a listener that registers
            // again inside onStateChanged waits for the next change rather than being called again
            // now.
            List notifyList = new ArrayList(listeners);
            listeners.clear();
            for (Iterator it = notifyList.iterator(); it.hasNext(); ((StateListener) it.next()).onStateChanged(active)) {
            }
        }
    }
}
