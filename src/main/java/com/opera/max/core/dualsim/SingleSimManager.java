/*
 * SIM manager for a device with one slot, built on the standard TelephonyManager and the default
 * SmsManager instead of reflection. It reports a single slot and needs no initialization. It
 * rechecks ready flags on every connectivity broadcast and treats the SIM card as always present.
 */
package com.opera.max.core.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.opera.max.BoostApplication;
import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.util.DeviceInfo;

class SingleSimManager extends BaseSimManager {

    /**
     * SLOT_SINGLE is also the index into the base class's one-entry StateTable, so it must be 0.
     */
    private static final int[] SLOTS = {
        SimManager.SLOT_SINGLE,
    };
    private final SmsManager smsManager;
    private final ServiceStateListener[] listeners = new ServiceStateListener[] {
            new ServiceStateListener(SimManager.SLOT_SINGLE)
    };
    private final TelephonyManager telephonyManager;

    public SingleSimManager() {
        smsManager = SmsManager.getDefault();
        telephonyManager = (TelephonyManager) BoostApplication.getAppContext().getSystemService(
                Context.TELEPHONY_SERVICE);
    }


    /**
     * Accepts only SLOT_SINGLE, so calls that pass first or second slot ids are ignored or
     * answered with defaults.
     */
    @Override
    protected boolean isSlotSupported(int slotId) {
        return slotId != SimManager.SLOT_UNKNOWN && slotId == SimManager.SLOT_SINGLE;
    }

    @Override
    protected void listenPhoneState(int slotId, PhoneStateListener listener, int events) {
        // The slot id is ignored; the one TelephonyManager serves the only slot.
        telephonyManager.listen(listener, events);
    }

    @Override
    protected boolean initialize() {
        return true;
    }

    @Override
    protected String getActionName() {
        // Connectivity changes are the broadcast that triggers onSimStateIntent here.
        return ConnectivityManager.CONNECTIVITY_ACTION;
    }

    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return null;
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.DEFAULT;
    }

    @Override
    protected String getOwnerName() {
        return null;
    }

    @Override
    protected void onSimStateIntent(Context context, Intent intent) {
        // hasSimCard always returns true, so after start() the ready flag stays true and this
        // refresh never flips it or posts an event.
        refreshAllStates();
    }

    /**
     * Nothing is stored, and isFlagSet always reports false.
     */
    @Override
    protected void saveFlag(boolean isSet) {
    }

    @Override
    protected boolean isFlagSet() {
        return false;
    }

    @Override
    protected int readRawSimState(int slotId) {
        // Returns the device-wide SIM state whatever slot id is passed.
        return telephonyManager.getSimState();
    }

    @Override
    protected String readOperatorName(int slotId) {
        // Answers with the value DeviceInfo.readSubscriberId reads from the TelephonyManager.
        return DeviceInfo.readSubscriberId(telephonyManager);
    }

    @Override
    protected String readSerialNumber(int slotId) {
        return DeviceInfo.readSimSerial(telephonyManager);
    }

    @Override
    protected void dispatchSms(int slotId, String destAddr, String scAddr, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Sends through the default SmsManager, which offers no slot choice.
        smsManager.sendTextMessage(destAddr, scAddr, text, sentIntent, deliveryIntent);
    }

    @Override
    protected ServiceStateListener[] getStateListeners() {
        return listeners;
    }

    @Override
    protected int[] getSlotIds() {
        return SLOTS;
    }

    @Override
    protected boolean hasSimCard(int id) {
        return true;
    }

    @Override
    protected int parseSlot(Object value) {
        return ((Number) value).intValue();
    }

    /**
     * Every slot query below answers SLOT_SINGLE, whatever the intent or state.
     */
    @Override
    protected int getDefaultSlot() {
        return SimManager.SLOT_SINGLE;
    }

    @Override
    protected int getActiveSlot() {
        return SimManager.SLOT_SINGLE;
    }

    @Override
    protected int getSlotFromIntent(Intent intent) {
        return SimManager.SLOT_SINGLE;
    }

    @Override
    protected String getTag() {
        return "DualSimDefault";
    }

    @Override
    protected boolean requiresRefresh() {
        return true;
    }

    @Override
    protected boolean isSmsCapable() {
        return true;
    }

    @Override
    protected int getPreferredSlot() {
        return SimManager.SLOT_SINGLE;
    }

}
