/*
 * Handles dual-SIM access through SubscriptionManager methods found by reflection. mapSlot turns a
 * slot into a subscription id, unmapSlot turns it back, and each slot gets an SmsManager bound to
 * its subscription. initReadyFlags must run before registerInjections, mapSlot, unmapSlot or
 * hasSimCard, because it sets the Method fields and the phone service those depend on; a failure
 * there is rethrown unchanged. Subscription-change broadcasts set a slot's ready flag, and
 * SimSlotInfo events rebuild the SmsManagers. Both the system and the global settings tables are
 * observed.
 */
package com.opera.max.core.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.opera.max.BoostApplication;
import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;
import com.opera.max.core.traffic_package.sms.SmsTrafficTracker;
import com.opera.max.util.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

class DualSimQcom extends DualSimBase {
    private final static Uri systemSettingsUri = Uri.parse("content://settings/system");
    private static Uri globalSettingsUri = Uri.parse("content://settings/global");

    private final TelephonyManager telephonyManager2 = (TelephonyManager) BoostApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * These protected fields stay null until initReadyFlags sets them; subclasses reassign them
     * with other signatures.
     */
    protected Method getSubIdMethod;
    protected Method getSlotIdMethod;
    protected Method getDefaultDataSubIdMethod;
    protected Object telephonyService;

    /**
     * getSlotIds runs during field initialization; initSmsManagers fills only DEFAULT_SLOT and
     * SLOT_SECOND.
     */
    final protected SmsManager[] smsManagers = new SmsManager[getSlotIds().length];

