package com.opera.max.ui.v2;

import android.os.Bundle;
import android.view.View;

import com.drarino.safedata.R;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.web.ApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The block apps screen with its mobile, background and savings lists. */
@RunWith(RobolectricTestRunner.class)
public class BlockAppsTest {
    /** Tapping an app on the mobile list moves it to the blocked list and blocks it on mobile only. */
    @Test
    public void mobileListBlocksTappedApp() throws Exception {
        ScreensDevice device = new ScreensDevice();
        device.install("com.example.maps", 10101, "maps");
        device.install("com.example.video", 10102, "video");
        int maps = device.id("com.example.maps");
        BlockAppsActivity.start(device.app, BlockAppsActivity.MODE_MOBILE);
        BlockAppsActivity screen = device.open(device.nextStarted());
        assertEquals("Blocked apps cannot use mobile data.", ScreensDevice.text(screen, R.id.v2_card_info_message));
        assertEquals(new HashSet<>(Arrays.asList("maps", "video")), new HashSet<>(titles(screen, R.id.v2_unblocked_apps)));

        tap(screen, R.id.v2_unblocked_apps, "maps");
        ApplicationManager.AppEntry entry = ApplicationManager.getInstance(device.app).getEntry(maps);
        assertTrue(entry.isBlocked(true));
        assertFalse(entry.isBlocked(false));
        assertEquals(Collections.singletonList("video"), titles(screen, R.id.v2_unblocked_apps));
        assertEquals(Collections.singletonList("maps"), titles(screen, R.id.v2_blocked_apps));

        tap(screen, R.id.v2_blocked_apps, "maps");
        assertFalse(entry.isBlocked(true));
    }

    /**
     * Opened from the background usage alert with the apps to block, the background list blocks
     * them on both networks half a second later.
     */
    @Test
    public void backgroundListBlocksTheAlertsApps() throws Exception {
        ScreensDevice device = new ScreensDevice();
        device.install("com.example.maps", 10101, "maps");
        device.install("com.example.video", 10102, "video");
        int video = device.id("com.example.video");
        Bundle extras = new Bundle();
        extras.putInt("com.opera.max.mad", 15);
        extras.putIntArray("com.opera.max.ui.v2.BlockAppsFragment.BlockBackgroundFragment.anim.apps", new int[] {video});
        BlockAppsActivity.startWithExtras(device.app, BlockAppsActivity.MODE_BACKGROUND, extras);
        BlockAppsActivity screen = device.open(device.nextStarted());
        ApplicationManager.AppEntry entry = ApplicationManager.getInstance(device.app).getEntry(video);
        assertFalse(entry.isBackgroundBlocked(true));

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(entry.isBackgroundBlocked(true));
        assertTrue(entry.isBackgroundBlocked(false));
        assertEquals(Collections.singletonList("video"), titles(screen, R.id.v2_blocked_apps));
    }

    /**
     * The savings list puts the apps that saved most this month first; the order the user picks
     * instead is kept for the next visit; tapping an app turns its savings off.
     */
    @Test
    public void savingsListKeepsChosenOrderAndTurnsSavingsOff() throws Exception {
        ScreensDevice device = new ScreensDevice();
        device.install("com.example.maps", 10101, "maps");
        device.install("com.example.video", 10102, "video");
        int maps = device.id("com.example.maps");
        device.traffic(maps, ScreensDevice.today(), 1, 100000, 150000);
        device.traffic(device.id("com.example.video"), ScreensDevice.today(), 20, 100000, 200000);
        BlockAppsActivity.start(device.app, BlockAppsActivity.MODE_SAVINGS);
        BlockAppsActivity screen = device.open(device.nextStarted());
        assertEquals(Arrays.asList("video", "maps"), titles(screen, R.id.v2_unblocked_apps));
        BlockAppsFragment list = (BlockAppsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_container);
        list.onSmartItemSelected(R.id.v2_sort_lexicographically);
        device.settle();
        assertEquals(Arrays.asList("maps", "video"), titles(screen, R.id.v2_unblocked_apps));

        BlockAppsActivity.start(device.app, BlockAppsActivity.MODE_SAVINGS);
        screen = device.open(device.nextStarted());
        assertEquals(Arrays.asList("maps", "video"), titles(screen, R.id.v2_unblocked_apps));
        tap(screen, R.id.v2_unblocked_apps, "maps");
        assertTrue(ApplicationManager.getInstance(device.app).getEntry(maps).isSavingsBlocked());
        assertFalse(ApplicationManager.getInstance(device.app).getEntry(maps).isBlocked(true));
    }

    private static java.util.List<String> titles(BlockAppsActivity screen, int listId) {
        return ScreensDevice.texts(screen.findViewById(listId), R.id.v2_block_app_title);
    }

    /** Taps the card of the app and lets its move to the other list play out. */
    private static void tap(BlockAppsActivity screen, int listId, String label) {
        View view = ScreensDevice.findText(screen.findViewById(listId), R.id.v2_block_app_title, label);
        while (view.getId() != R.id.v2_app_block_card) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
