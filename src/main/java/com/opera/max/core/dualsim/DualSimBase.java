/*
 * Shared base for multi-SIM support that reaches platform multi-SIM telephony and SMS managers
 * through reflection. initReadyFlags loads both manager objects, and registerInjections and
 * registerSimStateReceiver then read them through refreshSlot and scheduleRefresh. Support is
 * decided by two groups of requirements that subclasses can extend: SMS provider columns that must
 * exist, and global settings rows that must match. A SIM is reported in a slot when mobile data is
 * on, the data-call setting names that slot and the raw SIM state passes isSlotFive. A settings
 * observer and two per-slot listeners keep this state current.
 */
package com.opera.max.core.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.IoUtils;
import com.opera.max.util.ObjectDumper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

abstract class DualSimBase extends SimProvider {
    /**
     * Holds one spec, the settings VALUE column with default "0". getProjection filters it to
     * build the shared projection.
     */
    private static final List projectionPairs = new ArrayList(1);
    private static Uri settingsUri = Uri.parse("content://settings/global");
    /**
     * Static cache filled by getProjection and shared by every instance and subclass. It stays
     * null until getProjection first runs.
     */
    private static String[] columnNames;
    /**
     * One state listener per slot, for the default slot and the second slot. getStateListeners
     * hands these out, and checkInjections updates them.
     */
    private final SubscriptionSlot[] slots = new SubscriptionSlot[] {
            new SubscriptionSlot(SimManager.DEFAULT_SLOT),
            new SubscriptionSlot(SimManager.SLOT_SECOND), };
    private Object multiSimTelephony;
    private Object multiSimSms;
    private TelephonyManager telephonyManager;
    /**
     * Created on first use by getSmsColumnsInfo.
     */
    private ColumnFilter columnFilter;

    static {
        projectionPairs.add(new CursorHelper.ColumnSpec(SettingColumn.VALUE, "0"));
    }

    private class ColumnFilter implements CursorHelper.ColumnFilter {
        /**
         * Names of every SmsColumn constant whose isIndexed is true. accept rejects these, so
         * diagnostic column listings show only the remaining columns.
         */
        private final HashSet excluded = new HashSet();

        private ColumnFilter() {
            for (SmsProviderConstants.SmsColumn column : SmsProviderConstants.SmsColumn.values()) {
                if (column.isIndexed()) {
                    excluded.add(column.getName());
                }
            }
        }

        @Override
        public boolean accept(String columnName) {
            return !excluded.contains(columnName);
        }
    }

    @Override
    protected boolean registerListeners() {
        return isSupported();
    }

    /**
     * Writes each slot's mapped subscription into its listener, so both listeners match the
     * current slot mapping.
     */
    protected void checkInjections() {
        for (SubscriptionSlot slot : slots) {
            slot.updateSubscription();
        }
    }

    @Override
    protected Object refreshSlot(int slot) {
        // Returns the same reflected telephony manager for every slot; it is null until
        // initReadyFlags succeeds.
        return multiSimTelephony;
    }

