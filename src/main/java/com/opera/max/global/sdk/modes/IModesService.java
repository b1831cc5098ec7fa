/*
 * Declares a modes service interface and its receiving side. Stub turns each incoming Binder
 * transaction into a call on one of the abstract methods and writes the result back. Each case
 * checks the interface token, reads arguments in a fixed order and calls the method. It then
 * writes writeNoException followed by any return value. Callback binders are wrapped through
 * ModesListener.Stub or DataUpdateListener.Stub before they reach registerListener,
 * unregisterListener, requestStats or registerDataListener. A caller must write arguments in
 * exactly the order the matching case reads them and use the same transaction codes, because the
 * Parcel carries no field names.
 */
package com.opera.max.global.sdk.modes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IModesService extends IInterface {

    public String getCurrentMode();
    public String getDefaultMode();
    public List getModeNames();
    public ModeEntry getModeStatus(String name);
    public boolean setModeEnabled(String name, boolean enabled);
    public void clearAll();

    public boolean isActive();
    public void refreshData();
    public boolean isRunning();
    public void restart();
    public void shutdown();

    public TrafficStats2 queryStats(long startTime, long endTime, int dataMode);
    public boolean requestStats(long startTime, long endTime, int dataMode, DataUpdateListener listener);
    public void registerDataListener(DataUpdateListener listener);
    public void setWatchedUids(int[] uid);
    public int getAppState(int uid, String type);
    public boolean isAppAllowed(int uid, String type, int dataMode);

    public void registerListener(ModesListener listener);
    public void unregisterListener(ModesListener listener);

    public static abstract class Stub extends Binder implements IModesService {
        /**
         * Registering this object under the descriptor lets queryLocalInterface on it return the
         * object itself, so callers in the same process can skip the Parcel round trip.
         */
        public Stub() {
            attachInterface(this, "com.opera.max.global.sdk.modes.IModesService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IModesService";
            switch (code) {
                // Answers the standard interface query with the descriptor and does not check a
                // token first.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getModeNames: {
                    // enforceInterface throws SecurityException when the caller's token is not
                    // this descriptor, so a mismatched client fails before any method runs.
                    data.enforceInterface(DESCRIPTOR);
                    List names = getModeNames();
                    // writeNoException must come before the result, because the caller reads the
                    // exception header first and only then the return value.
                    reply.writeNoException();
                    reply.writeStringList(names);
                    return true;
                }
                case TRANSACTION_getModeStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    ModeEntry entry = getModeStatus(name);
                    reply.writeNoException();
                    // A null ModeEntry is sent as a single 0 int. Otherwise a 1 is followed by the
                    // entry's fields, so the caller must read the flag before the entry.
                    if (entry != null) {
                        reply.writeInt(1);
                        entry.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface yields null when the caller sent a null binder, and
                    // registerListener then receives null.
                    ModesListener listener = ModesListener.Stub.asInterface(data.readStrongBinder());
                    registerListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is wrapped again here, so for a remote listener this is a
                    // different Proxy object from the one passed to registerListener. Matching the
                    // two requires comparing their asBinder() results, not the wrappers.
                    ModesListener listener = ModesListener.Stub.asInterface(data.readStrongBinder());
                    unregisterListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setModeEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    // Booleans travel as ints: any nonzero value reads as true, and the reply
                    // encodes true as 1 and false as 0.
                    boolean enabled = (0 != data.readInt());
                    boolean ret = setModeEnabled(name, enabled);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clearAll: {
                    data.enforceInterface(DESCRIPTOR);
                    clearAll();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isActive: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean ret = isActive();
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_refreshData: {
                    data.enforceInterface(DESCRIPTOR);
                    refreshData();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryStats: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two longs and the int must be read in the order the caller wrote them;
                    // swapping the reads would swap startTime and endTime without any error.
                    long startTime = data.readLong();
                    long endTime = data.readLong();
                    int dataMode = data.readInt();
                    TrafficStats2 stats = queryStats(startTime, endTime, dataMode);
                    reply.writeNoException();
                    if (stats != null) {
                        reply.writeInt(1);
                        stats.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean ret = isRunning();
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_restart: {
                    data.enforceInterface(DESCRIPTOR);
                    restart();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentMode: {
                    data.enforceInterface(DESCRIPTOR);
                    String ret = getCurrentMode();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case TRANSACTION_getDefaultMode: {
                    data.enforceInterface(DESCRIPTOR);
                    String ret = getDefaultMode();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case TRANSACTION_setWatchedUids: {
                    data.enforceInterface(DESCRIPTOR);
                    // createIntArray reads a length and then that many ints; a negative length
                    // written by the caller yields a null array.
                    int[] ids = data.createIntArray();
                    setWatchedUids(ids);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shutdown: {
                    data.enforceInterface(DESCRIPTOR);
                    shutdown();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestStats: {
                    data.enforceInterface(DESCRIPTOR);
                    long startTime = data.readLong();
                    long endTime = data.readLong();
                    int dataMode = data.readInt();
                    DataUpdateListener listener = DataUpdateListener.Stub.asInterface(data.readStrongBinder());
                    boolean ret = requestStats(startTime, endTime, dataMode, listener);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerDataListener: {
                    data.enforceInterface(DESCRIPTOR);
                    DataUpdateListener listener = DataUpdateListener.Stub.asInterface(data.readStrongBinder());
                    registerDataListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAppState: {
                    data.enforceInterface(DESCRIPTOR);
                    int uid = data.readInt();
                    String name = data.readString();
                    // The int result is written as is, with no presence flag in front of it.
                    int ret = getAppState(uid, name);
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_isAppAllowed: {
                    data.enforceInterface(DESCRIPTOR);
                    int uid = data.readInt();
                    String name = data.readString();
                    int dataMode = data.readInt();
                    boolean ret = isAppAllowed(uid, name, dataMode);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which returns false for codes it
            // does not handle.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are assigned from FIRST_CALL_TRANSACTION upward in the order below, not in the
         * order the methods are declared. For example, queryStats is FIRST_CALL_TRANSACTION + 8.
         * Callers must send exactly these values, so renumbering any of them breaks callers built
         * against the old numbers.
         */
        static final int TRANSACTION_getModeNames = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getModeStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setModeEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_clearAll = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_refreshData = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_queryStats = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_restart = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getCurrentMode = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getDefaultMode = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setWatchedUids = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_requestStats = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_registerDataListener = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_getAppState = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_isAppAllowed = IBinder.FIRST_CALL_TRANSACTION + 18;
    }
}
