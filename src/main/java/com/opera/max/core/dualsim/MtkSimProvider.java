package com.opera.max.core.dualsim;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.util.SparseIntArray;

import com.opera.max.BoostApplication;
import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;
import com.opera.max.core.traffic_package.sms.SmsTrafficTracker;
import com.opera.max.util.IoUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class MtkSimProvider extends SimProvider {
    private static final Uri SIM_INFO_URI = Uri.parse("content://telephony/siminfo");
    /**
     * Column used for the SIM id in SMS rows, with SmsTrafficTracker.defaultValue as its fallback;
     * getSmsColumnSpec hands this out.
     */
    private static final CursorHelper.ColumnSpec SIM_ID_MAPPING = new CursorHelper.ColumnSpec(
            SmsProviderConstants.SmsColumn.SIM_ID, SmsTrafficTracker.defaultValue);

    /**
     * Columns read from siminfo; initStateTable reads them by position, so index 0 must stay the
     * sim id (default 0) and index 1 the slot (default -1).
     */
    private static final List columnMappings;
    static {
        columnMappings = new ArrayList(2);
        columnMappings.add(new CursorHelper.ColumnSpec(SubscriptionColumn.ID, Integer.valueOf(0)));
        columnMappings.add(new CursorHelper.ColumnSpec(SubscriptionColumn.SLOT, Integer.valueOf(-1)));
    }

    /**
     * Projection for siminfo queries, built lazily by checkInjections and, being static, shared by
     * every instance.
     */
    private static String[] columns;

    private Object mTelephonyManager;
    private Object mSmsManager;
    private ConnectivityManager mConnectivityManager;
    /**
     * Reflective handle whose key matches the injector registered under 27 for
     * getMobileDataEnabledGemini; hasSimCard invokes it on mConnectivityManager.
     */
    @FieldKey(key = 27)
    private Method mHandlerMethod;
    /**
     * Both maps are filled together from each siminfo row; parseSlot falls back to simIdToSlot
     * when a direct query finds nothing.
     */
    private final SparseIntArray simIdToSlot = new SparseIntArray();
    private final SparseIntArray slotToSimId = new SparseIntArray();

    @Override
    protected String getTag() {
        return "DualSimMTK";
    }

    @Override
    protected String getActionName() {
        return ConnectivityManager.CONNECTIVITY_ACTION;
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.MTK;
    }

    @Override
    protected boolean isSmsCapable() {
        return true;
    }

    @Override
    protected String getOwnerName() {
        // A null owner name makes SimManager.logDebug skip reporting while this provider is
        // selected.
        return null;
    }

    @Override
    protected boolean hasSimCard(int slot) {
        boolean hasCapability = false;
        // Any failure, including a null method handle or a non-Boolean result, counts as false
        // instead of propagating.
        try {
            hasCapability = ((Boolean) mHandlerMethod.invoke(mConnectivityManager, slot)).booleanValue();
        } catch (Exception ex) {
            hasCapability = false;
        }

        // Both conditions must hold: the reflective call returned true and readRawSimState(slot)
        // equals 5.
        return hasCapability && SimManager.isSlotFive(readRawSimState(slot));
    }

    @Override
    protected void initReadyFlags() {
        Context ctx = BoostApplication.getAppContext();
        try {
            // Missing classes, constructors or methods are rethrown unchanged through sneakyThrow,
            // so this method throws on devices without these extensions.
            Class<?> telephonyManagerExClass = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
            Class<?> smsManagerExClass = Class.forName("com.mediatek.telephony.SmsManagerEx");
            Constructor<?> constructor = telephonyManagerExClass.getConstructor(Context.class);
            mTelephonyManager = constructor.newInstance(ctx);
            Method method = smsManagerExClass.getDeclaredMethod("getDefault");
            // getDefault is static, hence the null receiver.
            mSmsManager = method.invoke(null);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    protected void initStateTable() {
        Cursor c = null;
        try {
            ContentResolver resolver = BoostApplication.getAppContext().getContentResolver();
                // Rows are read with the filtered projection; a repeated sim id or slot simply
                // overwrites its earlier mapping.
                c = resolver.query(SIM_INFO_URI, checkInjections(), null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        // Column names come from columnMappings by position; any exception ends
                        // the loop silently, keeping the pairs stored so far.
                        int simId = c.getInt(c.getColumnIndex(((CursorHelper.ColumnSpec) columnMappings.get(0)).column.getName()));
                        int slotId = c.getInt(c.getColumnIndex(((CursorHelper.ColumnSpec) columnMappings.get(1)).column.getName()));
                        simIdToSlot.put(simId, slotId);
                        slotToSimId.put(slotId, simId);
                    } while (c.moveToNext());
                }
        } catch (Exception ex) {
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    @Override
    protected void registerActionReceiver() {
        // Only fetches the ConnectivityManager and registers no receiver, yet registerInjections
        // and hasSimCard both depend on this field being set.
        mConnectivityManager = (ConnectivityManager) BoostApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void registerInjections(List injectors) {
        // Each injector pairs a numeric key with a method name and parameter list on the extension
        // class; every telephony lookup takes a single int argument except listen.
        final Class<?> telephonyClass = mTelephonyManager.getClass();
        final Class<?>[] parameterTypes = {int.class};
        injectors.add(new FieldMethodInjector(this, telephonyClass, 1, "getSimState", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 2, "getPhoneType", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 3, "getSimOperator", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 4, "getSubscriberId", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 5, "getSimSerialNumber", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 6, "getCallState", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 7, "getCellLocation", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 8, "getDataActivity", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 9, "getDataState", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 10, "getDeviceId", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 11, "getLine1Number", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 12, "getNeighboringCellInfo", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 14, "getNetworkOperator", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 15, "getNetworkOperatorName", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 16, "getNetworkType", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 18, "getSimOperatorName", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 19, "getVoiceMailAlphaTag", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 20, "getVoiceMailNumber", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 21, "hasIccCard", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 22, "isNetworkRoaming", parameterTypes));
        injectors.add(new FieldMethodInjector(this, telephonyClass, 23, "listen", new Class[] { PhoneStateListener.class, int.class, int.class }));
        Class<?> smsClass = mSmsManager.getClass();
        // The SMS send variants match the platform SmsManager signatures with a trailing int
        // argument appended.
        injectors.add(new FieldMethodInjector(this, smsClass, 24, "sendTextMessage", new Class[] {
                String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class }));
        injectors.add(new FieldMethodInjector(this, smsClass, 25, "sendMultipartTextMessage", new Class[] {
                String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, int.class }));
        injectors.add(new FieldMethodInjector(this, smsClass, 26, "sendDataMessage", new Class[] {
                String.class, String.class, short.class, byte[].class, PendingIntent.class, PendingIntent.class,
                int.class }));
        Class<?> connectivityClass = mConnectivityManager.getClass();
        injectors.add(new FieldMethodInjector(this, connectivityClass, 27, "getMobileDataEnabledGemini",
                parameterTypes));
    }

    @Override
    protected int getSlotFromIntent(Intent intent) {
        // Reads the simId extra; an intent without it yields SLOT_NONE (-1).
        return intent.getIntExtra("simId", SimManager.SLOT_NONE);
    }

    @Override
    protected Object refreshSlot(int slot) {
        // Ignores the slot and returns the shared telephony extension object; scheduleRefresh
        // likewise returns the SMS one.
        return mTelephonyManager;
    }

    @Override
    protected Object scheduleRefresh(int slot) {
        return mSmsManager;
    }

    @Override
    protected void onSimStateIntent(Context context, Intent intent) {
        intent.getIntExtra("simId", 0);
        // Every such intent rebuilds all states, whatever slot it names.
        refreshAllStates();
    }

    @Override
    protected boolean requiresRefresh() {
        // Makes SimManager.isMultiSimSupported report true for this provider.
        return true;
    }

    @Override
    protected int parseSlot(Object simId) {
        int slot = SimManager.SLOT_UNKNOWN;
        // Example: simId 3 gives a selection matching rows whose ID column equals 3; if siminfo
        // has no such row the cached map decides, and an id never seen there yields SLOT_UNKNOWN
        // (-1).
        long id = ((Number) simId).longValue();
        String selection = "(" + SubscriptionColumn.ID.getName() + "=" + id + ")";
        Cursor cursor = null;
        // Unlike initStateTable, query errors here propagate to the caller; the cursor is still
        // closed.
        try {
            ContentResolver resolver = BoostApplication.getAppContext().getContentResolver();
            cursor = resolver.query(SIM_INFO_URI, checkInjections(), selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                slot = cursor.getInt(cursor.getColumnIndex(SubscriptionColumn.SLOT.getName()));
            } else {
                slot = slotFromSimId(simId);
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        return slot;
    }

    private int slotFromSimId(Object simId) {
        int slotId = SimManager.SLOT_UNKNOWN;
        // The id is narrowed to int to key the SparseIntArray; absent ids return SLOT_UNKNOWN as
        // the lookup default.
        int id = ((Number) simId).intValue();
        Integer slot = simIdToSlot.get(id, SimManager.SLOT_UNKNOWN);
        if (slot != null) {
            slotId = slot.intValue();
        }

        return slotId;
    }

    @Override
    protected boolean registerListeners() {
        Cursor c = null;
        boolean success = false;
        try {
            ContentResolver resolver = BoostApplication.getAppContext().getContentResolver();
            c = resolver.query(SIM_INFO_URI, checkInjections(), null, null, null);
            // Acts as an availability probe: true only when siminfo answers with at least one row,
            // and any exception yields false.
            success = (c != null) && c.moveToFirst();
        } catch (Exception ex) {
            success = false;
        } finally {
            IoUtils.closeQuietly(c);
        }

        return success;
    }

    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return SIM_ID_MAPPING;
    }

    private String[] checkInjections() {
        // Computed on first use from SIM_INFO_URI and columnMappings, then reused by
        // initStateTable, parseSlot and registerListeners.
        if (columns == null) {
            columns = CursorHelper.filterExistingColumns(SIM_INFO_URI, columnMappings);
        }
        return columns;
    }

    /**
     * Ignores the flag, so SimManager.setDataEnabled has no effect while this provider is
     * selected.
     */
    @Override
    protected void saveFlag(boolean isSet) {
    }

    // Rethrows checked reflection exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original Throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
