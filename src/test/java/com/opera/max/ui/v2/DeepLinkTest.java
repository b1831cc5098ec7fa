package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.ui.v2.pass.AppPassDetailActivity;
import com.opera.max.ui.v6.AdBlockActivity;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.ui.v6.SavingDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deep links come to the launcher, which hands their extras and data to the main screen: the
 * "com.opera.max.mad" action codes, the named destinations, and URIs whose host names the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private Application app;
    /**
     * One main screen is shared by every link in the test, each delivered as a new intent.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void codesDestinationsAndHostsOpenTheirScreens() throws Exception {
        app = StartDevice.app();
        // With the introduction done, the launcher hands links on to the main screen.
        StartDevice.introductionDone(app);

        // After a reboot (code 4) the main screen asks for the VPN approval as it comes up.
        Intent reboot = viaLauncher(new Intent().putExtra("com.opera.max.mad", 4));
        // Created with the reboot link, so the approval check happens at start-up and not via
        // onNewIntent.
        main = Robolectric.buildActivity(MainActivity.class, reboot).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals(DialogVpnApproval.class.getName(), nextScreen().getComponent().getClassName());

        // Code 16 opens the preferences.
        assertEquals(PreferencesActivity.class.getName(), open(new Intent().putExtra("com.opera.max.mad", 16)).getComponent().getClassName());
        // on mobile data, code 14 manages apps on mobile (mode 1); 15 in the background (mode 3)
        assertEquals(1, open(new Intent().putExtra("com.opera.max.mad", 14)).getIntExtra(BlockAppsActivity.class.getName() + ".mode", -1));
        assertEquals(3, open(new Intent().putExtra("com.opera.max.mad", 15)).getIntExtra(BlockAppsActivity.class.getName() + ".mode", -1));
        // Code 100 opens the ad block screen with its flag set.
        Intent adBlock = open(new Intent().putExtra("com.opera.max.mad", 100));
        assertEquals(AdBlockActivity.class.getName(), adBlock.getComponent().getClassName());
        assertTrue(adBlock.getBooleanExtra(AdBlockActivity.EXTRA_FLAG, false));
        // the named destination "daily.wifi" is code 12: the Wi-Fi daily savings (page 2)
        Intent daily = open(new Intent().putExtra("com.opera.max.global.extra.destination", "daily.wifi"));
        assertEquals(SavingDetailActivity.class.getName(), daily.getComponent().getClassName());
        assertEquals(2, daily.getIntExtra("tab.index", -1));

        Intent monthly = open(new Intent().setData(Uri.parse("drarino://usage?mode=wifi&format=monthly")));
        // Tab 3 is the monthly page of the Wi-Fi savings.
        assertEquals(3, monthly.getIntExtra("tab.index", -1));
        assertEquals(3, open(new Intent().setData(Uri.parse("drarino://app_bg_blocking")))
                .getIntExtra(BlockAppsActivity.class.getName() + ".mode", -1));
        Intent pass = open(new Intent().setData(Uri.parse("drarino://pass/night-pass")));
        assertEquals(AppPassDetailActivity.class.getName(), pass.getComponent().getClassName());
        assertEquals("night-pass", pass.getStringExtra("pass_id"));
        assertEquals(PreferencesActivity.class.getName(), open(new Intent().setData(Uri.parse("drarino://preferences")))
                .getComponent().getClassName());
        // a host that opens nothing may ask to connect: "vpn_dialog" shows the VPN approval
        assertEquals(DialogVpnApproval.class.getName(), open(new Intent().setData(Uri.parse("drarino://home?connect=vpn_dialog")))
                .getComponent().getClassName());
        // Each open consumed exactly one started screen, so the queue must now be empty.
        assertNull(nextScreen());
    }

    /** The intent the launcher hands on to the main screen for a deep link. */
    private Intent viaLauncher(Intent link) {
        Intent intent = link.setClassName(app, DrarinoStartActivity.class.getName());
        Activity start = Robolectric.buildActivity(DrarinoStartActivity.class, intent).setup().get();
        // The launcher finishes itself once it has handed the link on.
        assertTrue(start.isFinishing());
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
        return handed;
    }

    /** Sends the link to the running main screen (paused while it comes) and returns the screen it opened. */
    private Intent open(Intent link) {
        Intent handed = viaLauncher(link);
        // A running activity is paused before onNewIntent and resumed after it, and this sequence
        // mirrors that.
        main.pause().newIntent(handed).resume();
        shadowOf(getMainLooper()).idle();
        return nextScreen();
    }

    private Intent nextScreen() {
        // Pops the queue of started activities and returns null once it is empty.
        return shadowOf(app).getNextStartedActivity();
    }
}
