package com.opera.max.ads;

import android.app.Activity;

/**
 * The app's own ads as the ads mode MODE_DRARINO and DrarinoAdCard see them: the house ads that
 * HouseAdProvider loads, which the provider group also loads in MODE_ACTIVE, so the card shows
 * the same item in both modes.
 */
public class DrarinoAdProvider extends AdProvider {

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialization makes it happen once.
     */
    private static class InstanceHolder {
        private static final DrarinoAdProvider instance = new DrarinoAdProvider();
    }

    public static DrarinoAdProvider getInstance() {
        return InstanceHolder.instance;
    }

    private DrarinoAdProvider() {
    }

    /**
     * Whether an unexpired house ad is held; checking drops an expired one.
     */
    public boolean hasAd() {
        // Same answer as isCurrentValid.
        return isCurrentValid();
    }

    @Override
    public boolean isCurrentValid() {
        return HouseAdProvider.getInstance().isCurrentValid();
    }

    @Override
    public <T extends AdItem> T getItem() {
        return HouseAdProvider.getInstance().getItem();
    }

    @Override
    public void loadAd(Activity activity) {
        // Loads through the house provider, so a load here and one in MODE_ACTIVE fill the same
        // item.
        HouseAdProvider.getInstance().loadAd(activity);
    }

    @Override
    public int getAdType() {
        return HouseAdProvider.getInstance().getAdType();
    }
}
