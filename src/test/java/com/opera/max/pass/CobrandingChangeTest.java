package com.opera.max.pass;

import android.content.Context;

import com.opera.max.OperatorBranding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The co-branding that the turbo server hands out. */
@RunWith(RobolectricTestRunner.class)
public class CobrandingChangeTest {
    /**
     * Fetched while only the first connection runs the manager (the boost service not yet), a new
     * co-branding reaches the screens that listen for it.
     */
    @Test
    public void brandingFetchedOnFirstConnectionReachesListeners() throws Exception {
        Context context = PassTests.device();
        PassServer server = PassTests.startServer();
        CobrandingManager manager = CobrandingManager.getInstance(context);
        final List<String> heard = new ArrayList<>();
        manager.addListener(new CobrandingManager.OnCoBrandingChangedListener() {
            @Override
            public void onCoBrandingChanged(OperatorBranding branding) {
                heard.add(branding.getOperatorName(""));
            }
        });
        manager.updateActive(true, true);
        manager.getScheduler().forceRun();
        long end = System.currentTimeMillis() + 20000;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            PassTests.settle();
            Thread.sleep(50);
        }
        assertEquals("Mobi", heard.get(heard.size() - 1));
        server.stop();
    }
}
