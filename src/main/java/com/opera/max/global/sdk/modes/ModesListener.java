/*
 * Carries four change notifications across a Binder boundary: reset, package change, enabled
 * change and a per-uid counter update. A notifier wraps a remote IBinder with Stub.asInterface and
 * calls the Proxy, which writes the arguments into a Parcel and sends them one way. The receiver
 * subclasses Stub, whose onTransact reads the arguments back in the same order and calls its own
 * method. All four Proxy methods use FLAG_ONEWAY, so the notifier never waits for the receiver and
 * never learns whether the call succeeded.
 */
package com.opera.max.global.sdk.modes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ModesListener extends IInterface {
    public void onReset() throws RemoteException;
    public void onPackageChanged(String packageName) throws RemoteException;
    public void onEnabledChanged(boolean enabled) throws RemoteException;
    public void onCounterChanged(int uid, String type, int saving) throws RemoteException;

    public abstract class Stub extends Binder implements ModesListener {

        public Stub() {
        }

        /**
         * Returns null for a null binder and the local ModesListener when queryLocalInterface
         * finds one. Otherwise it returns a fresh Proxy, so repeated calls on the same remote
         * binder give distinct Proxy objects.
         */
        public static ModesListener asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface("com.opera.max.global.sdk.modes.IModesListener");
            if (iface != null && iface instanceof ModesListener) {
                return ((ModesListener)iface);
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IModesListener";
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // None of these cases writes to reply, because the calls are one way and the
                // sender passes a null reply Parcel.
                case TRANSACTION_onReset: {
                    data.enforceInterface(DESCRIPTOR);
                    onReset();
                }
                return true;
                case TRANSACTION_onPackageChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    onPackageChanged(packageName);
                }
                return true;
                case TRANSACTION_onEnabledChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = (0 != data.readInt());
                    onEnabledChanged(enabled);
                }
                return true;
                case TRANSACTION_onCounterChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read as int, String, int, the same order in which the Proxy's
                    // onCounterChanged writes uid, name and counter. Changing only one side
                    // misaligns every later read.
                    int id = data.readInt();
                    String name = data.readString();
                    int value = data.readInt();
                    onCounterChanged(id, name, value);
                }
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * These four codes must match between Proxy and onTransact, and between any separately
         * built sender and receiver. For example, onCounterChanged is FIRST_CALL_TRANSACTION + 3.
         */
        static final int TRANSACTION_onReset = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onPackageChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onEnabledChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onCounterChanged = (IBinder.FIRST_CALL_TRANSACTION + 3);

        private static class Proxy implements ModesListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onReset() throws RemoteException {
                final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IModesListener";
                // Parcel.obtain takes a pooled Parcel, and the finally block returns it with
                // recycle even when transact throws.
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onReset, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override
            public void onPackageChanged(String packageName) throws RemoteException {
                final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IModesListener";
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(packageName);
                    remote.transact(TRANSACTION_onPackageChanged, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override
            public void onEnabledChanged(boolean enabled) throws RemoteException {
                final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IModesListener";
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is sent as 1 or 0, and the receiving Stub treats any nonzero int
                    // as true.
                    parcel.writeInt(enabled ? 1 : 0);
                    remote.transact(TRANSACTION_onEnabledChanged, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override
            public void onCounterChanged(int uid, String name, int counter) throws RemoteException {
                final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IModesListener";
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(uid);
                    parcel.writeString(name);
                    parcel.writeInt(counter);
                    remote.transact(TRANSACTION_onCounterChanged, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

        }
    }
}
