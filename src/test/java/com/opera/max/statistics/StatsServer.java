package com.opera.max.statistics;

import android.content.Context;

import com.opera.max.profile.ServerUrls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stats server's replacement on this machine: takes each posted report, keeps it and answers
 * with how many events it stored, or 503 while unavailable. Its address is set as the app's
 * "stats" server.
 */
class StatsServer {
    final List<JSONObject> reports = new ArrayList<JSONObject>();
    volatile boolean available = true;
    private final HttpServer server;

    StatsServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    if (!available) {
                        exchange.sendResponseHeaders(503, -1);
                        exchange.close();
                        return;
                    }
                    InputStream in = exchange.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    JSONObject report = new JSONObject(body.toString("UTF-8"));
                    int stored = report.getJSONArray("events").length();
                    synchronized (reports) {
                        reports.add(report);
                    }
                    byte[] answer = ("{\"stored\":" + stored + "}").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, answer.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(answer);
                    out.close();
                } catch (Exception e) {
                    try {
                        exchange.sendResponseHeaders(400, -1);
                    } catch (Exception ignored) {
                    }
                }
                exchange.close();
            }
        });
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("stats", "http://127.0.0.1:" + server.getAddress().getPort() + "/report").commit();
    }

    void stop() {
        server.stop(0);
    }

    int reportCount() {
        synchronized (reports) {
            return reports.size();
        }
    }

    /** The events of the newest report, by name. */
    JSONObject event(String name) throws Exception {
        JSONArray events;
        synchronized (reports) {
            events = reports.get(reports.size() - 1).getJSONArray("events");
        }
        for (int i = 0; i < events.length(); ++i) {
            if (name.equals(events.getJSONObject(i).optString("name"))) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs the main looper's work, waiting for what the HTTP client's thread posts, until the condition holds. */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(getMainLooper()).idle();
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            ((ShadowPausedLooper) Shadow.extract(getMainLooper())).poll(200);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
