package com.opera.max.util;

import android.os.Looper;

/**
 * Pairs a RepeatableTask with a target that CallbackList uses as its key. The Looper, if given, is
 * passed to the superclass. Each run calls invoke(), where the subclass calls its target.
 */
public abstract class CallbackWrapper<T> extends RepeatableTask {
    private final T target;

    public CallbackWrapper(T target) {
        this.target = target;
    }

    public CallbackWrapper(T target, Looper looper) {
        super(looper);
        this.target = target;
    }

    public T getTarget() {
        return this.target;
    }

    protected abstract void invoke();

    @Override
    protected void execute2() {
        invoke();
    }
}
