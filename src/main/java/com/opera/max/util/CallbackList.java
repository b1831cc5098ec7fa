/*
 * Keeps a synchronized list of CallbackWrapper objects keyed by their target, compared by
 * reference. Callers add wrappers and run them all with notifyCallbacks(). The EventDispatcher
 * method dispatch() calls cancel2() on the wrapper for a given target but keeps it in the list,
 * while remove() also drops it.
 */
package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

public class CallbackList<T> implements EventDispatcher {
    private final List handlers = new ArrayList();

    public synchronized void add(CallbackWrapper<T> target) {
        this.handlers.add(target);
    }

    public synchronized boolean remove(Object target) {
        for (int i = 0; i < this.handlers.size(); i++) {
            CallbackWrapper wrapper = (CallbackWrapper) this.handlers.get(i);
            // Matching uses identity (==), not equals(). Only the first matching wrapper is
            // affected, so a target added twice leaves its second wrapper registered.
            if (wrapper.getTarget() == target) {
                wrapper.cancel2();
                this.handlers.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Posts every wrapper to its looper; all of them stay registered.
     */
    public synchronized void notifyCallbacks() {
        for (CallbackWrapper wrapper : (List<CallbackWrapper>) this.handlers) {
            wrapper.post2();
        }
    }

    @Override
    public synchronized void dispatch(Object target) {
        for (CallbackWrapper wrapper : (List<CallbackWrapper>) this.handlers) {
            if (wrapper.getTarget() == target) {
                wrapper.cancel2();
                return;
            }
        }
    }
}
