// Stand-in for the Qihu 360 ad SDK's entry point, com.qhad.ads.sdk.adcore.Qhad: the real SDK is
// not served by any registry. Its loader answers every request with no fill.
package com.qhad.ads.sdk.adcore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qhad.ads.sdk.interfaces.IQhNativeAdListener;
import com.qhad.ads.sdk.interfaces.IQhNativeAdLoader;

public class Qhad {

    public static IQhNativeAdLoader initNativeAdLoader(Activity activity, String adSpaceId,
            final IQhNativeAdListener listener, boolean testMode) {
        return new IQhNativeAdLoader() {
            @Override
            public void loadAds(int count) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNativeAdLoadFailed();
                    }
                });
            }
        };
    }

    /** The stand-in holds nothing for an activity, so there is nothing to free. */
    public static void activityDestroy(Activity activity) {
    }
}
