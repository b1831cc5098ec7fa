package com.opera.max.sdk.saving;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISavingService extends IInterface {
    // Command methods
    void registerListener(IStateListener listener);

    void unregisterListener(IStateListener listener);

    void startSaving();

    void stopSaving();

    void clearStats();

    // Query methods
    int getSavingState();

    int getSavedBytes();

    abstract class SavingServiceStub extends Binder implements ISavingService {
        public SavingServiceStub() {
            this.attachInterface(this, "com.opera.max.sdk.saving.ISavingService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1598968902:
                    reply.writeString("com.opera.max.sdk.saving.ISavingService");
                    return true;

                // Command methods
                case 1:
                    data.enforceInterface("com.opera.max.sdk.saving.ISavingService");
                    startSaving();
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("com.opera.max.sdk.saving.ISavingService");
                    stopSaving();
                    reply.writeNoException();
                    return true;

                case 3:
                    data.enforceInterface("com.opera.max.sdk.saving.ISavingService");
                    int savingState = getSavingState();
                    reply.writeNoException();
                    reply.writeInt(savingState);
                    return true;

                case 4:
                    data.enforceInterface("com.opera.max.sdk.saving.ISavingService");
                    int savedBytes = getSavedBytes();
                    reply.writeNoException();
                    reply.writeInt(savedBytes);
                    return true;

                case 5:
                    data.enforceInterface("com.opera.max.sdk.saving.ISavingService");
                    registerListener(IStateListener.StateListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case 6:
                    data.enforceInterface("com.opera.max.sdk.saving.ISavingService");
                    unregisterListener(IStateListener.StateListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case 7:
                    data.enforceInterface("com.opera.max.sdk.saving.ISavingService");
                    clearStats();
                    reply.writeNoException();
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
