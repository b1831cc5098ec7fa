/*
 * Base class shared by the ad network providers. A subclass starts a request in loadAd; when the
 * network answers, it runs an ImageLoadTask that downloads the icon and cover images in the
 * background and ends in setItem or notifyFailed. The provider holds one current AdItem: replacing
 * it unregisters the old one, and isCurrentValid drops it once it has expired. Listeners sit in a
 * lazily created list and are called from runnables passed to ThreadUtil.postToUiThread. Each
 * runnable iterates over a copy of the list.
 */
package com.opera.max.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;

import com.opera.max.util.IoUtils;
import com.opera.max.util.ThreadUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class AdProvider {

    public static interface AdListener {
        public void onLoaded();

        public void onFailed();

        public void onItemChanged();
    }

    /**
     * Created on the first addListener call; while it is null the notify methods post nothing.
     */
    private List<AdListener> listeners;
    /**
     * The one ad currently held; null until the first successful load, or after isCurrentValid
     * drops an expired item.
     */
    protected AdItem currentItem;

    /**
     * Has a side effect: an expired item is unregistered and cleared here, so after that false
     * result getItem returns null.
     */
    public boolean isCurrentValid() {
        if (currentItem != null) {
            if (currentItem.isExpired()) {
                currentItem.unregister();
                currentItem = null;
                return false;
            }

            return true;
        }

        return false;
    }

    public abstract int getAdType();

    public abstract void loadAd(Activity activity);

    /**
     * The held item as the provider's own item type, e.g. provider.<GuangdiantongAdItem>getItem().
     */
    @SuppressWarnings("unchecked")
    public <T extends AdItem> T getItem() {
        // The cast is unchecked, so asking for the wrong subclass fails with a ClassCastException
        // at the caller's assignment, not inside this method.
        return (T) currentItem;
    }

    /**
     * Unregisters the previous item before replacing it, then posts onLoaded. Subclasses override
     * this to record a success event and then call through.
     */
    protected void setItem(AdItem item) {
        if (currentItem != null) {
            currentItem.unregister();
        }

        currentItem = item;
        notifyLoaded();
    }

    /**
     * Empty hook; Qihu360Provider overrides it to release its loader.
     */
    public void onDestroy(Activity activity) {

    }

    public void addListener(AdListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<AdListener>();
        }

        // Duplicate registrations are ignored, so each listener gets at most one callback per
        // notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AdListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * The outer null check skips posting when nobody has registered, and the inner one re-checks
     * when the runnable runs. Iterating over a copy lets a listener remove itself during the loop
     * without a ConcurrentModificationException.
     */
    void notifyLoaded() {
        if (listeners != null) {
            ThreadUtil.postToUiThread(new Runnable() {

                @Override
                public void run() {
                    if (listeners != null) {
                        for (AdListener listener : new ArrayList<AdListener>(listeners)) {
                            listener.onLoaded();
                        }
                    }
                }

            });
        }
    }

    void notifyFailed() {
        if (listeners != null) {
            ThreadUtil.postToUiThread(new Runnable() {

                @Override
                public void run() {
                    if (listeners != null) {
                        for (AdListener listener : new ArrayList<AdListener>(listeners)) {
                            listener.onFailed();
                        }
                    }
                }

            });
        }
    }

    /**
     * Listeners receive onItemChanged; GuangdiantongProvider calls this when the SDK reports a
     * status change for the ad being held.
     */
    void notifyCleared() {
        if (listeners != null) {
            ThreadUtil.postToUiThread(new Runnable() {

                @Override
                public void run() {
                    if (listeners != null) {
                        for (AdListener listener : new ArrayList<AdListener>(listeners)) {
                            listener.onItemChanged();
                        }
                    }
                }

            });
        }
    }

    /**
     * Common data of one loaded ad: the decoded images plus the creation time used for expiry.
     * Subclasses wrap the network's native ad object and forward exposure and click events to it.
     */
    public static abstract class AdItem {
        private long loadTime;
        private Bitmap icon;
        private Bitmap cover;

        AdItem(Bitmap icon, Bitmap cover) {
            this.icon = icon;
            this.cover = cover;
            // elapsedRealtime is monotonic and ignores wall-clock changes, so setting the device
            // clock cannot shorten or stretch the age check.
            this.loadTime = SystemClock.elapsedRealtime();
        }

        public Bitmap getIcon() {
            return icon;
        }

        public Bitmap getImage() {
            return cover;
        }

        /**
         * Example: an item built at elapsed time 100000 ms counts as expired from 160000 ms on,
         * since 60000 >= MINUTE_IN_MILLIS. LiebaoAdItem overrides this with the SDK's own expiry.
         */
        public boolean isExpired() {
            long timeInterval = SystemClock.elapsedRealtime() - loadTime;

            // An ad counts as expired one minute after it was loaded
            return timeInterval >= DateUtils.MINUTE_IN_MILLIS;
        }

        public abstract void unregister();

        public abstract Object getNativeAd();

        public abstract void onExposed(View view);

        public abstract void onClick(View view);

        public abstract String getCallToAction();
    }

    /**
     * Downloads two images in order, params[0] as the icon and params[1] as the cover, and
     * delivers them through onPostExecute.
     */
    protected static abstract class ImageLoadTask extends AsyncTask<String, Integer, Void> {
        protected Bitmap icon;
        protected Bitmap cover;
        protected AdProvider provider;

        ImageLoadTask(AdProvider provider) {
            this.provider = provider;
        }

        public void load(String iconUrl, String coverUrl) {
            // Uses the shared thread pool instead of the serial default executor, so image loads
            // do not queue behind other AsyncTasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconUrl, coverUrl);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Cancellation is checked before and after each network step. AsyncTask calls
            // onCancelled instead of onPostExecute for a cancelled task, so an early return
            // delivers nothing.
            if (isCancelled()) {
                return null;
            }

            InputStream is = null;

            try {
                URL url = new URL(params[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("X-Bpv", "true");
                is = connection.getInputStream();

                if (isCancelled()) {
                    return null;
                }
                // decodeStream returns null for data it cannot decode, which deliverResult treats
                // like a failed download.
                icon = BitmapFactory.decodeStream(is);
                if (isCancelled()) {
                    return null;
                }

                // The first stream is closed before is is reassigned, because the finally block
                // only sees the latest stream.
                is.close();

                url = new URL(params[1]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("X-Bpv", "true");
                is = connection.getInputStream();

                if (isCancelled()) {
                    return null;
                }
                cover = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
            } finally {
                // Closes whichever stream is still open when an exception or early return leaves
                // the method.
                IoUtils.closeQuietly(is);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            deliverResult(result);
        }

        /**
         * Both images must be present. A missing icon or cover, whether from an exception, a bad
         * URL or a decode failure, reports failure instead of creating an item.
         */
        protected void deliverResult(Void result) {
            if (icon != null && cover != null) {
                provider.setItem(createItem(icon, cover));
            } else {
                provider.notifyFailed();
            }
        }

        /**
         * Wraps the bitmaps in the provider's own AdItem type, together with the native ad the
         * subclass captured.
         */
        protected abstract AdItem createItem(Bitmap icon, Bitmap cover);
    }
}
