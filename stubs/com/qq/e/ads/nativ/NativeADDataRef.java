// Stand-in for the GDT (Tencent) ad SDK's native ad item, com.qq.e.ads.nativ.NativeADDataRef: the
// real SDK is not served by any registry. The stand-in loader never hands one out.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    boolean isAPP();

    /** 0 not installed, 1 installed, 2 update, 4 downloading, 8 downloaded, 16 download failed. */
    int getAPPStatus();

    int getProgress();

    void onExposured(View view);

    void onClicked(View view);
}
