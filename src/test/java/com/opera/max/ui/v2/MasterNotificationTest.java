package com.opera.max.ui.v2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.BoostUIService;
import com.opera.max.NotificationControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The savings notification that the app's service keeps in the notification bar. */
@RunWith(RobolectricTestRunner.class)
public class MasterNotificationTest {
    /**
     * The service shows the notification; switching it off in settings hands it to the control
     * service, which takes it away; switching it back on shows it again, and the pass timer
     * redraws it.
     */
    @Test
    public void notificationFollowsItsSettingAndTimer() throws Exception {
        ScreensDevice device = new ScreensDevice();
        shadowOf(device.app).grantPermissions(device.app.getPackageManager().getPackageInfo(device.app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppSettings.setMasterNotificationState(Settings2.NotificationState.PinnedToTop);
        AppSettings.setAutoStart(device.app, true);
        // the device boots: the boot receiver starts the service, which shows the notification
        // first of all (savings are not connected yet, so it offers to boost)
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (android.content.pm.ResolveInfo info : device.app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(device.app, boot);
        }
        BoostUIService service = Robolectric.buildService(BoostUIService.class, nextService(device, BoostUIService.class)).get();
        SavingsMasterNotification.getOrCreate(service).start(service);
        device.settle();
        Notification shown = shadowOf(manager).getNotification(4);
        assertNotNull(shown);
        assertEquals("[Disconnected][Connect to save data and block apps]", texts(shown));

        AppSettings.setMasterNotificationState(Settings2.NotificationState.Disabled);
        device.settle();
        Intent control = nextService(device, NotificationControlService.class);
        Robolectric.buildService(NotificationControlService.class, control).create().startCommand(0, 1);
        assertNull(shadowOf(manager).getNotification(4));

        AppSettings.setMasterNotificationState(Settings2.NotificationState.PinnedToTop);
        device.settle();
        Notification again = shadowOf(manager).getNotification(4);
        assertNotNull(again);
        assertEquals(Notification.PRIORITY_MAX, again.priority);
        new SavingsMasterNotification.TimerReceiver().onReceive(device.app, new Intent());
        assertNotSame(again, shadowOf(manager).getNotification(4));
    }

    private static String texts(Notification notification) {
        StringBuilder out = new StringBuilder();
        collect(notification.contentView.apply(org.robolectric.RuntimeEnvironment.getApplication(), new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication())), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            out.append('[').append(((android.widget.TextView) view).getText()).append(']');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Intent nextService(ScreensDevice device, Class<?> cls) {
        Intent started;
        do {
            started = shadowOf(device.app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(cls.getName()));
        assertNotNull(started);
        return started;
    }
}
