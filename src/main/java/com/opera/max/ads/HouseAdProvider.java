/*
 * Requests ads from the house ad server through an AdLoader, wraps the first ready result in a
 * HouseAdItem and hands it to the base class with setItem. Statistics events are reported when a
 * request starts, when an ad is stored, and when the item is shown or clicked. One shared instance
 * is created the first time getInstance runs.
 */
package com.opera.max.ads;

import android.app.Activity;
import android.view.View;

import com.opera.max.profile.ServerUrls;
import com.opera.max.BoostApplication;
import com.opera.max.statistics.AdEvent;
import com.opera.max.statistics.AdEvent.AdAction;
import com.opera.max.statistics.AdEvent.AdSource;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.vpn.VpnConfigManager;
import com.drarino.ad.client.AdLoader;
import com.drarino.ad.client.AdMaterial;
import com.drarino.ad.client.RequestConfig;
import com.drarino.safedata.R;

import java.util.List;

public class HouseAdProvider extends AdProvider {
    /**
     * Loader of the latest request, kept so the next loadAd can cancel it.
     */
    private AdLoader adLoader;

    public static class HouseAdItem extends AdItem {
        private AdMaterial material;

        HouseAdItem(AdMaterial material) {
            // The base item receives the material's icon and image bitmaps.
            super(material.getIconBitmap(), material.getImageBitmap());
            this.material = material;
        }

        @Override
        public Object getNativeAd() {
            return this.material;
        }

        @Override
        public void onExposed(View exposeView) {
            // The impression goes to the ad material with the application context, then a display
            // event is logged.
            this.material.reportImpression(exposeView.getContext().getApplicationContext());
            DrarinoStatsReporter.getInstance().report(new AdEvent(AdAction.DISPLAY_AD, AdSource.DRARINO));
        }

        @Override
        public void onClick(View clickView) {
            this.material.handleClick(clickView);
            DrarinoStatsReporter.getInstance().report(new AdEvent(AdAction.CLICKED_AD, AdSource.DRARINO));
        }

        @Override
        public void unregister() {
        }

        @Override
        public String getCallToAction() {
            return BoostApplication.getAppContext().getString(R.string.ad_access_website);
        }
    }

    private static class InstanceHolder {
        private static final HouseAdProvider instance = new HouseAdProvider();
    }

    public static final HouseAdProvider getInstance() {
        return InstanceHolder.instance;
    }

    private HouseAdProvider() {
    }

    @Override
    public void loadAd(Activity activity) {
        // Drop any request that is still running before starting a new one.
        if (this.adLoader != null) {
            this.adLoader.cancel();
        }
        // The URL (server settings) and the slot (the house network's placement id in the
        // config) are read on every call, so a change takes effect on the next load.
        this.adLoader = new RequestConfig(BoostApplication.getAppContext()).setUrl(ServerUrls.getAdUrl())
                .addSlot(VpnConfigManager.getInstance().getConfig().ads.drarino.placementId).addHeader("X-Bpv", "true").build();
        // The failure and cancellation callbacks do nothing, so only a successful load reaches
        // handleAds.
        this.adLoader.load(new com.drarino.ad.client.AdListener() {
            @Override
            public void onAdsLoaded(List ads) {
                HouseAdProvider.this.handleAds(ads);
            }

            @Override
            public void onAdFailed(Throwable t) {
            }

            @Override
            public void onCancelled() {
            }
        });
        // The request event is logged as soon as loading starts, whatever the outcome.
        DrarinoStatsReporter.getInstance().report(new AdEvent(AdAction.REQUEST_AD, AdSource.DRARINO));
    }

    @Override
    public int getAdType() {
        // Read from the current config on each call; AdProviderGroup loads this provider only when
        // the value is above zero.
        return VpnConfigManager.getInstance().getConfig().ads.drarino.type;
    }

    @Override
    protected void setItem(AdItem item) {
        // Logged only for an ad that handleAds found ready, before the base class stores it.
        DrarinoStatsReporter.getInstance().report(new AdEvent(AdAction.REQUEST_SUCCESS_AD, AdSource.DRARINO));
        super.setItem(item);
    }

    // Only the first returned ad is used, and only if it is valid.
    private void handleAds(List ads) {
        // An empty list, or a first ad that is not ready, leaves no new item; later ads in the
        // list are never examined.
        if (!ads.isEmpty()) {
            AdMaterial ad = (AdMaterial) ads.get(0);
            if (ad.isReady()) {
                setItem(new HouseAdItem(ad));
            }
        }
    }
}
