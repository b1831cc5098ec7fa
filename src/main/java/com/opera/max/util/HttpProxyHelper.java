/*
 * Finds the HTTP proxy that applies to a URI on the current Android network and applies it to an
 * Apache HttpClient or an HttpURLConnection. Every public method relies on resolveProxy.
 * getProxyHost turns its Proxy into an HttpHost, and applyProxy and getDefaultProxyHost build on
 * that, while openConnection uses the Proxy directly. The release check runs once at class load
 * and only decides whether ProxySelector lookups are serialized on the class lock.
 */
package com.opera.max.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.client.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class HttpProxyHelper {

    private static final boolean kitKatProxyBug = detectKitKatProxyBug();

    private HttpProxyHelper() {}

    private static boolean hasKitKatProxyBug() { return kitKatProxyBug; }

    private static boolean detectKitKatProxyBug() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 19) {
            String release = Build.VERSION.RELEASE;
            int index = release.indexOf("4.4.");
            // True when the character after the first "4.4." is at or below '3': release "4.4.2"
            // finds index 0 and compares '2', giving true, while "4.4" has no "4.4." and gives
            // false.
            if (index >= 0 && index + 4 < release.length() && release.charAt(index + 4) <= '3')
                result = true;
        }
        return result;
    }

    public static void applyProxy(HttpClient httpClient, Context context, URI uri) {
        HttpHost proxyHost = getProxyHost(context, uri);
        if (proxyHost != null) {
            // When no HTTP proxy is found, the client's parameters are left as they were.
            httpClient.getParams().setParameter("http.route.default-proxy", proxyHost);
        }
    }

    private static Proxy resolveProxy(Context context, URI uri) {
        assert context != null;

        Proxy proxy = Proxy.NO_PROXY;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Before Honeycomb on a mobile connection the proxy comes from the legacy
        // android.net.Proxy host and port settings; every other case asks the default
        // ProxySelector.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            String host = android.net.Proxy.getHost(context);
            int port = android.net.Proxy.getPort(context);

            if (!TextUtils.isEmpty(host)) {
                // -1 means no port was set, so the default HTTP port is used.
                if (port == -1)
                    port = 80;

                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            }
        } else {
            // An IllegalArgumentException from the selector leaves the result as NO_PROXY.
            try {
                if (hasKitKatProxyBug()) {
                    synchronized (HttpProxyHelper.class) {
                        // Only the first entry of the selector's list is used; the lock makes
                        // lookups from this class run one at a time.
                        proxy = ProxySelector.getDefault().select(uri).get(0);
                    }
                } else {
                    proxy = ProxySelector.getDefault().select(uri).get(0);
                }
            } catch (IllegalArgumentException e) {
            }
        }

        return proxy;
    }

    public static HttpHost getDefaultProxyHost(Context context) {
        HttpHost result = null;
        try {
            // Any plain http URI serves as the probe; the result is null when no HTTP proxy
            // applies to it.
            result = getProxyHost(context, new URI("http://www.proxy-probe.example"));
        } catch (URISyntaxException e) {
        }
        return result;
    }

    public static HttpHost getProxyHost(Context context, URI uri) {
        String proxyAddress = null;
        int port = -1;
        try {
            Proxy proxy = resolveProxy(context, uri);
            // DIRECT and SOCKS proxies are skipped, and so is any exception thrown by the lookup,
            // so in those cases the method returns null.
            if (proxy != null && proxy.type() == Proxy.Type.HTTP) {
                SocketAddress socketAddress = proxy.address();
                if (socketAddress instanceof InetSocketAddress) {
                    InetAddress address = ((InetSocketAddress) socketAddress).getAddress();
                    // A resolved address is reported in numeric form; an unresolved one falls back
                    // to its host name.
                    if (address != null)
                        proxyAddress = address.getHostAddress();
                    else
                        proxyAddress = ((InetSocketAddress) socketAddress).getHostName();
                    port = ((InetSocketAddress) socketAddress).getPort();
                }
            }
        } catch (Exception e) {
        }

        HttpHost result = null;
        if (!TextUtils.isEmpty(proxyAddress)) {
            if (port == -1 || port == 0)
                port = 80;  // turn to default HTTP port

            result = new HttpHost(proxyAddress, port);
        }
        return result;
    }

    public static HttpURLConnection openConnection(Context context, URL url)
        throws IOException, URISyntaxException {

        Proxy proxy = resolveProxy(context, url.toURI());

        // Non-HTTP proxies, such as SOCKS, are not passed on; the connection opens as if no proxy
        // were found.
        if (proxy == null || proxy == Proxy.NO_PROXY || proxy.type() != Proxy.Type.HTTP)
            return (HttpURLConnection)url.openConnection();
        else
            return (HttpURLConnection)url.openConnection(proxy);
    }
}
