package com.opera.max.pass;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.pass.AppInstallSuccessActivity;
import com.opera.max.ui.v2.pass.AppPassDetailActivity;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInstallPassTest {
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * An app-install pass sends the user to the store and waits; once the app is installed the
     * pass is activated on the server and the install success popup shows it active.
     */
    @Test
    public void installingTheAppActivatesThePass() throws Exception {
        Context context = PassTests.device();
        PassServer server = PassTests.startServer();
        // The 7200 s duration is shown as "2 hours" in the success popup.
        server.offer("{\"id\":\"11\",\"type\":\"free\",\"name\":\"Game pass\",\"duration\":7200,"
                + "\"activation_type\":\"app-install\",\"apps\":[\"com.game\"],\"app_name\":\"Game\"}");
        PassManager.getInstance(context).setEnabled(true);
        PassTests.settle();

        ActivityController<AppPassDetailActivity> screen = PassTests.openPass("11");
        screen.get().findViewById(R.id.v2_app_pass_details_activate_button).performClick();
        PassTests.settle();
        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        // The store link names the package to install in its `id` parameter.
        assertEquals("com.game", store.getData().getQueryParameter("id"));
        assertEquals(context.getString(R.string.v2_app_pass_activation_install_app_name_to_get_pass, "Game", "Game pass"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(ActivationController.ActivationState.WAITING_FOR_APP_INSTALL, ActivationController.getState("11"));
        // The pass is not activated on the server before the app is installed.
        assertFalse(server.requests.contains("/pass_store/activate?id=11"));
        screen.pause().stop();

        TestDevice.install("com.game", 10200, "Game");
        TestDevice.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game")));
        // Waits up to 200 × 50 ms = 10 s for the package to be tracked; the install is handled off
        // the test thread.
        for (int i = 0; i < 200 && !ApplicationManager.getInstance(context).isTrackedPackage("com.game"); i++) {
            Thread.sleep(50);
        }
        PassTests.settle();

        assertTrue(server.requests.contains("/pass_store/activate?id=11"));
        assertTrue(PassManager.getInstance(context).getActivePasses().getPassesById().get("11").getState().isActive());
        // The success popup is started after the server activation, so it shows the pass as
        // active.
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AppInstallSuccessActivity.class.getName(), next.getComponent().getClassName());
        View popup = Robolectric.buildActivity(AppInstallSuccessActivity.class, next).setup().get().getWindow().getDecorView();
        assertEquals("Game pass", text(popup, R.id.v2_pass_name));
        assertEquals(context.getString(R.string.v2_label_install_app_pass_activation_success, "2 hours"),
                text(popup, R.id.v2_ticket_popup_message));
        assertEquals(context.getString(R.string.v2_app_pass_open_app), text(popup, R.id.v2_ticket_popup_button));
    }
}
