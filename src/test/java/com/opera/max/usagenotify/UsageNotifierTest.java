package com.opera.max.usagenotify;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.BoostUIService;
import com.opera.max.profile.ServerUrls;
import com.opera.max.web.TestDevice;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The show-off banner that tells the data saved while the app's service runs. */
@RunWith(RobolectricTestRunner.class)
public class UsageNotifierTest {
    /**
     * With the service running, the engine's reports of an app's traffic are counted: below the
     * 50 KB of the default settings nothing shows; reaching it shows the banner with all saved so
     * far, which goes after its three seconds; more savings within the next 30 minutes show none.
     */
    @Test
    public void savingsOverThresholdShowBannerOncePerInterval() throws Exception {
        Application app = (Application) TestDevice.app();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String server : new String[] {"upgrade", "stats", "location", "ads", "crash"}) {
            app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(server, "http://127.0.0.1:9/" + server).commit();
        }
        TestDevice.install("com.example.maps", 10101, "maps");
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
        Robolectric.buildService(BoostUIService.class).create();
        shadowOf(getMainLooper()).idle();
        WebUsageManager usage = WebUsageManager.getInstance(app);

        // received 30 KB of what were 60 KB: 30 KB saved
        usage.recordUsage("com.example.maps", 30 * 1024, 60 * 1024, 100);
        shadowOf(getMainLooper()).idle();
        assertNull(banner(app));
        usage.recordUsage("com.example.maps", 30 * 1024, 60 * 1024, 100);
        shadowOf(getMainLooper()).idle();
        assertEquals("60 KB saved", ((TextView) banner(app).findViewById(R.id.v2_toast_text)).getText().toString());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(banner(app));
        usage.recordUsage("com.example.maps", 30 * 1024, 130 * 1024, 100);
        shadowOf(getMainLooper()).idle();
        assertNull(banner(app));
    }

    /** The banner in the app's windows, or null. */
    private static View banner(Application app) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.v2_toast_text) != null) {
                return view;
            }
        }
        return null;
    }
}
