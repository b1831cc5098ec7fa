// Stand-in for the CM ad SDK's base native ad, com.cmcm.adsdk.base.CMBaseNativeAd: the real SDK is
// not served by any registry.
package com.cmcm.adsdk.base;

import com.cmcm.baseapi.ads.INativeAd;

public abstract class CMBaseNativeAd implements INativeAd {

    /** Asked before a click is handled; false means the app handles it itself. */
    public interface IClickPreHanleListener {
        boolean preHandle(INativeAd ad);
    }

    protected IClickPreHanleListener mClickPreHandleListener;

    public void setClickPreHanlerListener(IClickPreHanleListener listener) {
        mClickPreHandleListener = listener;
    }
}
