/*
 * Single callback that ListenerHandle.execute() invokes with its stored payload.
 */
package com.opera.max.util;

public interface EventDispatcher {
    void dispatch(Object obj);
}
