package com.opera.max.statistics;

import com.opera.max.util.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the stats server, on this machine: takes each report posted to /report, keeps it
 * and answers with how many events it stored, or 503 while unavailable. The app reaches it as its
 * "stats" server (ServerUrls).
 */
public class StatsServer {
    public final List<JSONObject> reports = new ArrayList<JSONObject>();
    volatile boolean available = true;
    private final HttpServer server;

    public StatsServer() throws Exception {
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
                    JSONObject report = new JSONObject(IoUtils.readAll(new InputStreamReader(exchange.getRequestBody(), "UTF-8")));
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
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    public void stop() {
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
}