    /**
     * SMS rows are told apart by the SUB_ID column, paired with SmsTrafficTracker.defaultValue.
     */
    private final static CursorHelper.ColumnSpec simKey =
            new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.SUB_ID, SmsTrafficTracker.defaultValue);

    @Override
    protected Uri getSettingsUri() {
        return systemSettingsUri;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        super.registerObserver(observer);
        // When getSettingsUri already returns the global table, as in subclasses that override it,
        // the observer is not registered for that table a second time.
        if (!globalSettingsUri.equals(getSettingsUri())) {
            BoostApplication.getAppContext().getContentResolver().registerContentObserver(globalSettingsUri, true, observer);
        }
    }

    @Override
    protected void registerInjections(List injectors) {
        final Class<?>[] intParams = new Class[] { int.class };
        final Class<?>[] longParams = new Class[] { long.class };
        // registerInjections needs telephonyService, so it can only run after initReadyFlags has
        // succeeded.
        final Class<?> phoneClass = telephonyService.getClass();
        injectors.add(new FieldMethodInjector(this, phoneClass, 1, "getSimState", intParams));
        // The subscriber id and serial number methods are looked up with a long parameter, while
        // getSimState takes an int.
        injectors.add(new FieldMethodInjector(this, phoneClass, 4, "getSubscriberId", longParams));
        injectors.add(new FieldMethodInjector(this, phoneClass, 5, "getSimSerialNumber", longParams));
        injectors.add(new FieldMethodInjector(this, phoneClass, 23,
                "listen", new Class<?>[] { PhoneStateListener.class, int.class }));
    }

    @Override
    protected void initReadyFlags() {
        try {
            final Class<?> subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
            getSubIdMethod = subscriptionManagerClass
                    .getDeclaredMethod("getSubId", int.class);
            getSlotIdMethod = subscriptionManagerClass
                    .getDeclaredMethod("getSlotId", long.class);
            getDefaultDataSubIdMethod = subscriptionManagerClass
                    .getDeclaredMethod("getDefaultDataSubId");
            // Must follow the three Method assignments, because it calls mapSlot, which reads
            // getSubIdMethod. If anything throws, telephonyService stays null.
            initSmsManagers();
            telephonyService = BoostApplication.getAppContext().getSystemService("phone");
        } catch(Throwable t) {
            // rethrow lets any Throwable, checked or unchecked, escape unchanged; the throw
            // keyword tells the compiler this line ends the method.
            throw rethrow(t);
        }
    }

    protected void initSmsManagers() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class<?> smsManagerClass = Class.forName("android.telephony.SmsManager");
        final Method getSmsManagerMethod = smsManagerClass.getDeclaredMethod("getSmsManagerForSubscriber", long.class);
        // These are static methods, so the receiver is null. Each slot's manager is fetched for
        // the subscription id that mapSlot returns for that slot.
        smsManagers[SimManager.DEFAULT_SLOT] = (SmsManager) getSmsManagerMethod.invoke(null, mapSlot(SimManager.DEFAULT_SLOT));
        smsManagers[SimManager.SLOT_SECOND] = (SmsManager) getSmsManagerMethod.invoke(null, mapSlot(SimManager.SLOT_SECOND));
    }

    @Override
    protected void onReset() {
        // Subscribes this object to EventBus so that onEventMainThread starts receiving
        // SimSlotInfo events.
        EventBus.register(this);
    }

    public void onEventMainThread(SimSlotInfo e) {
        try {
            // Each SimSlotInfo event refetches both managers for the current slot-to-subscription
            // mapping. Failures are swallowed, leaving whatever entries were already assigned.
            initSmsManagers();
        } catch (Exception ignore) {}
    }

    @Override
    protected boolean hasSimCard(int slot) {
        try {
            // The caller passes the slot already mapped to its subscription id; true when it is the
            // default data subscription.
            final long defaultDataSubId = (long) getDefaultDataSubIdMethod.invoke(null);
            // The invoke result is unboxed as a long. For example, a value of 2 with default data
            // subscription 2 gives true.
            return slot == defaultDataSubId;
        } catch (Exception e) {
            // Any reflection failure, including a Method that was never set, counts as no SIM
            // card.
            return false;
        }
    }

    @Override
    protected String getActionName() {
        return "android.intent.action.ACTION_SUBINFO_CONTENT_CHANGE";
    }

    @Override
    protected void onSimStateIntent(Context context, Intent intent) {
        // Only updates to the sub_state column are handled. _id is the subscription id, and
        // intContent 1 means active; any other value or a missing extra means inactive.
        if ("sub_state".equals(intent.getStringExtra("columnName"))) {
            long subId = intent.getLongExtra("_id", SimManager.SIM_ID_NONE);
            if (!SimManager.isSimIdInvalid(subId)) {
                final boolean isSubActive = intent.getIntExtra("intContent", 0) == 1;
                final int slot = unmapSlot((int) subId);
                if (!SimManager.isSlotUnknown(slot)) {
                    // For example, _id 7 with intContent 1, where getSlotId(7) returns 1, marks
                    // slot 1 as ready.
                    setSlotReady(slot, isSubActive);
                }
            }
        }
    }

    @Override
    protected int readRawSimState(int slot) {
        // The argument is a subscription id and is converted to a slot first. An unknown slot
        // gives SIM_STATE_UNKNOWN without asking the base class.
        int sub = unmapSlot(slot);
        return SimManager.isSlotUnknown(sub) ? TelephonyManager.SIM_STATE_UNKNOWN :
                super.readRawSimState(sub);
    }

    @Override
    protected Object refreshSlot(int slot) {
        // Every slot returns the same phone service object.
        return telephonyService;
    }

    @Override
    protected int mapSlot(int slot) {
        int id = slot;
        try {
            // getSubId returns an array of ids; the first entry is narrowed to an int. If there is
            // any failure, including a null or empty array, the slot number itself is returned.
            // For example, slot 1 with {5} maps to 5; otherwise it stays 1.
            final long[] subIds = (long[]) getSubIdMethod.invoke(null, slot);
            id = (int) subIds[0];
        }
        catch (Exception ex) {
            /* ignore */
        }
        return id;
    }

    @Override
    protected int unmapSlot(int slot) {
        int id = SimManager.SLOT_UNKNOWN;
        try {
            id = (Integer) getSlotIdMethod.invoke(null, slot);
            // Negative platform values and any reflection failure, including a null result, both
            // give SLOT_UNKNOWN. For example, -1 becomes SLOT_UNKNOWN and 0 stays 0.
            id = id < 0 ? SimManager.SLOT_UNKNOWN : id;
        } catch (Exception ex) {
            /* ignore */
        }
        return id;
    }

    @Override
    protected boolean isSupported() {
        return checkSmsPermissions();
    }

    @Override
    protected void dispatchSms(int slot, String destination, String serviceCenter,
                               String message, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // The incoming value is unmapped to a slot index before it indexes smsManagers; an unknown
        // slot sends nothing.
        slot = unmapSlot(slot);
        if (!SimManager.isSlotUnknown(slot)) {
            final SmsManager smsManager = smsManagers[slot];
            smsManager.sendTextMessage(destination, serviceCenter, message, sentIntent, deliveryIntent);
        }
    }

    @Override
    protected String getTag() {
        return "DualSimQcomL";
    }

    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return simKey;
    }

    @Override
    protected String getDataCallValue() {
        // The assert fires only when assertions are enabled; otherwise null is returned.
        assert(false);
        return null;
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOML;
    }

    // Rethrows the throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
