package com.opera.max.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestManager;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.opera.max.BoostApplication;

/**
 * Sets up the one Volley ImageLoader, with a small in-memory bitmap cache, and hands it to
 * RequestManager for the code that shows remote images.
 */
public class VolleyImageLoader {
    /**
     * 4 MiB; sizeOf below reports bytes, so this is a byte limit.
     */
    private static final int CACHE_BYTES = 4 * 1024 * 1024;

    /** Creates the loader on the first call; later calls keep it. */
    public static synchronized void init() {
        // A loader already set, here or elsewhere, is kept.
        if (RequestManager.getImageLoader() != null) {
            return;
        }
        RequestQueue queue = Volley.newRequestQueue(BoostApplication.getAppContext());
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Without this each bitmap would count as 1, and the cache would hold up to 4 194
                // 304 bitmaps.
                return value.getByteCount();
            }
        };
        RequestManager.setImageLoader(new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        }));
    }
}
