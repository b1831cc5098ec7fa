// Stand-in for the GDT (Tencent) ad SDK's banner view, com.qq.e.ads.banner.BannerView: the real SDK
// is not served by any registry. It stays empty; every load answers with no fill.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    /** Error code the stand-in gives for every request: no ad to fill it. */
    public static final int NO_FILL = 501;

    private AbstractBannerADListener mListener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    /** Seconds between automatic refreshes; 0 turns them off. The stand-in never refreshes. */
    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        mListener = listener;
    }

    /** Answers on the main thread with no fill, unless the listener was cleared meanwhile. */
    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNoAD(NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
