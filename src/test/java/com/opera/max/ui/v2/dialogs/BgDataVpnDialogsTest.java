package com.opera.max.ui.v2.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.drarino.safedata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background-data and VPN dialogs. */
@RunWith(RobolectricTestRunner.class)
public class BgDataVpnDialogsTest {
    private static final ComponentName DATA_USAGE = new ComponentName("com.android.settings",
            "com.android.settings.Settings$DataUsageSummaryActivity");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String lastToast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.v2_toast_text);
    }

    /** Restricted background data: Go to settings opens data usage; muted, a toast says it instead. */
    @Test
    public void bgDataRestrictedOpensDataUsageOrToastsWhenMuted() {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(DATA_USAGE);
        DialogBgDataRestricted.showIfNeeded(app);
        Intent intent = nextStarted();
        assertEquals(DialogBgDataRestricted.class.getName(), intent.getComponent().getClassName());

        Activity dialog = Robolectric.buildActivity(DialogBgDataRestricted.class, intent).setup().get();
        View root = dialog.getWindow().getDecorView();
        assertEquals("Background data restricted", text(root, R.id.title));
        assertEquals("Go to settings", text(root, R.id.cancel));
        click(root, R.id.v2_dialog_checkbox);
        click(root, R.id.cancel);
        assertEquals(DATA_USAGE, nextStarted().getComponent());
        assertTrue(dialog.isFinishing());

        DialogBgDataRestricted.showIfNeeded(app);
        assertNull(nextStarted());
        assertEquals("Allow background data to save data", lastToast());
    }

    /** With no data usage screen on the device, the dialog only has OK, which closes it. */
    @Test
    public void enableBgDataWithoutSettingsScreenOnlyCloses() {
        DialogEnableBgData.launch(app);
        Activity dialog = Robolectric.buildActivity(DialogEnableBgData.class, nextStarted()).setup().get();
        View root = dialog.getWindow().getDecorView();
        assertEquals("Allow background data to connect SafeData.", text(root, R.id.v2_dialog_message));
        assertEquals("OK", text(root, R.id.ok));
        assertEquals(View.GONE, root.findViewById(R.id.cancel).getVisibility());
        click(root, R.id.ok);
        assertTrue(dialog.isFinishing());
        assertNull(nextStarted());
    }

    /** With the screen there, OK opens it and the dialog closes once it is covered. */
    @Test
    public void enableBgDataOpensDataUsage() {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(DATA_USAGE);
        DialogEnableBgData.launch(app);
        ActivityController<DialogEnableBgData> controller =
                Robolectric.buildActivity(DialogEnableBgData.class, nextStarted()).setup();
        View root = controller.get().getWindow().getDecorView();
        assertEquals("Go to settings", text(root, R.id.ok));
        click(root, R.id.ok);
        assertEquals(DATA_USAGE, nextStarted().getComponent());
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void disableThirdPartyVpnTellsAndCloses() {
        DialogDisableThirdPartyVpn.launch(app);
        Activity dialog = Robolectric.buildActivity(DialogDisableThirdPartyVpn.class, nextStarted()).setup().get();
        View root = dialog.getWindow().getDecorView();
        assertEquals("Other VPN", text(root, R.id.title));
        assertEquals("Turn off the other VPN to connect SafeData.", text(root, R.id.v2_dialog_message));
        click(root, R.id.ok);
        assertTrue(dialog.isFinishing());
    }

    /** Another VPN took over: OK only; once muted, the next time is a toast. */
    @Test
    public void thirdPartyVpnActivatedCanBeMuted() {
        DialogThirdPartyVpnActivated.showIfNeeded(app);
        Activity dialog = Robolectric.buildActivity(DialogThirdPartyVpnActivated.class, nextStarted()).setup().get();
        View root = dialog.getWindow().getDecorView();
        assertEquals("Other VPN", text(root, R.id.title));
        assertEquals("Another VPN is active. Savings are paused.", text(root, R.id.v2_dialog_message));
        assertEquals(View.GONE, root.findViewById(R.id.cancel).getVisibility());
        click(root, R.id.v2_dialog_checkbox);
        click(root, R.id.ok);
        assertTrue(dialog.isFinishing());

        DialogThirdPartyVpnActivated.showIfNeeded(app);
        assertNull(nextStarted());
        assertEquals("Another VPN is active. Savings are paused.", lastToast());
    }

    /** OK asks the system for VPN consent; granted for mobile, direct mode on mobile goes off. */
    @Test
    @Config(shadows = ShadowTetheringConnectivityManager.class)
    public void vpnApprovalAsksConsentAndAppliesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        Settings2.getInstance(app).setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, true);
        Intent consent = new Intent("com.android.vpndialogs.CONFIRM");
        ShadowVpnService.setPrepareResult(consent);
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DialogVpnApproval.start(caller, TimelineDataMode.Mobile);
        Intent intent = shadowOf(caller).getNextStartedActivity();

        DialogVpnApproval activity = Robolectric.buildActivity(DialogVpnApproval.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VpnApprovalDialog");
        View root = dialog.getView();
        assertEquals("Allow VPN", text(root, R.id.title));
        assertEquals("Allow the VPN connection so SafeData can save data.", text(root, R.id.v2_dialog_message));
        click(root, R.id.v2_dialog_checkbox);
        assertTrue(Settings2.getInstance(app).dontShowVpnApprovalOnReboot.get());

        click(root, R.id.ok);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), request.intent.getAction());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(Settings2.getInstance(app).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        assertTrue(activity.isFinishing());
    }
}
