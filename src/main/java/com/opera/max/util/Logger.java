/*
 * Joins variadic arguments into one message and sends it to Android's log at the chosen priority,
 * also copying it to logStream when that stream is set. Each level method passes log both an
 * android.util.Log priority and a one-letter prefix for the stream copy. wtf writes the
 * throwable's message and stack frames to the stream before calling Log.wtf.
 */
package com.opera.max.util;

import android.util.Log;

import java.io.DataOutputStream;

public class Logger {

    /**
     * While null, writeLine and writeWtf write nothing.
     */
    private static DataOutputStream logStream = null;

    public static void debug(String tag, Object... args) {
        log(Log.DEBUG, 'D', tag, args);
    }

    public static void info(String tag, Object... args) {       
        log(Log.INFO, 'I', tag, args);
    }

    public static void warn(String tag, Object... args) {
        log(Log.WARN, 'W', tag, args);
    }

    public static void error(String tag, Object... args) {
        log(Log.ERROR, 'E', tag, args);
    }

    public static void wtf(String tag, Throwable throwable) {

        writeWtf(tag, throwable);
        Log.wtf(tag, throwable);
    }

    private static void log(int logPriority, char consolePriority, String tag, Object... args) {

        // Nothing is built or written anywhere unless Log.isLoggable allows this tag at this
        // priority.
        if (Log.isLoggable(tag, logPriority)) {

            StringBuilder builder = new StringBuilder();

            // Arguments are joined with no separator, and a null appends "null". Example: debug(T,
            // "n=", 5) gives "n=5".
            for (Object o : args) {

                builder.append(o);
            }

            String text = builder.toString();
            writeLine(consolePriority, tag, text);

            // Only DEBUG, INFO, WARN and ERROR arrive from the public methods.
            switch (logPriority) {

                case Log.DEBUG:
                    Log.d(tag, text);
                    break;

                case Log.ERROR:
                    Log.e(tag, text);
                    break;

                case Log.INFO:
                    Log.i(tag, text);
                    break;

                case Log.WARN:
                    Log.w(tag, text);
                    break;

                case Log.VERBOSE:
                    Log.v(tag, text);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Format is letter, slash, tag, tab, text, newline, e.g. "D/Net\tok\n".
     */
    private static void writeLine(char logPriority, String tag, String line) {

        if (logStream != null) {

            StringBuilder builder = new StringBuilder();

            builder.append(logPriority)
            .append("/")
            .append(tag)
            .append("\t")
            .append(line)
            .append("\n");

            writeRaw(builder.toString());
        }
    }

    /**
     * Not gated by isLoggable. It writes one header line with the message, then one double-tab
     * line per stack frame.
     */
    private static void writeWtf(String tag, Throwable throwable) {

        if (logStream != null) {

            StringBuilder builder = new StringBuilder();
            builder
            .append("WTF")
            .append("/")
            .append(tag)
            .append(" EXCEPTION: ")
            .append(throwable.getMessage())
            .append("\n");

            writeRaw(builder.toString());

            for (StackTraceElement elem : throwable.getStackTrace()) {

                builder = new StringBuilder();
                builder
                .append("WTF")
                .append("/")
                .append(tag)
                .append("\t\t")
                .append(elem.toString())
                .append("\n");

                writeRaw(builder.toString());
            }
        }
    }

    /**
     * Write errors are swallowed, so logging never throws. writeBytes keeps only the low byte of
     * each char.
     */
    private static void writeRaw(String line) {

        try {

            logStream.writeBytes(line);

        } catch (Throwable e) {}
    }
}
