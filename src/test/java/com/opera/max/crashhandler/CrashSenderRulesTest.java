package com.opera.max.crashhandler;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.profile.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upload rules of CrashSenderService: daily limit per crash, kept reports, mobile data. */
@RunWith(RobolectricTestRunner.class)
public class CrashSenderRulesTest {
    /** The crash server's replacement: takes a report with 200, but fails (500) on one marked KEEP. */
    private CrashServer server;
    /**
     * Each test gets a fresh application, so the log directory starts empty.
     */
    private Context app;
    private File logs;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        logs = new File(CrashHandler.getLogsDirectory(app));
        server = new CrashServer();
        // Any report whose text holds KEEP gets a 500, so it stays on disk.
        server.failOn = "KEEP";
        app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("crash", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A report as CrashHandler writes it. */
    private void writeReport(String hash, String text) throws IOException {
        // Reports are named with a "#<hash>.log" ending; the hash groups reports of one crash.
        FileCATMultipartLogger logger = new FileCATMultipartLogger(logs, hash);
        logger.prepareLogHeader("crashlog.log", "OPERA-CRASHLOG V1\n");
        logger.append(text);
        logger.finish();
    }

    private void runSender(int networkType) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each run sets the active network first, because the sender's rules depend on its type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildIntentService(CrashSenderService.class, new Intent(app, CrashSenderService.class))
                .create().handleIntent();
    }

    @Test
    public void sameCrashIsSentAtMostFiveTimesADay() throws Exception {
        assertTrue(logs.isDirectory());
        // Seven reports of one hash: only five may be sent in a day.
        for (int i = 0; i < 7; i++) {
            writeReport("1a2b", "crash " + i);
        }
        // A file not named like a report is deleted, not sent.
        assertTrue(new File(logs, "junk.txt").createNewFile());
        runSender(ConnectivityManager.TYPE_WIFI);
        assertEquals(5, server.uploads.size());
        assertEquals("the rest and the unnamed file are dropped", 0, logs.list().length);
    }

    @Test
    public void failedUploadIsKeptAndMobileDataWaitsThreeHours() throws Exception {
        writeReport("77", "KEEP");
        writeReport("78", "sent");
        // The first mobile run sends both; only the failed one is kept.
        runSender(ConnectivityManager.TYPE_MOBILE);
        assertEquals(2, server.uploads.size());
        String[] left = logs.list();
        assertEquals(1, left.length);
        assertTrue(Arrays.toString(left), left[0].endsWith("#77.log"));

        // Without a clock advance, a second mobile run is skipped.
        runSender(ConnectivityManager.TYPE_MOBILE);
        assertEquals("no second run on mobile data within three hours", 2, server.uploads.size());
        // Wi-Fi ignores the mobile wait. The KEEP report fails again, so one file remains.
        runSender(ConnectivityManager.TYPE_WIFI);
        assertEquals(3, server.uploads.size());
        assertEquals(1, logs.list().length);

        // With the server gone the upload cannot connect, and both reports must stay.
        server.stop();
        writeReport("79", "server gone");
        runSender(ConnectivityManager.TYPE_WIFI);
        assertEquals("nothing is lost while the server is away", 2, logs.list().length);
    }
}
