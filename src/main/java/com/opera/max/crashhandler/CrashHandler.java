/*
 * Installs crash capture for both Java and native failures and writes each crash as a report file
 * in the app's logs directory. init must run first: it loads the optional native library, creates
 * the logs directory, installs a chained default Java exception handler and, when the library
 * loaded, starts the native handler. Each crash sets a persistent flag in a private preferences
 * file, which the didXCrashOccur methods read and clear. Reports are built by streaming header,
 * executable mappings, metadata and per-thread sections into a CrashLogger, and the logger's
 * report is dropped if any step throws.
 */
package com.opera.max.crashhandler;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.crashhandler.swiggenerated.ACH;
import com.opera.max.crashhandler.swiggenerated.AndroidCrashContext;
import com.opera.max.crashhandler.swiggenerated.AndroidCrashHandler;
import com.opera.max.crashhandler.swiggenerated.AndroidCrashHandlerStatus;
import com.opera.max.crashhandler.swiggenerated.AndroidCrashInfo;
import com.opera.max.crashhandler.swiggenerated.AndroidJavaThreadInfo;
import com.opera.max.crashhandler.swiggenerated.AndroidLogMessage;
import com.opera.max.crashhandler.swiggenerated.AndroidMapInfo;
import com.opera.max.crashhandler.swiggenerated.AndroidNativeUtils;
import com.opera.max.crashhandler.swiggenerated.AndroidUnwindedLogData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

public class CrashHandler {

    private static final String PREF_FILENAME = "crash.preferences";
    private static final String PREF_NATIVE_CRASH = "native.crash.occured";
    private static final String PREF_JAVA_CRASH = "java.crash.occured";
    private static final String NATIVE_LIBRARY = "crash_handler";

    private static File filesDir;

    /**
     * False until the native library loads. All native calls in this class are gated on this flag,
     * directly or through NativeCrashHandler.
     */
    private static boolean sNativeLibLoaded;
    /**
     * Opened by init only once the logs directory exists, or lazily by the didXCrashOccur methods;
     * setCrashOccured assumes it is already set.
     */
    private static SharedPreferences sPreferences;

    private static void loadLibrary() {
        try {
            System.loadLibrary(NATIVE_LIBRARY);
            sNativeLibLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // Without the library sNativeLibLoaded stays false and only Java crashes are reported.
        }
    }

