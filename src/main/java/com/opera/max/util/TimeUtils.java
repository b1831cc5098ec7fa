package com.opera.max.util;

/**
 * The wall clock, in one place.
 */
public class TimeUtils {

    /** Milliseconds since the epoch. */
    public static long now() {
        // Wall-clock time, so it can jump when the device clock is changed.
        return System.currentTimeMillis();
    }
}
