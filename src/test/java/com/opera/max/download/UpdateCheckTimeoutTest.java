package com.opera.max.download;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The check against a server that takes the request and never answers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTimeoutTest {

    /** The HTTP client gives up after its 10 s: ProfileSync's TIME_OUT shows the timeout message. */
    @Test
    public void noAnswerShowsTheTimeout() throws Exception {
        UpdateServer server = new UpdateServer();
        try {
            Application app = UpdateCheckTest.device(server);
            // The server takes the request but never answers, so the check can only end through
            // the client's own timeout.
            server.hold();
            UpdateHandler.current().onStart();
            UpdateCheckTest.startedDialog(app);
            // Wait up to 30 s, well past the client's 10 s, so a slow timeout still shows its
            // dialog before the test gives up.
            UpdateCheckOutcomesTest.awaitDialog(app, 30);
            assertEquals("Update check timed out. Try again later.",
                    UpdateCheckOutcomesTest.message(UpdateCheckTest.shownDialog(app, "PROMPT_DIALOG")));
        } finally {
            // Stop the server even when an assertion fails, so a held request does not outlive the
            // test.
            server.stop();
        }
    }
}
