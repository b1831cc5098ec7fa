package com.opera.max.ui.v2;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainIntentRulesTest {
    private Application app;

    /**
     * What the main screen does not act on: actions of an intent relaunched from the recent apps
     * (stale), the VPN approval after reboot once the user opted out of it, a pass link without
     * exactly one id (it still counts as handled, so its "connect" is not taken), and an app link
     * for a package that is not installed.
     */
    @Test
    public void staleOptedOutAndMalformedLinksOpenNothing() throws Exception {
        app = StartDevice.app();
        StartDevice.introductionDone(app);

        // The history flag marks the intent as relaunched from recent apps, so its action must be
        // ignored.
        open(new Intent().putExtra("com.opera.max.mad", 16).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With this opt-out stored, the approval request below must start nothing.
        Settings2.getInstance(app).dontShowVpnApprovalOnReboot.set(true);
        open(new Intent().putExtra("com.opera.max.mad", 4));
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<MainActivity> main = open(new Intent());
        // The pass link "a/b" carries two ids, not one; pause, newIntent and resume mirror how a
        // running activity receives a new intent.
        main.pause().newIntent(new Intent(app, MainActivity.class)
                .setData(Uri.parse("drarino://pass/a/b?connect=vpn_dialog"))).resume();
        // Handling a new intent may post work to the main looper, so it is idled before checking.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        main.pause().newIntent(new Intent(app, MainActivity.class)
                .setData(Uri.parse("drarino://app/org.example.absent"))).resume();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private ActivityController<MainActivity> open(Intent intent) {
        // setup() runs create, start and resume; the looper is then idled so posted work has run
        // before any assertion.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                intent.setClassName(app, MainActivity.class.getName())).setup();
        shadowOf(getMainLooper()).idle();
        return main;
    }
}
