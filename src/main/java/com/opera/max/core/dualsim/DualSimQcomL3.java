/*
 * Variant of DualSimQcom for a SubscriptionManager whose subscription ids are ints rather than
 * longs. getSubId, getSlotId, the default data subscription and the SmsManager lookup are all
 * resolved with int parameters. The injected telephony methods also take int arguments. Setup
 * order follows the parent: the Methods first, then the SmsManagers, then the phone service.
 */
package com.opera.max.core.dualsim;

import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;

import com.opera.max.BoostApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class DualSimQcomL3 extends DualSimQcom {
    @Override
    protected void registerInjections(List injectors) {
        final Class<?>[] intParams = new Class[] { int.class };
        final Class<?> phoneClass = telephonyService.getClass();
        injectors.add(new FieldMethodInjector(this, phoneClass, 1, "getSimState", intParams));
        // The subscriber id and serial number methods take an int here, instead of the parent's
        // long.
        injectors.add(new FieldMethodInjector(this, phoneClass, 4, "getSubscriberId", intParams));
        injectors.add(new FieldMethodInjector(this, phoneClass, 5, "getSimSerialNumber", intParams));
        injectors.add(new FieldMethodInjector(this, phoneClass, 23,
                "listen", new Class<?>[]{PhoneStateListener.class, int.class}));
    }

    @Override
    protected void initReadyFlags() {
        try {
            final Class<?> subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
            final Class[] intParam = new Class[] { int.class };
            getSubIdMethod = subscriptionManagerClass.getDeclaredMethod("getSubId",
                    intParam);
            getSlotIdMethod = subscriptionManagerClass.getDeclaredMethod("getSlotId",
                    intParam);
            getDefaultDataSubIdMethod = subscriptionManagerClass
                    .getDeclaredMethod("getDefaultDataSubId");
            // Runs only after the three Methods are set, because mapSlot reads getSubIdMethod. Any
            // failure escapes through rethrow and leaves telephonyService unset.
            initSmsManagers();
            telephonyService = BoostApplication.getAppContext().getSystemService("phone");
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    protected void initSmsManagers() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class<?> smsManagerClass = Class.forName("android.telephony.SmsManager");
        final Class<?>[] simParam = new Class[] { int.class };
        final Method getSmsManagerForSubscriberIdMethod = smsManagerClass
                .getDeclaredMethod("getSmsManagerForSubscriptionId", simParam);
        smsManagers[SimManager.DEFAULT_SLOT] = (SmsManager) getSmsManagerForSubscriberIdMethod.invoke(
                null, mapSlot(SimManager.DEFAULT_SLOT));
        smsManagers[SimManager.SLOT_SECOND] = (SmsManager) getSmsManagerForSubscriberIdMethod.invoke(
                null, mapSlot(SimManager.SLOT_SECOND));
    }

    @Override
    protected int mapSlot(int slot) {
        int id = slot;
        try {
            // Same as the parent except the array is int[], so no narrowing is needed. A failure
            // or an empty array leaves the slot number unchanged.
            final int[] subIds = (int[]) getSubIdMethod.invoke(null, slot);
            id = subIds[0];
        }
        catch (Exception ex) {
            /* ignore */
        }
        return id;
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOML3;
    }

    @Override
    protected boolean hasSimCard(int slot) {
        try {
            // The result is unboxed as an int. For example, slot 3 with default data subscription
            // 3 gives true, and any reflection error gives false.
            final int defaultDataSubId = (int) getDefaultDataSubIdMethod.invoke(null);
            return slot == defaultDataSubId;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected String getTag() {
        return "DualSimQcomL3";
    }

    // Rethrows the throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
