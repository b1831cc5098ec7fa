package com.opera.max.crashhandler;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.opera.max.profile.ServerUrls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * The crash server's replacement: takes one multipart/form-data upload, answers 200 when the
     * body is one well-formed part with a file, 400 otherwise, and keeps the file's text.
     */
    static class CrashServer implements HttpHandler {
        final List<String> files = new ArrayList<String>();

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = read(exchange.getRequestBody());
            int status = 400;
            Matcher m = Pattern.compile("multipart/form-data;boundary=(\\S+)").matcher(type == null ? "" : type);
            if ("POST".equals(exchange.getRequestMethod()) && m.matches()) {
                String boundary = m.group(1);
                Matcher part = Pattern.compile("--" + Pattern.quote(boundary) + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\";filename=\"([^\"]+)\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n(.*)\r\n--" + Pattern.quote(boundary) + "--\r\n",
                        Pattern.DOTALL).matcher(body);
                if (part.matches()) {
                    files.add(part.group(1) + "\n" + part.group(2));
                    status = 200;
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        }
    }

    /**
     * An uncaught exception, with the native crash library absent, is written as one multipart
     * file; the crash alarm's upload posts it to the crash server, which takes it, and the file
     * is gone.
     */
    @Test
    public void uncaughtExceptionIsWrittenThenUploadedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue("the app installed the crash handler",
                Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler.JavaCrashHandler);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom in worker");
            }
        }, "crashing-worker");
        worker.start();
        worker.join();

        File logs = new File(CrashHandler.getLogsDirectory(app));
        String[] names = logs.list();
        assertEquals(1, names.length);
        Matcher name = Pattern.compile("log-\\d+#([0-9a-f-]{36})\\.log").matcher(names[0]);
        assertTrue(names[0], name.matches());
        String report = read(new FileInputStream(new File(logs, names[0])));
        assertTrue(report.startsWith("--" + name.group(1) + "\r\n"));
        assertTrue(report.contains("OPERA-CRASHLOG V1 YOUR_APP_ID 1.0 1 Android"));
        assertTrue(report.contains("\"crashing-worker\""));
        assertTrue(report.contains("java.lang.IllegalStateException: boom in worker"));
        assertTrue(report.endsWith("\r\n--" + name.group(1) + "--\r\n"));
        assertTrue(CrashHandler.didJavaCrashOccur(app));
        assertFalse("the flag is read once", CrashHandler.didJavaCrashOccur(app));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CrashServer server = new CrashServer();
        http.createContext("/", server);
        http.start();
        try {
            app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("crash", "http://127.0.0.1:" + http.getAddress().getPort() + "/crash").commit();

            CrashSenderService.setupAlarm(app);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            assertEquals("a first upload soon and a periodic one", 2, alarms.getScheduledAlarms().size());
            // The alarm goes off: the system hands its intent to the receiver the manifest names.
            Intent fired = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(fired, 0);
            assertEquals(1, receivers.size());
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, fired);
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(CrashSenderService.class.getName(), start.getComponent().getClassName());
            Robolectric.buildIntentService(CrashSenderService.class, start).create().handleIntent();
        } finally {
            http.stop(0);
        }
        assertEquals(1, server.files.size());
        assertEquals("crashlog.log", server.files.get(0).split("\n")[0]);
        assertTrue(server.files.get(0).contains("java.lang.IllegalStateException: boom in worker"));
        assertEquals("a report the server took is deleted", 0, logs.list().length);
    }
}
