package com.opera.max.adblock;

import com.opera.max.vpn.NativeVPN;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the ad-block rule server, on this machine: /adb.cfg tells the list's date, address,
 * md5 and tag; /rules.bin is the list itself, zipped and encrypted with the engine's key (as the
 * app reads it from the native library). As the config host, it answers the general profile
 * (/profile/general) too: the VPN configuration, whose ad blocking reads its list from here.
 */
public final class RuleServer {
    final HttpServer http;
    public final BlockingQueue<String> paths = new LinkedBlockingQueue<>();

    public RuleServer(final String date, List<String> rules) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("rules.txt"));
        for (String rule : rules) {
            zip.write((rule + "\n").getBytes("UTF-8"));
        }
        zip.close();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(NativeVPN.getPrivateData(1), "AES"),
                new IvParameterSpec(NativeVPN.getPrivateData(2)));
        final byte[] list = cipher.doFinal(zipped.toByteArray());
        final String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(list)));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                paths.add(path);
                byte[] body = path.equals("/rules.bin") ? list
                        : path.equals("/profile/general")
                        ? generalProfile().getBytes("UTF-8")
                        : ("update time=" + date + "\nurl=" + url("/rules.bin") + "\nmd5=" + md5
                                + "\ntk=ver\ntv=" + date.substring(0, 10) + "\n").getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The general profile it answers: the VPN configuration whose ad blocking reads its list from here. */
    public String generalProfile() {
        return "{\"default\": {\"adb\": {\"cfg\": \"" + url("/adb.cfg") + "\"}}}";
    }

    public void stop() {
        http.stop(0);
    }
}
