package com.opera.max.ui.v2;

import android.app.Application;
import android.content.Intent;

import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.web.Ipv6Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupPromptsTest {
    /**
     * The main screen shows one startup prompt per resume, in the code's order: the VPN approval
     * a reboot asked for comes before the IPv6 warning; the next resume shows the IPv6 warning
     * (the approval is asked once); once the IPv6 warning is muted, a resume shows nothing.
     */
    @Test
    public void oneStartupPromptPerResumeInOrder() throws Exception {
        Application app = StartDevice.app();
        StartDevice.introductionDone(app);
        // the tunnel saw IPv6 traffic on this network
        Ipv6Manager.getInstance(app).setThrottleEnabled(true);
        // Lets the IPv6 manager's posted work run before the screen starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("com.opera.max.mad", 4)).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DialogVpnApproval.class.getName(), next(app));
        // One prompt per resume: the IPv6 warning waits behind the approval.
        assertNull(next(app));

        // Pause then resume is a fresh resume, which may show the next prompt.
        main.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(IPv6DialogActivity.class.getName(), next(app));

        Ipv6Manager.getInstance(app).setMuted(true);
        main.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(next(app));
    }

    /**
     * Takes the intent off the queue; null when nothing was started.
     */
    private static String next(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
