package com.drarino.ad.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdClientTest {
    private HttpServer server;
    /**
     * Counts only /ads requests; picture fetches are not counted.
     */
    private final AtomicInteger adRequests = new AtomicInteger();
    /** What the ad server answers: status and body of /ads; pictures are missing (404). */
    private volatile int status;
    private volatile String answer;
    private Object result;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Only /ads is answered with the set status and body. Every other path gets an
                // empty 404.
                boolean ads = ex.getRequestURI().getPath().equals("/ads");
                if (ads) {
                    adRequests.incrementAndGet();
                }
                byte[] body = ads ? answer.getBytes("UTF-8") : new byte[0];
                // For HttpServer, -1 means no body at all, while 0 would mean a chunked body.
                ex.sendResponseHeaders(ads ? status : 404, body.length == 0 ? -1 : body.length);
                if (body.length > 0) {
                    ex.getResponseBody().write(body);
                }
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Ads come only with error code 0; unknown shapes are dropped; the first known shape wins. */
    @Test
    public void parserKeepsKnownShapesOfSuccessfulAnswers() throws Exception {
        // Error code 3 gives no ads, even with a well-formed snippet.
        assertTrue(AdParser.parseAds("{\"error_code\":3,\"ads\":[{\"html_snippet\":\"<b>x</b>\"}]}").isEmpty());
        // With no error code at all, the answer is treated like a failed one.
        assertTrue(AdParser.parseAds("{\"ads\":[{\"html_snippet\":\"<b>x</b>\"}]}").isEmpty());
        // The first ad has no known shape and is dropped. The second has both material_meta and
        // html_snippet, and material_meta is the one kept.
        List ads = AdParser.parseAds("{\"error_code\":0,\"ads\":[{\"adslot_id\":\"s\"},"
                + "{\"adslot_id\":\"s\",\"material_meta\":{\"title\":\"T\"},\"html_snippet\":\"<b>x</b>\"}]}");
        assertEquals(1, ads.size());
        assertEquals("material_meta", ((AdInfo) ads.get(0)).type);
        assertEquals("T", ((AdInfo) ads.get(0)).title);
    }

    /** An image feed needs its picture and logo, a banner its picture; a snippet is never ready. */
    @Test
    public void readinessFollowsTheMaterialType() throws Exception {
        // Any bitmap will do here; only whether a picture is present counts.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        assertFalse(new AdMaterial(info("IMAGE_FEED"), picture, null).isReady());
        assertTrue(new AdMaterial(info("IMAGE_FEED"), picture, picture).isReady());
        assertTrue(new AdMaterial(info("BANNER"), picture, null).isReady());
        // A video is not ready even with both images present.
        assertFalse(new AdMaterial(info("VIDEO"), picture, picture).isReady());
        AdInfo snippet = new AdInfo();
        snippet.parse("{\"html_snippet\":\"<b>x</b>\"}");
        assertFalse(new AdMaterial(snippet).isReady());
    }

    /** A server error, and an ad whose picture cannot be fetched, both end in onAdFailed. */
    @Test
    public void serverErrorAndMissingPictureFail() throws Exception {
        status = 500;
        answer = "{}";
        // Status 500 reaches the listener as an HttpStatusException.
        assertTrue(load("slot") instanceof HttpStatusException);
        status = 200;
        // The picture URL points at this server, which answers it with 404.
        answer = "{\"error_code\":0,\"ads\":[{\"adslot_id\":\"slot\",\"material_meta\":{\"material_type\":\"BANNER\","
                + "\"media\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/img/gone.png\"}}]}";
        Object failure = load("slot");
        assertTrue(String.valueOf(failure), failure instanceof Throwable);
        // One /ads request per load; the failed picture fetch is not counted.
        assertEquals(2, adRequests.get());
    }

    /** Without a slot no request is sent and the listener hears an empty list. */
    @Test
    public void noSlotSendsNothing() throws Exception {
        // A null slot means addSlot is never called.
        assertEquals(0, ((List) load(null)).size());
        assertEquals(0, adRequests.get());
    }

    private static AdInfo info(String type) throws Exception {
        AdInfo info = new AdInfo();
        info.parse(new JSONObject().put("material_meta", new JSONObject().put("material_type", type)).toString());
        return info;
    }

    /** Loads through the public client; the list of ads or the failure. */
    private Object load(String slot) {
        RequestConfig config = new RequestConfig(RuntimeEnvironment.getApplication())
                .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/ads");
        if (slot != null) {
            config.addSlot(slot);
        }
        // Cleared, so the wait below waits for this load and not for an earlier one.
        result = null;
        config.build().load(new AdListener() {
            @Override
            public void onAdsLoaded(List ads) {
                result = ads;
            }

            @Override
            public void onAdFailed(Throwable throwable) {
                result = throwable;
            }

            @Override
            public void onCancelled() {
                result = "cancelled";
            }
        });
        // Gives up after 10 s and returns null.
        long end = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < end) {
            ShadowPausedLooper main = Shadow.extract(getMainLooper());
            main.poll(100);
            main.idle();
        }
        return result;
    }
}
