package com.cmcm.picks.down;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.cmcm.common.TaskRunner;
import com.cmcm.picks.data.AdDownloadInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownLoadHelperTest {
    private static final int HALF = 16384;
    private final byte[] apk = new byte[2 * HALF];
    private final BlockingQueue<String> ranges = new LinkedBlockingQueue<>();
    private final long deadline = System.currentTimeMillis() + 30000;
    private final CountDownLatch paused = new CountDownLatch(1);

    /**
     * An advertised app is downloaded from the download server, paused half way (once its
     * progress says 50%), and resumed:
     * the second request asks only for the missing bytes, the finished package is the server's
     * whole file and is handed to the installer.
     */
    @Test
    public void downloadPauseResume() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        HttpServer server = server();
        Application app = RuntimeEnvironment.getApplication();
        AdDownloadInfo game = new AdDownloadInfo("Game", "com.example.game",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk", "tag", "extra");
        final List<Integer> states = new ArrayList<>();
        final List<Integer> percents = new ArrayList<>();
        Messenger progress = new Messenger(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.getData().getInt("state"));
                percents.add(msg.getData().getInt("progress"));
            }
        });
        DownLoadHelper helper = DownLoadHelper.getInstance(app);

        helper.down(game, "posid-1", true, false, progress);
        while (!percents.contains(50)) {
            runMain();
        }
        helper.pause("com.example.game");
        final CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        paused.countDown();
        while (states.isEmpty() || states.get(states.size() - 1) == 0) {
            runMain();
        }
        assertNull(helper.getDownedApkFile(game, "posid-1"));
        assertEquals("none", ranges.poll());

        helper.resume("com.example.game");
        while (helper.getDownedApkFile(game, "") == null) {
            runMain();
        }
        assertEquals("bytes=" + HALF + "-", ranges.poll(10, TimeUnit.SECONDS));
        File file = helper.getDownedApkFile(game, "");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install;
        while ((install = shadowOf(app).getNextStartedActivity()) == null) {
            runMain();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        server.stop(0);
    }

    /**
     * Two apps whose package names and addresses are as long as each other's download side by
     * side (the first one's file is held until the second is asked for): each finishes, and
     * each one's progress reaches its own listener.
     */
    @Test
    public void twoAppsOfEqualNameLengthsDownloadSideBySide() throws Exception {
        final CountDownLatch secondAsked = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    if (ex.getRequestURI().getPath().equals("/b.apk")) {
                        secondAsked.countDown();
                    } else {
                        secondAsked.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                }
                ex.sendResponseHeaders(200, apk.length);
                ex.getResponseBody().write(apk);
                ex.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        AdDownloadInfo first = new AdDownloadInfo("A", "com.example.a", base + "/a.apk", "tag", "extra");
        AdDownloadInfo second = new AdDownloadInfo("B", "com.example.b", base + "/b.apk", "tag", "extra");
        final List<Integer> firstPercents = new ArrayList<>();
        final List<Integer> secondPercents = new ArrayList<>();
        DownLoadHelper helper = DownLoadHelper.getInstance(app);

        helper.down(first, "posid-1", true, false, percents(firstPercents));
        helper.down(second, "posid-1", true, false, percents(secondPercents));
        while (helper.getDownedApkFile(first, "") == null || helper.getDownedApkFile(second, "") == null
                || !firstPercents.contains(100) || !secondPercents.contains(100)) {
            runMain();
        }
        server.stop(0);
    }

    private static Messenger percents(final List<Integer> percents) {
        return new Messenger(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                percents.add(msg.getData().getInt("progress"));
            }
        });
    }

    /** Runs what background threads posted to the main thread; fails after 30 s in all. */
    private void runMain() {
        assertTrue("timed out", System.currentTimeMillis() < deadline);
        ShadowPausedLooper main = Shadow.extract(getMainLooper());
        main.poll(100);
        main.idle();
    }

    /**
     * The download server: serves the package whole, or from the asked byte on (206). The
     * first download is held after half the file until the test has paused it, then cut.
     */
    private HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/game.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(range == null ? "none" : range);
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                ex.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
                OutputStream out = ex.getResponseBody();
                if (range == null) {
                    out.write(apk, 0, HALF);
                    out.flush();
                    try {
                        paused.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                } else {
                    out.write(Arrays.copyOfRange(apk, from, apk.length));
                }
                ex.close();
            }
        });
        server.start();
        return server;
    }
}
