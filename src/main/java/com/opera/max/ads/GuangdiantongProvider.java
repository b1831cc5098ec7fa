/*
 * Serves native ads from the com.qq.e SDK through a singleton. fetchAd builds a NativeAD loader
 * from the configured app and placement IDs when needed and requests one ad. The SDK calls back
 * onADLoaded, and the first ad is handed to a GuangdiantongLoadTask that fetches its images and
 * ends in setItem or notifyFailed. Requests, successes, displays and clicks are recorded as
 * AdEvents. A RefreshTask on the EventBus rebuilds the loader when the configured IDs change.
 * GuangdiantongAdItem turns the SDK's app status into button text and decides whether a click
 * first needs a download confirmation.
 */
package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.opera.max.BoostApplication;
import com.opera.max.statistics.AdEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v6.dialogs.DownloadConfirmDialog;
import com.opera.max.util.EventBus;
import com.opera.max.util.ViewUtils;
import com.opera.max.vpn.RefreshTask;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.ConnectivityMonitor;
import com.drarino.safedata.R;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

public class GuangdiantongProvider extends AdProvider implements NativeAD.NativeAdListener {
    /**
     * Created on the first fetch or on a config change; later requests reuse the same loader.
     */
    private NativeAD nativeAdLoader;
    /**
     * The image task in flight. A newer SDK result cancels it, so only the latest ad's images can
     * become the current item.
     */
    private GuangdiantongLoadTask nativeLoadTask;
    /**
     * IDs the current loader was built with; onEventMainThread compares them with the config to
     * detect a change.
     */
    private String appId;
    private String placementId;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class GuangdiantongHolder {
        private static final GuangdiantongProvider instance = new GuangdiantongProvider();
    }

    public static final GuangdiantongProvider getInstance() {
        return GuangdiantongHolder.instance;
    }

    private GuangdiantongProvider() {
        // Registering in the constructor means config refreshes reach onEventMainThread from the
        // first getInstance call on.
        EventBus.register(this);
    }

