/*
 * Presents four ad providers as one. loadAd asks each provider whose ad type is above zero to
 * load, and isCurrentValid reports whether any of them holds a valid ad. A single shared instance
 * is built on first use.
 */
package com.opera.max.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdProviderGroup extends AdProvider {
    private List providers;

    private static class InstanceHolder {
        private static final AdProviderGroup instance = new AdProviderGroup();
    }

    private AdProviderGroup() {
        this.providers = new ArrayList();
        // List order sets the order in which loads start and validity is checked.
        this.providers.add(GuangdiantongProvider.getInstance());
        this.providers.add(HouseAdProvider.getInstance());
        this.providers.add(Qihu360Provider.getInstance());
        this.providers.add(LiebaoProvider.getInstance());
    }

    public static AdProviderGroup getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void loadAd(Activity activity) {
        for (AdProvider ap : (List<AdProvider>) this.providers) {
            // A type of zero or less skips that provider.
            if (ap.getAdType() > 0) {
                ap.loadAd(activity);
            }
        }
    }

    @Override
    public boolean isCurrentValid() {
        for (AdProvider ap : (List<AdProvider>) this.providers) {
            if (ap.isCurrentValid()) {
                return true;
            }
        }
        return false;
    }

    // The group reports the ad type of its first provider.
    @Override
    public int getAdType() {
        return !this.providers.isEmpty() ? ((AdProvider) this.providers.get(0)).getAdType() : 0;
    }
}
