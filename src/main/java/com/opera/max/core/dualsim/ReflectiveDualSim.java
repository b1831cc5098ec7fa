/*
 * Two-slot SIM manager that reaches telephony APIs through reflected Method fields. Each field
 * carries a FieldKey number. A subclass supplies per-slot manager objects and, in
 * registerInjections, queues FieldMethodInjector entries that fill those fields. initialize() runs
 * the injectors once, then the extra and database checks, and reports the outcome. The slot hooks
 * then invoke the filled methods with the slot id as last argument and drop any failure.
 */
package com.opera.max.core.dualsim;

import android.app.PendingIntent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.PrefsStore;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({
        "rawtypes"
})
abstract class ReflectiveDualSim extends BaseSimManager {

    private static final int[] SLOTS = {
            SimManager.SLOT_FIRST, SimManager.SLOT_SECOND
    };

    // Each field has a distinct FieldKey number. Fields that no registered injector fills stay
    // null, and the hooks below that use them then fail inside their try blocks.
    @FieldKey(key = 1)
    protected Method getSimStateMethod;
    @FieldKey(key = 2)
    protected Method getPhoneTypeMethod;
    @FieldKey(key = 3)
    protected Method getNetworkOperatorMethod;
    @FieldKey(key = 4)
    protected Method getSimOperatorMethod;
    @FieldKey(key = 5)
    protected Method getSimSerialMethod;
    @FieldKey(key = 6)
    protected Method getLineNumberMethod;
    @FieldKey(key = 7)
    protected Method getSubscriberIdMethod;
    @FieldKey(key = 8)
    protected Method getDeviceIdMethod;
    @FieldKey(key = 9)
    protected Method getSimCountryMethod;
    @FieldKey(key = 10)
    protected Method getNetworkNameMethod;

    @FieldKey(key = 11)
    protected Method getVoiceMailMethod;

    @FieldKey(key = 12)
    protected Method getCallStateMethod;

    @FieldKey(key = 13)
    protected Method getDataStateMethod;

    @FieldKey(key = 14)
    protected Method getSimStatusMethod;

    @FieldKey(key = 15)
    protected Method getSimSlotMethod;

    @FieldKey(key = 16)
    protected Method getImeiMethod;

    @FieldKey(key = 17)
    protected Method getMeidMethod;

    @FieldKey(key = 18)
    protected Method getSmsStateMethod;

    @FieldKey(key = 19)
    protected Method getRadioStateMethod;

    @FieldKey(key = 20)
    protected Method getSubscriptionMethod;

    @FieldKey(key = 21)
    protected Method getCarrierMethod;

    @FieldKey(key = 22)
    protected Method getSimPinMethod;

    @FieldKey(key = 23)
    protected Method listenMethod;

    @FieldKey(key = 24)
    protected Method sendSmsMethod;

    @FieldKey(key = 25)
    protected Method getDeviceSoftwareVersionMethod;

    @FieldKey(key = 26)
    protected Method getNetworkTypeMethod;

    // injected is set before the first attempt, so initialize runs its steps at most once. Later
    // calls just return lastResult, which stays false after a failed or throwing attempt.
    private boolean injected;
    private boolean lastResult;

    // Filled by registerInjections. checkInjections casts each element to FieldMethodInjector, so
    // any other element type ends in OTHERS_FAIL.
    private final List pendingInjections = new LinkedList();

    final private ServiceStateListener[] stateListeners = new ServiceStateListener[] {
            new ServiceStateListener(SimManager.SLOT_FIRST),
            new ServiceStateListener(SimManager.SLOT_SECOND),
    };

    private final PrefsStore flagStore = new PrefsStore("_dual_sim_base");

