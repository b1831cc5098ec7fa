package com.opera.max.download;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The resumable download of the update package (DownloadTask2), against the update server's
 * replacement: the part of the download path that runs without the hidden digest that
 * DownloadManager.prepare needs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * Each test's package file lives in its own temporary folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;

    /** What DownloadManager hears from the task, in order (progress left out). */
    static class Events implements DownloadTask2.DownloadListener2 {
        /**
         * The task calls the listener from its own thread.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        @Override
        public void onDownloadComplete() {
            events.add("complete");
        }

        @Override
        public void onFileCreated(String path) {
            events.add("created");
        }

        @Override
        public void onError(DownloadException.ErrorCode errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void onProgressPercent(int percent) {
        }

        @Override
        public void onBytesDownloaded(long downloadedBytes) {
        }

        @Override
        public void onEtagReceived(String etag) {
            events.add("etag " + etag);
        }

        @Override
        public void onTotalSize(long size) {
            events.add("total " + size);
        }

        @Override
        public void onLastModifiedReceived(String lastModified) {
        }

        @Override
        public void onContentTypeReceived(String contentType) {
        }

        @Override
        public void onFileBroken(String message) {
            events.add("broken");
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The join is bounded, so a stuck task fails the test instead of hanging it.
     */
    private static void run(DownloadTask2 task) throws InterruptedException {
        task.start();
        task.join(30000);
        assertTrue("the download ended", !task.isAlive());
    }

    /**
     * The connection breaks off half way: after a second's pause the task asks for the rest with a
     * Range from what it has on disk, and the file ends up as the whole package.
     */
    @Test
    public void brokenTransferResumesFromTheBytesOnDisk() throws Exception {
        server = new UpdateServer();
        server.publish(102, "SafeData 1.0.2", "Faster savings", UpdateTests.makeApk(60000));
        byte[] apk = server.apk();
        // The connection closes after 25000 of about 60000 bytes, so the resume Range starts
        // there.
        server.dropAfter = 25000;
        File file = new File(tmp.getRoot(), "update.apk");
        Events listener = new Events();

        run(new DownloadTask2(listener, file.getPath(), false, server.url("/apk/safedata-102.apk"), null, null));

        assertEquals(Arrays.asList("GET /apk/safedata-102.apk", "GET /apk/safedata-102.apk bytes=25000-"),
                server.requests);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Headers and size come again with the resumed response. The task reports onError with a
        // null code before its final event, on success as well.
        assertEquals(Arrays.asList("etag \"v102\"", "total " + apk.length, "created",
                "etag \"v102\"", "total " + apk.length, "error null", "complete"), listener.events);
    }

    /**
     * A partial file of an older package: the server, whose ETag no longer matches the If-Range,
     * sends the whole new package, which replaces the old bytes.
     */
    @Test
    public void staleValidatorGetsTheWholePackage() throws Exception {
        server = new UpdateServer();
        server.publish(103, "SafeData 1.0.3", "Fixes", UpdateTests.makeApk(30000));
        File file = new File(tmp.getRoot(), "update.apk");
        // 7000 bytes of an older package are already on disk.
        FileOutputStream old = new FileOutputStream(file);
        old.write(new byte[7000]);
        old.close();
        Events listener = new Events();

        // The third argument true and the "v102" validator make the first request ask for
        // bytes=7000- with If-Range.
        run(new DownloadTask2(listener, file.getPath(), true, server.url("/apk/safedata-103.apk"), "\"v102\"", null));

        assertEquals(Arrays.asList("GET /apk/safedata-103.apk bytes=7000- \"v102\""), server.requests);
        // Equality with the 30000-byte package shows the old bytes were replaced, not appended to.
        assertArrayEquals(server.apk(), Files.readAllBytes(file.toPath()));
        assertEquals("complete", listener.events.get(listener.events.size() - 1));
    }

    /** A body that is no package (a portal's page, say) is reported as a broken file. */
    @Test
    public void pageInsteadOfPackageIsBroken() throws Exception {
        server = new UpdateServer();
        server.publish(104, "SafeData 1.0.4", "Fixes", "<html>sign in to the network</html>".getBytes("UTF-8"));
        File file = new File(tmp.getRoot(), "update.apk");
        Events listener = new Events();

        run(new DownloadTask2(listener, file.getPath(), false, server.url("/apk/safedata-104.apk"), null, null));

        // The page is 35 bytes. A body that is no package ends in "broken" instead of "complete".
        assertEquals(Arrays.asList("etag \"v104\"", "total 35", "created", "error null", "broken"), listener.events);
    }
}
