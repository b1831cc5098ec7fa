/*
 * Stores one crash report in its own file, as a single part of an HTTP multipart body delimited by
 * a random UUID boundary. The constructor creates the file and opens a stream on it.
 * prepareLogHeader must be called exactly once, before append or finish: it writes the opening
 * boundary and part headers, then the initial text. append adds UTF-8 text, and finish writes the
 * closing boundary, flushes and closes. dropReport closes the stream and deletes the file instead.
 */
package com.opera.max.crashhandler;

import com.opera.max.util.IoUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * Crash logger implementation that stores one crash report per file.
 * Crash report is stored as an HTTP multipart body. Reports are stored in the
 * given directory and no limit on report counts is imposed.
 */
class FileCATMultipartLogger implements CrashHandler.CrashLogger {

    /**
     * The boundary is part of the file name, so it can be read back from the name alone without
     * parsing the body.
     */
    private static final String logFileWithHashFormat = "log-%d#%s#%s.log";
    private static final String logFileFormat = "log-%d#%s.log"; // "%d" = time, "%s" = boundary

    private static final String lineEnd = "\r\n";
    private static final String twoHyphens = "--";
    /**
     * Guards call order: prepareLogHeader sets it, while append and finish throw RuntimeException
     * as long as it is false.
     */
    private boolean headerAdded;

    private File logFile;
    private DataOutputStream outputStream = null;
    private final String boundary;

    public FileCATMultipartLogger(File directory, String instanceHash) throws IOException {
        // A new boundary for each report; the same string opens the part in prepareLogHeader and
        // closes it in finish.
        this.boundary = UUID.randomUUID().toString();

        long now = TimeUtils.now();
        // A null or empty hash selects the shorter pattern, "log-<time>#<boundary>.log"; otherwise
        // the name becomes "log-<time>#<boundary>#<hash>.log".
        if (StringUtils.isEmpty(instanceHash))
            logFile = new File(directory, String.format(Locale.US, logFileFormat, now, boundary));
        else
            logFile = new File(directory, String.format(Locale.US, logFileWithHashFormat, now, boundary, instanceHash));
        logFile.createNewFile();

        // The stream stays open until finish or dropReport, so the caller must end every report
        // with one of them.
        outputStream = new DataOutputStream(new FileOutputStream(logFile));
    }

    public FileCATMultipartLogger(File directory) throws IOException {
        this(directory, null);
    }

    @Override
    public void prepareLogHeader(String filename, String headerInfo) throws IOException {
        if (outputStream == null) {
            throw new IOException("OutputStream is not initialized");
        }
        if (headerAdded) {
            throw new RuntimeException("Crash log header already added.");
        }

        // Opening delimiter: two hyphens, then the boundary, then CRLF.
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);

        // Text header file part
        outputStream.writeBytes("Content-Disposition: form-data; " +
                "name=\"file\";filename=\"" + filename + "\"" + lineEnd);
        outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
        // The blank line ends the part headers; everything written afterwards is the part body.
        outputStream.writeBytes(lineEnd);

        // Must be set before the append call below, because append rejects calls while it is
        // false.
        headerAdded = true;
        // write the initial text immediately after the header
        append(headerInfo);
    }

    @Override
    public void append(String logText) throws IOException {
        if (!headerAdded)
            throw new RuntimeException("Crash log header must be added first");

        if (outputStream == null) {
            throw new IOException("OutputStream is not initialized");
        }
        // Encodes as UTF-8, whereas writeBytes above keeps only the low byte of each char, so
        // header text and filename are written correctly only if they are single-byte characters.
        outputStream.write(logText.getBytes("UTF-8"));
    }

    @Override
    public void finish() throws IOException {
        if (!headerAdded) {
            throw new RuntimeException("Finish called before prepareLogHeader");
        }
        if (outputStream == null) {
            throw new IOException("OutputStream is not initialized");
        }

        // The leading CRLF separates the body from the closing delimiter, which is the boundary
        // wrapped in two hyphens on each side.
        outputStream.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
        outputStream.flush();

        outputStream.close();
    }

    @Override
    public void dropReport() {
        // Can be called whether or not finish has run; deleting the file removes either a partial
        // or a completed report.
        IoUtils.closeQuietly(outputStream);
        logFile.delete();
    }
}
