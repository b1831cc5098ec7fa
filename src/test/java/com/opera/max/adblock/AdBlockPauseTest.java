package com.opera.max.adblock;

import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdBlockEngine.class)
public class AdBlockPauseTest {
    /**
     * While an ad is shown blocking pauses in the engine and comes back after the given time;
     * with blocking off a pause changes nothing.
     */
    @Test
    public void pauseTurnsBlockingBackOnAfterItsTimeOnlyWhenEnabled() {
        TestDevice.app();
        AdBlockManager manager = AdBlockManager.getInstance();
        manager.setEnabled(true);
        // setEnabled records a switch itself; clearing leaves only the pause's values.
        ShadowAdBlockEngine.switches.clear();

        manager.pauseFor(60000);
        // At 59 s only the pause's first value has arrived; the second comes once the full 60000
        // ms have passed.
        shadowOf(getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(1), ShadowAdBlockEngine.switches);
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(1, 2), ShadowAdBlockEngine.switches);

        manager.setEnabled(false);
        ShadowAdBlockEngine.switches.clear();
        // With blocking disabled, neither value is sent, even after the pause's time.
        manager.pauseFor(60000);
        shadowOf(getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(), ShadowAdBlockEngine.switches);
    }
}