    @Override
    protected final boolean initialize() {
        if (!injected) {
            injected = true;
            try {
                // Subclass preparation and the beforeInjection hook run before injectors are
                // queued. The extra and database checks run only after every injector succeeded.
                prepareInjection();

                beforeInjection();

                registerInjections(pendingInjections);
                boolean ret = checkInjections();
                AnnotatedFieldCache.evict(this);

                if (!ret) {
                    reportResult(InjectionResult.INJECTION_FAILED);
                } else if (!checkExtras()) {
                    reportResult(InjectionResult.EXTRA_CHECK_FAILED);
                } else if (!checkDatabase()) {
                    reportResult(InjectionResult.DB_CHECK_FAILED);
                } else {
                    reportResult(InjectionResult.SUCCESS);
                }
            } catch (DualSimException e) {
                // A DualSimException, such as an unknown field id from an injector, reaches the
                // caller without a report.
                throw e;
            } catch (Exception e) {
                // Other exceptions skip DualSimReporter and only notify onFailure.
                onFailure(InjectionResult.OTHERS_FAIL);
                lastResult = false;
            }
        }
        return lastResult;
    }

    // Only SUCCESS sets lastResult to true. Every outcome is reported with the subclass's platform
    // before the matching success or failure hook runs.
    private void reportResult(InjectionResult result) {
        lastResult = result.isSuccess();
        DualSimReporter.getInstance().reportResult(result, getDefaultState());
        if (lastResult) {
            onSuccess();
        } else {
            onFailure(result);
        }
    }

    protected void onSuccess() {

    }

    protected void onFailure(InjectionResult result) {

    }

    // Runs injectors in registration order and stops at the first one that cannot find or set its
    // method.
    private boolean checkInjections() {
        for (int i = 0, end = pendingInjections.size(); i < end; i++) {
            FieldMethodInjector injector = (FieldMethodInjector) pendingInjections.get(i);
            if (!injector.inject()) {
                return false;
            }
        }
        return true;
    }

    protected abstract boolean checkDatabase();

    protected boolean checkExtras() {
        return true;
    }

    protected void beforeInjection() {
    }

    protected abstract void prepareInjection();

    protected abstract void registerInjections(List pending);

    @Override
    protected int getDefaultSlot() {
        // Returns the first slot, first then second, whose cached state code SimManager.isSlotFive
        // accepts, else SLOT_UNKNOWN.
        int lastSmsSlot = SimManager.SLOT_UNKNOWN;
        for (int i : SLOTS) {
            if (SimManager.isSlotFive(getSimStateCode(i))) {
                return i;
            }
        }
        return lastSmsSlot;
    }

    @Override
    protected int mapSlot(int slotId) {
        return slotId;
    }

    @Override
    protected int getActiveSlot() {
        // Returns the first slot, in SLOTS order, whose ready flag is set.
        for (int i : SLOTS) {
            if (isSimReady(i)) {
                return i;
            }
        }
        return SimManager.SLOT_UNKNOWN;
    }

    protected abstract Object getTelephonyManager(int slotId);

    protected abstract Object getSmsManager(int slotId);

    @Override
    public int getPreferredSlot() {

        int preferredSlot = getActiveSlot();

        // With no ready slot, DeviceInfo's per-slot IMEI decides: if exactly one slot reports
        // "NONE", the other one is chosen. For example, imei1 "NONE" and any other imei2 gives
        // SLOT_SECOND. Both or neither reporting "NONE" falls back to SLOT_FIRST.
        if (SimManager.isSlotUnknown(preferredSlot)) {
            String imei1 = DeviceInfo.getSlotImei(SimManager.SLOT_FIRST);
            String imei2 = DeviceInfo.getSlotImei(SimManager.SLOT_SECOND);
            if (!"NONE".equals(imei1) && "NONE".equals(imei2)) {
                preferredSlot = SimManager.SLOT_FIRST;
            } else if ("NONE".equals(imei1) && !"NONE".equals(imei2)) {
                preferredSlot = SimManager.SLOT_SECOND;
            }

            if (SimManager.isSlotUnknown(preferredSlot)) {
                preferredSlot = SimManager.SLOT_FIRST;
            }
        }

        return preferredSlot;
    }

