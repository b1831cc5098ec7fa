package com.opera.max.ui.v2;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.cards.HurrayCard;
import com.opera.max.ui.v2.cards.SeeTimelineBigCard;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each entry of the UI debug screen opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class UiDebugActivityTest {
    /**
     * Every entry, tapped in turn, opens its screen, dialog, toast, notification or card view; the
     * fake timeline switch fills the sample timeline.
     */
    @Test
    public void eachEntryOpensWhatItNames() throws Exception {
        Application app = (Application) TestDevice.app();
        TestDevice.install("com.example.maps", 10101, "maps");
        TestDevice.install("com.example.video", 10102, "video");
        UiDebugActivity screen = Robolectric.buildActivity(UiDebugActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.v2_activity_toolbar_content);
        List<String> opened = new ArrayList<>();
        tapAll(app, screen, prefs.getPreferenceScreen(), opened);
        assertEquals(Arrays.asList(
                "Enable passes dialog: DialogEnablePasses",
                "Enable savings pass dialog: DialogEnablePasses",
                "Roaming get pass dialog: RoamingDialog",
                "Roaming passes dialog: DialogRoamingPasses",
                "Roaming pass dialog: DialogRoamingPasses",
                "Ticket popup: TicketPopupActivity",
                "Boost meters data: MeterDebugActivity",
                "Background data alert: BackgroundUsageAlertActivity",
                "Actionable toast: toast",
                "Use some data: toast",
                "VPN not supported dialog: VpnNotSupportedActivity",
                "VPN approval dialog: DialogVpnApproval",
                "Savings off dialog: SavingsOffActivity",
                "Force update dialog: ForceUpdateActivity",
                "IPv6 dialog: IPv6DialogActivity",
                "No savings dialog: NoSavingsInfoDialog",
                "Tethering dialog: DialogTetheringActivated",
                "Disable tethering dialog: DialogDisableTethering",
                "Disable tethering progress dialog: DialogDisableTetheringProgress",
                "Tethering toast: toast",
                "App blocked dialog: AppBlockedDialogActivity",
                "App blocked on mobile toast: toast",
                "App blocked on Wi-Fi toast: toast",
                "Disconnected reminder: toast",
                "Co-branding first run: CobrandActivity",
                "Xposed warning dialog: XposedWarningDialog",
                "Ad block warning dialog: AdblockWarningDialog",
                "Overlay warning dialog: OverlayWarningDialog",
                "Other VPN dialog: DialogThirdPartyVpnActivated",
                "Disable other VPN dialog: DialogDisableThirdPartyVpn",
                "Background data restricted dialog: DialogBgDataRestricted",
                "Background data restricted toast: toast",
                "Enable background data dialog: DialogEnableBgData",
                "Preinstall discovery notification: notification",
                "Preinstall discovery dialog: DialogPreinstallDiscovery",
                "Restart phone dialog: DialogRestartPhone",
                "Device blocked dialog: DialogDeviceBlockedActivity",
                "Unlock blocking dialog: UsageAccessDialog",
                "Unlock blocking notification: notification",
                "Unlock passes dialog: UsageAccessDialog",
                "Unlock passes notification: notification",
                "Unlock app management dialog: UsageAccessDialog",
                "Unlock feature dialog: UsageAccessDialog",
                "Allow usage access toast: toast",
                "Cards: CardDebugFragment",
                "Action cards: ActionCardsFragment"), opened);
    }

    private static void tapAll(Application app, UiDebugActivity screen, PreferenceGroup group, List<String> opened) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                tapAll(app, screen, (PreferenceGroup) pref, opened);
            } else if (pref instanceof CheckBoxPreference) {
                if (pref.getTitle().toString().equals("Fake timeline data")) {
                    assertTrue(AppFlags.pendingList.isEmpty());
                    pref.getOnPreferenceChangeListener().onPreferenceChange(pref, true);
                    assertFalse(AppFlags.pendingList.isEmpty());
                }
            } else {
                opened.add(pref.getTitle() + ": " + tap(app, screen, pref));
            }
        }
    }

    /** What a tap on the entry opened. */
    private static String tap(Application app, UiDebugActivity screen, Preference pref) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int toasts = ShadowToast.shownToastCount();
        int posted = shadowOf(notifications).size();
        List<Fragment> before = new ArrayList<>(screen.getSupportFragmentManager().getFragments());
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started == null) {
            started = shadowOf(app).getNextStartedActivity();
        }
        if (started != null) {
            return started.getComponent().getShortClassName().replaceAll(".*\\.", "");
        }
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (!before.contains(fragment)) {
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                } else {
                    assertCards(fragment);
                    screen.getSupportFragmentManager().popBackStackImmediate();
                }
                shadowOf(getMainLooper()).idle();
                return fragment.getClass().getSimpleName();
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            return "toast";
        }
        return shadowOf(notifications).size() > posted ? "notification" : "nothing";
    }

    /** The action cards view holds the happy-app card and the Wi-Fi timeline card. */
    private static void assertCards(Fragment fragment) {
        if (fragment instanceof UiDebugActivity.ActionCardsFragment) {
            assertTrue(fragment.getView().findViewById(R.id.v2_hurray_card) instanceof HurrayCard);
            assertTrue(fragment.getView().findViewById(R.id.v2_see_timeline_big_card_wifi) instanceof SeeTimelineBigCard);
        }
    }
}
