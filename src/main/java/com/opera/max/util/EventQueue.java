/*
 * Registry of IconEventTask objects keyed by the identity of their target; as an EventDispatcher
 * it can serve a ListenerHandle. post() fans an event out to all tasks. remove() clears a target's
 * pending messages and drops its task, while dispatch() clears them but keeps the task.
 */
package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

public class EventQueue<T> implements EventDispatcher {
    private final List events = new ArrayList();

    public synchronized void add(IconEventTask<T> target) {
        this.events.add(target);
    }

    public synchronized boolean remove(Object target) {
        for (int i = 0; i < this.events.size(); i++) {
            IconEventTask wrapper = (IconEventTask) this.events.get(i);
            // Identity match; only the first task with this target is removed.
            if (wrapper.getTarget() == target) {
                wrapper.removeMessages(0);
                this.events.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized void post(Object event, int flags) {
        for (IconEventTask wrapper : (List<IconEventTask>) this.events) {
            // Every registered task gets the event with the flags, under message code 0. This is
            // the same code that remove() and dispatch() clear.
            wrapper.enqueueMessage(0, flags, 0, event);
        }
    }

    public boolean isEmpty() {
        return this.events.isEmpty();
    }

    @Override
    public synchronized void dispatch(Object target) {
        for (IconEventTask wrapper : (List<IconEventTask>) this.events) {
            if (wrapper.getTarget() == target) {
                wrapper.removeMessages(0);
                return;
            }
        }
    }
}
