/*
 * Identifies the slot behind an SMS row by comparing a string column with each slot's
 * readSerialNumber and readOperatorName values joined together.
 */
package com.opera.max.core.dualsim;

import java.util.List;

import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;

class DualSimQcomLG extends SiminfoDualSim {
    private final static CursorHelper.ColumnSpec imsiKey =
            new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.SMS_IMSI_DATA, "");

    @Override
    protected void addSmsRequirements(List requirements) {
        // Declares that the SMS provider must expose the SMS_IMSI_DATA column.
        requirements.add(new ReflectiveDualSim.UriColumn(SmsProviderConstants.SMS_URI,
                SmsProviderConstants.SmsColumn.SMS_IMSI_DATA));
    }

    @Override
    protected int parseSlot(Object slotData) {
        for (int slot : getSlotIds()) {
            final String serialNumber = readSerialNumber(slot);
            final String imsi = readOperatorName(slot);
            // The stored value must equal the joined string exactly. For example, serial "A" with
            // name "B" matches only "AB"; a null part joins as the text null.
            if (slotData.equals(serialNumber + imsi)) {
                return slot;
            }
        }
        // No matching slot, including an empty slot list, gives SLOT_UNKNOWN.
        return SimManager.SLOT_UNKNOWN;
    }

    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return imsiKey;
    }

    @Override
    protected String getTag() {
        return "DualSimQcomLG";
    }

    @Override
    protected boolean requiresRefresh() {
        return false;
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOMLG;
    }
}
