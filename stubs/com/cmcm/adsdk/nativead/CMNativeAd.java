// Stand-in for the CM ad SDK's native ad, com.cmcm.adsdk.nativead.CMNativeAd: the real SDK is not
// served by any registry.
package com.cmcm.adsdk.nativead;

import com.cmcm.adsdk.base.CMBaseNativeAd;

public abstract class CMNativeAd extends CMBaseNativeAd {
}
