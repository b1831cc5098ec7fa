package com.opera.max.util;

import android.os.Looper;

/**
 * Pairs a RepeatableTask with a target that CallbackList uses as its key. The Looper, if given, is
 * passed to the superclass.
 */
public abstract class CallbackWrapper extends RepeatableTask {
    private final Object target;

    public CallbackWrapper(Object target) {
        this.target = target;
    }

    public CallbackWrapper(Object target, Looper looper) {
        super(looper);
        this.target = target;
    }

    public Object getTarget() {
        return this.target;
    }
}
