package com.opera.max.crashhandler;

import com.opera.max.util.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the crash report server, on this machine: takes one multipart/form-data upload,
 * answers 200 when the body is one well-formed part with a file, 400 otherwise, and keeps the
 * file's text. An upload whose file holds the text failOn (when set) gets 500, as from a server
 * that fails on it. The app reaches it as its "crash" server (ServerUrls).
 */
public class CrashServer implements HttpHandler {
    /** Each upload's body, in order. */
    public final List<String> uploads = new CopyOnWriteArrayList<String>();
    /** Each file taken, as its name and text on the lines after it. */
    final List<String> files = new CopyOnWriteArrayList<String>();
    volatile String failOn;
    private final HttpServer http;

    public CrashServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/crash";
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = IoUtils.readAll(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
        uploads.add(body);
        int status = 400;
        Matcher m = Pattern.compile("multipart/form-data;boundary=(\\S+)").matcher(type == null ? "" : type);
        if ("POST".equals(exchange.getRequestMethod()) && m.matches()) {
            String boundary = m.group(1);
            Matcher part = Pattern.compile("--" + Pattern.quote(boundary) + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\";filename=\"([^\"]+)\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n(.*)\r\n--" + Pattern.quote(boundary) + "--\r\n",
                    Pattern.DOTALL).matcher(body);
            String fail = failOn;
            if (part.matches()) {
                status = fail != null && part.group(2).contains(fail) ? 500 : 200;
            }
            if (status == 200) {
                files.add(part.group(1) + "\n" + part.group(2));
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
