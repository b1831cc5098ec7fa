// Stand-in for the CM ad SDK's loader callbacks, com.cmcm.baseapi.ads.INativeAdLoaderListener: the
// real SDK is not served by any registry.
package com.cmcm.baseapi.ads;

public interface INativeAdLoaderListener {
    void adLoaded();

    void adFailedToLoad(int errorCode);

    void adClicked(INativeAd ad);
}
