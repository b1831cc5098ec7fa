/*
 * Unchecked exception for dual-SIM failures, with or without a message.
 */
package com.opera.max.core.dualsim;

public class DualSimException extends RuntimeException {
    public DualSimException() {
        super();
    }

    public DualSimException(final String message) {
        super(message);
    }
}
