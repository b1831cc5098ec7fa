// Stand-in for the GDT (Tencent) ad SDK's banner listener, com.qq.e.ads.banner.AbstractBannerADListener:
// the real SDK is not served by any registry.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(int errorCode);

    public abstract void onADReceiv();

    public void onADClicked() {
    }
}
