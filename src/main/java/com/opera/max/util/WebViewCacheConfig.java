package com.opera.max.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The cache settings of the app's web pages: served from the network when there is one, from
 * the cache when offline.
 */
public class WebViewCacheConfig {

    public static void configure(WebView webView) {
        ConnectivityManager cm = (ConnectivityManager) webView.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No service, or no active network, counts as offline.
        boolean online = info != null && info.isConnected();
        WebSettings settings = webView.getSettings();
        settings.setDatabaseEnabled(true);
        // Offline, cached copies are used even when stale, and the network is tried only for what
        // is not cached.
        settings.setCacheMode(online ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
}
