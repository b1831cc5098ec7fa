package com.opera.max.download;

import android.app.Application;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.ui.v6.dialogs.ProgressDialog;
import com.opera.max.ui.v6.dialogs.UpdateDialog;
import com.opera.max.ui.v6.notifier.Notifier;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The check's outcomes that need no profile read: offline, nothing published. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckOutcomesTest {

    /** Runs the main looper until the app has started a dialog, or the time is up. */
    static void awaitDialog(Application app, long seconds) throws InterruptedException {
        // nanoTime gives a deadline that clock changes cannot move. The loop does not fail on
        // timeout; the caller's next assertion does.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (shadowOf(app).peekNextStartedActivity() == null && System.nanoTime() < end) {
            // The answer arrives on a background thread; idling the main looper runs what it posts
            // there.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String message(DialogFragment dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.v2_dialog_message)).getText().toString();
    }

    /**
     * Offline, the check only says so. With nothing published the server answers 404, which
     * ProfileSync reports as UNKNOWN: "latest version" shows, and the follow-up sync goes out
     * without a dialog.
     */
    @Test
    public void offlineAndNothingPublished() throws Exception {
        UpdateServer server = new UpdateServer();
        try {
            Application app = UpdateCheckTest.device(server);
            // A null network means no active connection: only a toast, no dialog.
            TestDevice.switchTo(null);
            UpdateHandler.current().onStart();
            assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(app).getNextStartedActivity());

            TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_WIFI));
            // Holding the answer keeps the progress dialog up long enough to be seen before the
            // result.
            server.hold();
            UpdateHandler.current().onStart();
            // getNextStartedActivity consumes the progress dialog, so the next started dialog is
            // the result.
            assertEquals(ProgressDialog.class.getName() + ": Checking for updates…", UpdateCheckTest.startedDialog(app));
            server.answer();
            awaitDialog(app, 20);
            DialogFragment result = UpdateCheckTest.shownDialog(app, "PROMPT_DIALOG");
            assertTrue(result instanceof UpdateDialog);
            assertEquals("You have the latest version", message(result));
            assertTrue(!Notifier.getInstance().hasNotification("upgrade"));
            // The second request is the follow-up sync; it comes later, so the test waits for it.
            assertTrue(UpdateTests.awaitRequests(server, 2, 20));
            assertEquals(Arrays.asList("GET /profile/upgrade", "GET /profile/upgrade"), server.requests);

        } finally {
            server.stop();
        }
    }
}
