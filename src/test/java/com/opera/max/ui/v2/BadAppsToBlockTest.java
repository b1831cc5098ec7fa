package com.opera.max.ui.v2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.BoostUIService;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.vpn.StatsAggregator;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.TestDevice;
import com.opera.max.ui.v2.timeline.TimelineDataMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background list's usage alert and the dialog that blocks the apps it names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class, qualifiers = "w400dp-h3000dp")
public class BadAppsToBlockTest {
    /**
     * Two apps used mobile data in the background: opened from the alert, the background list
     * heads with it;
     * "Manage" opens the dialog listing both, most first, ticked; Block blocks both in the background.
     */
    @Test
    public void alertDialogBlocksTheBackgroundApps() throws Exception {
        ScreensDevice device = new ScreensDevice();
        Context context = device.app;
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
        device.install("com.example.video", 10123, "video");
        device.install("com.example.chat", 10124, "chat");
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        ShadowVpnService.setPrepareResult(null);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        Robolectric.buildService(BoostUIService.class).create();
        shadowOf(getMainLooper()).idle();
        // the VPN reports what the apps received with the screen off: video 14 MB, chat 12 MB
        new StatsAggregator(context).addSamples(new long[] {10123, 14L << 20, 0, 10124, 12L << 20, 0});
        BackgroundUsageMonitor monitor = BackgroundUsageMonitor.getInstance(context);
        for (long end = System.currentTimeMillis() + 10000; monitor.getUsage(TimelineDataMode.Both).size() < 2
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }

        // opened from the background usage alert
        android.os.Bundle extras = new android.os.Bundle();
        extras.putInt("com.opera.max.mad", 15);
        BlockAppsActivity.startWithExtras(context, BlockAppsActivity.MODE_BACKGROUND, extras);
        BlockAppsActivity screen = device.open(device.nextStarted());
        BlockAppsListHeader header = ScreensDevice.find(screen.getWindow().getDecorView(), BlockAppsListHeader.class);
        assertTrue(header.isShown());
        withText(header, screen.getString(R.string.v2_label_manage)).performClick();
        device.settle();
        BadAppsToBlockDialog dialog = (BadAppsToBlockDialog) screen.getSupportFragmentManager().findFragmentByTag("BadAppsToBlockDialog");
        View content = dialog.getDialog().getWindow().getDecorView();
        assertEquals(Arrays.asList("video", "chat"), ScreensDevice.texts(content, R.id.v2_bad_app_name));
        content.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ApplicationManager apps = ApplicationManager.getInstance(context);
        for (String pkg : new String[] {"com.example.video", "com.example.chat"}) {
            ApplicationManager.AppEntry entry = apps.getEntryForPackage(pkg, 0);
            assertTrue(pkg, entry.isBackgroundBlocked(true));
            assertTrue(pkg, entry.isBackgroundBlocked(false));
        }
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
