package com.opera.max.pass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the pass server, on this machine (loopback, any free port). The app reaches it as
 * its turbo server: one port takes the turbo session (SPDY/3 frames as the "tunman" stand-in
 * codes them, no TLS: the hello is answered with the accepted host, each request stream is
 * answered by the handler below) and plain HTTP (the pass icons). It keeps the offered
 * passes, the subscriber's active passes and balance, the traffic routing rules (one slot, this
 * server, for the app's own traffic) and the operator's co-branding, and answers as the server does:
 * the dynamic channels (0 rules, 2 time, 3 active passes) and the offer list with Etags, 304 when the
 * client's hash is current; the co-branding archive; pass icons (PNG, 40x24); and activation, which
 * succeeds for an offered, available, inactive pass the balance covers (a premium pass costs its
 * price) and fails with the reason otherwise.
 */
public class PassServer implements HttpHandler {
    public static final int ICON_WIDTH = 40;

    final HttpServer http;
    final ServerSocket turbo;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, JSONObject> offers = new LinkedHashMap<>();
    final Map<String, Long> activations = new LinkedHashMap<>();
    public long balance;
    /** The oldest client version the server still serves (the version check, /clientupdate/<version>). */
    public String minVersion = "0";
    int notModified;

    public PassServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
        turbo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        serve(turbo.accept());
                    }
                } catch (IOException closed) {
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** The turbo server's address, as the app's server setting takes it. */
    public String address() {
        return "127.0.0.1:" + turbo.getLocalPort();
    }

    private void serve(final Socket socket) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int first = in.read();
                    if (first == 0x80) {
                        session(first, in, socket.getOutputStream());
                    } else if (first >= 0) {
                        pipe(first, socket);
                    }
                } catch (Exception e) {
                    // the client went away
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Plain HTTP on the turbo port goes to the handler. */
    private void pipe(int first, final Socket socket) throws IOException {
        final Socket inner = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
        Thread back = new Thread() {
            @Override
            public void run() {
                try {
                    copy(inner.getInputStream(), socket.getOutputStream());
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                }
            }
        };
        back.setDaemon(true);
        back.start();
        inner.getOutputStream().write(first);
        copy(socket.getInputStream(), inner.getOutputStream());
        try {
            back.join(10000);
        } catch (InterruptedException ignored) {
        }
        inner.close();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /** One turbo session: frames in, the handler's answers out. */
    private void session(int first, DataInputStream in, OutputStream out) throws Exception {
        Map<Integer, Map<String, String>> open = new HashMap<>();
        Map<Integer, ByteArrayOutputStream> bodies = new HashMap<>();
        while (true) {
            int b0 = first >= 0 ? first : in.read();
            first = -1;
            if (b0 < 0) {
                return;
            }
            byte[] head = new byte[7];
            in.readFully(head);
            int word = (b0 << 24) | ((head[0] & 0xff) << 16) | ((head[1] & 0xff) << 8) | (head[2] & 0xff);
            int flags = head[3] & 0xff;
            byte[] data = new byte[((head[4] & 0xff) << 16) | ((head[5] & 0xff) << 8) | (head[6] & 0xff)];
            in.readFully(data);
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
            int stream;
            if ((b0 & 0x80) == 0) {
                stream = word & 0x7fffffff;
                if (bodies.containsKey(stream)) {
                    bodies.get(stream).write(data);
                }
            } else if ((word & 0xffff) == 0x101) {
                // HELLO: the host is accepted
                byte[] host = "127.0.0.1".getBytes("UTF-8");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                new DataOutputStream(body).writeInt(host.length);
                body.write(host);
                frame(out, 0x80030102, 0, body.toByteArray());
                continue;
            } else if ((word & 0xffff) == 1) {
                // The name/value block is read as plain bytes, with "method" and "url" as names;
                // SPDY/3 compresses the block with zlib and names these ":method" and ":path".
                stream = d.readInt() & 0x7fffffff;
                d.readInt();
                d.readShort();
                Map<String, String> headers = new HashMap<>();
                for (int n = d.readInt(); n > 0; n--) {
                    headers.put(string(d), string(d));
                }
                open.put(stream, headers);
                bodies.put(stream, new ByteArrayOutputStream());
            } else {
                // Other control frames, PING among them, are dropped unanswered; a SPDY/3 endpoint
                // echoes a PING that the other side started.
                continue;
            }
            if ((flags & 1) != 0 && open.containsKey(stream)) {
                answer(out, stream, open.remove(stream), bodies.remove(stream).toByteArray());
            }
        }
    }

    private static String string(DataInputStream d) throws IOException {
        byte[] b = new byte[d.readInt()];
        d.readFully(b);
        return new String(b, "UTF-8");
    }

    /** Hands the request to the handler over HTTP and sends its answer on the stream. */
    private void answer(OutputStream out, int stream, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + http.getAddress().getPort() + headers.get("url")).openConnection();
        c.setRequestMethod(headers.get("method"));
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (!h.getKey().matches("method|url|host|scheme")) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            copy(in, content);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(reply);
        r.writeInt(stream);
        List<String[]> pairs = new ArrayList<>();
        // The reply block is written uncompressed, with a bare "status" pair and no version pair,
        // where SPDY/3 compresses it and uses ":status" and ":version".
        pairs.add(new String[] {"status", code + " " + c.getResponseMessage()});
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (h.getKey() != null && !h.getKey().matches("(?i)date|transfer-encoding|content-length|connection")) {
                pairs.add(new String[] {h.getKey().toLowerCase(Locale.US), h.getValue().get(0)});
            }
        }
        r.writeInt(pairs.size());
        for (String[] p : pairs) {
            for (String v : p) {
                byte[] b = v.getBytes("UTF-8");
                r.writeInt(b.length);
                r.write(b);
            }
        }
        boolean empty = content.size() == 0;
        synchronized (out) {
            // No WINDOW_UPDATE is ever sent. Under SPDY/3 flow control, a peer that keeps to its
            // 64 KB initial window stalls on a request body larger than that.
            frame(out, 0x80030002, empty ? 1 : 0, reply.toByteArray());
            if (!empty) {
                frame(out, stream, 1, content.toByteArray());
            }
        }
    }

    private static void frame(OutputStream out, int word, int flags, byte[] body) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(word);
        o.writeInt((flags << 24) | body.length);
        o.write(body);
        o.flush();
    }

    /** An icon URL as the server gives it: a template the app fills with its routed address. */
    public static String iconUrl(String name) {
        return "http://%{turbo.host}:%{turbo.port}/icons/" + name + ".png";
    }

    public synchronized void offer(String passJson) throws Exception {
        JSONObject pass = new JSONObject(passJson);
        offers.put(pass.getString("id"), pass);
    }

    public void stop() throws IOException {
        turbo.close();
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
                } else if (path.startsWith("/clientupdate/")) {
                    // 299: the client's version is older than the oldest one served, it must update
                    send(ex, older(path.substring(14), minVersion) ? 299 : 200, new byte[0], null);
                } else if (path.equals("/ping")) {
                    send(ex, 200, new byte[0], null);
                } else {
                    send(ex, 404, new byte[0], null);
                }
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes("UTF-8"), "text/plain");
        }
    }

    public String channelContent(String id) throws Exception {
        JSONObject content = new JSONObject();
        if (id.equals("0")) {
            // the app's own traffic (".") goes to slot 7, served from here
            content.put("rules", new JSONArray().put(new JSONObject().put("app", ".").put("protocol", "tcp").put("slot", "7")));
            content.put("slots", new JSONArray().put(new JSONObject().put("slot", "7").put("server", "127.0.0.1")
                    .put("port", turbo.getLocalPort())));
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

    /** Whether version a (dotted numbers) is below version b. */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d < 0;
            }
        }
        return false;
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

    private void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        notModified += code == 304 ? 1 : 0;
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, code == 304 || body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