    /**
     * Every report directory lookup uses this path, so the sender service and the loggers agree on
     * where reports live.
     */
    public static String getLogsDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separatorChar + "logs";
    }

    /**
     * Initializes crash handling.
     *
     * @param context Application context
     */
    public static void init(Context context) {
        // CrashExtras gets the context before anything else, because later header and metadata
        // lines are read from it.
        CrashExtras.setContext(context);
        loadLibrary();

        if (sNativeLibLoaded) {
            // A umask of 0077 clears group and other permission bits on files this process
            // creates, so dumps written afterwards are readable only by the app's own user.
            NativeUtils.setUmask(0077);
        }

        filesDir = new File(getLogsDirectory(context));
        // If the logs directory can neither be found nor created, no handler is installed and
        // crashes are left to the existing default handler.
        if (filesDir.exists() || filesDir.mkdir()) {
            sPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

            // The previous default handler is kept as the parent so the platform's own crash
            // behaviour still runs after the report is written.
            Thread
                    .setDefaultUncaughtExceptionHandler(
                            new JavaCrashHandler(
                                    Thread.getDefaultUncaughtExceptionHandler()));
            NativeCrashHandler.create(getJavaStacksDumpPath(context));
        }
    }

    /**
     * Reads and clears the flag in one call, so it returns true only once per recorded crash; a
     * second call returns false until another crash sets the flag.
     */
    public static boolean didNativeCrashOccur(Context context) {
        if (sPreferences == null) {
            sPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        }

        boolean result = sPreferences.getBoolean(PREF_NATIVE_CRASH, false);
        if (result) {
            // commit writes synchronously, so the cleared flag is on disk before the method
            // returns.
            sPreferences.edit().putBoolean(PREF_NATIVE_CRASH, false).commit();
        }
        return result;
    }

    public static boolean didJavaCrashOccur(Context context) {
        if (sPreferences == null) {
            sPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        }

        boolean result = sPreferences.getBoolean(PREF_JAVA_CRASH, false);
        if (result) {
            sPreferences.edit().putBoolean(PREF_JAVA_CRASH, false).commit();
        }
        return result;
    }

    /**
     * Uses commit rather than an asynchronous write because the process is about to die and the
     * flag must reach disk first.
     */
    private static void setCrashOccured(boolean isNative) {
        sPreferences.edit().putBoolean(isNative ? PREF_NATIVE_CRASH : PREF_JAVA_CRASH, true)
                .commit();
    }

    /**
     * The flag is set before the dump is written, so the crash is still recorded when building or
     * writing the report fails.
     */
    public static void handleNativeCrash() {
        AndroidCrashInfo crashInfoList = NativeCrashHandler.getCrashInfoList();
        setCrashOccured(true);
        sendCrashDump(crashInfoList);
    }

    /**
     * Writes the report first and only then hands the exception to the previous handler, which may
     * end the process.
     */
    public static class JavaCrashHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler parentHandler;

        public JavaCrashHandler(Thread.UncaughtExceptionHandler parent) {
            parentHandler = parent;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            CrashHandler.handleJavaCrash(ex);
            if (parentHandler != null) {
                parentHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * Reuses the native crash info structure when available so a Java crash produces the same
     * report layout as a native one; without the native handler a reduced report is written
     * instead.
     */
    private static void handleJavaCrash(Throwable ex) {
        NativeCrashHandler.handleDumpOnDemand();
        setCrashOccured(false);

        AndroidCrashInfo crashInfo = NativeCrashHandler.getCrashInfoList();
        if (crashInfo == null) {
            sendReducedCrashDump(ex);
            return;
        }

        // A depth of zero makes sendCallStack emit no native frames, and a null context leaves the
        // registers section empty, since neither applies to a Java exception.
        crashInfo.setStack_depth(0);
        crashInfo.setCrash_context(null);

        if (crashInfo.getJava_stack() == null) {
            crashInfo.setJava_stack(new AndroidJavaThreadInfo());
        } else {
            // Deletes the head node and advances until only the last node of the list remains;
            // that node then receives the exception text.
            for (AndroidJavaThreadInfo next = crashInfo.getJava_stack().getNext(); next != null; next = next
                    .getNext()) {
                crashInfo.getJava_stack().delete();
                crashInfo.setJava_stack(next);
            }
        }
        String javaStack = CrashHandler.exceptionToString(ex);
        crashInfo.getJava_stack().setInfo(javaStack);

        // The hex hash of the stack text is passed to the logger as javaStackHash, so identical
        // exceptions get the same value; for example, equal traces always yield the same string.
        sendCrashDump(crashInfo, Integer.toHexString(javaStack.hashCode()));
    }

    /**
     * A null exception yields an empty string rather than failing, so callers can format it
     * unconditionally.
     */
    private static String exceptionToString(Throwable ex) {
        if (ex == null) {
            return "";
        }

        StringWriter stringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(stringWriter));

        // tabs are stripped from the report
        String javaStack = stringWriter.toString().replaceAll("\t", "");
        return javaStack;
    }

    /**
     * Thin pass-through to the native utility functions; callers must check that the native
     * library loaded, as init does before setUmask.
     */
    public static class NativeUtils {
        public static void setUmask(int mask) {
            AndroidNativeUtils.setUmask(mask);
        }

        public static void callChmod(String path, int mode) {
            AndroidNativeUtils.callChmod(path, mode);
        }
    }

    private static String formatString(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Used when no native crash info exists. The map list is regenerated first so
     * sendMapsInfoList, which only reads the current list, has fresh data. Being static
     * synchronized, it never interleaves with sendCrashDump.
     */
    public synchronized static void sendReducedCrashDump(Throwable ex) {
        CrashLogger crashReporter = null;
        try {
            crashReporter = new FileCATMultipartLogger(filesDir);

            NativeCrashHandler.regenerateMapInfoList();
            sendCrashLogFileHeader(crashReporter);
            sendMapsInfoList(crashReporter);
            sendExtraInfo(crashReporter);
            sendCrashException(crashReporter, ex);

            crashReporter.finish();
        } catch (Exception e) {
            if (crashReporter != null) {
                crashReporter.dropReport();
            }
        }
    }

    /**
     * The stack snapshot of all threads is taken before writing anything. The crashing thread is
     * reported with the real exception, and every other thread is reported through one reused
     * Throwable whose stack is swapped per entry.
     */
    private static void sendCrashException(CrashLogger crashReporter, Throwable ex)
            throws IOException {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();

        sendThreadInfo(crashReporter, Thread.currentThread(), ex);

        Throwable t = new Throwable();
        for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
            if (entry.getKey().getId() == Thread.currentThread().getId()) {
                continue;
            }
            t.setStackTrace(entry.getValue());
            sendThreadInfo(crashReporter, entry.getKey(), t);
        }
    }

    private static void sendThreadInfo(CrashLogger crashReporter, Thread thread, Throwable ex)
            throws IOException {
        StringBuilder report = new StringBuilder();

        report.append(formatString("[Thread: %d]\n", thread.getId()))
                .append("[[Java info]]\n")
                .append(
                        formatString("\"%s\" prio=%d %s\n", thread.getName(), thread.getPriority(),
                                thread.getState().toString()));

        if (thread.getThreadGroup() != null) {
            report.append(formatString("group=\"%s\"\n", thread.getThreadGroup().getName()));
        }
        String stack = exceptionToString(ex);

        // For other threads the trace comes from the synthetic Throwable, so its first line (the
        // Throwable's own description) is cut off and only the frames remain.
        if (thread.getId() != Thread.currentThread().getId()) {
            int index = stack.indexOf('\n');
            stack = stack.substring(index + 1);
        }

        report.append("[[Stack trace]]\n").append(stack).append("\n");

        crashReporter.append(report.toString());
    }

    /**
     * Every accessor returns null or does nothing unless create succeeded, letting callers run
     * unchanged when the native library is missing.
     */
    private static class NativeCrashHandler {
        private static boolean sNativeHandlerCreated;

        public static void create(String dumpFilePath) {
            assert !sNativeHandlerCreated;
            if (CrashHandler.sNativeLibLoaded) {
                AndroidCrashHandler.Create(dumpFilePath);
                sNativeHandlerCreated = true;
            }
        }

        public static AndroidCrashInfo getCrashInfoList() {
            return sNativeHandlerCreated ? AndroidCrashHandler.GetCrashInfoList() : null;
        }

        public static AndroidMapInfo regenerateMapInfoList() {
            return sNativeHandlerCreated ? AndroidCrashHandler.RegenerateMapInfoList() : null;
        }

        public static AndroidMapInfo getMapInfoList() {
            return sNativeHandlerCreated ? AndroidCrashHandler.GetMapInfoList() : null;
        }

        public static AndroidUnwindedLogData getUnwindedLogData(AndroidUnwindedLogData out,
                AndroidCrashInfo crashInfo, int depth) {
            return sNativeHandlerCreated ? AndroidCrashHandler.GetUnwindedLogData(out, crashInfo,
                    depth) : null;
        }

        public static void handleDumpOnDemand() {
            if (sNativeHandlerCreated) {
                AndroidCrashHandler.HandleDumpOnDemand();
            }
        }
    }

    /**
     * A report is built by prepareLogHeader, then any number of append calls, then finish;
     * dropReport is called instead of finish when a step throws.
     */
    public interface CrashLogger {

        public void dropReport();

        public void finish() throws IOException;

        public void append(String str) throws IOException;

        public void prepareLogHeader(String headerTitle, String message) throws IOException;
    }

    private static String getJavaStacksDumpPath(Context context) {
        return context.getFilesDir() + "/crash_java.log";
    }

    private synchronized static void sendCrashDump(AndroidCrashInfo crashInfo) {
        sendCrashDump(crashInfo, null);
    }

    /**
     * Sections are written in a fixed order: header, used libraries, metadata, then one block per
     * crash info node. Any exception discards the partial report rather than leaving it half
     * written.
     */
    private synchronized static void sendCrashDump(AndroidCrashInfo crashInfo,
            String javaStackHash) {
        CrashLogger crashReporter = null;
        try {
            crashReporter = new FileCATMultipartLogger(filesDir, javaStackHash);

            sendCrashLogFileHeader(crashReporter);
            sendMapsInfoList(crashReporter);
            sendExtraInfo(crashReporter);
            sendCrashInfoList(crashReporter, crashInfo);
            crashReporter.finish();
        } catch (Exception e) {
            if (crashReporter != null) {
                crashReporter.dropReport();
            }
        }

    }

    private static void sendCallStack(CrashLogger reporter, AndroidCrashInfo crashInfo)
            throws IOException {
        StringBuilder report = new StringBuilder();
        report.append("[[Stack trace]]\n");

        // The depth is clamped in place on the crash info, so later readers also see at most
        // ANDROID_STACK_MAX_DEPTH frames.
        if (ACH.ANDROID_STACK_MAX_DEPTH < crashInfo.getStack_depth()) {
            crashInfo.setStack_depth(ACH.ANDROID_STACK_MAX_DEPTH);
        }

        int stackDepth = (int)crashInfo.getStack_depth();
        for (int level = 0; level < stackDepth; level++) {
            AndroidUnwindedLogData unwindedLogData = new AndroidUnwindedLogData();

            unwindedLogData = NativeCrashHandler.getUnwindedLogData(unwindedLogData, crashInfo, level);

            AndroidCrashHandlerStatus status = unwindedLogData.getStatus();
            if (status == AndroidCrashHandlerStatus.ACHS_OK) {
                // Frame lines take one of three shapes depending on what was resolved, e.g. "#03
                // pc 0001a2b4  libx.so", "... libx.so (f)" when the offset is zero, and "...
                // libx.so (f + 12)" otherwise.
                if (unwindedLogData.getSymbol_name() == null) {
                    report.append(formatString("#%02d  pc %08x  %s\n",
                            level,
                            unwindedLogData.getRelative_pc(),
                            unwindedLogData.getLibrary_name()));
                } else if (unwindedLogData.getPc_offset() == 0) {
                    report.append(formatString("#%02d  pc %08x  %s (%s)\n",
                            level,
                            unwindedLogData.getRelative_pc(),
                            unwindedLogData.getLibrary_name(),
                            unwindedLogData.getSymbol_name()));
                } else {
                    report.append(formatString("#%02d  pc %08x  %s (%s + %d)\n",
                            level,
                            unwindedLogData.getRelative_pc(),
                            unwindedLogData.getLibrary_name(),
                            unwindedLogData.getSymbol_name(),
                            unwindedLogData.getPc_offset()));
                }
            } else if (status == AndroidCrashHandlerStatus.ACHS_FAILURE) {
                report.append(formatString(
                        "#%02d  pc deaddead  <undefined failure during stack unwinding>\n", level));
            } else if (status == AndroidCrashHandlerStatus.ACHS_MEMORY_READ_ERROR) {
                report.append(formatString(
                        "#%02d  pc deaddead  <memory read error during stack unwinding>\n", level));
            } else if (status == AndroidCrashHandlerStatus.ACHS_UNSUPPORTED) {
                report.append(formatString(
                        "#%02d  pc deaddead  <unsupported unwinding data>\n", level));
            }

        }

        // The Java stack text, if any, follows the native frames in the same section; nodes with
        // null info add nothing.
        AndroidJavaThreadInfo javaStack = crashInfo.getJava_stack();
        for (; javaStack != null; javaStack = javaStack.getNext()) {
            report.append(javaStack.getInfo() != null ? javaStack.getInfo() : "");
        }

        report.append("\n");

        reporter.append(report.toString());
    }

    private static void sendCrashInfoList(CrashLogger crashReporter, AndroidCrashInfo crashInfo)
            throws IOException {
        // Walks the whole crash info list, writing thread info, registers and call stack for each
        // node in turn.
        for (; crashInfo != null; crashInfo = crashInfo.getNext()) {
            sendThreadInfo(crashReporter, crashInfo);
            sendThreadRegisters(crashReporter, crashInfo);
            sendCallStack(crashReporter, crashInfo);
        }

    }

    /**
     * Produces a first line such as "OPERA-CRASHLOG V1 <app id> <version> <build> Android
     * <abi>/<android version>" followed by a blank line.
     */
    private static void sendCrashLogFileHeader(CrashLogger crashReporter) throws IOException {
        crashReporter.prepareLogHeader(
                CrashExtras.getCrashlogFilename(),
                formatString("OPERA-CRASHLOG V1 %s %s %s Android %s/%s\n\n",
                        "YOUR_APP_ID",
                        CrashExtras.getVersionName(),
                        CrashExtras.getBuildNumber(),
                        CrashExtras.getCpuAbi(),
                        CrashExtras.getAndroidVersionName()));
    }

    private static void sendExtraInfo(CrashLogger crashReporter) throws IOException {
        crashReporter.append("[metadata]\n" + CrashExtras.getAllExtras() + "\n");
    }

    /**
     * Only mappings with the execute permission bit are listed, one "start-end name" line each in
     * hex; without a native handler the section holds just its title and a blank line.
     */
    private static void sendMapsInfoList(CrashLogger crashReporter) throws IOException {
        crashReporter.append("[Used libraries]\n");
        for (AndroidMapInfo crashInfo = NativeCrashHandler.getMapInfoList(); crashInfo != null; crashInfo = crashInfo
                .getNext()) {
            if ((crashInfo.getPermissions() & ACH.ANDROID_MAP_INFO_PERMISSION_EXECUTE) != 0) {
                crashReporter.append(formatString("%x-%x %s\n",
                        crashInfo.getStart(),
                        crashInfo.getEnd(),
                        crashInfo.getName()));
            }
        }
        crashReporter.append("\n");
    }

    /**
     * Native counterpart of the Java sendThreadInfo above: the header lines come from the native
     * Java header list instead of a Thread object.
     */
    private static void sendThreadInfo(CrashLogger crashReporter, AndroidCrashInfo crashInfo)
            throws IOException {
        StringBuilder report = new StringBuilder();
        report.append(formatString("[Thread: %d]\n", crashInfo.getTid()))
                .append("[[Java info]]\n");
        for (AndroidJavaThreadInfo javaThread = crashInfo.getJava_header(); javaThread != null; javaThread = javaThread
                .getNext()) {
            report.append(javaThread.getInfo() != null ? javaThread.getInfo() : "");
        }

        crashReporter.append(report.toString());
    }

    private static void sendThreadRegisters(CrashLogger reporter, AndroidCrashInfo crashInfo)
            throws IOException {
        StringBuilder report = new StringBuilder();

        report.append("[[Registers]]\n");
        AndroidCrashContext context = crashInfo.getCrash_context();
        if (context != null) {
            AndroidLogMessage logMessage = context.GetLogMessage();
            if (logMessage != null) {
                report.append(logMessage.getMessage());
                // The message's text is copied into the report before delete releases the native
                // object.
                logMessage.delete();
            }
        }

        reporter.append(report.toString());
    }
}
