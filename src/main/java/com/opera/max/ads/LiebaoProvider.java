/*
 * Serves native ads from the CMCM ad SDK through a singleton. The constructor initializes the SDK
 * with the configured app key and subscribes to RefreshTask events. loadAd builds a
 * NativeAdManagerMini for the configured placement on first use and requests an ad, and the SDK
 * answers through adLoaded or adFailedToLoad. A loaded ad's images are fetched by LiebaoLoadTask,
 * which ends in setItem or notifyFailed. LiebaoAdItem takes its expiry from the SDK and registers
 * its view with the SDK on exposure, so the SDK handles clicks, optionally behind a download
 * confirmation.
 */
package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cmcm.baseapi.ads.INativeAd;
import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.base.CMBaseNativeAd;
import com.cmcm.adsdk.nativead.CMNativeAd;
import com.cmcm.adsdk.nativead.NativeAdManagerMini;
import com.opera.max.BoostApplication;
import com.opera.max.statistics.AdEvent;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v6.dialogs.DownloadConfirmDialog;
import com.opera.max.util.EventBus;
import com.opera.max.util.ProcessUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.ViewUtils;
import com.opera.max.vpn.RefreshTask;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.ConnectivityMonitor;

public class LiebaoProvider extends AdProvider implements com.cmcm.baseapi.ads.INativeAdLoaderListener {
    private NativeAdManagerMini adManager;
    private LiebaoLoadTask nativeLoadTask;
    private String appKey;
    private String placementId;

    private static class LiebaoHolder {
        private static final LiebaoProvider instance = new LiebaoProvider();
    }

    public static final LiebaoProvider getInstance() {
        return LiebaoHolder.instance;
    }

    /**
     * True when the current process name ends with PickService; a null name gives false.
     */
    public static boolean isPickService(Context context) {
        String processName = ProcessUtils.getCurrentProcessName(context);
        if (processName != null && processName.endsWith("PickService")) {
            return true;
        }

        return false;
    }

