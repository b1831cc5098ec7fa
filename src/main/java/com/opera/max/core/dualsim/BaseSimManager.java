/*
 * Tracks per-slot SIM state and forwards SIM queries, phone-state listeners and SMS sends to a
 * platform-specific subclass. start() fills a StateTable with each slot's raw state code and ready
 * flag. It then registers a receiver for the subclass's broadcast action if one is given, one for
 * SIM_STATE_CHANGED and a service-state listener per slot. Broadcasts and service-state callbacks
 * schedule a delayed per-slot refresh that rereads the state and posts a SimSlotInfo on the
 * EventBus when it changed; readiness rechecks post their own event. Accessors pass logical slot
 * ids through isSlotSupported and mapSlot before any subclass hook sees them.
 */
package com.opera.max.core.dualsim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.util.EventBus;
import com.opera.max.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

abstract class BaseSimManager {
    private static final String[] SIM_STATE_NAMES = {
            // @formatter:off
            "UNKNOWN", // 0
            "ABSENT", // 1
            "PIN_REQUIRED", // 2
            "PUK_REQUIRED", // 3
            "NETWORK_LOCKED", // 4
            "READY", // 5
            "NOT_READY", // 6
            "PERM_DISABLED", // 7
            "CARD_IO_ERROR", // 8
            // @formatter:on
    };
    /**
     * Created while this class is being constructed, so its arrays are sized from getSlotIds()
     * before subclass constructors run. Subclasses must answer getSlotIds without relying on their
     * own instance fields.
     */
    private final StateTable stateTable = new StateTable();

    private final BroadcastReceiver actionReceiver = new ActionReceiver();
    private final BroadcastReceiver simStateReceiver = new SimStateReceiver();

    /**
     * Accepts only the first and second slot ids; single-slot subclasses override it.
     */
    protected boolean isSlotSupported(int slotId) {
        return slotId != SimManager.SLOT_UNKNOWN && //
                (slotId == SimManager.SLOT_FIRST || slotId == SimManager.SLOT_SECOND);
    }

    final boolean hasSingleSlot() {
        return getSlotIds().length <= 1;
    }

    /**
     * The table is filled before any receiver or listener is registered, so the first refresh
     * compares against real codes rather than the zeroed defaults.
     */
    void start() {
        initStateTable();
        initReadyFlags();

        registerActionReceiver();
        registerSimStateReceiver();
        registerListeners();
    }

    private void initStateTable() {
        for (int slotId : getSlotIds()) {
            stateTable.setState(slotId, readSimState(slotId));
        }
    }

    private void initReadyFlags() {
        for (int slotId : getSlotIds()) {
            stateTable.setReady(slotId, isSlotReady(slotId));
        }
    }

    private void registerActionReceiver() {
        String actionName = getActionName();
        if (!TextUtils.isEmpty(actionName)) {
            IntentFilter actionFilter = new IntentFilter(actionName);
            BoostApplication.getAppContext().registerReceiver(actionReceiver, actionFilter);
        }
    }

    private void registerSimStateReceiver() {
        IntentFilter simStateFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        BoostApplication.getAppContext().registerReceiver(simStateReceiver, simStateFilter);
    }

