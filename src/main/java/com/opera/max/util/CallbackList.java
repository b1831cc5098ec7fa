package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

public class CallbackList implements EventDispatcher {
    /**
     * Targets are matched by identity (==), not equals().
     */
    private final List handlers = new ArrayList();

    public synchronized void register(CallbackWrapper target) {
        this.handlers.add(target);
    }

    /**
     * Cancels and removes only the first wrapper with this target.
     */
    public synchronized boolean unregister(Object target) {
        for (int i = 0; i < this.handlers.size(); i++) {
            CallbackWrapper wrapper = (CallbackWrapper) this.handlers.get(i);
            if (wrapper.getTarget() == target) {
                wrapper.cancel();
                this.handlers.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Calls run() on every wrapper; all of them stay registered.
     */
    public synchronized void cancelAll() {
        for (CallbackWrapper wrapper : (List<CallbackWrapper>) this.handlers) {
            wrapper.run();
        }
    }

    @Override
    public synchronized void dispatch(Object target) {
        for (CallbackWrapper wrapper : (List<CallbackWrapper>) this.handlers) {
            if (wrapper.getTarget() == target) {
                wrapper.cancel();
                return;
            }
        }
    }
}
