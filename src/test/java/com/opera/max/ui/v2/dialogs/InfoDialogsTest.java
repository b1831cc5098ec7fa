package com.opera.max.ui.v2.dialogs;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.core.UserSettings;
import com.opera.max.ui.v2.DrarinoStartActivity;
import com.opera.max.ui.v2.Settings2;
import com.drarino.safedata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info dialogs, each opened the way its caller opens it. */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogsTest {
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

    /** The dialog fragment shown under the tag, or null. */
    private static DialogFragment shown(FragmentActivity activity, String tag) {
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens a host activity from the intent its launch method started. */
    private <T extends FragmentActivity> T open(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static AppCompatActivity host() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void restartPhoneHasOnlyOkAndClosesItsHost() {
        DialogRestartPhone.launch(app);
        DialogRestartPhone activity = open(DialogRestartPhone.class);
        View root = shown(activity, DialogRestartPhone.RestartPhoneDialog.RESTART_PHONE_DIALOG_FRAGMENT).getView();
        assertEquals("Restart needed", text(root, R.id.title));
        assertEquals("Restart your phone to fix the connection.", text(root, R.id.v2_dialog_message));
        assertEquals("OK", text(root, R.id.ok));
        assertEquals(View.GONE, root.findViewById(R.id.cancel).getVisibility());
        click(root, R.id.ok);
        assertNull(shown(activity, DialogRestartPhone.RestartPhoneDialog.RESTART_PHONE_DIALOG_FRAGMENT));
        assertTrue(activity.isFinishing());
    }

    /** Enable opens the app's start screen; the host goes with the dialog. */
    @Test
    public void preinstallDiscoveryEnableOpensTheApp() {
        DialogPreinstallDiscovery.launch(app);
        DialogPreinstallDiscovery activity = open(DialogPreinstallDiscovery.class);
        View root = shown(activity, DialogPreinstallDiscovery.PreinstallDiscoveryDialog.PREINSTALL_DISCOVERY_DIALOG_FRAGMENT).getView();
        assertEquals("Save mobile data", text(root, R.id.title));
        assertEquals("SafeData saves your mobile data. Turn it on now?", text(root, R.id.v2_dialog_message));
        assertEquals("Enable", text(root, R.id.ok));
        click(root, R.id.ok);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarinoStartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceBlockedTellsAndCloses() {
        DialogDeviceBlockedActivity.launch(app);
        DialogDeviceBlockedActivity activity = open(DialogDeviceBlockedActivity.class);
        View root = shown(activity, DialogDeviceBlockedActivity.DeviceBlockedDialog.DEVICE_BLOCKED_DIALOG_FRAGMENT).getView();
        assertEquals("SafeData", text(root, R.id.title));
        assertEquals("SafeData is not available on this device.", text(root, R.id.v2_dialog_message));
        assertEquals(View.GONE, root.findViewById(R.id.cancel).getVisibility());
        click(root, R.id.ok);
        assertTrue(activity.isFinishing());
    }

    /** Without Xposed nothing is shown; shown on request, its one button closes it. */
    @Test
    public void xposedWarningOnlyWhenAskedWithoutXposed() {
        AppCompatActivity host = host();
        assertFalse(XposedWarningDialog.showIfNeeded(host, 0, null));
        assertNull(shown(host, "XposedWarningDialog"));

        XposedWarningDialog.show(host);
        View root = shown(host, "XposedWarningDialog").getView();
        assertEquals("Xposed detected", text(root, R.id.title));
        assertEquals("Xposed is installed. It may stop SafeData from connecting.", text(root, R.id.v2_dialog_message));
        assertEquals(View.GONE, root.findViewById(R.id.cancel).getVisibility());
        click(root, R.id.ok);
        assertNull(shown(host, "XposedWarningDialog"));
    }

    /** With ad blocking on, the notice shows once. */
    @Test
    public void adblockWarningShowsOnce() {
        AdBlockManager.getInstance().setEnabledFlag(true);
        UserSettings.getInstance().setAdBlockEnabled(true);
        AppCompatActivity host = host();
        assertTrue(AdblockWarningDialog.showIfNeeded(host));
        assertFalse(Settings2.getInstance(app).showAdblockWarning.get());
        View root = shown(host, "AdblockWarningDialog").getView();
        assertEquals("Ad blocking", text(root, R.id.title));
        assertEquals("Another ad blocker is running. Ad blocking may not work.", text(root, R.id.v2_dialog_message));
        click(root, R.id.ok);
        assertNull(shown(host, "AdblockWarningDialog"));
        assertFalse(AdblockWarningDialog.showIfNeeded(host));
    }

    /**
     * Without usage access: from a screen, a dialog whose OK opens the system list; from elsewhere,
     * a notification; with access, nothing.
     */
    @Test
    public void usageAccessDialogOrNotification() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        ComponentName usageSettings = new ComponentName("com.android.settings", "com.android.settings.UsageAccessSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(usageSettings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(usageSettings, filter);

        AppCompatActivity host = host();
        assertTrue(UsageAccessDialog.showOrNotify(host, UsageAccessDialog.LaunchContext.APP_BLOCKING));
        View root = shown(host, "UsageAccessDialog").getView();
        assertEquals("Allow usage access", text(root, R.id.title));
        assertEquals("Allow usage access to block apps.", text(root, R.id.v2_dialog_message));
        assertEquals("Go to settings", text(root, R.id.ok));
        click(root, R.id.ok);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shown(host, "UsageAccessDialog"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Find SafeData in the list and allow usage access", ShadowToast.getTextOfLatestToast());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(UsageAccessDialog.showOrNotify(app, UsageAccessDialog.LaunchContext.PASSES));
        Notification notification = shadowOf(nm).getNotification(6);
        assertEquals("Allow usage access", shadowOf(notification).getContentTitle().toString());
        assertEquals("Allow usage access to use passes.", shadowOf(notification).getContentText().toString());
        UsageAccessDialog.cancelNotifications(app);
        assertNull(shadowOf(nm).getNotification(6));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        assertFalse(UsageAccessDialog.showOrNotify(host, UsageAccessDialog.LaunchContext.APP_BLOCKING));
    }

    /** Without the overlay permission, OK opens its system screen with a hint. */
    @Test
    public void systemAlertWindowOpensOverlaySettings() {
        AppCompatActivity host = host();
        SystemAlertWindowDialog.showIfNeeded(host);
        View root = shown(host, "SystemAlertWindowDialog").getView();
        assertEquals("Show alerts", text(root, R.id.title));
        assertEquals("Allow SafeData to show alerts over other apps.", text(root, R.id.v2_dialog_message));
        assertEquals("Go to settings", text(root, R.id.ok));
        click(root, R.id.ok);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host).getNextStartedActivity().getAction());
        assertEquals("Turn on the permission for SafeData", ShadowToast.getTextOfLatestToast());
    }

    /** Installs an app; with a launcher activity when launchable. */
    private void install(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** A pass's apps: one launchable opens at once; with more, the chosen row opens. */
    @Test
    public void appChooserOpensTheChosenApp() {
        install("com.example.maps", "Maps", true);
        install("com.example.music", "Music", true);
        install("com.example.service", "Service", false);
        AppCompatActivity host = host();

        assertNull(AppChooserDialog.showChooser(host, new ArrayList<>(Arrays.asList("com.example.maps", "com.example.service"))));
        assertEquals("com.example.maps", shadowOf(host).getNextStartedActivity().getComponent().getPackageName());

        AppChooserDialog dialog = AppChooserDialog.showChooser(host,
                new ArrayList<>(Arrays.asList("com.example.maps", "com.example.service", "com.example.music")));
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) dialog.getView().findViewById(R.id.v2_app_chooser_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Music", text(row, R.id.v2_app_chooser_name));
        list.performItemClick(row, 1, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals("com.example.music", shadowOf(host).getNextStartedActivity().getComponent().getPackageName());
        assertNull(shown(host, "AppChooserDialog"));
    }
}
