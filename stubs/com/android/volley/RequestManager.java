// Stand-in for com.android.volley.RequestManager of the app-box ad SDK (not served by any
// registry): it holds the Volley ImageLoader that the SDK draws its images with.
package com.android.volley;

import com.android.volley.toolbox.ImageLoader;

public class RequestManager {
    private static ImageLoader sImageLoader;

    public static synchronized void setImageLoader(ImageLoader imageLoader) {
        sImageLoader = imageLoader;
    }

    public static synchronized ImageLoader getImageLoader() {
        return sImageLoader;
    }
}