    private void registerListeners() {
        for (ServiceStateListener stateListener : getStateListeners()) {
            listen(stateListener.getSlotId(), stateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    /**
     * Identity by default; overrides translate a logical slot id into the index the platform hook
     * expects. Stored state always uses the unmapped id, and mapSlot is applied just before each
     * hook call.
     */
    protected int mapSlot(int slotId) {
        return slotId;
    }

    protected int unmapSlot(int slotId) {
        return slotId;
    }

    private boolean isSlotReady(int slotId) {
        return hasSimCard(mapSlot(slotId));
    }

    /**
     * Re-evaluates every slot's ready flag; events fire only for slots whose flag actually
     * flipped.
     */
    protected void refreshAllStates() {
        for (int slotId : getSlotIds()) {
            setSlotReady(slotId, isSlotReady(slotId));
        }
    }

    protected void setSlotReady(int slotId, boolean ready) {
        if (stateTable.isReady(slotId) != ready) {
            stateTable.setReady(slotId, ready);

            // The false state argument marks a readiness-only change, in contrast to the true that
            // refreshSlot passes for a changed state code.
            notifyStateChanged(slotId, false, ready);
        }
    }

    private int readSimState(int slotId) {
        return readRawSimState(mapSlot(slotId));
    }

    public StateTable getStateTable() {
        return stateTable;
    }

    private void notifyStateChanged(int slotId, boolean state, boolean ready) {
        EventBus.post(new SimSlotInfo(slotId, state, ready));
    }

    protected void onReset() {
    }

    /**
     * Calls for unsupported slots are ignored; the getters below likewise fall back to 0, null or
     * false.
     */
    final void listen(int slotId, PhoneStateListener listener, int events) {
        if (isSlotSupported(slotId)) {
            listenPhoneState(mapSlot(slotId), listener, events);
        }
    }

    final int getSimStateCode(int slotId) {
        return isSlotSupported(slotId) ? stateTable.getStateCode(slotId) : 0;
    }

    final String getOperatorName(int slotId) {
        return isSlotSupported(slotId) ? readOperatorName(mapSlot(slotId)) : null;
    }

    final String getSerialNumber(int slotId) {
        return isSlotSupported(slotId) ? readSerialNumber(mapSlot(slotId)) : null;
    }

    final void sendSms(int slotId, String destAddr, String scAddr, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        if (isSlotSupported(slotId)) {
            dispatchSms(mapSlot(slotId), destAddr, scAddr, text, sentIntent, deliveryIntent);
        }
    }

    final boolean isSimReady(int slotId) {
        return isSlotSupported(slotId) ? stateTable.isReady(slotId) : false;
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSimStateIntent(context, intent);
        }
    }

    /**
     * Bound to one logical slot. The ServiceState itself is not inspected; any change just
     * schedules a refresh of that slot.
     */
    class ServiceStateListener extends PhoneStateListener {
        private final int slotId;

        public ServiceStateListener(int slotId) {
            this.slotId = slotId;
        }

        public int getSlotId() {
            return slotId;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            onServiceStateChanged2(slotId, serviceState);
        }
    }

    /**
     * Holds one ready flag and one raw state code, as read by readRawSimState, per slot. Both are
     * indexed directly by slot id, so every id from getSlotIds must lie in 0..length-1.
     */
    public class StateTable {
        private final boolean[] readyFlags = new boolean[getSlotIds().length];
        private final int[] stateCodes = new int[readyFlags.length];

        private StateTable() {
            reset();
        }

        private void reset() {
            for (int i = 0, count = readyFlags.length; i < count; i++) {
                readyFlags[i] = false;
            }
            for (int i = 0, count = stateCodes.length; i < count; i++) {
                stateCodes[i] = 0;
            }
        }

        /**
         * Recomputes the ready flag from hasSimCard along with the new code, so both reflect the
         * same read.
         */
        private void setState(int slotId, int code) {
            stateCodes[slotId] = code;
            readyFlags[slotId] = isSlotReady(slotId);
        }

        public int getStateCode(int slotId) {
            return stateCodes[slotId];
        }

        public boolean isReady(int slotId) {
            return readyFlags[slotId];
        }

        public void setReady(int slotId, boolean ready) {
            readyFlags[slotId] = ready;
        }

        private final SlotPredicate predicate = new SlotPredicate() {
            @Override
            public boolean test(int stateCode) {
                return stateCode == TelephonyManager.SIM_STATE_READY;
            }
        };

        /**
         * Returns the slots whose stored code equals SIM_STATE_READY, in ascending order; e.g.
         * codes {READY, ABSENT} give {0}.
         */
        public int[] getActiveSlots() {
            return filterSlots(predicate);
        }

        /**
         * Collects array positions, which equal slot ids because the table is indexed by id.
         */
        private int[] filterSlots(SlotPredicate predicate) {
            List<Integer> result = new ArrayList<Integer>();
            int index = 0;
            for (int code : stateCodes) {
                if (predicate.test(code)) {
                    result.add(index);
                }
                index++;
            }

            int[] resultArray = new int[result.size()];
            for (int i = 0, count = resultArray.length; i < count; i++) {
                resultArray[i] = result.get(i);
            }

            return resultArray;
        }
    }

    private interface SlotPredicate {
        boolean test(int stateCode);
    }

    private void onServiceStateChanged2(int slotId, ServiceState serviceState) {
        scheduleRefresh(slotId);
    }

    public class SimStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state string comes from the "ss" extra; values other than the two below are
            // ignored.
            String stateCode = intent.getStringExtra("ss");

            // Re-check every slot once the SIM is reported absent or loaded
            if ("ABSENT".equals(stateCode) || "LOADED".equals(stateCode)) {

                for (int slotId : getSlotIds()) {
                    scheduleRefresh(slotId);
                }
            }
        }
    }

    /**
     * Posts an event only when the reread code differs from the stored one. For example, stored
     * ABSENT and read READY updates the code, recomputes the ready flag and posts with state true.
     */
    private void refreshSlot(int id) {
        int simState = readSimState(id);
        if (stateTable.getStateCode(id) != simState) {
            stateTable.setState(id, simState);
            notifyStateChanged(id, true, stateTable.isReady(id));
        }
    }

    /**
     * Runs refreshSlot 6000 ms (1000 * 6) later under a key per slot, such as "setSimState1" for
     * slot 1, so repeated requests for the same slot go through one key.
     */
    private void scheduleRefresh(final int id) {
        String msgId = "setSimState" + id;
        ThreadUtil.postOnceDelayed(msgId, new Runnable() {
            @Override
            public void run() {
                refreshSlot(id);
            }
        }, 1000 * 6);
    }

    /**
     * Platform hooks. Those that receive a slot id from this class (readSerialNumber, hasSimCard,
     * readOperatorName, listenPhoneState, readRawSimState, dispatchSms) get it already passed
     * through mapSlot.
     */
    protected abstract void saveFlag(boolean isSet);

    protected abstract boolean isFlagSet();

    protected abstract String readSerialNumber(int id);

    protected abstract boolean hasSimCard(int id);

    protected abstract String readOperatorName(int slotId);

    protected abstract int getDefaultSlot();

    protected abstract int getActiveSlot();

    protected abstract int getPreferredSlot();

    protected abstract int getSlotFromIntent(Intent intent);

    protected abstract int parseSlot(Object value);

    protected abstract String getTag();

    protected abstract ServiceStateListener[] getStateListeners();

    protected abstract int[] getSlotIds();

    protected abstract boolean requiresRefresh();

    protected abstract boolean isSmsCapable();

    protected abstract boolean initialize();

    protected abstract String getActionName();

    protected abstract void onSimStateIntent(Context context, Intent intent);

    protected abstract CursorHelper.ColumnSpec getSmsColumnSpec();

    protected abstract void listenPhoneState(int slotId, PhoneStateListener listener, int events);

    protected abstract int readRawSimState(int slotId);

    protected abstract SimManager.SimPlatform getDefaultState();

    protected abstract void dispatchSms(int slotId, String destAddr, String scAddr, String text,
                              PendingIntent sentIntent, PendingIntent deliveryIntent);

    protected abstract String getOwnerName();
}
