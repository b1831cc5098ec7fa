/*
 * Carries a non-200 ad server status code with the server's message; it extends Throwable directly
 * rather than Exception.
 */
package com.drarino.ad.client;

public class HttpStatusException extends Throwable {
    private final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);

        this.statusCode = statusCode;
    }
}
