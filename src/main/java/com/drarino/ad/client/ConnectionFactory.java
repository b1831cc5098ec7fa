package com.drarino.ad.client;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the ad client's HTTP connections and fires the tracking requests.
 */
final class ConnectionFactory {

    static HttpURLConnection open(Context context, URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Each request skips the HTTP cache, so every tracking hit reaches the server.
        conn.setUseCaches(false);
        return conn;
    }

    /**
     * No placeholder for the request id is named anywhere, so the URL is used as the server gave
     * it.
     */
    static String replaceMacro(String url, String requestId) {
        return url;
    }

    /**
     * Sends one GET to each URL in the background; answers are ignored, and a URL that fails is
     * not tried again.
     */
    static void sendTracks(final Context context, List urls) {
        // Nothing to send, so no background task is started.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // Copied before the task runs, so later changes to the caller's list do not change what is
        // sent.
        final List copy = new ArrayList(urls);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (Object u : copy) {
                    HttpURLConnection conn = null;
                    try {
                        conn = open(context, new URL((String) u));
                        // Sends the request and waits for the status line; the body is never read.
                        conn.getResponseCode();
                    } catch (IOException e) {
                        // A lost tracking hit is not retried.
                    } finally {
                        if (conn != null) {
                            // Releases the connection whether or not the request failed.
                            conn.disconnect();
                        }
                    }
                }
            }
        });
    }
}
