package com.opera.max.web;

import com.opera.max.web.NetworkTypes.CarrierType;
import com.opera.max.web.NetworkTypes.RoamingState;
import com.opera.max.web.NetworkTypes.TriState;
import com.opera.max.web.WebMonitors.ProcessState;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.TrafficRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Every record has the same byte figures (100, 400, 10), so the totals checked at the end of the
 * test hold for any of the three.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficFilterTest {
    private static final CarrierType[] CELLULAR = {CarrierType.CARRIER_CELLULAR};

    /** Flags as the usage store writes them: 3 for compressed traffic, else the savings bit. */
    private static TrafficRecord record(int app, CarrierType bearer, RoamingState roaming, boolean foreground, int flags) {
        return new TrafficRecord(1000, new WebMonitors.RecordKey(app, bearer, roaming, foreground, flags, 100, 400, 10));
    }

    /**
     * The three records differ in flags, app, bearer, roaming and foreground, so that each filter
     * below keeps a different subset.
     */
    private static final TrafficRecord COMPRESSED = record(7, CarrierType.CARRIER_CELLULAR, RoamingState.ROAMING_HOME, true, 3);
    private static final TrafficRecord SAVINGS_ON = record(8, CarrierType.CARRIER_WIFI, RoamingState.ROAMING_HOME, true, 1);
    private static final TrafficRecord SAVINGS_OFF = record(7, CarrierType.CARRIER_CELLULAR, RoamingState.ROAMING_ABROAD, false, 0);
    private static final List<TrafficRecord> ALL = Arrays.asList(COMPRESSED, SAVINGS_ON, SAVINGS_OFF);

    /**
     * Keeps the order of ALL, so every expected list below must name its records in that order
     * too.
     */
    private static List<TrafficRecord> accepted(TrafficFilter filter) {
        List<TrafficRecord> result = new ArrayList<TrafficRecord>();
        for (TrafficRecord record : ALL) {
            if (TrafficFilter.accepts(filter, record)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * The screens' filters pick records by savings state, app in the foreground or background,
     * compression, bearer, roaming and app; saved bytes are what compression took off.
     */
    @Test
    public void filtersSelectBySavingsProcessCompressionAndNetwork() {
        // A null filter accepts every record.
        assertEquals(ALL, accepted(null));
        // Flags 3 and 1 both count as savings on; only flags 0 counts as off.
        assertEquals(Arrays.asList(COMPRESSED, SAVINGS_ON), accepted(TrafficFilter.forBearersAndScreen(null, TriState.ON)));
        assertEquals(Arrays.asList(SAVINGS_OFF), accepted(TrafficFilter.forBearersAndScreen(null, TriState.OFF)));
        assertEquals(Arrays.asList(SAVINGS_OFF), accepted(TrafficFilter.forBearersAndState(null, ProcessState.BACKGROUND)));
        // Of the two cellular records, only the one at home passes when unmetered networks are
        // left out.
        assertEquals(Arrays.asList(COMPRESSED), accepted(new TrafficFilter.Builder(null).setUnmetered(false).build()));
        assertEquals(Arrays.asList(SAVINGS_ON, SAVINGS_OFF), accepted(new TrafficFilter.Builder(null).setMetered(false).build()));
        // COMPRESSED is also app 7 on cellular; only the roaming list keeps it out.
        assertEquals(Arrays.asList(SAVINGS_OFF), accepted(new TrafficFilter(7, true, true, TriState.IGNORE, CELLULAR,
                new RoamingState[] {RoamingState.ROAMING_ABROAD}, ProcessState.ANY)));

        // COMPRESSED's key is read as totals; the expected values come from the 100, 400 and 10
        // given in record().
        WebMonitors.TrafficTotals totals = COMPRESSED.key;
        assertEquals(110, totals.getRxWithOverhead());
        assertEquals(300, totals.getTxExcess());
        assertEquals(73, totals.getTxPercent());
    }
}
