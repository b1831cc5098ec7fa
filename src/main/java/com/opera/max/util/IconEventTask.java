package com.opera.max.util;

/**
 * Carries the target that EventQueue uses as its key.
 */
public abstract class IconEventTask extends MessageDispatcher {
    private final Object target;

    public IconEventTask(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return this.target;
    }
}