    @Override
    protected Object scheduleRefresh(int slot) {
        // Returns the reflected SMS manager loaded by initReadyFlags, whatever the slot.
        return multiSimSms;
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
    protected String getTag() {
        return "DualSimQcomBase";
    }

    protected boolean isSupported() {
        // Cross-check all of the messaging columns and settings rows that we need
        return checkSmsPermissions() && checkTelephonyPermissions();
    }

    /**
     * Builds the list of UriColumn requirements through the overridable addSmsRequirements. It
     * passes only if every listed column exists.
     */
    protected boolean checkSmsPermissions() {
        List requirements = new LinkedList();
        addSmsRequirements(requirements);
        return allSmsMatch(requirements);
    }

    @SuppressWarnings("unchecked")
    protected void addSmsRequirements(List requirements) {
        // The base requirement is that the SMS provider has the subclass's SMS column, for example
        // SUB_ID for SubIdDualSim.
        requirements.add(new UriColumn(SmsProviderConstants.SMS_URI, getSmsColumnSpec().column));
    }

    /**
     * Collects QueryArgs requirements from addSettingRequirements and passes only if each one
     * finds a matching settings row.
     */
    private boolean checkTelephonyPermissions() {
        List requirements = new LinkedList();
        addSettingRequirements(requirements);
        return allTelephonyMatch(requirements);
    }

    protected void addSettingRequirements(List requirements) {
        // The mobile_data row must always exist. The data-call row is also required when the
        // subclass names one.
        requirements.add(new QueryArgs(getSettingsUri(), getProjection(), SettingColumn.NAME,
                "mobile_data"));
        if (getDataCallValue() != null) {
            requirements.add(new QueryArgs(getSettingsUri(), getProjection(),
                    SettingColumn.NAME, getDataCallValue()));
        }
    }

    protected abstract String getDataCallValue();

    /**
     * Stops at the first requirement whose column is missing. An empty list passes.
     */
    private boolean allSmsMatch(List requirements) {
        for (Object o : requirements) {
            UriColumn check = (UriColumn)o;
            if (!CursorHelper
                    .hasColumn(getTag(), check.uri, check.column)) { return false; }
        }
        return true;
    }

    /**
     * Each entry is queried with its own projection and must have a row whose column equals the
     * value. The loop stops at the first miss, and an empty list passes.
     */
    private boolean allTelephonyMatch(List requirements) {
        for (Object o : requirements) {
            QueryArgs check = (QueryArgs)o;
            if (!CursorHelper.hasMatchingRow(getTag(), check.uri, check.projection,
                    check.column, check.value)) { return false; }
        }
        return true;
    }

    @Override
    protected String getActionName() {
        return null;
    }

    @Override
    protected void registerActionReceiver() {
        // Only caches the TelephonyManager system service; no broadcast receiver is registered
        // here.
        telephonyManager = (TelephonyManager)BoostApplication.getAppContext().getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onSimStateIntent(Context context, Intent intent) {
    }

    @Override
    protected boolean registerSimStateReceiver() {
        // getDeclaredMethod finds only methods declared on the runtime class itself, not inherited
        // ones. If it is absent or the call fails, the catch leads to false.
        Class classObject = refreshSlot(0).getClass();
        try {
            Method isMultiSimEnabledMethod = classObject.getDeclaredMethod("isMultiSimEnabled");
            return (Boolean)isMultiSimEnabledMethod.invoke(refreshSlot(0));
        } catch (Exception e) {
            // Method does not exist
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initReadyFlags() {
        try {
            // Any failure here, such as a missing class or method, is rethrown unchanged by
            // sneakyThrow. Methods that later use these objects rely on this step having
            // succeeded.
            Class telephony = Class.forName("android.telephony.MSimTelephonyManager");
            Class sms = Class.forName("android.telephony.MSimSmsManager");

            Method multiSimTelephonyGetDefault = telephony.getDeclaredMethod("getDefault");
            Method multiSimSmsGetDefault = sms.getDeclaredMethod("getDefault");

            // Both getDefault methods are static, so they are invoked with a null receiver.
            multiSimTelephony = multiSimTelephonyGetDefault.invoke(null);
            multiSimSms = multiSimSmsGetDefault.invoke(null);

        } catch (Throwable e1) {
            throw sneakyThrow(e1);
        }
    }

    @Override
    protected void registerInjections(List injections) {
        // The parameter list for methods that take a single int argument.
        Class[] arrarg = new Class[] {
            int.class
        };
        Class classTelephony = multiSimTelephony.getClass();
        // Each injector gets this instance, the reflected manager class, an integer id and a
        // method name with its parameter types. getDataActivity and getDataState are given null
        // parameter types.
        injections.add(new FieldMethodInjector(this, classTelephony, 1, "getSimState",
                arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 2,
                "getCurrentPhoneType", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 3, "getSimOperator",
                arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 4,
                "getSubscriberId", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 5,
                "getSimSerialNumber", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 6, "getCallState",
                arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 8,
                "getDataActivity", null));
        injections.add(new FieldMethodInjector(this, classTelephony, 9, "getDataState",
                null));
        injections.add(new FieldMethodInjector(this, classTelephony, 10, "getDeviceId",
                arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 11,
                "getLine1Number", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 14,
                "getNetworkOperator", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 15,
                "getNetworkOperatorName", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 16,
                "getNetworkType", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 18,
                "getSimOperatorName", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 19,
                "getVoiceMailAlphaTag", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 20,
                "getVoiceMailNumber", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 21, "hasIccCard",
                arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 22,
                "isNetworkRoaming", arrarg));
        injections.add(new FieldMethodInjector(this, classTelephony, 23, "listen",
                new Class[] {
                        PhoneStateListener.class, int.class
                }));

        Class classSms = multiSimSms.getClass();
        // The SMS injectors target the reflected SMS manager class. Each send method's parameter
        // list ends with an int.
        injections.add(new FieldMethodInjector(this, classSms, 24, "sendTextMessage",
                new Class[] {
                        String.class, String.class, String.class,
                        PendingIntent.class, PendingIntent.class, int.class
                }));
        injections.add(new FieldMethodInjector(this, classSms, 25,
                "sendMultipartTextMessage", new Class[] {
                        String.class, String.class, ArrayList.class, ArrayList.class,
                        ArrayList.class, int.class
                }));
        injections.add(new FieldMethodInjector(this, classSms, 26, "sendDataMessage",
                new Class[] {
                        String.class, String.class, short.class, byte[].class,
                        PendingIntent.class, PendingIntent.class, int.class
                }));
    }

    @Override
    protected boolean hasSimCard(int slot) {
        // All three conditions must hold. For example, with mobile_data "1", the data-call setting
        // "1" and slot 1 in a state that passes isSlotFive, this returns true. With mobile_data
        // "0", it returns false without any further query.
        if (isMobileDataEnabled()) {
            boolean dataCallReady = isSlotReady(slot);
            boolean slotReady = SimManager.isSlotFive(readRawSimState(slot));
            return dataCallReady && slotReady;
        }
        return false;
    }

    protected boolean isSlotReady(int slot) {
        // Selects the settings row named by getDataCallValue, for example
        // name='multi_sim_data_call'.
        String select = "(" + SettingColumn.NAME.getName() + "='" + getDataCallValue() + "')";
        Cursor cursor = null;
        try {
            // If getProjection has not run yet, columnNames is null and the query returns all
            // columns.
            cursor = BoostApplication.getAppContext().getContentResolver()
                    .query(getSettingsUri(), columnNames, select, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The slot is ready only when the stored value is the slot number as text. For
                // example, value "0" matches slot 0 but not slot 1.
                return TextUtils.equals(
                        cursor.getString(cursor.getColumnIndex(SettingColumn.VALUE.getName())),
                        String.valueOf(slot));
            }
        } finally {
            // The cursor is closed on every path, including early returns and exceptions.
            IoUtils.closeQuietly(cursor);
        }

        // Reached when the query returns null or no row.
        return false;
    }

    private boolean isMobileDataEnabled() {
        String select = "(" + SettingColumn.NAME.getName() + "='mobile_data')";
        Cursor cursor = null;
        try {
            cursor = BoostApplication.getAppContext().getContentResolver()
                    .query(getSettingsUri(), columnNames, select, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Any value other than "0" counts as enabled, including a null value. A missing
                // row counts as disabled.
                return !TextUtils.equals(
                        cursor.getString(cursor.getColumnIndex(SettingColumn.VALUE.getName())),
                        String.valueOf(0));
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        return false;
    }

    protected String[] getProjection() {
        // Computed once per process. filterExistingColumns checks the specs against the settings
        // URI.
        if (columnNames == null) {
            columnNames = CursorHelper.filterExistingColumns(getSettingsUri(), projectionPairs);
        }
        return columnNames;
    }

    @Override
    protected BaseSimManager.ServiceStateListener[] getStateListeners() {
        return slots;
    }

    @Override
    protected void listenPhoneState(int slot, PhoneStateListener listener, int state) {
        try {
            listenMethod.invoke(refreshSlot(slot), listener, state);
        } catch (Exception e) {
        }
    }

    @Override
    protected int getSlotFromIntent(Intent intent) {
        // The subscription extra may be stored as a long or an int. getLongExtra returns the
        // default for an int extra, so the int lookup below covers that case.
        int slot = (int)intent.getLongExtra("subscription", SimManager.SIM_ID_NONE);
        if (SimManager.isSimIdInvalid(slot)) {
            slot = intent.getIntExtra("subscription", SimManager.SIM_ID_NONE);
        }
        // An invalid id after both lookups gives SLOT_UNKNOWN; otherwise the id is turned into a
        // slot with unmapSlot.
        return SimManager.isSimIdInvalid(slot) ? SimManager.SLOT_UNKNOWN : unmapSlot(slot);
    }
    
    protected Uri getSettingsUri() {
        return settingsUri;
    }
    
    protected void registerObserver(ContentObserver observer) {
        // Passing true also reports changes to URIs below the settings URI.
        BoostApplication.getAppContext().getContentResolver()
                .registerContentObserver(getSettingsUri(), true, observer);
    }

    @Override
    protected void initStateTable() {
        // The observer is registered before the slot subscriptions are updated, so later settings
        // changes trigger refreshAllStates.
        new SettingObserver().register();
        checkInjections();
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOM;
    }

    @Override
    protected String getOwnerName() {
        // Builds a one-line diagnostic string from the platform type, reflected factory methods,
        // SMS columns, model, manufacturer and API level.
        return "Type: " + getDefaultState().name() + ' ' + getMultiSimFactoryInfo() + ' '
                + getSmsColumnsInfo()
                + " Model: " + DeviceInfo.getModelRaw() + " Manufacturer: " + Build.MANUFACTURER
                + " ApiLevel: " + DeviceInfo.getSdkInt();
    }

    private String getMultiSimFactoryInfo() {
        // Kept as the result when the factory class cannot be loaded.
        String multiSimFactory = "MSimPhoneFactory methods: null";
        try {
            List methods =
                    ObjectDumper.getMethods(Class
                            .forName("com.codeaurora.telephony.msim.MSimPhoneFactory"),
                            new ObjectDumper.MethodFilter() {
                                @Override
                                public boolean accept(Method method) {
                                    int flags = method.getModifiers();
                                    String methodName = method.getName().toLowerCase(
                                            Locale.getDefault());
                                    Class<?> returnType = method.getReturnType();
                                    // Keeps public static getters whose lowercased name contains
                                    // "data" or "sub" and whose return type is Integer or Long.
                                    return Modifier.isStatic(flags) &&
                                            Modifier.isPublic(flags) &&
                                            methodName.startsWith("get") &&
                                            (methodName.contains("data") || methodName
                                                    .contains("sub")) &&
                                            (returnType == Integer.class ||
                                            returnType == Long.class);
                                }
                            }, false);
            StringBuilder factoryInfo = new StringBuilder();
            factoryInfo.append("MSimPhoneFactory methods: ");
            int size = methods.size();
            for (int i = 0; i < size; ++i) {
                Method method = (Method)methods.get(i);
                factoryInfo.append(ObjectDumper.describeMethod(method));
                // Puts a space between entries but not after the last one.
                if (i != size - 1) {
                    factoryInfo.append(" ");
                }
            }
            multiSimFactory = factoryInfo.toString();
        } catch (ClassNotFoundException e) {
        }
        return multiSimFactory;
    }

    private String getSmsColumnsInfo() {
        // Built once on first use, then reused.
        if (columnFilter == null) {
            columnFilter = new ColumnFilter();
        }
        StringBuilder info = new StringBuilder();
        List<String> columns = CursorHelper.listColumnNames(getTag(),
                SmsProviderConstants.SMS_URI, columnFilter);
        int size = columns.size();
        info.append("columns: ");
        for (int i = 0; i < size; ++i) {
            info.append(columns.get(i));
            if (i != size - 1) {
                info.append(" ");
            }
        }
        return info.toString();
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so checked exceptions pass without
        // a throws clause. The declared return type lets callers write throw sneakyThrow(e) so
        // that the path ends.
        throw (T) thrown;
    }

    /**
     * Columns of the settings table. NAME holds the key used in selections, and VALUE holds the
     * text compared with slot numbers or "0".
     */
    protected enum SettingColumn implements CursorHelper.ColumnName {
        ID("_id"),

        NAME("name"),

        VALUE("value");

        private final String columnName;

        private SettingColumn(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public String getName() {
            return columnName;
        }
    }

    private class SettingObserver extends ContentObserver {

        private SettingObserver() {
            // onChange callbacks are delivered on the main thread.
            super(new Handler(Looper.getMainLooper()));
        }

        private void register() {
            registerObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Every settings change leads to a refresh of all states, whichever key changed.
            refreshAllStates();
        }
    }

    protected class SubscriptionSlot extends BaseSimManager.ServiceStateListener {

        public SubscriptionSlot(int slotId) {
            super(slotId);
        }

        public void updateSubscription() {
            // Stores the mapped subscription, not the raw slot id, in the listener.
            setSubscriptionField(mapSlot(getSlotId()));
        }

        private void setSubscriptionField(int subscription) {
            // Searches the runtime class for a field named mSubscription. If none is found,
            // nothing is changed.
            Field field = ObjectDumper.findField(getClass(), "mSubscription");
            if (field != null) {
                try {
                    // The field's earlier accessibility flag is restored after the write. Any
                    // failure is ignored and leaves the field as it was.
                    boolean accessible = field.isAccessible();
                    field.setAccessible(true);
                    field.set(this, subscription);
                    field.setAccessible(accessible);
                } catch (Exception e) {
                }
            }
        }
    }
}
