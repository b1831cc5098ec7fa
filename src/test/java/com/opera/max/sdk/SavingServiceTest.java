package com.opera.max.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.opera.max.cache.TrafficDatabase;
import com.opera.max.sdk.saving.IStateListener;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.util.TimeRange;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.WebMonitors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavingServiceTest {
    /**
     * Both the bind action and the interface token; each must match what the service expects.
     */
    private static final String DESCRIPTOR = "com.opera.max.sdk.saving.ISavingService";
    private static final int SDK_APP_UID = 10123;

    /**
     * Records the callbacks in order, so the sequence can be checked.
     */
    public static class Listener extends IStateListener.StateListenerStub {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onStateChanged(int state) {
            calls.add("state " + state);
        }

        @Override
        public void onModeChanged(int mode) {
            calls.add("mode " + mode);
        }

        /**
         * Returns itself, so the service receives this same binder on register and on unregister.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** One call of the other app, as its proxy makes it: code, interface token, argument. */
    private static int call(IBinder service, int code, IBinder argument) throws RemoteException {
        // Parcels come from a pool and are recycled in finally.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (argument != null) {
                data.writeStrongBinder(argument);
            }
            service.transact(code, data, reply, 0);
            // Throws any exception the service wrote, before the result is read.
            reply.readException();
            // Calls without a result send an empty reply, read here as 0.
            return reply.dataAvail() > 0 ? reply.readInt() : 0;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Installs the other app with its uid; the engine's tethering check opens the Bluetooth profile, granted at install on a device. */
    public static void installSdkApp(Context app, String packageName, int uid) {
        // The service's tethering check needs these permissions; without them it would fail under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT);
        PackageInfo sdkApp = new PackageInfo();
        sdkApp.packageName = packageName;
        sdkApp.applicationInfo = new ApplicationInfo();
        sdkApp.applicationInfo.packageName = packageName;
        sdkApp.applicationInfo.uid = uid;
        // The uid must be recorded with the package, since access is checked by the calling uid.
        shadowOf(app.getPackageManager()).installPackage(sdkApp);
    }

    static int call(IBinder service, int code) throws RemoteException {
        return call(service, code, null);
    }

    /**
     * An app on SdkAccessControl's list binds the service by its action, turns saving off and on,
     * reads the state and the mobile bytes saved and hears of changes; any other caller is refused.
     */
    @Test
    public void allowedAppDrivesSavingOthersAreRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        installSdkApp(app, "com.opera.max.sdk.saving.test", SDK_APP_UID);

        // A cellular, home record written straight to the database: 400 - 100 gives the 300 saved
        // bytes read back below.
        TrafficDatabase db = new TrafficDatabase(app);
        db.open();
        long now = TimeRange.now();
        db.recordTraffic(now, new WebMonitors.TrafficRecord(now, new WebMonitors.RecordKey(7,
                NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_HOME, true, 3, 100, 400, 10)));

        Intent bind = new Intent(DESCRIPTOR).setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveService(bind, 0);
        assertEquals(SavingService.class.getName(), resolved.serviceInfo.name);
        SavingService service = Robolectric.buildService(SavingService.class, bind).create().get();
        IBinder binder = service.onBind(bind);

        // Codes: 5 registers, 6 unregisters, 3 reads the state, 2 stops, 1 starts, 4 reads the
        // saved bytes.
        ShadowBinder.setCallingUid(SDK_APP_UID);
        Listener listener = new Listener();
        call(binder, 5, listener);
        assertEquals(SavingService.STATE_ON, call(binder, 3));
        call(binder, 2);
        // The stop takes effect on the main looper, so the looper is idled before checking.
        shadowOf(getMainLooper()).idle();
        assertTrue(AppSettings.isDisconnectedByUser(app));
        assertEquals(SavingService.STATE_OFF, call(binder, 3));
        call(binder, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(SavingService.STATE_ON, call(binder, 3));
        assertEquals(300, call(binder, 4));

        // Wi-Fi comes: saving is needed off the mobile network
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        // Registering sends no callback. The stop gives state 0, the start gives state 1, and
        // Wi-Fi gives mode 1.
        assertEquals(Arrays.asList("state 0", "state 1", "mode 1"), listener.calls);

        ShadowBinder.setCallingUid(Process.myUid());
        // A refused call answers -1.
        assertEquals("the app's own uid is not on the list", -1, call(binder, 3));
        assertEquals(-1, call(binder, 4));
        call(binder, 2);
        shadowOf(getMainLooper()).idle();
        assertFalse("a refused stop changes nothing", AppSettings.isDisconnectedByUser(app));
        // This unregister comes from the app's own uid and is refused. The allowed caller's stop
        // below must still reach the listener.
        call(binder, 6, listener);
        ShadowBinder.setCallingUid(SDK_APP_UID);
        call(binder, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals("a refused unregister leaves the listener", "state 0", listener.calls.get(listener.calls.size() - 1));
    }
}
