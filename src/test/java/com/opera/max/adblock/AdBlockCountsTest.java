package com.opera.max.adblock;

import android.content.Context;

import com.opera.max.core.UserSettings;
import com.opera.max.counters.state.VpnController;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdBlockCountsTest {
    /**
     * Yesterday's stored count moves to the total on the first read of a new day; of blocked
     * requests the engine reports within half a second only the first and every fourth after it
     * count; plain blocks count only in the per-app figures.
     */
    @Test
    public void newDayMovesCountToTotalAndBurstsCollapse() {
        Context app = TestDevice.app();
        TestDevice.install("com.example.news", 10123, "News");
        int id = ApplicationManager.getInstance(app).getEntryForPackage("com.example.news", 0).getId();
        // Stored as "<day start ms>;<app id>:<count>,"; here yesterday's start, with 3 blocks for
        // the news app.
        long yesterday = TimeRange.today().getStart() - TimeUnit.DAYS.toMillis(1);
        UserSettings.getInstance().setAdBlockTodayCount(yesterday + ";" + id + ":3,");

        AdBlockManager manager = AdBlockManager.getInstance();
        // This first read on the new day moves yesterday's 3 into the total.
        assertEquals(0, manager.getTodayBlockCount());
        assertEquals(3, manager.getTotalBlockCount());

        // A second passes first, so the burst below starts a fresh half-second window.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Five blocks at once (action 2): the first and the fourth after it count. That gives
        // today 2 and a total of 3 + 2 = 5.
        for (int i = 0; i < 5; i++) {
            VpnController.postUidAction(10123, 2);
        }
        // Action 1 is a plain block: it adds only to the per-app figure.
        VpnController.postUidAction(10123, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, manager.getTodayBlockCount());
        assertEquals(5, manager.getTotalBlockCount());
        // The sorted list holds 3 + 2 = 5; getBlockedApps also counts the plain block, giving 6.
        assertEquals(5, ((AdBlockManager.BlockedAppEntry) manager.getBlockedAppsSorted().get(0)).blockCount);
        assertEquals(6, ((AdBlockManager.BlockedAppEntry) manager.getBlockedApps().get(0)).blockCount);
    }
}
