package com.opera.max.ui.v2.cards;

import android.app.Application;
import android.view.View;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.MainActivity;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.web.TestDevice;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The VPN's native library is present (the build's stand-in, stubs/native), as on a device that saves data.
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class HomeNoticeCardsTest {
    /**
     * After the user disconnected, the home screen shows the disconnected notice: Connect
     * reconnects and the notice goes; when the user disconnects again it comes back, and Hide
     * puts it away for good.
     */
    @Test
    public void disconnectedNoticeConnectsOrHides() {
        Application app = (Application) TestDevice.app();
        // With a null prepare result the VPN counts as already permitted, so Connect can reconnect
        // without a consent dialog.
        ShadowVpnService.setPrepareResult(null);
        AppSettings.setDisconnectedByUser(app, true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted UI work so the home screen has placed its cards before they are looked
        // up.
        shadowOf(getMainLooper()).idle();

        View card = home.findViewById(R.id.v2_disconnected_card);
        assertEquals("Connect to start saving data.", CardsDevice.text(card, R.id.v2_card_info_message));
        assertEquals("Hide", CardsDevice.text(card, R.id.v2_card_info_button_start));
        // The end button is Connect, since the start button is labelled Hide; connecting clears
        // the disconnected-by-user flag.
        card.findViewById(R.id.v2_card_info_button_end).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(AppSettings.isDisconnectedByUser(app));
        assertNull(home.findViewById(R.id.v2_disconnected_card));

        AppSettings.setDisconnectedByUser(app, true);
        shadowOf(getMainLooper()).idle();
        // The start button is Hide.
        home.findViewById(R.id.v2_disconnected_card).findViewById(R.id.v2_card_info_button_start).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(home.findViewById(R.id.v2_disconnected_card));
        // Clearing and setting the flag again would bring back a notice that only went away on
        // Connect; after Hide it must stay gone.
        AppSettings.setDisconnectedByUser(app, false);
        AppSettings.setDisconnectedByUser(app, true);
        shadowOf(getMainLooper()).idle();
        assertNull(home.findViewById(R.id.v2_disconnected_card));
    }
}
