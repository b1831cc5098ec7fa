package com.drarino.ad.client;

import java.util.List;

/**
 * Receives the progress and the outcome of a single load call.
 */
public interface AdListener {
    void onLoading();

    void onAdsLoaded(List ads);

    void onError(Throwable throwable);
}
