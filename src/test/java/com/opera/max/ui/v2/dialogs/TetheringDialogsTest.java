package com.opera.max.ui.v2.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opera.max.ui.v2.Settings2;
import com.drarino.safedata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tethering dialogs, on a device whose tethering the test sets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class TetheringDialogsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        ShadowTetheringConnectivityManager.untetherRequests.clear();
    }

    /**
     * Sets the tethered interfaces and tells the app as the system does: the broadcast goes to the
     * receivers the manifest declares for it.
     */
    private void tether(String... ifaces) throws Exception {
        ShadowTetheringConnectivityManager.tethered.clear();
        ShadowTetheringConnectivityManager.tethered.addAll(Arrays.asList(ifaces));
        Intent intent = new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a button, and lets ButterKnife's click debouncing re-arm as the looper runs. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** USB tethering comes on: the dialog shows once per 15 minutes, and Disable stops tethering. */
    @Test
    public void activatedDialogStopsUsbTethering() throws Exception {
        tether("rndis0");
        DialogTetheringActivated.showIfNeeded(app);
        Intent intent = nextStarted();
        assertEquals(DialogTetheringActivated.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("show.go.to.settings", false));

        DialogTetheringActivated.showIfNeeded(app);
        assertNull(nextStarted());

        Activity dialog = Robolectric.buildActivity(DialogTetheringActivated.class, intent).setup().get();
        assertEquals("Tethering", text(dialog, R.id.title));
        assertEquals("Savings are paused while \u00A0\u00A0tethering is on.", text(dialog, R.id.v2_dialog_message));
        assertEquals("Disable", text(dialog, R.id.cancel));
        ((CheckBox) dialog.findViewById(R.id.v2_dialog_checkbox)).performClick();
        assertTrue(Settings2.getInstance(app).muteTetheringDialog.get());

        click(dialog, R.id.cancel);
        assertEquals(Collections.singletonList("rndis0"), ShadowTetheringConnectivityManager.untetherRequests);
        assertFalse(Settings2.getInstance(app).muteTetheringDialog.get());
        assertTrue(dialog.isFinishing());

        // Acting on the dialog lifts the 15-minute limit.
        DialogTetheringActivated.showIfNeeded(app);
        assertEquals(DialogTetheringActivated.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Disable asks tethering to stop, and the progress dialog stays until it is off and 3 s passed. */
    @Test
    public void disableDialogShowsProgressUntilTetheringIsOff() throws Exception {
        tether("rndis0");
        DialogDisableTethering.launch(app);
        ActivityController<DialogDisableTethering> controller =
                Robolectric.buildActivity(DialogDisableTethering.class, nextStarted()).setup();
        Activity dialog = controller.get();
        assertEquals("Tethering", text(dialog, R.id.title));
        assertEquals("Turn off tethering to connect SafeData.", text(dialog, R.id.v2_dialog_message));
        assertEquals("Disable", text(dialog, R.id.ok));

        click(dialog, R.id.ok);
        assertEquals(Collections.singletonList("rndis0"), ShadowTetheringConnectivityManager.untetherRequests);
        Intent progressIntent = nextStarted();
        assertEquals(DialogDisableTetheringProgress.class.getName(), progressIntent.getComponent().getClassName());
        assertFalse(dialog.isFinishing());
        controller.pause();
        assertTrue(dialog.isFinishing());

        Activity progress = Robolectric.buildActivity(DialogDisableTetheringProgress.class, progressIntent).setup().get();
        assertEquals("SafeData", text(progress, R.id.title));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tether();
        assertFalse(progress.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(progress.isFinishing());
    }

    /** Wi-Fi tethering cannot be stopped from the app, so the dialog sends the user to its settings. */
    @Test
    public void wifiTetheringIsLeftToSettings() throws Exception {
        ComponentName tetherSettings = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tetherSettings);
        tether("wlan0");
        DialogDisableTethering.launch(app);
        Activity dialog = Robolectric.buildActivity(DialogDisableTethering.class, nextStarted()).setup().get();
        assertEquals("Go to settings", text(dialog, R.id.ok));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility());

        click(dialog, R.id.ok);
        assertEquals(tetherSettings, nextStarted().getComponent());
        assertTrue(ShadowTetheringConnectivityManager.untetherRequests.isEmpty());
    }
}
