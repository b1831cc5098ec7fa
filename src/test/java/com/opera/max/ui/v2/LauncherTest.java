package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.opera.max.ui.v6.DrarinoNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class LauncherTest {
    /**
     * The app's launcher entry opens the introduction on the first run; once that was gone
     * through, it opens the main screen (handing on its extras, taking away the notification it
     * came from), which shows the Connect card while the VPN is not set up and the home grid's six
     * tiles.
     */
    @Test
    public void firstRunShowsTheIntroductionLaterRunsTheMainScreen() throws Exception {
        Application app = StartDevice.app();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher entry the way a home screen would, so the test fails if the
        // launcher category points at another activity; get(0) throws if no activity declares it.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(DrarinoStartActivity.class.getName(), launcher.activityInfo.name);
        launch.setClassName(app, launcher.activityInfo.name);

        Activity first = Robolectric.buildActivity(DrarinoStartActivity.class, launch).setup().get();
        // The start activity only routes: it finishes itself right after starting the next screen.
        assertTrue(first.isFinishing());
        assertEquals(IntroductionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // later, from a notification that asks to be taken away
        StartDevice.introductionDone(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under id 7; the same id goes into the open intent, so the start
        // activity can be seen cancelling it.
        notifications.notify(7, new Notification());
        Intent fromNotification = DrarinoNotificationManager.createOpenIntent(null, 7, app, true,
                DrarinoNotificationManager.NotificationKind.None, null);
        Activity later = Robolectric.buildActivity(DrarinoStartActivity.class, fromNotification).setup().get();
        // With the introduction done, the same start activity now hands on to the main screen and
        // still finishes itself.
        assertTrue(later.isFinishing());
        assertNull(shadowOf(notifications).getNotification(7));
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
        assertTrue(handed.getBooleanExtra("notification_launched_activity", false));

        // The handed-on intent is opened as the main screen so its content can be checked.
        MainActivity main = StartDevice.openMain(handed);
        View screen = main.getWindow().getDecorView();
        assertNotNull(StartDevice.find(screen, "Connect to start saving data."));
        String[] tiles = {"Mobile savings", "Ad blocking", "Data left", "Recharge", "Protect Wi-Fi", "Block apps"};
        for (String tile : tiles) {
            assertNotNull(tile, StartDevice.find(screen, tile));
        }
        assertNotNull(StartDevice.find(screen, "0 apps managed"));
    }
}
