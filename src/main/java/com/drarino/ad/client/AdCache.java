package com.drarino.ad.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The last ad fetched for one slot, kept as its raw JSON in the app's cache folder. write() stages
 * the new data and commit() makes it the one read() returns, so a failed fetch never leaves half an
 * entry behind.
 */
final class AdCache {
    private static final String DIR_NAME = "drarino_ad_cache";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Set by the first get() and kept for the process; until then getLocalPath answers null.
     */
    private static File rootDir;

    private final File current;
    private final File staged;

    private AdCache(File slotDir) {
        this.current = new File(slotDir, "ad.json");
        this.staged = new File(slotDir, "ad.json.new");
    }

    static synchronized AdCache get(Context context, String slotId) {
        if (rootDir == null) {
            rootDir = new File(context.getCacheDir(), DIR_NAME);
        }
        // Each slot gets its own folder named by the hash of its id, so any id, null included,
        // gives a valid file name.
        return new AdCache(new File(rootDir, hash(slotId)));
    }

    /**
     * Where the image at the given URL is kept once cached; null before any cache was opened.
     */
    static synchronized String getLocalPath(String url) {
        if (rootDir == null) {
            return null;
        }
        return new File(new File(rootDir, "images"), hash(url)).getPath();
    }

    /**
     * The committed data, or null when the slot has none or it cannot be read.
     */
    String read() {
        if (!current.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(current);
            // The buffer is sized from the file length; if fewer bytes arrive, only the first off
            // bytes are decoded.
            byte[] data = new byte[(int) current.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, UTF8);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    void write(String data) throws IOException {
        // Creates the slot folder on the first write; an earlier staged file is overwritten.
        staged.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(staged);
        try {
            out.write(data.getBytes(UTF8));
        } finally {
            out.close();
        }
    }

    void commit() throws IOException {
        // A failed rename leaves the committed file as it was and removes the staged one, so the
        // next write starts from scratch.
        if (!staged.renameTo(current)) {
            FileUtils.deleteRecursively(staged.getPath());
            throw new IOException("cannot commit the ad cache " + current);
        }
    }

    private static String hash(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Signum 1 keeps the digest positive and %032x pads with leading zeros, so every name
            // is 32 hex digits even when the digest starts with zero bytes.
            return String.format("%032x", new BigInteger(1, md.digest(String.valueOf(key).getBytes(UTF8))));
        } catch (NoSuchAlgorithmException e) {
            // Fallback names are at most 8 hex digits, and different keys can share one.
            return Integer.toHexString(String.valueOf(key).hashCode());
        }
    }

    /**
     * A failed close is ignored because the data has already been read.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
