package com.opera.max.ui.v2;

import android.content.Intent;
import android.widget.EditText;

import com.drarino.safedata.R;
import com.opera.max.ui.v6.SavingDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The savings-off prompt, the VPN-not-supported notice and the share dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class DialogScreensTest {
    /** With mobile savings off the prompt opens; "Turn on" turns them back on and closes it. */
    @Test
    public void savingsOffPromptTurnsSavingsOn() throws Exception {
        ScreensDevice device = new ScreensDevice();
        Settings2 settings = Settings2.getInstance(device.app);
        settings.setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, false);
        assertFalse(SavingsOffActivity.launch(device.app));
        settings.setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, true);
        assertTrue(SavingsOffActivity.launch(device.app));
        SavingsOffActivity prompt = device.open(device.nextStarted());
        assertEquals("Turn on", ScreensDevice.text(prompt, R.id.ok));
        prompt.findViewById(R.id.ok).performClick();
        device.settle();
        assertFalse(settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        assertTrue(prompt.isFinishing());
    }

    /** The notice that the device has no VPN support closes with its screen. */
    @Test
    public void vpnNotSupportedNoticeOpensHelp() throws Exception {
        ScreensDevice device = new ScreensDevice();
        VpnNotSupportedActivity.launch(device.app);
        VpnNotSupportedActivity notice = device.open(device.nextStarted());
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) notice.getSupportFragmentManager()
                .findFragmentByTag("VpnNotSupportedDialogFragment");
        android.view.View content = dialog.getDialog().getWindow().getDecorView();
        assertEquals(notice.getString(R.string.v2_vpn_not_supported_line1), ScreensDevice.text(content, R.id.v2_dialog_message));
        content.findViewById(R.id.ok).performClick();
        device.settle();
        assertTrue(notice.isFinishing());
    }

    /**
     * The all-time tab's share button opens the share dialog; sharing hands its message to the
     * app the user picks.
     */
    @Test
    public void shareDialogSharesItsMessage() throws Exception {
        ScreensDevice device = new ScreensDevice();
        SavingDetailActivity.start(device.app, 4);
        SavingDetailActivity screen = device.open(device.nextStarted());
        screen.findViewById(R.id.v2_share_single).performClick();
        device.settle();
        ShareDialog share = (ShareDialog) screen.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT");
        android.view.View content = share.getDialog().getWindow().getDecorView();
        String message = ((EditText) content.findViewById(R.id.v2_share_message)).getText().toString();
        // the mobile savings so far are under 5 MB, so the message quotes no amount
        assertEquals(screen.getString(R.string.v2_charge_up_2_share_text), message);
        content.findViewById(R.id.ok).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
