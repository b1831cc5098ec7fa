package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.web.TestDevice;
import com.opera.max.web.VpnStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The VPN consent was refused by a touch through another app's overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class OverlayWarningTest {
    /** The consent screen comes back cancelled after an obscured touch: the overlay warning shows. */
    @Test
    public void obscuredTouchThenCancelledConsentWarnsOfTheOverlay() throws Exception {
        Application app = (Application) TestDevice.app();
        TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_MOBILE));
        CobrandingManager.init(app);
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        VpnStateManager.getInstance(app).start(null);
        shadowOf(getMainLooper()).idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        ActivityController<VpnStateManager.StartVPNServiceActivity> controller =
                Robolectric.buildActivity(VpnStateManager.StartVPNServiceActivity.class, ask).setup();
        VpnStateManager.StartVPNServiceActivity host = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();

        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords()},
                0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        host.dispatchTouchEvent(touch);
        controller.pause();
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("OverlayWarningDialog"));
    }
}
