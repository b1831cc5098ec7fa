// Stand-in for the Qihu 360 ad SDK's native ad item, com.qhad.ads.sdk.interfaces.IQhNativeAd: the
// real SDK is not served by any registry. The stand-in loader never hands one out.
package com.qhad.ads.sdk.interfaces;

import android.app.Activity;

import org.json.JSONObject;

public interface IQhNativeAd {
    /** The ad's fields: "title", "desc", "btntext", "logo" and "contentimg". */
    JSONObject getContent();

    void onAdShowed();

    void onAdClicked(Activity activity);
}
