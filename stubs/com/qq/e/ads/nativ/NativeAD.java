// Stand-in for the GDT (Tencent) ad SDK's native ad loader, com.qq.e.ads.nativ.NativeAD: the real
// SDK is not served by any registry. Every request answers with no fill.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class NativeAD {
    /** Error code the stand-in gives for every request: no ad to fill it. */
    public static final int NO_FILL = 501;

    public interface NativeAdListener {
        void onADLoaded(List list);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef ad);

        void onADError(NativeADDataRef ad, int errorCode);
    }

    private final NativeAdListener mListener;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        mListener = listener;
    }

    /** Answers on the main thread, as the SDK does, with no fill. */
    public void loadAD(int count) {
        // count is ignored; the SDK loads up to that many ads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onNoAD(NO_FILL);
            }
        });
    }
}
