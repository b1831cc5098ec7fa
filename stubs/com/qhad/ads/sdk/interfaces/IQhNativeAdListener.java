// Stand-in for the Qihu 360 ad SDK's native ad callbacks, com.qhad.ads.sdk.interfaces.IQhNativeAdListener:
// the real SDK is not served by any registry.
package com.qhad.ads.sdk.interfaces;

import java.util.ArrayList;

public interface IQhNativeAdListener {
    void onNativeAdLoadSucceeded(ArrayList ads);

    void onNativeAdLoadFailed();
}