    private LiebaoProvider() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        // SDK setup runs inside the first getInstance call, before any loadAd.
        initSdk(config.ads.liebao.appId);
        EventBus.register(this);
    }

    @Override
    public void loadAd(Activity activity) {
        // Built here on first use unless a RefreshTask already built it.
        if (adManager == null) {
            VpnConfig config = VpnConfigManager.getInstance().getConfig();
            initManager(config.ads.liebao.placementId);
        }

        // Results arrive later through adLoaded or adFailedToLoad.
        adManager.loadAd();
        DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.REQUEST_AD, AdEvent.AdSource.LIEBAO));
    }

    @Override
    protected void setItem(AdItem item) {
        DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.REQUEST_SUCCESS_AD, AdEvent.AdSource.LIEBAO));
        super.setItem(item);
    }

    @Override
    public int getAdType() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return config.ads.liebao.type;
    }

    @Override
    public void adLoaded() {
        // getAd can still return null after this callback, which is reported as a failure.
        INativeAd nativeAd = adManager.getAd();

        if (nativeAd != null) {
            // Cancelling keeps the older task from delivering; the field is overwritten on the
            // next line.
            if (nativeLoadTask != null) {
                nativeLoadTask.cancel(true);
            }
            nativeLoadTask = new LiebaoLoadTask(this, nativeAd);
            nativeLoadTask.load(nativeAd.getAdIconUrl(), nativeAd.getAdCoverImageUrl());
        } else {
            notifyFailed();
        }
    }

    @Override
    public void adFailedToLoad(int adError) {
        notifyFailed();
    }

    /**
     * Clicks are counted here, from the SDK callback, since LiebaoAdItem.onClick is empty. Each
     * click makes three separate records.
     */
    @Override
    public void adClicked(INativeAd nativeAd) {
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD,
                CardEvent.CardAction.POSITIVE_CLICK));
        DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.CLICKED_AD, AdEvent.AdSource.LIEBAO));
        StatisticsTracker.logUiAction(BoostApplication.getAppContext(), StatisticsTracker.EventName.CARD_AD_JH_CLICKED);
    }

    private static class LiebaoLoadTask extends ImageLoadTask {
        private INativeAd nativeAd;

        private LiebaoLoadTask(LiebaoProvider provider, INativeAd nativeAd) {
            super(provider);
            this.nativeAd = nativeAd;
        }

        @Override
        protected AdItem createItem(Bitmap icon, Bitmap cover) {
            return new LiebaoAdItem(nativeAd, icon, cover);
        }
    }

    public static class LiebaoAdItem extends AdItem {
        private INativeAd nativeAd;

        LiebaoAdItem(INativeAd nativeAd, Bitmap icon, Bitmap cover) {
            super(icon, cover);
            this.nativeAd = nativeAd;
        }

        public String getTitle() {
            return nativeAd.getAdTitle();
        }

        public String getBody() {
            return nativeAd.getAdBody();
        }

        /**
         * Uses the SDK's own expiry instead of the one-minute local timer; the base isCurrentValid
         * consults this.
         */
        @Override
        public boolean isExpired() {
            return nativeAd.hasExpired();
        }

        @Override
        public void unregister() {
            // Detaches the view registered in onExposed. The base class calls this when the item
            // is replaced or expires.
            nativeAd.unregisterView();
        }

        @Override
        public Object getNativeAd() {
            return nativeAd;
        }

        @Override
        public void onExposed(final View view) {
            // Registering hands click handling to the SDK, which is why onClick does nothing. The
            // cast below assumes the SDK returned a CMNativeAd.
            nativeAd.registerViewForInteraction(view);
            ((CMNativeAd) nativeAd).setClickPreHanlerListener(new CMBaseNativeAd.IClickPreHanleListener() {
                @Override
                public boolean preHandle(INativeAd ad) {
                    // Returning false stops the SDK's own click while the confirmation dialog is
                    // up, and onConfirm resumes it with handleClick. Returning true, when offline
                    // or for an ad that is not a download, lets the SDK proceed directly.
                    Context context = BoostApplication.getAppContext();
                    if (ConnectivityMonitor.getInstance(context).isConnected()) {
                        if (ad.isDownLoadApp()) {
                            new DownloadConfirmDialog.DownloadConfirmDialogBuilder().
                                    setFileName(ad.getAdTitle()).
                                    setListener(new DownloadConfirmDialog.DownloadConfirmListener() {



                                        @Override
                                        public void onConfirm() {
                                            ad.handleClick();
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    }).show((FragmentActivity) ViewUtils.getActivityFromView(view));
                            return false;
                        }
                    }
                    return true;
                }
            });
            // The display event, and the view registration above, repeat on every exposure.
            DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.DISPLAY_AD, AdEvent.AdSource.LIEBAO));
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public String getCallToAction() {
            return nativeAd.getAdCallToAction();
        }
    }

    /**
     * App key and placement are checked separately. A new key re-runs SDK setup, and a new
     * placement builds a fresh manager. The first refresh always builds the manager, because
     * placementId starts null.
     */
    public void onEventMainThread(RefreshTask event) {
        String currAppKey = VpnConfigManager.getInstance().getConfig().ads.liebao.appId;
        if (appKey == null || !appKey.equals(currAppKey)) {
            initSdk(currAppKey);
        }

        String currPlacementId = VpnConfigManager.getInstance().getConfig().ads.liebao.placementId;
        if (placementId == null || !placementId.equals(currPlacementId)) {
            initManager(currPlacementId);
        }
    }

    private void initSdk(String appKey) {
        this.appKey = appKey;
        CMAdManager.applicationInit(BoostApplication.getAppContext(), this.appKey, "");
    }

    /**
     * The listener must be set on each new manager; without it, adLoaded and adFailedToLoad would
     * not reach this provider.
     */
    private void initManager(String placementId) {
        this.placementId = placementId;
        adManager = new NativeAdManagerMini(BoostApplication.getAppContext(), this.placementId);
        adManager.setNativeAdListener(this);
    }
}
