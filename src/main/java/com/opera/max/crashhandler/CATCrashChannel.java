/*
 * Streams a crash payload to a server as the body of a single HTTP POST whose Content-Type
 * announces a multipart form boundary. The constructor opens the connection and its output stream
 * straight away, so the calls go in this order: construction, redirectStream to copy the body,
 * getResponseCode or getResponse, then disconnect. The channel writes no multipart delimiters
 * itself, so the bytes given to redirectStream must already be framed with the same boundary.
 */
package com.opera.max.crashhandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/*
 * This class is used to send data to the server with post method.
 */
class CATCrashChannel {
    private HttpURLConnection connection;
    private OutputStream outputStream;
    /**
     * Boundary named in the Content-Type header; a random UUID string when the caller passes null.
     */
    private String boundary;
    private static final int BUFFER_SIZE = 32768; // 32K

    // constructor to initialize the connection.
    public CATCrashChannel(String urlString, String boundary) throws IOException {
        connection = null;
        if(boundary == null)
            boundary = UUID.randomUUID().toString();
        this.boundary = boundary;

        URL url = new URL(urlString);
        connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", CrashExtras.PRODUCT);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        // Getting the output stream commits the request, so every request property has to be set
        // before this line.
        outputStream = new DataOutputStream(connection.getOutputStream());
    }

    public CATCrashChannel(String urlString) throws IOException {
        this(urlString, null);
    }

    /**
     * Copies the input in chunks of up to BUFFER_SIZE bytes until read returns -1, then flushes;
     * the input stream is left open for the caller to close.
     */
    public void redirectStream(DataInputStream inputStream) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = inputStream.read(buffer)) > -1) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * Returns the reason text of the status line, such as "OK", not the response body.
     */
    public String getResponse() throws IOException {
        return connection.getResponseMessage();
    }
}
