// Stand-in for the Qihu 360 ad SDK's native ad loader, com.qhad.ads.sdk.interfaces.IQhNativeAdLoader:
// the real SDK is not served by any registry.
package com.qhad.ads.sdk.interfaces;

public interface IQhNativeAdLoader {
    void loadAds(int count);
}
