package com.opera.max.pass;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.BoostUIService;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.pass.DialogEnablePasses;
import com.opera.max.ui.v2.pass.DialogRoamingPasses;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassAlertControllerTest {
    /**
     * Drains started activities until one of `activity` turns up; the others are dropped. Null
     * means none was started.
     */
    private static Intent next(Application context, Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static String text(Intent intent, Class<? extends android.app.Activity> activity, int id) {
        View root = Robolectric.buildActivity(activity, intent).setup().get().getWindow().getDecorView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The background service watches the app with an active pass: roaming on mobile data says the
     * pass is paused; savings turned off by the user asks to enable it again.
     */
    @Test
    public void roamingOrBlockedTrafficOfAPassAppAlerts() throws Exception {
        Application context = (Application) PassTests.device();
        TestDevice.install("com.video", 10123, "Video");
        PassServer server = PassTests.startServer();
        server.offer("{\"id\":\"7\",\"type\":\"free\",\"name\":\"Video pass\",\"duration\":3600,\"apps\":[\"com.video\"]}");
        // activated by the subscriber earlier
        server.activations.put("7", System.currentTimeMillis() / 1000);
        // The pass app is in the foreground, which the service watches.
        PassTests.inForeground(context, "com.video");
        // Creating the service starts the watch that raises the alerts.
        Robolectric.buildService(BoostUIService.class).create();
        PassTests.settle();
        assertEquals(Pass.PassState.PASS_ACTIVE, PassManager.getInstance(context).getPassState("7"));
        // Not roaming yet, so no paused-pass alert.
        assertNull(next(context, DialogRoamingPasses.class));

        NetworkInfo roaming = TestDevice.connected(ConnectivityManager.TYPE_MOBILE);
        roaming.setRoaming(true);
        TestDevice.switchTo(roaming);
        PassTests.settle();
        Intent paused = next(context, DialogRoamingPasses.class);
        assertEquals(context.getString(R.string.v2_pass_disabled, "Video pass"),
                text(paused, DialogRoamingPasses.class, R.id.v2_dialog_roaming_title));

        // Back on plain mobile, so the next alert can only come from savings turned off by the
        // user.
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
        AppSettings.setDisconnectedByUser(context, true);
        PassTests.settle();
        Intent enable = next(context, DialogEnablePasses.class);
        assertEquals(context.getString(R.string.v2_enable_pass, "Video pass"),
                text(enable, DialogEnablePasses.class, R.id.v2_dialog_enable_passes_title));
    }
}
