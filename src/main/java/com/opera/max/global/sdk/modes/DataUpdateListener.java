/*
 * Carries one callback, onDataUpdated with an optional TrafficStats2, across a Binder boundary. A
 * sender wraps a remote IBinder with Stub.asInterface and gets a Proxy that writes the call into a
 * Parcel. The receiving process subclasses Stub, whose onTransact reads the Parcel back and calls
 * its own onDataUpdated. Both sides must agree on the descriptor string, the transaction code and
 * the order of fields in the Parcel.
 */
package com.opera.max.global.sdk.modes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataUpdateListener extends IInterface {
    public void onDataUpdated(TrafficStats2 stats) throws RemoteException;

    public abstract class Stub extends Binder implements DataUpdateListener {

        public Stub() {
        }

        /**
         * Returns null for a null binder. When queryLocalInterface on the binder yields a
         * DataUpdateListener, that local object is returned; otherwise a new Proxy wraps the
         * binder.
         */
        public static DataUpdateListener asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface("com.opera.max.global.sdk.modes.IDataUpdateListener");
            if (iface != null && iface instanceof DataUpdateListener) {
                return ((DataUpdateListener)iface);
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IDataUpdateListener";
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onDataUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    TrafficStats2 stats = null;
                    // A leading int of 0 means the sender passed null; any other value means the
                    // three TrafficStats2 fields follow.
                    if (0 != data.readInt()) {
                        stats = TrafficStats2.CREATOR.createFromParcel(data);
                    }
                    onDataUpdated(stats);
                }
                // Nothing is written to reply, which matches the one-way call made by Proxy with a
                // null reply Parcel.
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        static final int TRANSACTION_onDataUpdated = IBinder.FIRST_CALL_TRANSACTION;

        private static class Proxy implements DataUpdateListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDataUpdated(TrafficStats2 stats) throws RemoteException {
                final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IDataUpdateListener";
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (stats != null) {
                        parcel.writeInt(1);
                        stats.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // receiver, so no result or remote exception comes back to the sender.
                    remote.transact(TRANSACTION_onDataUpdated, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }
        }
    }
}
