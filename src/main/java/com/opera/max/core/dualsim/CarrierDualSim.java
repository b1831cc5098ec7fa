/*
 * Detects dual-SIM state on devices that expose a carriers table and a preferred-data system
 * property, building on SiminfoDualSim. It checks only the carriers columns for support and takes
 * the slot straight from its input. A SIM counts as present only in the slot named by
 * persist.sys.dataprefer.simid, and only when that slot's raw state also passes isSlotFive. Once
 * the state table is set up, every state is refreshed again every five seconds.
 */
package com.opera.max.core.dualsim;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.ThreadUtil;

import java.util.List;

public class CarrierDualSim extends SiminfoDualSim {
    private static final Uri carriersUri = Uri.parse("content://telephony/carriers");
	/**
	 * Refreshes every state, then posts itself again 5000 ms later, so it repeats for as long as
	 * it runs; initStateTable posts the first run.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshAllStates();
			ThreadUtil.postDelayed3(refreshTask, 5000L);
		}
	};

	@Override
	protected int parseSlot(Object param) {
	    return ((Number)param).intValue(); // Value is already the slot number, unlike the standard QComm' subid implementation
	}

	@Override
	protected void addSmsRequirements(List requirements) {
		// Replaces the inherited checks rather than adding to them: super is not called, so
		// support depends only on these three carriers columns existing.
		requirements.add(new UriColumn(carriersUri, CarrierColumn.ID));
		requirements.add(new UriColumn(carriersUri, CarrierColumn.SIM_ID));
		requirements.add(new UriColumn(carriersUri, CarrierColumn.CARRIER_ENABLED));
	}

	@Override
	protected void addSettingRequirements(List requirements) {
		// No settings rows are required
	}

	@Override
	protected boolean registerSimStateReceiver() {
		// Also needs the preferred-data property to be non-empty, so a device without it is
		// treated as not multi-SIM.
		return super.registerSimStateReceiver() && !TextUtils.isEmpty(DeviceInfo.getSystemProperty("persist.sys.dataprefer.simid"));
	}

	@Override
    protected boolean hasSimCard(int slot) {
	    // When the property is missing, SLOT_UNKNOWN is used. It then matches a slot only if
	    // unmapSlot returns that same value.
	    int val = DeviceInfo.getSystemPropertyInt("persist.sys.dataprefer.simid", SimManager.SLOT_UNKNOWN);
	    // Unlike the base check, this ignores the mobile_data setting. It compares the property
	    // with the unmapped slot, so a property value of 1 marks whichever slot unmapSlot turns
	    // into 1.
	    boolean preferred = unmapSlot(slot) == val;
	    boolean slotReady = SimManager.isSlotFive(readRawSimState(slot));
	    return preferred && slotReady;
    }

    @Override
	protected int getSlotFromIntent(Intent intent) {
		// The slot_id extra is returned as is, without unmapSlot. A missing extra gives
		// SLOT_UNKNOWN.
		return intent.getIntExtra("slot_id", SimManager.SLOT_UNKNOWN);
	}

	@Override
    protected void initStateTable() {
	    super.initStateTable();
        // Runs after super, so the settings observer is registered and slot subscriptions are set
        // before the first delayed refresh.
        ThreadUtil.postDelayed3(refreshTask, 5000L);
    }

	@Override
	protected String getTag() {
		return "DualSimQcomC3";
	}

	@Override
	protected SimManager.SimPlatform getDefaultState() {
		return SimManager.SimPlatform.QCOMC3;
	}

	private static enum CarrierColumn implements CursorHelper.ColumnName {
		ID("_id"),
		SIM_ID("sim_id"),
		CARRIER_ENABLED("carrier_enabled");

		private final String value;

		private CarrierColumn(String value) {
			this.value = value;
		}

		@Override
		public String getName() {
			return value;
		}
	}
}
