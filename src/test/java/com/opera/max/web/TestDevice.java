package com.opera.max.web;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.profile.ServerUrls;
import com.opera.max.util.TimeRange;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device side the engine's tests play: install-time permissions, installed apps, the active network. */
public final class TestDevice {
    private TestDevice() {
    }

    public static Context app() {
        // Robolectric's application, fresh for each test; everything below is written into it.
        Context context = RuntimeEnvironment.getApplication();
        // Granted at install on a device; the tethering check opens the Bluetooth profile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The VPN configuration server: a closed port on this machine, so no profile gets fetched.
        context.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("general", "http://127.0.0.1:9/profile/general").commit();
        // The VPN profile fetched before: ad blocking's lists on a closed port of this machine too.
        context.getSharedPreferences("profile_sync", Context.MODE_PRIVATE).edit().putString("com.opera.max.vpn.VpnConfig.json",
                "{\"default\": {\"adb\": {\"cfg\": \"http://127.0.0.1:9/adb.cfg\"}}}").commit();
        return context;
    }

    /**
     * Only CONNECTED maps to State.CONNECTED; every other detailed state, BLOCKED included, is
     * DISCONNECTED.
     */
    public static NetworkInfo network(int type, NetworkInfo.DetailedState state) {
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        return ShadowNetworkInfo.newInstance(state, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    public static NetworkInfo connected(int type) {
        return network(type, NetworkInfo.DetailedState.CONNECTED);
    }

    /** Installs a launchable app that asks for the INTERNET permission. */
    public static PackageInfo install(String packageName, int uid, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // The main activity is registered before its filter is attached; MAIN with LAUNCHER makes
        // the app launchable.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        return info;
    }

    /**
     * Delivers a broadcast to the receivers the manifest declares for it, as the system does for
     * intents with data, which Robolectric's own delivery does not match.
     */
    public static void deliver(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new receiver instance for each delivery, as the system creates for manifest receivers.
        // Class.newInstance needs an accessible no-argument constructor, and any exception reaches
        // the caller.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
        }
    }

    /** Switches the device's active network and sends the system's broadcast for it. */
    public static void switchTo(NetworkInfo info) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null info means offline: the active network is cleared and the per-type entries are
        // left as they are.
        shadowOf(cm).setActiveNetworkInfo(info);
        if (info != null) {
            shadowOf(cm).setNetworkInfo(info.getType(), info);
        }
        // Broadcast, then idle, so every receiver has run before callers assert.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    /** Points the app's setting for one of its servers (ServerUrls) at a replacement on this machine. */
    public static void useServer(String key, String url) {
        // commit() stores the value before the caller goes on.
        RuntimeEnvironment.getApplication().getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, url).commit();
    }

    /**
     * Runs the posted work and the usage manager's store work until both are done: the store works
     * on one thread, so a blocking query returns after what was queued before it (recorded traffic
     * being filed, monitors loading), and idling delivers the monitors' notices.
     */
    public static void settleUsage() {
        // Each query blocks until earlier store work is done, and idling between queries delivers
        // notices that may queue more. The tiny range makes the query cheap, and its result is
        // unused.
        for (int i = 0; i < 4; i++) {
            shadowOf(getMainLooper()).idle();
            WebUsageManager.getInstance(RuntimeEnvironment.getApplication()).fetchDailyStats(new TimeRange(0, 1), null, null);
        }
        // Delivers the notices from the last round.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper's work, waiting for what background threads post, until the condition holds (20 s at most). */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(getMainLooper()).idle();
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            ((ShadowPausedLooper) Shadow.extract(getMainLooper())).poll(200);
            shadowOf(getMainLooper()).idle();
        }
        // Checks again, so reaching the deadline fails the test.
        assertTrue(condition.call());
    }
}
