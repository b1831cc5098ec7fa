package com.opera.max.ui.v2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.opera.max.core.UserSettings;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v6.lockscreen.LockScreenManager;
import com.opera.max.ui.v6.lockscreen.NewInstalledAppCard;
import com.opera.max.util.TimeRange;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The savings assistant's notification and the lock-screen cards. */
@RunWith(RobolectricTestRunner.class)
public class AssistantAndLockScreenTest {
    /**
     * Once an app used over 512 KiB today with savings, the assistant posts its notification
     * naming the app; its "see savings" action opens the savings detail and takes the notification
     * away.
     */
    @Test
    public void assistantNotifiesFirstSavingApp() throws Exception {
        ScreensDevice device = new ScreensDevice();
        device.install("com.example.maps", 10101, "maps");
        int maps = device.id("com.example.maps");
        Settings2.getInstance(device.app).savingsAssistantEnabled.set(true);
        device.traffic(maps, ScreensDevice.today(), 1, 100000, 150000);
        device.settle();
        SavingsAssistant.getInstance().start();
        device.settle();
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(17);
        assertNotNull(notification);
        // ten records of 100000 bytes received and 1000 of overhead, 150000 without savings
        assertEquals("See savings", shadowOf(notification).getContentTitle());
        assertEquals("986 KB used in maps. See your savings.", shadowOf(notification).getContentText());

        PendingIntent open = notification.contentIntent;
        Intent sent = shadowOf(open).getSavedIntent();
        for (android.content.pm.ResolveInfo info : device.app.getPackageManager().queryBroadcastReceivers(sent, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(device.app, sent);
        }
        Intent started = device.nextStarted();
        assertEquals(DrarinoStartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(11, started.getIntExtra("com.opera.max.mad", -1));
        assertNull(shadowOf(manager).getNotification(17));
    }

    /**
     * With lock-screen notices on, turning the screen on shows a card for an app installed since
     * the last card; its action opens the boost result screen, and the screen going off removes
     * the card.
     */
    @Test
    public void screenOnShowsCardOfNewApp() throws Exception {
        ScreensDevice device = new ScreensDevice();
        UserSettings.getInstance().setLockscreenNotificationShown(true);
        LockScreenManager.getInstance().start();
        device.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.settle();
        // the first showing only marks which apps are there; nothing else has anything to show
        assertNull(LockScreenManager.getInstance().getCurrentCard());
        device.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        device.settle();

        device.install("com.example.maps", 10101, "maps");
        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo("com.example.maps").firstInstallTime = TimeRange.now();
        device.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.settle();
        assertEquals(NewInstalledAppCard.class, LockScreenManager.getInstance().getCurrentCard().getClass());
        WindowManager windows = (WindowManager) device.app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        View card = views.get(views.size() - 1);
        assertEquals("1 new app installed", ScreensDevice.text(card, R.id.title));
        assertEquals("Boost", ScreensDevice.text(card, R.id.action));
        card.findViewById(R.id.action).performClick();
        device.settle();
        Intent result = device.nextStarted();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());

        device.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        device.settle();
        assertNull(LockScreenManager.getInstance().getCurrentCard());
    }
}
