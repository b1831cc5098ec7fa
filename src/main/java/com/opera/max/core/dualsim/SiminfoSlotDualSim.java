/*
 * Variant of SiminfoDualSim that reads siminfo from a different provider URI. It takes the
 * preferred data slot from the persist.radio.default.data system property instead of a settings
 * row. Only the mobile_data settings row is required for support. The slot is read straight from
 * the slot_id intent extra. After setup, every state is refreshed again every five seconds.
 */
package com.opera.max.core.dualsim;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.opera.max.util.DeviceInfo;
import com.opera.max.util.ThreadUtil;

import java.util.List;

public class SiminfoSlotDualSim extends SiminfoDualSim {
    private static final Uri siminfoUri = Uri.parse("content://siminfo");
    /**
     * Refreshes every state, then posts itself again after 5000 ms. initStateTable starts it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshAllStates();
            ThreadUtil.postDelayed3(refreshTask, 5000L);
        }
    };

    @Override
    protected Uri getSiminfoUri() {
        return siminfoUri;
    }

    @Override
    protected void addSettingRequirements(List requirements) {
        // Replaces the inherited list without calling super, so the multi_sim_data_call row is not
        // required here.
        requirements.add(new QueryArgs(getSettingsUri(), getProjection(),
                SettingColumn.NAME, "mobile_data"));
    }

    @Override
    protected boolean registerSimStateReceiver() {
        // Also needs the default-data property to be non-empty.
        return super.registerSimStateReceiver() &&
                !TextUtils.isEmpty(DeviceInfo.getSystemProperty("persist.radio.default.data"));
    }

    @Override
    protected boolean isSlotReady(int slot) {
        int val = DeviceInfo.getSystemPropertyInt("persist.radio.default.data", SimManager.SLOT_UNKNOWN);
        // The property defaults to SLOT_UNKNOWN when absent. The base hasSimCard still checks
        // mobile_data and the raw SIM state as well.
        return unmapSlot(slot) == val;
    }

    @Override
    protected int getSlotFromIntent(Intent intent) {
        return intent.getIntExtra("slot_id", SimManager.SLOT_UNKNOWN);
    }

    @Override
    protected void initStateTable() {
        super.initStateTable();
        // Queued only after super has registered the settings observer and set the slot
        // subscriptions.
        ThreadUtil.postDelayed3(refreshTask, 5000L);
    }

    @Override
    protected String getTag() {
        return "DualSimQcomC2";
    }
    
    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOMC2;
    }
}
