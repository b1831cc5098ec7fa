/*
 * Declares loading and cancelling of ads; LoadPolicy tells whether cached local resources may be
 * used and whether only they are.
 */
package com.drarino.ad.client;

public interface AdLoader {
    public static enum LoadPolicy {
        LOCAL_RESOURCE_ONLY, NETWORK_RESOURCE_ONLY, NETWORK_PREFERED;

        boolean isLocalOnly() {
            return this == LOCAL_RESOURCE_ONLY;
        }

        boolean usesLocalResource() {
            return this == LOCAL_RESOURCE_ONLY || this == NETWORK_PREFERED;
        }
    };

    void load(AdListener listener);

    void cancel();
}
