/*
 * Task that, when executed, hands its payload to dispatch() of the given EventDispatcher, such as
 * a CallbackList or EventQueue looking up that target.
 */
package com.opera.max.util;

public class ListenerHandle implements Task {
    private final EventDispatcher dispatcher;
    private final Object payload;

    public ListenerHandle(EventDispatcher dispatcher, Object payload) {
        this.dispatcher = dispatcher;
        this.payload = payload;
    }

    @Override
    public void execute() {
        this.dispatcher.dispatch(this.payload);
    }
}
