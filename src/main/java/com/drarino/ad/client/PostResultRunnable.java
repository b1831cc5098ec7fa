/*
 * Runs on the main thread after the cache stage. When the task is not cancelled, has a listener
 * and found no cached ads, it reports cacheError through onAdFailed; otherwise it does nothing.
 */
package com.drarino.ad.client;

class PostResultRunnable implements Runnable {

    final AdClientImpl.AdFetchTask owner;

    PostResultRunnable(AdClientImpl.AdFetchTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A task cancelled before this runs reports through onCancelled instead.
        if (owner.isCancelled()) {
            return;
        }

        final AdListener listener = owner.listener;
        if (listener == null) {
            return;
        }

        if (owner.cachedAds.isEmpty()) {
            // Failed to load the ad material
            listener.onAdFailed(owner.cacheError);

        }
    }
}
