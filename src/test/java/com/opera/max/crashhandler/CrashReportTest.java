package com.opera.max.crashhandler;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.opera.max.profile.ServerUrls;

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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * read returns -1 at end of stream, which stops the loop; the stream is closed here.
     */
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
     * An uncaught exception, with the native crash library absent, is written as one multipart
     * file; the crash alarm's upload posts it to the crash server, which takes it, and the file
     * is gone.
     */
    @Test
    public void uncaughtExceptionIsWrittenThenUploadedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The Robolectric application's startup must have installed the handler; no test code sets
        // it.
        assertTrue("the app installed the crash handler",
                Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler.JavaCrashHandler);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom in worker");
            }
        }, "crashing-worker");
        worker.start();
        // Joining waits for the handler to finish writing, so the log directory can be listed at
        // once.
        worker.join();

        File logs = new File(CrashHandler.getLogsDirectory(app));
        String[] names = logs.list();
        assertEquals(1, names.length);
        // The 36-character group after '#' is also the multipart boundary checked below.
        Matcher name = Pattern.compile("log-\\d+#([0-9a-f-]{36})\\.log").matcher(names[0]);
        assertTrue(names[0], name.matches());
        String report = read(new FileInputStream(new File(logs, names[0])));
        // The file opens with the boundary line and ends with the closing one ("--boundary--"), so
        // it can be posted as-is.
        assertTrue(report.startsWith("--" + name.group(1) + "\r\n"));
        assertTrue(report.contains("OPERA-CRASHLOG V1 YOUR_APP_ID 1.0 1 Android"));
        assertTrue(report.contains("\"crashing-worker\""));
        assertTrue(report.contains("java.lang.IllegalStateException: boom in worker"));
        assertTrue(report.endsWith("\r\n--" + name.group(1) + "--\r\n"));
        assertTrue(CrashHandler.didJavaCrashOccur(app));
        // Reading the flag clears it, so a second call is false.
        assertFalse("the flag is read once", CrashHandler.didJavaCrashOccur(app));

        CrashServer server = new CrashServer();
        try {
            // The crash URL is set before the alarm is scheduled, so the upload reaches the local
            // server.
            app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("crash", server.url()).commit();

            CrashSenderService.setupAlarm(app);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            assertEquals("a first upload soon and a periodic one", 2, alarms.getScheduledAlarms().size());
            // The alarm goes off: the system hands its intent to the receiver the manifest names.
            Intent fired = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
            // Resolving through the package manager also checks that the manifest declares the
            // receiver; instantiating it needs a public no-argument constructor.
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(fired, 0);
            assertEquals(1, receivers.size());
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, fired);
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(CrashSenderService.class.getName(), start.getComponent().getClassName());
            // handleIntent runs the upload on the test thread, so the server has its request when
            // this returns.
            Robolectric.buildIntentService(CrashSenderService.class, start).create().handleIntent();
        } finally {
            // Stopped even on failure, so no server outlives the test.
            server.stop();
        }
        assertEquals(1, server.files.size());
        assertEquals("crashlog.log", server.files.get(0).split("\n")[0]);
        assertTrue(server.files.get(0).contains("java.lang.IllegalStateException: boom in worker"));
        assertEquals("a report the server took is deleted", 0, logs.list().length);
    }
}
