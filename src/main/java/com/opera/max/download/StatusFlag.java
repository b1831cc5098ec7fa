/*
 * Immutable pair of a string value and an enabled flag.
 */
package com.opera.max.download;

public class StatusFlag {
    public final String value;
    public final boolean enabled;

    public StatusFlag(String value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }
}
