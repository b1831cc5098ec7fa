/*
 * Like DualSimQcomL2, including the global settings table, but it matches SMS rows by the SIM_ID
 * column and reports its own tag and the QCOML2A platform.
 */
package com.opera.max.core.dualsim;

import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;
import com.opera.max.core.traffic_package.sms.SmsTrafficTracker;

class DualSimQcomL2A extends DualSimQcomL2 {
    private final static CursorHelper.ColumnSpec simIdKey =
            new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.SIM_ID, SmsTrafficTracker.defaultValue);

    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return simIdKey;
    }

    @Override
    protected String getTag() {
        return "DualSimQcomL2A";
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOML2A;
    }
}
