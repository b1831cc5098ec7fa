package com.opera.max.ui.v2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.widget.CheckBox;

import com.drarino.safedata.R;
import com.opera.max.pass.PassTests;
import com.opera.max.vpn.StatsAggregator;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine reports a blocked app in the foreground, and the blocked-app dialog asks. */
@RunWith(RobolectricTestRunner.class)
public class AppBlockedDialogTest {
    /**
     * An app blocked on mobile data only: used on Wi-Fi nothing opens; used on mobile the dialog
     * opens for the mobile network, and "Block" with "remember" keeps it blocked for good.
     */
    @Test
    public void blockedOnMobileAsksOnMobileOnly() throws Exception {
        ScreensDevice device = new ScreensDevice();
        Context context = device.app;
        device.install("com.example.video", 10123, "video");
        ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PassTests.inForeground(context, "com.example.video");
        ApplicationManager.AppEntry video = ApplicationManager.getInstance(context).getEntryForPackage("com.example.video", 0);
        video.setBlocked(true, true);
        // the engine's aggregator of the uids whose traffic it blocked
        StatsAggregator engine = new StatsAggregator(context);

        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_WIFI));
        engine.addIds(new int[] {10123});
        shadowOf(getMainLooper()).idle();
        assertNull(device.nextStarted());

        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
        engine.addIds(new int[] {10123});
        shadowOf(getMainLooper()).idle();
        Intent launch = device.nextStarted();
        assertEquals(AppBlockedDialogActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("cellular.network", false));
        AppBlockedDialogActivity dialog = device.open(launch);
        assertFalse(dialog.isFinishing());
        assertEquals("\u00A0\u00A0video is blocked from using mobile data.",
                ScreensDevice.text(dialog, R.id.v2_app_blocked_content_text));
        ((CheckBox) dialog.findViewById(R.id.v2_app_blocked_remember_user_choice_checkbox)).setChecked(true);
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(video.isPersistent(true));
        assertFalse(video.isBlocked(false));
    }
}
