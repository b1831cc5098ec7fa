package com.drarino.ad.client;

/**
 * Thrown when a slot has no cached ad, so a cache load cannot answer.
 */
class CacheMissException extends Exception {

    /**
     * Only a message is carried; no cause is attached.
     */
    CacheMissException(String message) {
        super(message);
    }
}
