package com.opera.max;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.profile.ServerUrls;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.vpn.NativeVPNService;
import com.opera.max.web.VpnStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoostUIServiceTest {
    /**
     * With auto start on (the introduction was gone through) the boot broadcast starts the
     * background service, which shows the master notification in the foreground and, the VPN
     * consent given and nothing blocking, starts the VPN; the service's end takes the notification
     * away.
     */
    @Test
    public void bootStartsTheServiceWhichRunsTheVpnAndTheMasterNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Every server URL points at loopback, so no request leaves the machine.
        for (String server : new String[] {"general", "upgrade", "stats", "location", "ads", "crash"}) {
            app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(server, "http://127.0.0.1:9/" + server).commit();
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network is active when the service starts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A null prepare result means the VPN consent counts as already given.
        ShadowVpnService.setPrepareResult(null);
        AppSettings.setAutoStart(app, true);

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        // Exactly one receiver must handle the boot broadcast. It is created by class name and
        // called directly.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, boot);
        Intent start = nextService(app, BoostUIService.class);
        assertTrue(start.getBooleanExtra("com.opera.max.BoostUIService.EXTRA_STARTED_ON_REBOOT", false));
        assertTrue(BoostUIService.isStartedOnReboot());

        ServiceController<BoostUIService> service = Robolectric.buildService(BoostUIService.class, start)
                .create().startCommand(0, 1);
        // Runs the posted work through which the service starts the VPN.
        shadowOf(getMainLooper()).idle();
        // The master notification is shown in the foreground under id 4.
        assertEquals(4, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(VpnStateManager.VpnState.STARTING, VpnStateManager.getInstance(app).getState());
        assertNotNull(nextService(app, NativeVPNService.class));

        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
    }

    private static Intent nextService(Application app, Class<?> cls) {
        Intent service;
        // Takes started services off the queue in order. Services skipped on the way are lost to
        // later calls, and null is returned when none match.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(cls.getName())) {
                return service;
            }
        }
        return null;
    }
}
