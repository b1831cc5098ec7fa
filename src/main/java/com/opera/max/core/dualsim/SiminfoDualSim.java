/*
 * Multi-SIM support for devices with a siminfo provider, where the SMS provider marks messages
 * with a SIM_ID column. Subscription ids are turned into slots by looking up the siminfo row with
 * that id and reading its slot column. Support also requires the siminfo id and slot columns to
 * exist, on top of the base SMS and settings checks. The data-call setting row is named
 * multi_sim_data_call.
 */
package com.opera.max.core.dualsim;

import android.database.Cursor;
import android.net.Uri;

import com.opera.max.BoostApplication;
import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;
import com.opera.max.core.traffic_package.sms.SmsTrafficTracker;
import com.opera.max.util.IoUtils;

import java.util.ArrayList;
import java.util.List;

class SiminfoDualSim extends DualSimBase {
    /**
     * Projection specs for the siminfo ID and SLOT columns, with defaults 0 and -1.
     */
    private static final List siminfoColumns = new ArrayList(2);
    private static final Uri siminfoUri = Uri.parse("content://telephony/siminfo");
    private static final CursorHelper.ColumnSpec subscriptionPair = new CursorHelper.ColumnSpec(
            SmsProviderConstants.SmsColumn.SIM_ID, SmsTrafficTracker.defaultValue);
    /**
     * Static cache filled once by loadProjection. Because it is static, it is built from whichever
     * siminfo URI the first caller returns.
     */
    private static String[] siminfoProjection;

    static 
    {
        siminfoColumns.add(new CursorHelper.ColumnSpec(SubscriptionColumn.ID, 0));
        siminfoColumns.add(new CursorHelper.ColumnSpec(SubscriptionColumn.SLOT, -1));
    }

    private String[] loadProjection() {
        if (siminfoProjection == null) {
            siminfoProjection = CursorHelper.filterExistingColumns(getSiminfoUri(), siminfoColumns);
        }
        return siminfoProjection;
    }

    protected Uri getSiminfoUri() {
        return siminfoUri;
    }
    
    @Override
    protected int parseSlot(Object param) {
        // The value is taken as a subscription id. For example, 3 selects the siminfo row whose ID
        // column equals 3, and that row's SLOT value is returned.
        long id = ((Number)param).longValue();
        String select = "(" + SubscriptionColumn.ID.getName() + "=" + id + ")";
        Cursor cursor = null;
        try {
            cursor = BoostApplication.getAppContext().getContentResolver()
                    .query(getSiminfoUri(), loadProjection(), select, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(SubscriptionColumn.SLOT.getName()));
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        // Reached when the query returns null or no row matches the id.
        return SimManager.SLOT_UNKNOWN;
    }
    
    @Override
    protected void addSmsRequirements(List requirements) {
        // Keeps the base SMS column check and adds the two siminfo columns that parseSlot reads.
        super.addSmsRequirements(requirements);
        requirements.add(new UriColumn(getSiminfoUri(),
                SubscriptionColumn.ID));
        requirements.add(new UriColumn(getSiminfoUri(),
                SubscriptionColumn.SLOT));
    }

    @Override
    protected String getDataCallValue() {
        return "multi_sim_data_call";
    }

    @Override
    protected String getTag() {
        return "DualSimQcomC";
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOMC;
    }

    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return subscriptionPair;
    }
}
