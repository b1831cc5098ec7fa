// Stand-in for the CM ad SDK's native ad manager, com.cmcm.adsdk.nativead.NativeAdManagerMini: the
// real SDK is not served by any registry. Every load answers with no fill.
package com.cmcm.adsdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.baseapi.ads.INativeAd;
import com.cmcm.baseapi.ads.INativeAdLoaderListener;

public class NativeAdManagerMini {
    /** Error code the stand-in gives for every request: no ad to fill it. */
    public static final int NO_FILL = 10001;

    private INativeAdLoaderListener mListener;

    public NativeAdManagerMini(Context context, String posId) {
    }

    public void setNativeAdListener(INativeAdLoaderListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.adFailedToLoad(NO_FILL);
                }
            }
        });
    }

    /** The loaded ad, or null when none is held; the stand-in never holds one. */
    public INativeAd getAd() {
        return null;
    }
}
