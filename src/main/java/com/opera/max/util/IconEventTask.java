/*
 * MessageDispatcher tied to a fixed target, which EventQueue compares by identity.
 */
package com.opera.max.util;

public abstract class IconEventTask<T> extends MessageDispatcher {
    private final T target;

    public IconEventTask(T target) {
        this.target = target;
    }

    public T getTarget() {
        return this.target;
    }
}
