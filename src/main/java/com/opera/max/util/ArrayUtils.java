package com.opera.max.util;

/**
 * Helpers for plain arrays.
 */
public class ArrayUtils {

    /** Whether the array holds the value; elements are compared with equals, nulls allowed. */
    public static boolean contains(Object[] array, Object value) {
        for (Object element : array) {
            if (element == null ? value == null : element.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
