package com.opera.max.ads;

import com.opera.max.util.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stands in for the house ad server, on this machine. Its catalogue holds an ad's title and text
 * by slot id ({"slot": {"title": ..., "advertisement": ...}}); an ad request (POST /ads) is
 * answered with one image ad for each slot it asks for that the catalogue has, echoing its request
 * id; the ads' pictures are served under /img/, and tracking hits (/impr/, /clk/) are kept in order.
 */
public final class AdServer {
    final HttpServer http;
    public final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
    final BlockingQueue<String> headers = new LinkedBlockingQueue<>();
    final BlockingQueue<String> hits = new LinkedBlockingQueue<>();

    private final JSONObject catalogue;

    public AdServer(String catalogue) throws Exception {
        this.catalogue = new JSONObject(catalogue);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                byte[] body;
                try {
                    if (path.equals("/ads")) {
                        JSONObject request = new JSONObject(IoUtils.readAll(new InputStreamReader(ex.getRequestBody(), "UTF-8")));
                        requests.add(request);
                        headers.add(String.valueOf(ex.getRequestHeaders().getFirst("X-Bpv")));
                        body = answer(request).toString().getBytes("UTF-8");
                    } else if (path.startsWith("/img/")) {
                        body = png();
                    } else {
                        hits.add(path);
                        body = new byte[0];
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                if (body.length > 0) {
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                }
                ex.close();
            }
        });
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private JSONObject answer(JSONObject request) throws Exception {
        JSONArray ads = new JSONArray();
        JSONArray slots = request.getJSONArray("adslots");
        for (int i = 0; i < slots.length(); i++) {
            String slot = slots.getJSONObject(i).getString("id");
            JSONObject ad = catalogue.optJSONObject(slot);
            if (ad == null) {
                continue;
            }
            JSONObject meta = new JSONObject()
                    .put("material_type", "IMAGE_FEED")
                    .put("title", ad.getString("title"))
                    .put("advertisement", ad.getString("advertisement"))
                    .put("media", url("/img/media-" + slot))
                    .put("logo", url("/img/logo-" + slot))
                    .put("clk_url", url("/landing/" + slot));
            ads.put(new JSONObject().put("adslot_id", slot)
                    .put("impr_track", new JSONArray().put(url("/impr/" + slot)))
                    .put("clk_track", new JSONArray().put(url("/clk/" + slot)))
                    .put("material_meta", meta));
        }
        return new JSONObject().put("request_id", request.optString("request_id"))
                .put("error_code", 0).put("ads", ads);
    }

    /** The next tracking hit, waiting up to 10 s for it. */
    String nextHit() throws InterruptedException {
        return hits.poll(10, TimeUnit.SECONDS);
    }

    public void stop() {
        http.stop(0);
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
