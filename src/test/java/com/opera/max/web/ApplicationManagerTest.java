package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class ApplicationManagerTest {

    /** Sends the system's package broadcast and waits until the manager has taken it in. */
    static void packageChanged(Context context, String action, String packageName) throws Exception {
        // A latch lets the manager notify from any thread; the 10 s bound makes a lost notice fail
        // the test instead of hanging it.
        final CountDownLatch changed = new CountDownLatch(1);
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                changed.countDown();
            }
        };
        // Registered before delivery so the notice cannot be missed, and removed afterwards so
        // later calls count only their own.
        ApplicationManager.getInstance(context).addObserver(observer);
        // The intent carries a package: URI, which only deliver() routes to the manifest's
        // receivers.
        TestDevice.deliver(new Intent(action, Uri.parse("package:" + packageName)));
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        ApplicationManager.getInstance(context).removeObserver(observer);
    }

    /** The installed apps come with their labels and icons; an install or a removal updates the list. */
    @Test
    public void installsAndRemovalsUpdateTheList() throws Exception {
        Context context = TestDevice.app();
        TestDevice.install("com.example.video", 10123, "Video");
        Drawable videoIcon = new ColorDrawable(Color.RED);
        // Set before the manager or the cache reads the package.
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.video", videoIcon);

        ApplicationManager manager = ApplicationManager.getInstance(context);
        ApplicationManager.AppEntry video = manager.getEntryForPackage("com.example.video", 0);
        assertEquals("Video", video.getLabel());
        assertEquals(10123, video.getUid());
        assertTrue(video.isListed());
        // A lookup by uid (user 0) returns the same entry object.
        assertSame(video, manager.getEntryForUid(10123, 0));
        IconCache icons = new IconCache(context, 8);
        assertSame(videoIcon, icons.getIcon(video.getId()));
        assertNull(manager.getEntryForPackage("com.example.chat", 0));

        // Installing alone changes nothing; the manager learns of the app only through the
        // broadcast.
        TestDevice.install("com.example.chat", 10124, "Chat");
        packageChanged(context, Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        ApplicationManager.AppEntry chat = manager.getEntryForPackage("com.example.chat", 0);
        assertEquals("Chat", chat.getLabel());
        assertEquals(10124, chat.getUid());
        assertEquals("Chat", manager.getDisplayName(chat.getId()));

        // The package is removed before the broadcast, so the manager finds it gone when it
        // reloads.
        shadowOf(context.getPackageManager()).removePackage("com.example.video");
        packageChanged(context, Intent.ACTION_PACKAGE_REMOVED, "com.example.video");
        // The record stays, so its id and history remain, but it is no installed app any more.
        video = manager.getEntryForPackage("com.example.video", 0);
        assertFalse(video.hasUid());
        assertFalse(video.isListed());
        assertNull(manager.getEntryForUid(10123, 0));
        assertSame(icons.getDefaultIcon(), icons.getIcon(-2));
    }
}
