package com.opera.max.global.sdk.modes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.opera.max.cache.TrafficDatabase;
import com.opera.max.sdk.SavingServiceTest;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.TimeRange;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModesServiceTest {
    /**
     * The interface token every call writes, and also the action the service is bound by.
     */
    private static final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IModesService";
    /**
     * The uid the listed app is installed under. A call counts as that app's only while
     * ShadowBinder reports this uid.
     */
    private static final int SDK_APP_UID = 10077;

    /** The other app's mode listener, reached through the listener's own proxy and stub. */
    public static class Listener extends ModesListener.Stub {
        /**
         * Each callback is kept as a string, so the order of notices can be compared as one list.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onReset() {
            calls.add("reset");
        }

        @Override
        public void onPackageChanged(String mode) {
            calls.add("changed " + mode);
        }

        @Override
        public void onEnabledChanged(boolean enabled) {
            calls.add("enabled " + enabled);
        }

        @Override
        public void onCounterChanged(int category, String mode, int level) {
            calls.add("quality " + category + " " + mode + " " + level);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public static class StatsListener extends DataUpdateListener.Stub {
        final List<String> updates = new ArrayList<String>();

        @Override
        public void onDataUpdated(TrafficStats2 stats) {
            // Reads the stats back as three longs, in the order TrafficStats2 writes them. The
            // record below gives "100/400/10": received, original, sent.
            Parcel p = Parcel.obtain();
            stats.writeToParcel(p, 0);
            p.setDataPosition(0);
            updates.add(p.readLong() + "/" + p.readLong() + "/" + p.readLong());
            p.recycle();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** One call as the other app's proxy makes it: the code, the interface token, the arguments. */
    private static Parcel call(IBinder service, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // Arguments go in the order the method declares them. Booleans go as int 1 or 0, and
        // anything that is not a String, Boolean, Integer or Long is cast to IBinder.
        for (Object arg : args) {
            if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof Boolean) {
                data.writeInt((Boolean) arg ? 1 : 0);
            } else if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg instanceof Long) {
                data.writeLong((Long) arg);
            } else {
                data.writeStrongBinder((IBinder) arg);
            }
        }
        // `code` is the method's index in the interface, counted from FIRST_CALL_TRANSACTION.
        service.transact(IBinder.FIRST_CALL_TRANSACTION + code, data, reply, 0);
        data.recycle();
        reply.setDataPosition(0);
        // Rethrows an exception the service wrote into the reply; results are read only after it.
        reply.readException();
        return reply;
    }

    private static String mode(IBinder service, String name) throws RemoteException {
        Parcel reply = call(service, 1, name);
        // A leading 0 means no such mode. Otherwise a ModeEntry follows, compared through its
        // toString.
        return reply.readInt() == 0 ? null : String.valueOf(ModeEntry.CREATOR.createFromParcel(reply));
    }

    /**
     * The other app on SdkAccessControl's list binds the service by its action, lists the modes,
     * turns mobile savings off (its listener hears of it), reads the mobile traffic saved and
     * subscribes to it; a caller off the list gets nothing and changes nothing.
     */
    @Test
    public void allowedAppListsSwitchesAndQueriesOthersAreRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Installs the listed app under SDK_APP_UID, so the access check can find it by the
        // calling uid.
        SavingServiceTest.installSdkApp(app, "com.samsung.android.sm", SDK_APP_UID);

        TrafficDatabase db = new TrafficDatabase(app);
        db.open();
        long now = TimeRange.now();
        db.recordTraffic(now, new WebMonitors.TrafficRecord(now, new WebMonitors.RecordKey(7,
                NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_HOME, true, 3, 100, 400, 10)));

        Intent bind = new Intent(DESCRIPTOR).setPackage(app.getPackageName());
        // Resolving first proves the bind action is declared for ModesService, not just reachable
        // by class.
        ResolveInfo resolved = app.getPackageManager().resolveService(bind, 0);
        assertEquals(ModesService.class.getName(), resolved.serviceInfo.name);
        ModesService service = Robolectric.buildService(ModesService.class, bind).create().get();
        IBinder binder = service.onBind(bind);

        // Every call from here on counts as the listed app's.
        ShadowBinder.setCallingUid(SDK_APP_UID);
        assertEquals(Arrays.asList("mobile_savings", "wifi_savings"), call(binder, 0).createStringArrayList());
        String prefix = ModeEntry.class.getName();
        assertEquals(prefix + " [tag=mobile_savings, name=Mobile savings, enabled=true]", mode(binder, "mobile_savings"));
        assertEquals(prefix + " [tag=wifi_savings, name=Wi-Fi savings, enabled=false]", mode(binder, "wifi_savings"));
        assertNull(mode(binder, "roaming_savings"));

        Listener listener = new Listener();
        call(binder, 2, listener);
        assertEquals(1, call(binder, 4, "mobile_savings", false).readInt());
        // The listener's notice is posted to the main looper, so it must run before the calls are
        // compared.
        shadowOf(getMainLooper()).idle();
        // Turning mobile savings off shows up as the direct-mode setting turned on.
        assertTrue(Settings2.getInstance(app).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        assertEquals(prefix + " [tag=mobile_savings, name=Mobile savings, enabled=false]", mode(binder, "mobile_savings"));
        // An unknown mode cannot be switched and returns 0.
        assertEquals(0, call(binder, 4, "roaming_savings", true).readInt());
        // image quality on Wi-Fi: the level is stored, the listener hears it, and leaving the
        // all-zero qualities turns Wi-Fi savings on
        assertEquals(1, call(binder, 18, 0, "wifi_savings", 2).readInt());
        shadowOf(getMainLooper()).idle();
        assertEquals(2, call(binder, 17, 0, "wifi_savings").readInt());
        // A level of 4 is refused and leaves the stored 2 in place; the listener hears nothing of
        // it.
        assertEquals(0, call(binder, 18, 0, "wifi_savings", 4).readInt());
        assertEquals(Arrays.asList("changed mobile_savings", "quality 0 wifi_savings 2", "changed wifi_savings"),
                listener.calls);
        assertEquals(prefix + " [tag=wifi_savings, name=Wi-Fi savings, enabled=true]", mode(binder, "wifi_savings"));

        // mobile traffic: 100 received for 400 original with 10 sent
        Parcel stats = call(binder, 8, 0L, Long.MAX_VALUE, 1);
        assertEquals(1, stats.readInt());
        assertEquals("100/400/10", stats.readLong() + "/" + stats.readLong() + "/" + stats.readLong());
        // The other network type has no record: the call still succeeds (1) but the totals are all
        // zero.
        stats = call(binder, 8, 0L, Long.MAX_VALUE, 2);
        assertEquals(1, stats.readInt());
        assertEquals("0/0/0", stats.readLong() + "/" + stats.readLong() + "/" + stats.readLong());
        StatsListener statsListener = new StatsListener();
        assertEquals(1, call(binder, 15, 0L, Long.MAX_VALUE, 1, statsListener).readInt());
        // the subscription's totals load on the usage manager's store thread: a blocking fetch
        // queued behind that load waits for it, then its change notice runs on the main looper
        WebUsageManager.getInstance(app).fetchDailyStats(new TimeRange(0, 1), null, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("100/400/10"), statsListener.updates);

        // From here on the caller is this app's own uid, which is not on the list.
        ShadowBinder.setCallingUid(Process.myUid());
        assertNull("the app's own uid is not on the list", call(binder, 0).createStringArrayList());
        assertNull(mode(binder, "mobile_savings"));
        assertEquals(0, call(binder, 4, "mobile_savings", true).readInt());
        shadowOf(getMainLooper()).idle();
        assertEquals(0, call(binder, 8, 0L, Long.MAX_VALUE, 1).readInt());
        // A refused quality query returns -1, not a level.
        assertEquals(-1, call(binder, 17, 0, "wifi_savings").readInt());
        assertTrue("a refused switch changes nothing",
                Settings2.getInstance(app).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        // Still the three notices from above: refused calls notified nobody.
        assertEquals(3, listener.calls.size());
    }
}
