package com.opera.max.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the update server, on this machine. /profile/upgrade answers the upgrade profile of
 * the release published last (404 while none is); /apk/ serves that release's package with its
 * ETag, honouring Range and If-Range as an HTTP/1.1 file server does. Each request is logged as
 * "METHOD path [Range] [If-Range]".
 */
public class UpdateServer implements HttpHandler {
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer http;
    private volatile JSONObject profile;
    private volatile byte[] apk;
    private volatile String etag;
    /** Bytes of the package sent before the connection drops, on the next package request only. */
    volatile int dropAfter = -1;
    /** While set, profile requests wait for answer() (or the test's end) before they are answered. */
    private volatile CountDownLatch held;

    public UpdateServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void stop() {
        answer();
        http.stop(0);
    }

    /** Profile requests from now on wait to be answered. */
    void hold() {
        held = new CountDownLatch(1);
    }

    /** Lets the held profile requests be answered. */
    void answer() {
        CountDownLatch latch = held;
        held = null;
        if (latch != null) {
            latch.countDown();
        }
    }

    /** A release: its version, texts and package, which the profile then points to. */
    void publish(int versionCode, String title, String description, byte[] apkBytes) throws JSONException {
        apk = apkBytes;
        etag = "\"v" + versionCode + "\"";
        JSONObject json = new JSONObject();
        json.put("versionCode", versionCode);
        json.put("updateTitle", title);
        json.put("description", description);
        json.put("url", url("/apk/safedata-" + versionCode + ".apk"));
        json.put("apkMd5", "release-" + versionCode);
        json.put("pingInterval", 1440);
        profile = json;
    }

    byte[] apk() {
        return apk;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range != null ? " " + range : "")
                + (ifRange != null ? " " + ifRange : ""));
        if (path.equals("/profile/upgrade")) {
            CountDownLatch latch = held;
            if (latch != null) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // the test is over
                }
            }
            JSONObject current = profile;
            if (current == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            send(exchange, 200, current.toString().getBytes("UTF-8"), 0, "application/json");
        } else if (apk != null && path.startsWith("/apk/")) {
            exchange.getResponseHeaders().set("ETag", etag);
            // Only an open-ended "bytes=N-" range is served here; a closed or suffix range gets
            // the whole package with 200, while an HTTP/1.1 server serves those too. If-Range is
            // matched only as an ETag, so an HTTP date there, which HTTP/1.1 also allows, never
            // matches.
            int from = 0;
            // a partial answer only while the client's copy is still this version
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")
                    && (ifRange == null || ifRange.equals(etag))) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            }
            send(exchange, from > 0 ? 206 : 200, apk, from, "application/vnd.android.package-archive");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, byte[] body, int from, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length - from);
        OutputStream out = exchange.getResponseBody();
        int drop = dropAfter;
        if (drop >= 0 && type.startsWith("application/vnd")) {
            dropAfter = -1;
            out.write(body, from, drop);
            out.flush();
            // the connection breaks off mid-body
            exchange.close();
            return;
        }
        out.write(body, from, body.length - from);
        out.close();
    }
}
