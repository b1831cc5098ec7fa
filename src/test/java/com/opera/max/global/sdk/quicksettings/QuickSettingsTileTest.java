package com.opera.max.global.sdk.quicksettings;

import android.app.Application;
import android.content.Intent;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick-settings tile's click. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTileTest {

    private static List<Intent> tileStates(Application app) {
        List<Intent> states = new java.util.ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.opera.max.action.mobile.savings".equals(intent.getAction())) {
                states.add(intent);
            }
        }
        return states;
    }

    /**
     * The tile's OEM flag comes from a preinstall package whose signature check (SystemUtil,
     * CertificateFactory.getInstance("") — a type the code hides) never passes; the check stays in
     * force, so a click leaves mobile savings as they are, opens nothing and sends the tile nothing.
     */
    @Test
    public void clickDoesNothingWhileTheOemCheckRefuses() throws Exception {
        Application app = (Application) TestDevice.app();
        Settings2 settings = Settings2.getInstance(app);
        settings.setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, true);
        Intent click = new Intent(app, QuickSettingsManager.QuickSettingsClickReceiver.class);
        TestDevice.deliver(click);
        shadowOf(getMainLooper()).idle();
        assertTrue(settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        assertEquals(0, tileStates(app).size());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