    @Override
    protected int parseSlot(Object value) {
        return ((Number) value).intValue();
    }

    @Override
    protected ServiceStateListener[] getStateListeners() {
        return stateListeners;
    }

    @Override
    protected int[] getSlotIds() {
        return SLOTS;
    }

    @Override
    protected void listenPhoneState(int slotId, PhoneStateListener listener, int events) {
        try {
            Object manager = getTelephonyManager(slotId);
            // The reflected signature takes the slot id as an extra last argument. Failures,
            // including an unfilled method field, are dropped silently.
            listenMethod.invoke(manager, listener, events, slotId);
        } catch (Exception e) {
        }
    }

    @Override
    protected int readRawSimState(int slotId) {
        try {
            Object manager = getTelephonyManager(slotId);
            // The Integer result is unboxed, and any failure, including a null result, maps to
            // SIM_STATE_UNKNOWN.
            return (Integer) getSimStateMethod.invoke(manager, slotId);
        } catch (Exception e) {
            return TelephonyManager.SIM_STATE_UNKNOWN;
        }
    }

    @Override
    protected String readOperatorName(int slotId) {
        try {
            Object manager = getTelephonyManager(slotId);
            return (String) getSimOperatorMethod.invoke(manager, slotId);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected String readSerialNumber(int slotId) {
        try {
            Object manager = getTelephonyManager(slotId);
            return (String) getSimSerialMethod.invoke(manager, slotId);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void dispatchSms(int slotId, String destAddr, String scAddr, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        try {
            Object manager = getSmsManager(slotId);
            sendSmsMethod.invoke(manager, destAddr, scAddr, text, sentIntent, deliveryIntent, slotId);
        } catch (Exception e) {
        }
    }

    @Override
    protected void saveFlag(boolean isSet) {
        // Persisted in the "_dual_sim_base" PrefsStore under key "FTD"; isFlagSet reads false
        // until it has been saved.
        flagStore.setBoolean("FTD", isSet);
    }

    @Override
    protected boolean isFlagSet() {
        return flagStore.getBoolean("FTD", false);
    }

    // Pairs a provider URI with a column, the inputs CursorHelper.hasColumn takes.
    protected class UriColumn {
        final Uri uri;

        final CursorHelper.ColumnName column;

        public UriColumn(Uri uri, CursorHelper.ColumnName column) {
            this.uri = uri;
            this.column = column;
        }
    }

    // Bundles the uri, projection, column and value that CursorHelper.hasMatchingRow takes, in the
    // same order.
    protected class QueryArgs {
        final Uri uri;

        final String[] projection;

        final CursorHelper.ColumnName column;

        final Object value;

        public QueryArgs(Uri uri, String[] projection, CursorHelper.ColumnName column, Object value) {
            this.uri = uri;
            this.projection = projection;
            this.column = column;
            this.value = value;
        }
    }

    // Outcome of initialize(); only SUCCESS makes lastResult true.
    protected enum InjectionResult {
        SUCCESS,
        INJECTION_FAILED,
        EXTRA_CHECK_FAILED,
        DB_CHECK_FAILED,
        OTHERS_FAIL;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    // Column names of a subscription table, for use with CursorHelper's column lookups.
    protected enum SubscriptionColumn implements CursorHelper.ColumnName {
        ID("_id"),
        DISPLAY_NAME("display_name"),
        NAME_SOURCE("name_source"),
        NUMBER("number"),
        DISPLAY_NUMBER_FORMAT("display_number_format"),
        ICC_ID("icc_id"),
        COLOR("color"),
        SLOT("slot"),
        WAP_PUSH("wap_push"),
        DATA_ROAMING("data_roaming");

        private final String columnName;

        private SubscriptionColumn(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public String getName() {
            return columnName;
        }
    }
}
