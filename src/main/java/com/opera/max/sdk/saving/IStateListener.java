package com.opera.max.sdk.saving;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStateListener extends IInterface {
    void onStateChanged(int newState) throws RemoteException;

    void onModeChanged(int newMode) throws RemoteException;

    abstract class StateListenerStub extends Binder implements IStateListener {
        public static IStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.opera.max.sdk.saving.IStateListener");
                return (iInterface != null && iInterface instanceof IStateListener) ? ((IStateListener) iInterface)
                        : new StateListenerProxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1598968902:
                    reply.writeString("com.opera.max.sdk.saving.IStateListener");
                    return true;

                case 1:
                    data.enforceInterface("com.opera.max.sdk.saving.IStateListener");
                    onStateChanged(data.readInt());
                    return true;

                case 2:
                    data.enforceInterface("com.opera.max.sdk.saving.IStateListener");
                    onModeChanged(data.readInt());
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class StateListenerProxy implements IStateListener {
            private IBinder remote;

            StateListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStateChanged(int newState) throws RemoteException {
                Parcel parcel = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("com.opera.max.sdk.saving.IStateListener");
                    parcel.writeInt(newState);
                    remote.transact(1, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override
            public void onModeChanged(int newMode) throws RemoteException {
                Parcel parcel = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("com.opera.max.sdk.saving.IStateListener");
                    parcel.writeInt(newMode);
                    remote.transact(2, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }
        }
    }
}
