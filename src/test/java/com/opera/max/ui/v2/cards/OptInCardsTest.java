package com.opera.max.ui.v2.cards;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.ui.v6.ProtectWifiActivity;
import com.opera.max.ui.v6.cards.FloatWindowCard;
import com.opera.max.web.TestDevice;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The VPN's native library is present (the build's stand-in, stubs/native), so ad blocking can run.
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class OptInCardsTest {
    /**
     * With background alerts, the pinned notification and usage access off and direct mode on,
     * the result screen asks for each; each card opens its settings, and the alerts card goes away
     * once alerts are on. On an open Wi-Fi without the overlay permission, the ad block result
     * asks to protect the network and for the permission.
     */
    @Test
    public void optInCardsOpenTheirSettings() {
        Application app = CardsDevice.start();
        // Our process is the only one running, so usage access can be asked for; it is not given yet.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        // MODE_DEFAULT means usage access is neither granted nor denied, so the card still asks
        // for it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // A settings activity must answer the usage access action, or the card's intent has
        // nothing to open.
        ComponentName usageSettings = new ComponentName("com.android.settings", "UsageAccess");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(usageSettings);
        IntentFilter usageFilter = new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Implicit activity intents only match filters that carry CATEGORY_DEFAULT.
        usageFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(usageSettings, usageFilter);
        // Each setting is put in the state whose opt-in card this screen should show.
        AppSettings.setBackgroundUsageAlerts(app, false);
        AppSettings.setMasterNotificationState(Settings2.NotificationState.Disabled);
        Settings2.getInstance(app).setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, true);
        AdBlockManager.getInstance().setEnabled(true);
        // Overlays are granted here so the float window card stays off the mobile result; it is
        // revoked later for the ad block result.
        ShadowSettings.setCanDrawOverlays(true);
        ResultActivity result = CardsDevice.result(MeterType.MobileDataMeter);

        Intent opened = CardsDevice.tap(CardsDevice.card(result, BgDataAlertOptInCard.class).findViewById(R.id.v2_card_base_overlay));
        assertEquals(PreferencesActivity.class.getName(), opened.getComponent().getClassName());
        // Both opt-in cards open the same settings screen, and only this extra tells them apart.
        assertEquals("v2_pref_background_usage_alerts", opened.getStringExtra("extra.activate.pref.key"));
        opened = CardsDevice.tap(CardsDevice.card(result, NotificationOptInCard.class).findViewById(R.id.v2_card_notification_opt_in_overlay));
        assertEquals("v2_pref_persistent_notification", opened.getStringExtra("extra.activate.pref.key"));
        IncreaseSavingsCard increase = CardsDevice.card(result, IncreaseSavingsCard.class);
        assertEquals("Settings", CardsDevice.text(increase, R.id.v2_card_primary_button));
        opened = CardsDevice.tap(increase.findViewById(R.id.v2_card_base_overlay));
        assertEquals(PreferencesActivity.class.getName(), opened.getComponent().getClassName());
        // The increase savings card opens the settings at the top, without a preference key.
        assertNull(opened.getStringExtra("extra.activate.pref.key"));
        opened = CardsDevice.tap(CardsDevice.card(result, UsageAccessCard.class).findViewById(R.id.v2_card_usage_access_overlay));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.getAction());

        AppSettings.setBackgroundUsageAlerts(app, true);
        // Pausing and resuming makes the screen re-check its cards against the changed setting.
        getInstrumentation().callActivityOnPause(result);
        getInstrumentation().callActivityOnResume(result);
        shadowOf(getMainLooper()).idle();
        assertNull(CardsDevice.card(result, BgDataAlertOptInCard.class));

        // A named Wi-Fi connection, with the network switched to Wi-Fi, gives the ad block result
        // a network it can offer to protect.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CafeNet");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_WIFI));
        ShadowSettings.setCanDrawOverlays(false);
        // A fresh result screen picks up the Wi-Fi network and the revoked overlay permission.
        result = CardsDevice.result(MeterType.AdBlockMeter);
        opened = CardsDevice.tap(CardsDevice.card(result, ProtectWiFiCard.class).findViewById(R.id.v2_card_base_overlay));
        assertEquals(ProtectWifiActivity.class.getName(), opened.getComponent().getClassName());
        opened = CardsDevice.tap(CardsDevice.card(result, FloatWindowCard.class).findViewById(R.id.v6_card_float_window_overlay));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
    }
}
