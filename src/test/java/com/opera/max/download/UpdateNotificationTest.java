package com.opera.max.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.DrarinoStartActivity;
import com.opera.max.ui.v6.DrarinoNotificationManager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The notifications: the upgrade notification's "Update now" before any profile came in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationTest {

    /**
     * On mobile data the tap warns that the download starts off Wi-Fi; with no profile fetched
     * there is no package to download (DownloadManager ends before its hidden digest), so the
     * upgrade notification turns into the failure one, which opens the app.
     */
    @Test
    public void updateNowWithoutProfileEndsInTheFailedNotification() throws Exception {
        UpdateServer server = new UpdateServer();
        try {
            Application app = UpdateCheckTest.device(server);
            TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
            Intent tap = shadowOf(DrarinoNotificationManager.NotificationBroadcastReceiver.getActionPendingIntent(app,
                    DrarinoNotificationManager.NotificationAction.UPGRADE_DOWNLOAD)).getSavedIntent();
            TestDevice.deliver(tap);
            shadowOf(getMainLooper()).idle();

            assertEquals("Downloading update…", ShadowToast.getTextOfLatestToast());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            Notification failed = shadowOf(nm).getNotification(13);
            View content = failed.contentView.apply(app, null);
            assertEquals("SafeData", ((TextView) content.findViewById(R.id.drarino_upgrade_notification_title)).getText());
            assertEquals("Download failed", ((TextView) content.findViewById(R.id.drarino_upgrade_notification_per)).getText());
            assertEquals(View.GONE, content.findViewById(R.id.drarino_upgrade_notification_btn).getVisibility());
            Intent open = shadowOf(failed.contentIntent).getSavedIntent();
            assertEquals(DrarinoStartActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("UpgradeFailed", open.getStringExtra("EXTRA_SHOW_FRAGMENT"));
            assertEquals(0, server.requests.size());
        } finally {
            server.stop();
        }
    }
}
