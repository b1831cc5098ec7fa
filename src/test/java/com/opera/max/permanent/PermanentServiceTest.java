package com.opera.max.permanent;

import android.content.Context;
import android.content.Intent;

import com.opera.max.BoostUIService;
import com.opera.max.ui.v2.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermanentServiceTest {

    /**
     * The keep-alive service, launched as the main process launches it, goes to the foreground,
     * starts its inner service (which takes the same notification and leaves the foreground) and,
     * with auto start on, the app's service.
     */
    @Test
    public void launchedServiceRunsInTheForeground() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Auto start has to be on before the launch, or BoostUIService is not started.
        AppSettings.setAutoStart(app, true);
        // Drains the services the app's start launched, so the next one read comes from launch().
        // The empty body is what does the work.
        while (shadowApp.getNextStartedService() != null) {
            // what the app's start launched before
        }

        PermanentService.launch(app);
        Intent launch = shadowApp.getNextStartedService();
        assertEquals(PermanentService.class.getName(), launch.getComponent().getClassName());
        // Flags 0 and start id 1.
        ServiceController<PermanentService> service = Robolectric.buildService(PermanentService.class, launch).create().startCommand(0, 1);
        // The outer and inner services both post under notification id 20.
        assertEquals(20, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Started in this order, the inner service and then BoostUIService, and nothing after
        // them.
        Intent inner = shadowApp.getNextStartedService();
        assertEquals(PermanentService.InnerService.class.getName(), inner.getComponent().getClassName());
        assertEquals(BoostUIService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());

        ServiceController<PermanentService.InnerService> innerService =
                Robolectric.buildService(PermanentService.InnerService.class, inner).create().startCommand(0, 1);
        assertEquals(20, shadowOf(innerService.get()).getLastForegroundNotificationId());
        // The inner service posted id 20 and then left the foreground.
        assertTrue(shadowOf(innerService.get()).isForegroundStopped());
    }
}
