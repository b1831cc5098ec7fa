package com.opera.max.ui.v2;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.core.dualsim.SimManager;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.ui.v2.debug.TrafficGeneratorActivity;
import com.opera.max.ui.v6.lockscreen.LockScreenManager;
import com.opera.max.ui.v6.lockscreen.NewInstalledAppCard;
import com.opera.max.util.TimeRange;
import com.opera.max.vpn.BoostProperties;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The debug screen's state dump and its actions. */
@RunWith(RobolectricTestRunner.class)
public class BoostDebugActivityTest {
    private static BoostDebugActivity open() {
        Application app = (Application) TestDevice.app();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimOperator("46001");
        // the turbo node the operator is asked from: a closed port on this machine
        BoostProperties.getInstance().server.setAddress("127.0.0.1:9");
        BoostProperties.getInstance().expiredTime = 250;
        Settings2.getInstance(app).debugPingMsisdnHeaderName.set("X-Msisdn");
        BoostDebugActivity screen = Robolectric.buildActivity(BoostDebugActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /**
     * The screen shows the app's version, the SIM's operator, the latency, the proxy address and the
     * debug headers; its menu opens the UI debug, notification and traffic generator screens, and
     * its button shows the next lock-screen card that has something to say.
     */
    @Test
    public void stateDumpAndActions() throws Exception {
        BoostDebugActivity screen = open();
        assertEquals("1.0.1 (101)", text(screen, R.id.debug_version_number));
        assertEquals("46001", text(screen, R.id.debug_mcc_mnc));
        assertEquals("250", text(screen, R.id.debug_artificial_latency));
        assertEquals("127.0.0.1:9", text(screen, R.id.cluster_address_edit));
        assertEquals("X-Msisdn", text(screen, R.id.debug_ping_msisdn_header_name));

        assertEquals(UiDebugActivity.class.getName(), menu(screen, R.id.v2_menu_debug_view_item_ui_debug));
        assertEquals(NotificationDebugActivity.class.getName(), menu(screen, R.id.v2_menu_debug_view_item_notifications));
        assertEquals(TrafficGeneratorActivity.class.getName(), menu(screen, R.id.v2_menu_debug_view_item_traffic_generator));

        // the first showing only marks the installed apps; an app installed since then has a card
        screen.findViewById(R.id.show_lock_screen_notification).performClick();
        assertNull(LockScreenManager.getInstance().getCurrentCard());
        TestDevice.install("com.example.maps", 10101, "maps");
        shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo("com.example.maps").firstInstallTime = TimeRange.now();
        screen.findViewById(R.id.show_lock_screen_notification).performClick();
        assertEquals(NewInstalledAppCard.class, LockScreenManager.getInstance().getCurrentCard().getClass());
    }

    /**
     * Closing the screen stores the typed data-plan figure as the kind the spinner names (here what
     * is left), and a typed latency goes to the VPN's properties at once.
     */
    @Test
    public void typedPlanFigureIsStoredOnClose() throws Exception {
        BoostDebugActivity screen = open();
        ((EditText) screen.findViewById(R.id.debug_artificial_latency)).setText("40");
        assertEquals(40, BoostProperties.getInstance().expiredTime);
        ((Spinner) screen.findViewById(R.id.debug_sum_usage_kb_caption)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.debug_sum_usage_kb)).setText("5000");
        screen.finish();
        QueryResult.QuotaItem sum = TrafficManager.getInstance()
                .getQuery(SimManager.getInstance().getSimStateValue()).getUsage().getSumItem();
        assertEquals(5000, sum.left);
        assertEquals(Integer.MIN_VALUE, sum.total);
    }

    /**
     * The notification screen posts the master notification of the state it has picked, in its
     * pass form when asked, and takes it away when closed.
     */
    @Test
    public void notificationScreenPostsPickedState() throws Exception {
        Application app = (Application) TestDevice.app();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationDebugActivity screen = Robolectric.buildActivity(NotificationDebugActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.v2_sb_savings_on, manager.getActiveNotifications()[0].getNotification().getSmallIcon().getResId());
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(
                SavingsMasterNotification.NotificationState.DISCONNECTED_CONNECT_TO_CLOUD.ordinal());
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.v2_sb_savings_off, shadowOf(manager).getNotification(18).getSmallIcon().getResId());
        ((CheckBox) screen.findViewById(R.id.passes_checkbox)).setChecked(true);
        assertEquals(R.drawable.v2_sb_passes_disabled, shadowOf(manager).getNotification(18).getSmallIcon().getResId());
        assertEquals(1, shadowOf(manager).size());
        screen.finish();
        assertNull(shadowOf(manager).getNotification(18));
    }

    private static String text(BoostDebugActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String menu(BoostDebugActivity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
