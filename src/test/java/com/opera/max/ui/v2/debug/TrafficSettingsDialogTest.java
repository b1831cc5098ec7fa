package com.opera.max.ui.v2.debug;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.BoostDebugActivity;
import com.opera.max.ui.v6.ShowOffWindow;
import com.opera.max.usagenotify.UsageNotifier;
import com.opera.max.vpn.BoostProperties;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The savings window settings of the debug screen edit the usage notifier's thresholds. */
@RunWith(RobolectricTestRunner.class)
public class TrafficSettingsDialogTest {
    /**
     * The dialog opens on the server's show-off settings (50 KB saved, 30 minutes apart, one ad, 2
     * minutes apart, 3 seconds on screen); OK stores what the bars then say, in bytes and ms.
     */
    @Test
    public void okStoresTheBarsAsThresholds() throws Exception {
        TestDevice.app();
        BoostProperties.getInstance().server.setAddress("127.0.0.1:9");
        BoostDebugActivity screen = Robolectric.buildActivity(BoostDebugActivity.class).setup().get();
        screen.findViewById(R.id.debug_showoff_setting).performClick();
        shadowOf(getMainLooper()).idle();
        View view = dialog(screen).getView();
        assertEquals("50 KB", text(view, R.id.savings_value));
        assertEquals("30 minutes", text(view, R.id.interval_value));
        assertEquals("2 minutes", text(view, R.id.ad_interval_value));
        assertEquals("1", text(view, R.id.ad_value));
        assertEquals("3 seconds", text(view, R.id.lifetime_value));

        ((SeekBar) view.findViewById(R.id.savings_seek)).setProgress(200);
        ((SeekBar) view.findViewById(R.id.interval_seek)).setProgress(90);
        ((SeekBar) view.findViewById(R.id.ad_seek)).setProgress(5);
        ((SeekBar) view.findViewById(R.id.ad_interval_seek)).setProgress(600);
        ((SeekBar) view.findViewById(R.id.lifetime_seek)).setProgress(10);
        assertEquals("200 KB", text(view, R.id.savings_value));
        view.findViewById(R.id.ok).performClick();
        shadowOf(getMainLooper()).idle();

        UsageNotifier notifier = UsageNotifier.getInstance();
        assertEquals(200 * 1024L, notifier.getSavedBytesThreshold());
        assertEquals(90000L, notifier.getSavedTimeThreshold());
        assertEquals(5L, notifier.getBlockedCountThreshold());
        assertEquals(600000L, notifier.getBlockedTimeThreshold());
        assertEquals(10000L, ShowOffWindow.getInstance().getTimeoutMillis());
        assertNull(dialog(screen));
    }

    private static TrafficSettingsDialog dialog(BoostDebugActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TrafficSettingsDialog) {
                return (TrafficSettingsDialog) fragment;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
