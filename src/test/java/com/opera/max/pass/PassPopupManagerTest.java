package com.opera.max.pass;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.pass.DetachedAppPassDetailActivity;
import com.opera.max.ui.v2.pass.TicketPopupActivity;
import com.opera.max.web.TestDevice;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassPopupManagerTest {
    /**
     * An app a pass is offered for uses mobile data in the foreground: after the delay, once the
     * pass's icon is in, the offer pops up; its button opens the pass.
     */
    @Test
    public void mobileUseInTheForegroundOffersThePass() throws Exception {
        useInTheForegroundOffersThePass(false);
    }

    /** As above; on Wi-Fi with savings on there (its direct mode off) when wifi is set. */
    static void useInTheForegroundOffersThePass(boolean wifi) throws Exception {
        Application context = (Application) PassTests.device();
        // installed before the app first lists its apps (the pass server's set-up does), as no PACKAGE_ADDED follows
        TestDevice.install("com.video", 10123, "Video");
        PassServer server = PassTests.startServer();
        server.offer("{\"id\":\"7\",\"type\":\"free\",\"name\":\"Video pass\",\"duration\":3600,\"apps\":[\"com.video\"],"
                + "\"icon\":\"" + PassServer.iconUrl("7") + "\"}");
        PassTests.inForeground(context, "com.video");
        PassManager.getInstance(context).setEnabled(true);
        PassTests.settle();
        if (wifi) {
            TestDevice.switchTo(TestDevice.connected(ConnectivityManager.TYPE_WIFI));
            Settings2.getInstance(context).setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, false);
            PassTests.settle();
        }

        WebUsageManager usage = WebUsageManager.getInstance(context);
        for (int i = 0; i < 3; i++) {
            // the first use starts the session; the next, past the delay, finds the icon missing and fetches it
            assertNull(shadowOf(context).getNextStartedActivity());
            usage.recordUsage("com.video", 600, 600, 0);
            PassTests.settle();
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        }
        assertTrue(server.requests.contains("/icons/7.png"));
        Intent offer = shadowOf(context).getNextStartedActivity();
        assertEquals(TicketPopupActivity.class.getName(), offer.getComponent().getClassName());

        TicketPopupActivity popup = Robolectric.buildActivity(TicketPopupActivity.class, offer).setup().get();
        View root = popup.getWindow().getDecorView();
        assertEquals("Video pass", ((TextView) root.findViewById(R.id.v2_pass_name)).getText().toString());
        assertEquals(context.getString(R.string.v2_app_pass_default_promo_intro, "Video pass", "Video"),
                ((TextView) root.findViewById(R.id.v2_ticket_popup_message)).getText().toString());
        root.findViewById(R.id.v2_ticket_popup_button).performClick();
        Intent details = shadowOf(context).getNextStartedActivity();
        assertEquals(DetachedAppPassDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("7", details.getStringExtra("pass_id"));
    }
}
