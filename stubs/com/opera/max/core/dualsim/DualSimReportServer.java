package com.opera.max.core.dualsim;

import com.opera.max.util.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * Stands in for the stats server's collector of dual-SIM reports (/traffic/collect), on this
 * machine: keeps each report and answers status 0. The app reaches it as its "dual_sim" server.
 */
public class DualSimReportServer implements HttpHandler {
    public final List<String> reports = new CopyOnWriteArrayList<String>();
    /** Released once for each report taken. */
    final Semaphore received = new Semaphore(0);
    private final HttpServer http;

    public DualSimReportServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/traffic/collect", this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/traffic/collect";
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        reports.add(IoUtils.readAll(new InputStreamReader(exchange.getRequestBody(), "UTF-8")));
        byte[] answer = "{\"status\":0}".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
        received.release();
    }
}
