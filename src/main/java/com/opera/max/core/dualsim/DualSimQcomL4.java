/*
 * Extends DualSimQcomL3 to identify SMS rows by the SIM_ID column and to treat that column's value
 * as a subscription id.
 */
package com.opera.max.core.dualsim;

import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;
import com.opera.max.core.traffic_package.sms.SmsTrafficTracker;

public class DualSimQcomL4 extends DualSimQcomL3 {
    private final static CursorHelper.ColumnSpec simKey3 =
            new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.SIM_ID, SmsTrafficTracker.defaultValue);

    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return simKey3;
    }

    @Override
    protected int parseSlot(Object slotData) {
        // slotData must be a Number; it is narrowed to an int and unmapped. For example, 4 becomes
        // the slot that getSlotId reports for subscription 4, or SLOT_UNKNOWN.
        return unmapSlot(((Number) slotData).intValue());
    }

    @Override
    protected String getTag() {
        return "DualSimQcomL4";
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOML4;
    }
}
