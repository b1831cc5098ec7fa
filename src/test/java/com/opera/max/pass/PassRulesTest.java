package com.opera.max.pass;

import android.content.Context;
import android.util.JsonReader;

import com.opera.max.web.ServerTimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.StringReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the pass catalogue rests on: which passes a server list yields, their prices, their state over time. */
@RunWith(RobolectricTestRunner.class)
public class PassRulesTest {
    /**
     * The passes are wrapped in a server state that gives USD a factor of 100 minor units per
     * major unit. parseState returns null when it rejects the list.
     */
    private static Object parse(OperatorInfo catalogue, String passes) {
        return catalogue.parseState("{\"operator_name\":\"Mobi\",\"currency_factors\":{\"USD\":100},\"passes\":[" + passes + "]}",
                null);
    }

    private static Pass pass(String json) throws Exception {
        return new Pass(new JsonReader(new StringReader(json)), "en", null, null);
    }

    /** Invalid passes and the built-in pass "1" are left out, data-cap expiries are set aside, duplicate ids reject the list. */
    @Test
    public void catalogueKeepsValidPassesOnly() {
        // The name and path combine into the request "/pass_store/available_passes" that the sync
        // test sees.
        OperatorInfo catalogue = new OperatorInfo(RuntimeEnvironment.getApplication(), "available_passes", "/pass_store/");
        catalogue.loadWithFlag(parse(catalogue,
                "{\"id\":\"1\",\"type\":\"free\",\"name\":\"Built in\"},"
                + "{\"id\":\"7\",\"type\":\"free\",\"name\":\"Video\",\"duration\":3600},"
                + "{\"id\":\"8\",\"type\":\"premium\",\"name\":\"No price\"},"
                + "{\"id\":\"9\",\"type\":\"free\",\"name\":\"Odd\",\"status\":\"retired\"},"
                + "{\"id\":\"10\",\"type\":\"free\",\"name\":\"Used up\",\"activation_time\":100,\"expired\":\"data_cap\"}"), false);

        // Compared as sorted sets, so map order does not matter. "1" is built in, "8" is premium
        // without a price and "9" has an unknown status.
        assertEquals(new TreeSet<>(Arrays.asList("7")), new TreeSet<>(catalogue.getPassesById().keySet()));
        assertEquals(3600000L, catalogue.getPassesById().get("7").duration);
        // A pass that expired on its data cap leaves the catalogue and is kept among the replaced
        // passes.
        assertEquals(new TreeSet<>(Arrays.asList("10")), new TreeSet<>(catalogue.getReplacedPasses().keySet()));
        // A duplicate id rejects the whole list; it does not keep the first pass.
        assertNull(parse(catalogue, "{\"id\":\"7\",\"type\":\"free\",\"name\":\"A\"},{\"id\":\"7\",\"type\":\"free\",\"name\":\"B\"}"));
    }

    /** A premium pass shows its price in major units (minor units over the currency's factor); others their button label. */
    @Test
    public void pricesAndLabels() {
        Context context = RuntimeEnvironment.getApplication();
        OperatorInfo catalogue = new OperatorInfo(context, "available_passes", "/pass_store/");
        catalogue.loadWithFlag(parse(catalogue,
                "{\"id\":\"2\",\"type\":\"premium\",\"name\":\"Music\",\"base_price\":300,\"new_price\":250,\"currency_code\":\"USD\"},"
                + "{\"id\":\"3\",\"type\":\"premium\",\"name\":\"Games\",\"base_price\":40,\"currency_code\":\"JPY\"},"
                + "{\"id\":\"4\",\"type\":\"free\",\"name\":\"Chat\"},"
                + "{\"id\":\"5\",\"type\":\"free\",\"name\":\"Install\",\"activation_type\":\"app-install\",\"apps\":[\"com.game\"]}"), false);
        Map<String, Pass> passes = catalogue.getPassesById();

        // new_price takes precedence over base_price: 250 / 100 = 2.50.
        assertEquals("2.50 USD", catalogue.formatPrice(passes.get("2")));
        // JPY has no factor in this state, and 40 shows as 40.00.
        assertEquals("40.00 JPY", catalogue.formatPrice(passes.get("3")));
        assertEquals(context.getString(com.drarino.safedata.R.string.v2_app_pass_price_free), catalogue.formatPrice(passes.get("4")));
        // An app-install pass shows the install label, not the free one.
        assertEquals(context.getString(com.drarino.safedata.R.string.v2_label_install), catalogue.formatPrice(passes.get("5")));
    }

    /** An activated pass is active, then expiring soon in its last 14%, then expired, by the server's time. */
    @Test
    public void stateFollowsServerTime() throws Exception {
        long now = ServerTimeManager.getInstance(RuntimeEnvironment.getApplication()).getServerTimeMillis();
        // activation_time is in whole seconds, hence now / 1000.
        Pass pass = pass("{\"id\":\"7\",\"type\":\"free\",\"name\":\"Video\",\"duration\":1000,\"activation_time\":" + now / 1000 + "}");
        // The end is the activation truncated to the second, in ms, plus 1000 s: 1,000,000 ms.
        long end = now / 1000 * 1000 + 1000000;

        assertEquals(Pass.PassState.PASS_ACTIVE, pass.getState());
        // 14% of 1,000,000 ms is 140,000, so "expiring soon" starts 140 s before the end.
        assertEquals(end - 140000, pass.getExpiringSoonTime());
        // Server time follows the shadow clock. The state only changes when updateState() is
        // called, so the test calls it after every move.
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - 140000 - now));
        pass.updateState();
        assertEquals(Pass.PassState.PASS_EXPIRING_SOON, pass.getState());
        assertEquals(140000, pass.getRemainingTime());
        ShadowSystemClock.advanceBy(Duration.ofMillis(140000));
        pass.updateState();
        assertEquals(Pass.PassState.PASS_EXPIRED, pass.getState());
        // Remaining time stops at 0 at the end rather than going negative.
        assertEquals(0, pass.getRemainingTime());
    }
}
