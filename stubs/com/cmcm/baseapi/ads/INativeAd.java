// Stand-in for the CM ad SDK's native ad item, com.cmcm.baseapi.ads.INativeAd: the real SDK is not
// served by any registry. The stand-in manager never hands one out.
package com.cmcm.baseapi.ads;

import android.view.View;

public interface INativeAd {
    String getAdTitle();

    String getAdBody();

    String getAdIconUrl();

    String getAdCoverImageUrl();

    String getAdCallToAction();

    boolean hasExpired();

    boolean isDownLoadApp();

    void registerViewForInteraction(View view);

    void unregisterView();

    void handleClick();
}
