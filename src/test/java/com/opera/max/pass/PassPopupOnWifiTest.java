package com.opera.max.pass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pass offer on Wi-Fi (its own class: the app's state is per process). */
@RunWith(RobolectricTestRunner.class)
public class PassPopupOnWifiTest {
    /** With savings on over Wi-Fi (its direct mode off), the app's use of Wi-Fi offers the pass too. */
    @Test
    public void wifiUseWithSavingsOnWifiOffersThePass() throws Exception {
        PassPopupManagerTest.useInTheForegroundOffersThePass(true);
    }
}
