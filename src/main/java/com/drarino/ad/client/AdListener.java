package com.drarino.ad.client;

import java.util.List;

/**
 * Receives the outcome of a single load call: the ads, the failure, or its cancellation.
 */
public interface AdListener {
    void onAdsLoaded(List ads);

    void onAdFailed(Throwable throwable);

    void onCancelled();
}
