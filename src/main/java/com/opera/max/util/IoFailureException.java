/*
 * An IOException subtype built from either a message or an underlying cause.
 */
package com.opera.max.util;

import java.io.IOException;

public class IoFailureException extends IOException {
    public IoFailureException(String message) {
        super(message);
    }
    public IoFailureException(Throwable cause) {
        super(cause);
    }
}
