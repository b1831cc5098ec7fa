package com.opera.max.pass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The pass server's replacement on this machine (loopback, any free port). It keeps the offered
 * passes, the subscriber's active passes and balance, the traffic routing rules (one slot, this
 * server, for the app's own traffic) and the operator's co-branding, and answers as the server does:
 * the dynamic channels (0 rules, 2 time, 3 active passes) and the offer list with Etags, 304 when the
 * client's hash is current; the co-branding archive; pass icons (PNG, 40x24); and activation, which
 * succeeds for an offered, available, inactive pass the balance covers (a premium pass costs its
 * price) and fails with the reason otherwise.
 */
class PassServer implements HttpHandler {
    static final int ICON_WIDTH = 40;

    final HttpServer http;
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, JSONObject> offers = new LinkedHashMap<>();
    final Map<String, Long> activations = new LinkedHashMap<>();
    long balance;

    PassServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** An icon URL as the server gives it: a template the app fills with its routed address. */
    static String iconUrl(String name) {
        return "http://%{turbo.host}:%{turbo.port}/icons/" + name + ".png";
    }

    synchronized void offer(String passJson) throws Exception {
        JSONObject pass = new JSONObject(passJson);
        offers.put(pass.getString("id"), pass);
    }

    void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        requests.add(ex.getRequestURI().toString());
        try {
            synchronized (this) {
                if (path.equals("/dyncontentdata.json")) {
                    dynamicContent(ex, ex.getRequestHeaders().getFirst("If-None-Match"));
                } else if (path.equals("/pass_store/available_passes")) {
                    channel(ex, offerList().getBytes("UTF-8"), "application/json");
                } else if (path.equals("/cobrand")) {
                    channel(ex, cobranding(), "application/zip");
                } else if (path.startsWith("/icons/")) {
                    send(ex, 200, icon(), "image/png");
                } else if (path.equals("/pass_store/activate") && query != null && query.startsWith("id=")) {
                    activate(ex, query.substring(3));
                } else {
                    send(ex, 404, new byte[0], null);
                }
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes("UTF-8"), "text/plain");
        }
    }

    private String channelContent(String id) throws Exception {
        JSONObject content = new JSONObject();
        if (id.equals("0")) {
            // the app's own traffic (".") goes to slot 7, served from here
            content.put("rules", new JSONArray().put(new JSONObject().put("app", ".").put("protocol", "tcp").put("slot", "7")));
            content.put("slots", new JSONArray().put(new JSONObject().put("slot", "7").put("server", "127.0.0.1")
                    .put("port", http.getAddress().getPort())));
        } else if (id.equals("3")) {
            JSONArray passes = new JSONArray();
            for (Map.Entry<String, Long> a : activations.entrySet()) {
                passes.put(new JSONObject(offers.get(a.getKey()).toString()).put("activation_time", a.getValue()));
            }
            content.put("passes", passes);
        } else {
            return null;
        }
        return content.toString();
    }

    /** Answers "id=hash,..." with the channels whose hash changed, each one's hash in the Etag. */
    private void dynamicContent(HttpExchange ex, String query) throws Exception {
        JSONObject body = new JSONObject();
        List<String> etag = new ArrayList<>();
        for (String item : query.split(",")) {
            String[] kv = item.split("=");
            if (kv[0].equals("2")) {
                etag.add("2=" + System.currentTimeMillis() / 1000);
                continue;
            }
            String content = channelContent(kv[0]);
            if (content != null && !hash(content.getBytes("UTF-8")).equals(kv[1])) {
                body.put(kv[0], content);
                etag.add(kv[0] + "=" + hash(content.getBytes("UTF-8")));
            }
        }
        ex.getResponseHeaders().set("Etag", join(etag));
        if (body.length() == 0 && !query.startsWith("2=")) {
            send(ex, 304, new byte[0], null);
        } else {
            send(ex, 200, body.toString().getBytes("UTF-8"), "application/json");
        }
    }

    private void channel(HttpExchange ex, byte[] content, String type) throws IOException {
        String hash = hash(content);
        ex.getResponseHeaders().set("Etag", hash);
        if (hash.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            send(ex, 304, new byte[0], null);
        } else {
            send(ex, 200, content, type);
        }
    }

    private void activate(HttpExchange ex, String id) throws Exception {
        JSONObject pass = offers.get(id);
        String reason = null;
        long price = pass != null && pass.optString("type").equals("premium")
                ? pass.optLong("new_price", pass.optLong("base_price")) : 0;
        if (pass == null) {
            reason = "unknown pass";
        } else if (pass.optString("status").equals("unavailable")) {
            reason = "pass unavailable";
        } else if (activations.containsKey(id)) {
            reason = "already active";
        } else if (price > balance) {
            reason = "insufficient balance";
        }
        ex.getResponseHeaders().set("X-Transaction-Id", "t" + requests.size());
        if (reason != null) {
            ex.getResponseHeaders().set("X-Transaction-Status", "FAIL");
            send(ex, 200, new JSONObject().put("reason", reason).toString().getBytes("UTF-8"), "application/json");
        } else {
            balance -= price;
            activations.put(id, System.currentTimeMillis() / 1000);
            String active = channelContent("3");
            ex.getResponseHeaders().set("X-Transaction-Status", "SUCCESS");
            ex.getResponseHeaders().set("Etag", "3=" + hash(active.getBytes("UTF-8")));
            send(ex, 200, new JSONObject().put("3", active).toString().getBytes("UTF-8"), "application/json");
        }
    }

    private String offerList() throws Exception {
        JSONArray passes = new JSONArray();
        for (JSONObject pass : offers.values()) {
            passes.put(pass);
        }
        return new JSONObject().put("operator_name", "Mobi").put("currency_factors", new JSONObject().put("USD", 100))
                .put("passes", passes).toString();
    }

    private static byte[] cobranding() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("cobranding.json"));
        zip.write("{\"operator_name\":\"Mobi\",\"default_lang\":\"en\",\"start_place\":\"passes\"}".getBytes("UTF-8"));
        zip.close();
        return out.toByteArray();
    }

    private static byte[] icon() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(ICON_WIDTH, 24, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static String hash(byte[] content) {
        return Integer.toHexString(java.util.Arrays.hashCode(content));
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            sb.append(sb.length() > 0 ? ", " : "").append(item);
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, code == 304 || body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
