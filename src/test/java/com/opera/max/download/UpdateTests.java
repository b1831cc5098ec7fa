package com.opera.max.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the update tests feed the update server (stubs/) and how they wait on it. */
final class UpdateTests {
    private UpdateTests() {
    }

    /** A package: a zip with one entry of the given size. */
    static byte[] makeApk(int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Level 0 stores the content uncompressed, so the package is roughly `size` bytes plus zip
        // headers.
        zip.setLevel(0);
        zip.putNextEntry(new ZipEntry("classes.dex"));
        byte[] content = new byte[size];
        for (int i = 0; i < size; i++) {
            // A repeating byte pattern rather than zeros, so the content is not a single repeated
            // value.
            content[i] = (byte) (i * 31);
        }
        zip.write(content);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Polls every 10 ms until `count` requests arrived or `seconds` ran out, and reports whether
     * they arrived rather than throwing. nanoTime keeps the deadline immune to wall-clock changes.
     */
    static boolean awaitRequests(UpdateServer server, int count, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (server.requests.size() < count && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        return server.requests.size() >= count;
    }
}
