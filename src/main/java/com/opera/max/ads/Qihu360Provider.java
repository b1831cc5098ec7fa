/*
 * Serves native ads from the Qhad SDK. loadAd builds the loader with a placement ID from string
 * resources and asks for one ad. onNativeAdLoadSucceeded reads the logo and contentimg URLs from
 * the ad's JSON content and passes them to Qihu360LoadTask, which ends in setItem or notifyFailed.
 * The item copies its title, description and button text from the same JSON when it is built.
 */
package com.opera.max.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.opera.max.BoostApplication;
import com.opera.max.statistics.AdEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.util.ViewUtils;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.drarino.safedata.R;
import com.qhad.ads.sdk.adcore.Qhad;
import com.qhad.ads.sdk.interfaces.IQhNativeAd;
import com.qhad.ads.sdk.interfaces.IQhNativeAdListener;
import com.qhad.ads.sdk.interfaces.IQhNativeAdLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Singleton; the loader is created lazily with the Activity passed to loadAd and then
 * reused until an Activity is destroyed.
 */
public class Qihu360Provider extends AdProvider implements IQhNativeAdListener {
    private IQhNativeAdLoader nativeAdLoader;
    private Qihu360LoadTask nativeLoadTask;

    private static class Qihu360Holder {
        private static final Qihu360Provider instance = new Qihu360Provider();
    }

    public static final Qihu360Provider getInstance() {
        return Qihu360Holder.instance;
    }

    /**
     * Nothing is initialized or registered here; all setup waits for the first loadAd.
     */
    private Qihu360Provider() {
    }

    @Override
    public void loadAd(Activity activity) {
        if (nativeAdLoader == null) {
            nativeAdLoader = Qhad.initNativeAdLoader(activity,
                    BoostApplication.getAppContext().getString(R.string.jx_native_id), this, false);
        }
        // The SDK answers with onNativeAdLoadSucceeded or onNativeAdLoadFailed.
        nativeAdLoader.loadAds(1);
        DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.REQUEST_AD, AdEvent.AdSource.QIHU360));
    }

    @Override
    protected void setItem(AdItem item) {
        DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.REQUEST_SUCCESS_AD, AdEvent.AdSource.QIHU360));
        super.setItem(item);
    }

    @Override
    public int getAdType() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return config.ads.qihu360.type;
    }

    @Override
    public void onNativeAdLoadSucceeded(ArrayList list) {
        if (list.isEmpty()) {
            notifyFailed();
            return;
        }

        // Cancelled before parsing, so even a result that is then rejected stops the previous
        // image load.
        if (nativeLoadTask != null) {
            nativeLoadTask.cancel(true);
            nativeLoadTask = null;
        }

        // Only the first ad is used. optString returns an empty string for a missing key, which
        // the check below treats as no URL.
        IQhNativeAd nativeAd = (IQhNativeAd) list.get(0);
        try {
            JSONObject json = nativeAd.getContent();
            String icon = json.optString("logo");
            String cover = json.optString("contentimg");

            // When either URL is empty no task starts and a failure is reported instead.
            if (!TextUtils.isEmpty(icon) && !TextUtils.isEmpty(cover)) {
                nativeLoadTask = new Qihu360LoadTask(this, nativeAd);
                nativeLoadTask.load(icon, cover);
            } else {
                notifyFailed();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onNativeAdLoadFailed() {
        notifyFailed();
    }

    /**
     * Clears the loader for any Activity passed in, not only the one the loader was built with.
     */
    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        Qhad.activityDestroy(activity);
        nativeAdLoader = null;
    }

    private static class Qihu360LoadTask extends ImageLoadTask {
        private IQhNativeAd nativeAd;

        private Qihu360LoadTask(Qihu360Provider provider, IQhNativeAd nativeAd) {
            super(provider);
            this.nativeAd = nativeAd;
        }

        @Override
        protected AdItem createItem(Bitmap icon, Bitmap cover) {
            return new Qihu360AdItem(nativeAd, icon, cover);
        }
    }

    public static class Qihu360AdItem extends AdItem {
        private IQhNativeAd nativeAd;
        private String title;
        private String desc;
        private String buttonText;

        /**
         * Text fields are read once here, so later changes in the ad's JSON are not picked up;
         * missing keys give empty strings.
         */
        Qihu360AdItem(IQhNativeAd nativeAd, Bitmap icon, Bitmap cover) {
            super(icon, cover);

            this.nativeAd = nativeAd;
            JSONObject json = nativeAd.getContent();
            try {
                title = json.optString("title");
                desc = json.optString("desc");
                buttonText = json.optString("btntext");
            } catch (Exception e) {
            }
        }

        public IQhNativeAd getQhNativeAd() {
            return nativeAd;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Nothing is attached to views, so replacing or expiring this item has nothing to release.
         */
        @Override
        public void unregister() {
        }

        @Override
        public Object getNativeAd() {
            return getQhNativeAd();
        }

        @Override
        public void onExposed(View view) {
            nativeAd.onAdShowed();
            DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.DISPLAY_AD, AdEvent.AdSource.QIHU360));
        }

        @Override
        public void onClick(View view) {
            // The SDK receives the Activity hosting the view, not the view itself.
            nativeAd.onAdClicked(ViewUtils.getActivityFromView(view));
            DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.CLICKED_AD, AdEvent.AdSource.QIHU360));
        }

        @Override
        public String getCallToAction() {
            // An empty string when the ad JSON had no btntext.
            return buttonText;
        }
    }
}
