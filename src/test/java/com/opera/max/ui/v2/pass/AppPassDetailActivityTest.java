package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassServer;
import com.opera.max.pass.PassTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppPassDetailActivityTest {
    private static PassServer server;
    private Context context;

    /** One server for the class: a free video pass, and a premium music pass the balance does not cover. */
    @Before
    public void offersLoaded() throws Exception {
        context = PassTests.device();
        if (server == null) {
            server = PassTests.startServer();
            server.offer("{\"id\":\"7\",\"type\":\"free\",\"name\":\"Video pass\",\"duration\":3600,\"apps\":[\"com.video\"],"
                    + "\"icon\":\"" + PassServer.iconUrl("7") + "\"}");
            server.offer("{\"id\":\"9\",\"type\":\"premium\",\"name\":\"Music pass\",\"duration\":86400,\"base_price\":250,"
                    + "\"currency_code\":\"USD\",\"apps\":[\"com.music\"]}");
            // 100 is below the music pass's base_price of 250, so the server refuses it.
            server.balance = 100;
            PassManager.getInstance(context).setEnabled(true);
            PassTests.settle();
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View dialog(AppPassDetailActivity screen, String tag) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has the tag. It throws if the fragment exists but its dialog does
        // not.
        return dialog != null ? dialog.getDialog().getWindow().getDecorView() : null;
    }

    /** A free pass: the server activates it; the screen shows the success, then the pass active with its countdown. */
    @Test
    public void freePassActivates() {
        AppPassDetailActivity screen = PassTests.openPass("7").get();
        View root = screen.getWindow().getDecorView();
        assertEquals("Video pass", text(root, R.id.v2_app_pass_details_title));
        assertEquals(context.getString(R.string.v2_app_pass_price_free), text(root, R.id.v2_app_pass_details_activate_button));
        // the icon the server serves
        ImageView icon = (ImageView) root.findViewById(R.id.v2_app_pass_details_icon);
        // Matching the server's icon width means the drawable is the bitmap the server served.
        assertEquals(PassServer.ICON_WIDTH, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        root.findViewById(R.id.v2_app_pass_details_activate_button).performClick();
        PassTests.settle();
        // Runs the steps the success dialog posts with a delay.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        assertTrue(server.requests.contains("/pass_store/activate?id=7"));
        assertEquals(View.VISIBLE, dialog(screen, "PassActivationProgressSuccessFragment")
                .findViewById(R.id.v2_pass_activation_success_layout).getVisibility());
        Pass active = PassManager.getInstance(context).getActivePasses().getPassesById().get("7");
        assertEquals(Pass.PassState.PASS_ACTIVE, active.getState());
        assertEquals(View.GONE, root.findViewById(R.id.v2_app_pass_details_activate_button).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.v2_app_pass_details_post_activation_buttons).getVisibility());
        String countDown = text(root, R.id.v2_app_pass_details_count_down);
        // duration 3600 s is one hour, so the countdown starts with "1H ".
        assertTrue(countDown, countDown.startsWith("1H "));
    }

    /** A premium pass asks to confirm its price; the server refuses it (balance too low) and the error is shown. */
    @Test
    public void refusedPremiumPassShowsError() {
        AppPassDetailActivity screen = PassTests.openPass("9").get();
        screen.findViewById(R.id.v2_app_pass_details_activate_button).performClick();
        PassTests.settle();
        View confirm = dialog(screen, "PassActivationConfirm");
        // base_price 250 shows as 2.50 in the currency.
        assertEquals("2.50 USD", text(confirm, R.id.v2_dialog_button));
        // Nothing is sent before the price is confirmed.
        assertFalse(server.requests.contains("/pass_store/activate?id=9"));

        confirm.findViewById(R.id.v2_dialog_button).performClick();
        PassTests.settle();

        assertTrue(server.requests.contains("/pass_store/activate?id=9"));
        View error = null;
        // The last ActivationErrorDialog wins. If none is found, error stays null and text()
        // throws, failing the test.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            error = f instanceof ActivationErrorDialog ? ((DialogFragment) f).getDialog().getWindow().getDecorView() : error;
        }
        assertEquals(context.getString(R.string.v2_app_pass_activation_error_message, "Music pass"),
                text(error, R.id.v2_pass_activation_error_message));
        // A refused pass must not appear among the active ones.
        assertNull(PassManager.getInstance(context).getActivePasses().getPassesById().get("9"));
    }
}
