/*
 * Hands out HTTP clients from the loopj library: one cached asynchronous client and one cached
 * synchronous client, each held only weakly so it is rebuilt after the garbage collector reclaims
 * it, plus uncached clients from createClient. Every client is returned with the device's current
 * default proxy written into its route parameters, or with that parameter removed when there is no
 * proxy.
 */
package com.opera.max.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.opera.max.BoostApplication;

import cz.msebera.android.httpclient.HttpHost;

import java.lang.ref.WeakReference;

public class HttpClientProvider {
    private static WeakReference<AsyncHttpClient> syncClientRef = new WeakReference<>(null);
    private static WeakReference<AsyncHttpClient> asyncClientRef = new WeakReference<>(null);

    /**
     * Synchronized so that two threads asking at once share one client, rather than each building
     * and caching its own.
     */
    public static synchronized AsyncHttpClient getClient(boolean async) {
        AsyncHttpClient client;
        if (async)
            client = asyncClientRef.get();
        else
            client = syncClientRef.get();

        if (client == null) {
            if (async) {
                client = new AsyncHttpClient();
                asyncClientRef = new WeakReference<>(client);
            } else {
                client = new SyncHttpClient();
                syncClientRef = new WeakReference<>(client);
            }
        }
        // Runs on cached clients too, so a proxy change since the last call reaches them.
        applyProxy(client);
        return client;
    }

    private static void applyProxy(AsyncHttpClient client) {
        setProxy(client, HttpProxyHelper.getDefaultProxyHost(BoostApplication.getAppContext()));
    }

    private static void setProxy(AsyncHttpClient client, HttpHost proxy) {
        if (proxy != null) {
            client.getHttpClient().getParams().setParameter("http.route.default-proxy", proxy);
        } else {
            client.getHttpClient().getParams().removeParameter("http.route.default-proxy");
        }
    }

    public static synchronized AsyncHttpClient getDefaultClient() {
        return getClient(true);
    }

    public static AsyncHttpClient createClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        applyProxy(client);
        return client;
    }
}
