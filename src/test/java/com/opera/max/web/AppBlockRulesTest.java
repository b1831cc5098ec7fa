package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;

import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.web.AppBlockManager.BlockState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class AppBlockRulesTest {

    /**
     * Only a blocked app can be let through for a session; the session ends after 15 minutes and
     * the app is blocked again, and a session state is never stored. Apps outside the app uid range
     * or the downloads provider cannot be blocked.
     */
    @Test
    public void sessionUnblockExpiresAndIsNotStored() {
        Context context = TestDevice.app();
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        TestDevice.install("com.example.video", 10123, "Video");
        TestDevice.install("com.android.providers.downloads", 10050, "Downloads");
        TestDevice.install("com.example.system", 1000, "System");
        ApplicationManager manager = ApplicationManager.getInstance(context);
        ApplicationManager.AppEntry video = manager.getEntryForPackage("com.example.video", 0);
        // The downloads provider is excluded by its package, even with uid 10050.
        assertFalse(AppBlockManager.isRestrictable(manager.getEntryForPackage("com.android.providers.downloads", 0)));
        // Uid 1000 lies below the app uid range.
        assertFalse(AppBlockManager.isRestrictable(manager.getEntryForPackage("com.example.system", 0)));

        // A session unblock on an app that is not blocked has no effect: nothing is stored and no
        // app state is kept.
        video.setSessionBlocked(false, true);
        assertEquals(BlockState.UNBLOCKED, new AppBlockManager(context, true).getBlockState(video.getId()));
        assertFalse(video.hasAppState(true));

        video.setBlocked(true, true);
        // The session lifts the block in memory only; the store still says BLOCKED.
        video.setSessionBlocked(false, true);
        assertFalse(video.isBlocked(true));
        assertTrue(video.hasAppState(true));
        assertEquals(BlockState.BLOCKED, new AppBlockManager(context, true).getBlockState(video.getId()));

        // At 14 minutes the 15-minute session is still running; at 16 it has ended and the block
        // is back.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertFalse(video.isBlocked(true));
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(video.isBlocked(true));
    }
}
