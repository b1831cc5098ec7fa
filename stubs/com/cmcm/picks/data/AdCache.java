// Stand-in for the CM picks SDK's cache of ads waiting to be downloaded, com.cmcm.picks.data.AdCache:
// the real SDK is not served by any registry. The stand-in keeps them in memory.
package com.cmcm.picks.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdCache {
    private static final AdCache sInstance = new AdCache();

    private final List<AdInfo> mAds = new ArrayList<AdInfo>();

    public static AdCache getInstance() {
        return sInstance;
    }

    /** Stores the ad under its ad slot, replacing an earlier record of the same package. */
    public synchronized void addAd(String posid, AdInfo ad) {
        removeAd(ad.getPkg());
        ad.setPosid(posid);
        mAds.add(ad);
    }

    public synchronized void removeAd(String pkg) {
        for (Iterator<AdInfo> it = mAds.iterator(); it.hasNext(); ) {
            if (it.next().getPkg().equals(pkg)) {
                it.remove();
            }
        }
    }

    /** A copy, so callers may walk it while records are added or removed. */
    public synchronized List getAds() {
        return new ArrayList<AdInfo>(mAds);
    }
}
