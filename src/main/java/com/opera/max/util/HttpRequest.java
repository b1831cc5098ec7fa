package com.opera.max.util;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * One HTTP request, sent on its own thread through the device's proxy settings; the handler hears
 * of it on the given Handler's thread: onResponse with the status and headers, then onData once
 * with the whole body (also for error statuses), or only onError when no response could be had.
 * A cancelled request tells its handler nothing more.
 */
public class HttpRequest {

    public enum HttpMethod {
        GET,
        POST
    }

    public interface HttpResponseHandler {
        void onResponse(int responseCode, String responseMessage, Header[] headers);

        void onData(byte[] buffer, int offset, int count);

        /** No response: statusCode is -1 and the message tells what failed. */
        void onError(int statusCode, String responseMessage);
    }

    private final Context context;
    private final String url;
    private HttpMethod method = HttpMethod.GET;
    private boolean useCaches = true;
    private String body;
    private HttpResponseHandler responseHandler;
    private Handler handler;
    private volatile boolean cancelled;

    public HttpRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    /** The request body, sent as UTF-8. */
    public void setBody(String body) {
        this.body = body;
    }

    public void setResponseHandler(HttpResponseHandler responseHandler, Handler handler) {
        this.responseHandler = responseHandler;
        this.handler = handler;
    }

    /** Sends the request; timeoutMs bounds both the connecting and each read. */
    public void send(final int timeoutMs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform(timeoutMs);
            }
        }, "HttpRequest").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void perform(int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = HttpProxyHelper.openConnection(context, new URL(url));
            conn.setRequestMethod(method.name());
            conn.setUseCaches(useCaches);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    IoUtils.closeQuietly(out);
                }
            }
            final int code = conn.getResponseCode();
            final String message = conn.getResponseMessage();
            final Header[] headers = readHeaders(conn);
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    IoUtils.copyStream(in, data);
                } finally {
                    IoUtils.closeQuietly(in);
                }
            }
            final byte[] bytes = data.toByteArray();
            deliver(new Runnable() {
                @Override
                public void run() {
                    responseHandler.onResponse(code, message, headers);
                    if (!cancelled) {
                        responseHandler.onData(bytes, 0, bytes.length);
                    }
                }
            });
        } catch (final Exception e) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    responseHandler.onError(-1, String.valueOf(e.getMessage()));
                }
            });
        } finally {
            IoUtils.disconnectQuietly(conn);
        }
    }

    private static Header[] readHeaders(HttpURLConnection conn) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            if (field.getKey() == null) {
                continue;
            }
            for (String value : field.getValue()) {
                headers.add(new BasicHeader(field.getKey(), value));
            }
        }
        return headers.toArray(new Header[headers.size()]);
    }

    private void deliver(final Runnable call) {
        if (responseHandler == null) {
            return;
        }
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    call.run();
                }
            }
        };
        if (handler != null) {
            handler.post(guarded);
        } else {
            guarded.run();
        }
    }
}
