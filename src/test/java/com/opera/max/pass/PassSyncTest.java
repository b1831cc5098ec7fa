package com.opera.max.pass;

import android.content.Context;

import com.opera.max.vpn.BoostProperties;
import com.opera.max.web.ConnectionRetry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PassSyncTest {
    /**
     * The first-connection sync the app's start runs loads the server's offers and routing rules
     * into PassManager, then the operator's co-branding; a later refresh sends the hashes it holds
     * and, as the server has nothing newer, keeps what it has.
     */
    @Test
    public void firstConnectionLoadsOffersRulesAndBranding() throws Exception {
        // device() comes first, so that the sync's AsyncTasks wait for settle().
        Context context = PassTests.device();
        PassServer server = PassTests.startServer();
        server.offer("{\"id\":\"7\",\"type\":\"free\",\"name\":\"Video pass\",\"duration\":3600,\"apps\":[\"com.video\"]}");

        // Runs the first-connection sync the way the app's start does.
        ConnectionRetry.init();
        PassTests.settle();

        PassManager passes = PassManager.getInstance(context);
        assertEquals("Video pass", passes.getAvailablePasses().getPassesById().get("7").name);
        assertEquals("Mobi", passes.getAvailablePasses().getOperatorName());
        // the rules send the app's own traffic to the slot the server named: the server itself
        assertEquals(server.address(), passes.getTrafficRoutingPass().findSlotAddress(BoostProperties.getInstance().server.getHost()).toHostString());
        assertEquals("Mobi", CobrandingManager.currentCoBranding(context).getOperatorName(null));
        // Only the first three requests are checked, in this order: dynamic content, passes,
        // co-branding.
        assertEquals(Arrays.asList("/dyncontentdata.json", "/pass_store/available_passes", "/cobrand"),
                server.requests.subList(0, 3));

        server.requests.clear();
        // Enabled before the refresh is asked for.
        passes.setEnabled(true);
        passes.refresh();
        PassTests.settle();
        // The refresh skips co-branding. Both requests come back not modified because the hashes
        // sent match, so the offers held stay in place.
        assertEquals(Arrays.asList("/dyncontentdata.json", "/pass_store/available_passes"), server.requests);
        assertEquals(2, server.notModified);
        assertEquals("Video pass", passes.getAvailablePasses().getPassesById().get("7").name);
    }
}
