package com.opera.max.web;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.Process;
import android.text.format.DateUtils;

import com.opera.max.BoostUIService;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.vpn.StatsAggregator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import static android.os.Looper.getMainLooper;
import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.deliver;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class BackgroundUsageAlertTest {

    /**
     * With the app's service running, usage access granted and the main screen last opened three
     * days ago, two apps that each use more than the per-app threshold on mobile in the background
     * (screen off) raise the background-usage notification; its click is handled by the monitor's
     * receiver.
     */
    @Test
    public void backgroundAppsOverTheThresholdRaiseTheAlert() throws Exception {
        Context context = TestDevice.app();
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        TestDevice.install("com.example.video", 10123, "Video");
        TestDevice.install("com.example.chat", 10124, "Chat");
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is granted for this app's own uid, one of the conditions the alert needs.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The user agreed to the VPN before, and last opened the main screen three days ago.
        ShadowVpnService.setPrepareResult(null);
        // The tracker's value starts with the open time, three days before now.
        context.getSharedPreferences("ui.tracker", Context.MODE_PRIVATE).edit()
                .putString("MAIN_SCREEN", (System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS) + ";4").commit();
        // The power state and the broadcast both say the screen is off, so the traffic below
        // counts as background use.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();

        // Started after every condition is set, so the monitor sees them all when it starts.
        Robolectric.buildService(BoostUIService.class).create();
        shadowOf(getMainLooper()).idle();

        // The VPN reports what the two apps received: 12 MB each, more than the 10 MB per app.
        new StatsAggregator(context).addSamples(new long[] {10123, 12L << 20, 0, 10124, 12L << 20, 0});
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = null;
        // The alert can follow work done off the main thread: idle and look again every 20 ms, for
        // 10 s at most.
        for (long end = System.currentTimeMillis() + 10000; alert == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            alert = shadowOf(notifications).getNotification(15);
        }
        assertNotNull(alert);
        assertEquals("2 apps used 24MB of background data this week", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A tap on it opens the background usage screen, through the monitor's receiver.
        deliver(shadowOf(alert.contentIntent).getSavedIntent());
        shadowOf(getMainLooper()).idle();
        // Only the components are compared, because the started intent may carry extras.
        assertEquals(AppIntents.buildBackgroundUsageIntent(context).getComponent(),
                shadowOf((Application) context).getNextStartedActivity().getComponent());
    }
}
