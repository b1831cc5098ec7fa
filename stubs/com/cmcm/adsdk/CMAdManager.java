// Stand-in for the CM ad SDK's initialisation, com.cmcm.adsdk.CMAdManager: the real SDK is not
// served by any registry.
package com.cmcm.adsdk;

import android.content.Context;

public class CMAdManager {

    /** The stand-in needs nothing to start; the real SDK registers the app's media id here. */
    public static void applicationInit(Context context, String mid, String channelId) {
    }
}