    public static boolean isConfigured() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return !TextUtils.isEmpty(config.ads.guangdiantong.placementId);
    }

    /**
     * With no placement configured this returns true even when currentItem is null, and no expiry
     * check or unregister happens. Callers of getItem must still handle null.
     */
    @Override
    public boolean isCurrentValid() {
        if (!isConfigured()) {
            return true;
        }

        return super.isCurrentValid();
    }

    @Override
    public void loadAd(Activity activity) {
        // The Activity is not used; the loader is built with the application context.
        fetchAd();
    }

    @Override
    public int getAdType() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return config.ads.guangdiantong.type;
    }

    private void fetchAd() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();

        // With an empty placement ID nothing is requested, no event is recorded and listeners are
        // never called.
        if (!TextUtils.isEmpty(config.ads.guangdiantong.placementId)) {
            if (nativeAdLoader == null) {
                createNativeAd(config.ads.guangdiantong.appId, config.ads.guangdiantong.placementId);
            }
            // Asks for one ad; results arrive asynchronously in onADLoaded, onNoAD or onADError.
            nativeAdLoader.loadAD(1);
            DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.REQUEST_AD, AdEvent.AdSource.GUANG_DIAN_TONG));
        }
    }

    /**
     * Replaces any earlier loader without touching the current item or a running image task.
     */
    private void createNativeAd(String appId, String placementId) {
        this.appId = appId;
        this.placementId = placementId;
        nativeAdLoader = new NativeAD(BoostApplication.getAppContext(), this.appId,
                this.placementId, this);
    }

    /**
     * Builds a banner from the configured app ID; it takes no part in the native-ad flow or the
     * provider's listeners.
     */
    public static BannerView createBannerView(Activity activity) {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        BannerView bv = new BannerView(activity, ADSize.BANNER, config.ads.guangdiantong.appId, "YOUR_BANNER_POSITION_ID");
        return bv;
    }

    @Override
    public void onADLoaded(List list) {
        // An empty result is reported as a failure instead of being left pending.
        if (list.isEmpty()) {
            notifyFailed();
            return;
        }

        // Cancelling the older task keeps it from delivering, so an older ad cannot overwrite this
        // one.
        if (nativeLoadTask != null) {
            nativeLoadTask.cancel(true);
            nativeLoadTask = null;
        }

        // Only the first ad is used, even when the SDK returns more.
        NativeADDataRef nativeAd = (NativeADDataRef) list.get(0);
        nativeLoadTask = new GuangdiantongLoadTask(this, nativeAd);
        nativeLoadTask.load(nativeAd.getIconUrl(), nativeAd.getImgUrl());
    }

    @Override
    protected void setItem(AdItem item) {
        // The success event is recorded before the base class swaps the item and posts onLoaded.
        DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.REQUEST_SUCCESS_AD, AdEvent.AdSource.GUANG_DIAN_TONG));
        super.setItem(item);
    }

    @Override
    public void onNoAD(int arg0) {
        notifyFailed();
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativead) {
        // The cast assumes currentItem came from this provider. Listeners are told only when the
        // changed ad is the held one, compared by identity.
        if (currentItem != null && nativead == ((GuangdiantongAdItem) currentItem).getNativeAd()) {
            notifyCleared();
        }

    }

    @Override
    public void onADError(NativeADDataRef arg0, int arg1) {
        notifyFailed();
    }

    private static class GuangdiantongLoadTask extends ImageLoadTask {
        private NativeADDataRef nativeAd;

        private GuangdiantongLoadTask(GuangdiantongProvider provider, NativeADDataRef nativeAd) {
            super(provider);
            this.nativeAd = nativeAd;
        }

        @Override
        protected AdItem createItem(Bitmap icon, Bitmap cover) {
            return new GuangdiantongAdItem(nativeAd, icon, cover);
        }
    }

    /**
     * Title and description are read from the SDK object on each call. unregister is empty, so
     * replacing or expiring this item releases nothing on the SDK side.
     */
    public static class GuangdiantongAdItem extends AdItem {
        private NativeADDataRef nativeAd;

        GuangdiantongAdItem(NativeADDataRef nativeAd, Bitmap icon, Bitmap cover) {
            super(icon, cover);
            this.nativeAd = nativeAd;
        }

        public String getTitle() {
            return nativeAd.getTitle();
        }

        public String getDesc() {
            return nativeAd.getDesc();
        }

        @Override
        public void unregister() {
        }

        @Override
        public Object getNativeAd() {
            return nativeAd;
        }

        @Override
        public void onExposed(View view) {
            // Reports the impression to the SDK before recording the display event.
            nativeAd.onExposured(view);
            DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.DISPLAY_AD, AdEvent.AdSource.GUANG_DIAN_TONG));
        }

        @Override
        public void onClick(final View view) {
            Context context = BoostApplication.getAppContext();
            // The dialog is shown only when the device is connected and the ad is an app in status
            // 0 or 2; in every other case the click goes to the SDK at once. For example, an app
            // ad with status 2 while online waits for onConfirm, and cancelling records no click.
            if (ConnectivityMonitor.getInstance(context).isConnected()) {
                if (nativeAd.isAPP()) {
                    int status = nativeAd.getAPPStatus();
                    // 0: not installed, 2: update available
                    if (status == 0
                            || status == 2) {
                        // The cast requires the view to be hosted by a FragmentActivity.
                        new DownloadConfirmDialog.DownloadConfirmDialogBuilder().
                                setFileName(nativeAd.getTitle()).
                                setListener(new DownloadConfirmDialog.DownloadConfirmListener() {
                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onConfirm() {
                                        nativeAd.onClicked(view);
                                        DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.CLICKED_AD, AdEvent.AdSource.GUANG_DIAN_TONG));
                                    }
                                }).show((FragmentActivity) ViewUtils.getActivityFromView(view));
                        // Returning here keeps the click from being forwarded twice; onConfirm
                        // does the forwarding instead.
                        return;
                    }
                }
            }
            nativeAd.onClicked(view);
            DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.CLICKED_AD, AdEvent.AdSource.GUANG_DIAN_TONG));
        }

        @Override
        public String getCallToAction() {
            Context context = BoostApplication.getAppContext();
            String callToAction;
            if (!nativeAd.isAPP()) {
                callToAction = context.getString(R.string.ad_access_website);
            } else {
                // Only status 4 shows progress. For example, progress 35 gives the downloading
                // label followed by 35%, while 0 shows the bare label.
                switch (nativeAd.getAPPStatus()) {
                    case 0:// 下载
                        callToAction = context.getString(R.string.ad_download);
                        break;
                    case 1:// 打开
                        callToAction = context.getString(R.string.ad_start);
                        break;
                    case 2:// 升级
                        callToAction = context.getString(R.string.ad_upgrade);
                        break;
                    case 4:// 下载中
                        if (nativeAd.getProgress() > 0) {
                            callToAction = context.getString(R.string.ad_downloading) + nativeAd.getProgress() + "%";
                        } else {
                            callToAction = context.getString(R.string.ad_downloading);
                        }
                        break;
                    case 8:// 下载完成
                        callToAction = context.getString(R.string.ad_download_done);
                        break;
                    case 16:// 下载失败
                        callToAction = context.getString(R.string.ad_download_fail);
                        break;
                    // Any status not listed, including non-app values, falls back to the default
                    // label.
                    default:
                        callToAction = context.getString(R.string.ad_default);
                        break;
                }
            }
            return callToAction;
        }
    }

    /**
     * A null stored ID also triggers creation, so a refresh can build the loader before the first
     * fetch. If the config itself holds a null ID, the stored value stays null and every later
     * refresh recreates the loader.
     */
    public void onEventMainThread(RefreshTask event) {
        String currAppId = VpnConfigManager.getInstance().getConfig().ads.guangdiantong.appId;
        String currPlacementId = VpnConfigManager.getInstance().getConfig().ads.guangdiantong.placementId;
        if (appId == null || !appId.equals(currAppId)
                || placementId == null || !placementId.equals(currPlacementId)) {
            createNativeAd(currAppId, currPlacementId);
        }
    }
}
