/*
 * Holds one public mutable int that callers can read and overwrite in place.
 */
package com.opera.max.core.dualsim;

public class IntHolder {
    public int value;

    public IntHolder(int v) {
        value = v;
    }
}
