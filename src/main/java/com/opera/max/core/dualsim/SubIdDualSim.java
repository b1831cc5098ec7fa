/*
 * Multi-SIM variant whose SMS provider marks messages with a SUB_ID column. It uses
 * multi_sim_defaut_data_call as the settings row for the preferred data slot, and everything else
 * comes from DualSimBase.
 */
package com.opera.max.core.dualsim;

import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;
import com.opera.max.core.traffic_package.sms.SmsTrafficTracker;

class SubIdDualSim extends DualSimBase {
    private static final CursorHelper.ColumnSpec subIdColumn = new CursorHelper.ColumnSpec(
            SmsProviderConstants.SmsColumn.SUB_ID, SmsTrafficTracker.defaultValue);
    
    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return subIdColumn;
    }

    @Override
    protected String getDataCallValue() {
        // This exact key is queried in the global settings, both for the support check and by
        // isSlotReady.
        return "multi_sim_defaut_data_call";
    }

    @Override
    protected String getTag() {
        return "DualSimQcomG";
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOMG;
    }
}
