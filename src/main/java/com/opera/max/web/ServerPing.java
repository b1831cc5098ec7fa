/*
 * Carries out an HTTP ping requested by a TurboClient data-channel message. startPing accepts only
 * HTTP_PING messages that carry data and runs a PingTask on AsyncTask's thread pool. The task
 * decodes a length-prefixed UTF-8 URL from the message bytes, opens a connection with the client
 * id header and any debug headers from Settings2, and reads the response code. A failure other
 * than a malformed URL is tried once more.
 */
package com.opera.max.web;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TurboClient;
import com.opera.max.vpn.BoostProperties;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerPing {
    private static class PingTask extends AsyncTask<TurboClient.DCChannelMessage, Void, Boolean> {
        protected Boolean pingServer(TurboClient.DCChannelMessage... channelMessages) {
            boolean ok = false;
            // i counts down from 1 to 0, so there are at most two attempts, and i is logged as the
            // number of retries left. Success or a malformed URL breaks out early.
            for (int i = 1; i >= 0; i--) {
                HttpURLConnection con = null;
                try {
                    // Only the first message is used, and the URL is decoded again on every
                    // attempt.
                    URL url = buildUrl(channelMessages[0]);
                    Logger.debug("ServerPushManager", "HTTP PING ", url, " retries left=", i);
                    con = (HttpURLConnection) url.openConnection();
                    // Only a read timeout of 5 seconds is set here.
                    con.setReadTimeout(5000);
                    con.setRequestProperty("X-Opera-Id", BoostProperties.getInstance().clientId);

                    IoUtils.disableKeepAlive(con);

                    // The MSISDN debug header is added only when both the name and the value
                    // survive emptyToNull.
                    String headerName = StringUtils.emptyToNull(Settings2.getExistingInstance().debugPingMsisdnHeaderName.getValue());
                    String headerValue = StringUtils.emptyToNull(Settings2.getExistingInstance().debugPingMsisdnHeaderValue.getValue());
                    if (headerName != null && headerValue != null) {
                        con.setRequestProperty(headerName, headerValue);
                    }

                    String extraHeaders = Settings2.getExistingInstance().debugExtraHeaders.getValue();
                    if (!TextUtils.isEmpty(extraHeaders)) {
                        // The setting holds pipe-separated "Name: value" entries, e.g. "A: 1|B:2"
                        // sets A to "1" and B to "2". Entries without a colon or with a blank name
                        // are skipped. The pipe is escaped because split takes a regex.
                        for (String header : extraHeaders.split("\\|")) {
                            int colon = header.indexOf(':');
                            if (colon >= 0) {
                                String name = header.substring(0, colon).trim();
                                String value = header.substring(colon + 1).trim();
                                if (!name.isEmpty()) {
                                    con.setRequestProperty(name, value);
                                }
                            }
                        }
                    }

                    // getResponseCode sends the request and waits for the reply. The status is
                    // only logged, so any HTTP status counts as success.
                    Logger.debug("ServerPushManager", "HTTP PING done. Status code " + con.getResponseCode());
                    ok = true;
                    break;
                } catch (MalformedURLException e) {
                    Logger.error("ServerPushManager", "HTTP PING URL error ", e);
                    break;
                } catch (Exception e) {
                    Logger.error("ServerPushManager", "HTTP PING error ", e, " retries ", i);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
            return ok;
        }

        @Override
        protected Boolean doInBackground(TurboClient.DCChannelMessage... params) {
            return pingServer(params);
        }
    }

    private static String readUtf(byte[] data) throws IOException {
        String result = null;
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = null;
        try {
            din = new DataInputStream(bin);
            // The format is a two-byte unsigned big-endian length followed by that many bytes,
            // e.g. 0x00 0x03 then three bytes gives a 3-byte string. Short data makes readFully
            // throw, and pingServer's generic catch then retries.
            int len = din.readUnsignedShort();
            byte[] utf = new byte[len];
            din.readFully(utf);
            result = new String(utf, "UTF-8");
        } finally {
            IoUtils.closeQuietly(din);
            IoUtils.closeQuietly(bin);
        }
        return result;
    }

    private static URL buildUrl(TurboClient.DCChannelMessage message) throws IOException {
        String uri = readUtf(message.data);
        URL url;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            url = new URL("http://" + uri);
        }
        return url;
    }

    public static void startPing(TurboClient.DCChannelMessage message) {
        if (message.state.id == TurboClient.DCChannelId.HTTP_PING
                && message.data != null) {
            new PingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        }
    }

}
