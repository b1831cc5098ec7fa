package com.opera.max.ping;

import com.opera.max.util.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the startup ping's stat server, on this machine: takes the startup ping's JSON and, while it is
 * up, answers 200 to a report with a device id and 400 to any other; while it is down, 503.
 */
public class StatServer implements HttpHandler {
    public final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();
    volatile boolean down;
    private final HttpServer http;

    public StatServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/safedata/stat.php";
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = IoUtils.readAll(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
        int status;
        if (down) {
            status = 503;
        } else {
            try {
                JSONObject report = new JSONObject(body);
                status = report.optString("uid").isEmpty() ? 400 : 200;
                if (status == 200) {
                    reports.add(report);
                }
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
