package com.opera.max.pass;

import android.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** When the offer popup may show for a pass: the server's limits (seconds, bytes, count) and their switch. */
@RunWith(RobolectricTestRunner.class)
public class PassPromoRulesTest {
    /**
     * A pass whose max_promo object is the given JSON text, with locale "en" and the other two
     * arguments null.
     */
    private static Pass pass(String promo) throws Exception {
        return new Pass(new JsonReader(new StringReader("{\"id\":\"7\",\"type\":\"free\",\"max_promo\":" + promo
                + ",\"name\":\"Video\",\"duration\":3600}")), "en", null, null);
    }

    /** Shown after the delay once the session used enough, at most "repeat" times, "period" apart. */
    @Test
    public void serverLimitsGateThePopup() throws Exception {
        // period and delay are in seconds and usage in bytes. isEligible takes the milliseconds
        // since last shown (-1 when never shown), the times shown, the session's milliseconds and
        // the session's bytes.
        PromoConfig promo = pass("{\"period\":600,\"repeat\":2,\"delay\":5,\"usage\":2048}").maxPromo;

        assertTrue(promo.isEligible(-1, 0, 5000, 2048));
        // 4999 ms is one short of the 5 s delay.
        assertFalse(promo.isEligible(-1, 0, 4999, 2048));
        assertFalse(promo.isEligible(-1, 0, 5000, 2047));
        // 599999 ms is one short of the 600 s period; at 600000 the popup may show again.
        assertFalse(promo.isEligible(599999, 1, 5000, 2048));
        assertTrue(promo.isEligible(600000, 1, 5000, 2048));
        // With repeat 2, a third showing is refused even once the period has passed.
        assertFalse(promo.isEligible(600000, 2, 5000, 2048));
    }

    /** A switched-off promo gives no popup, and the rest of the pass still reads. */
    @Test
    public void disabledPromoIsSkipped() throws Exception {
        Pass pass = pass("{\"enable\":false,\"priority\":3}");
        // "enable": false drops the promo even when other fields are set.
        assertNull(pass.maxPromo);
        assertEquals("Video", pass.name);
        // duration arrives in seconds and is kept in milliseconds: 3600 becomes 3600000.
        assertEquals(3600000L, pass.duration);
    }
}
