/*
 * Binds to BoostUIService when constructed and talks to it over raw Binder transactions with
 * numeric codes. On connection it hands its own RemoteStub to the service in transaction 1. It
 * loads the reply as initial state: a sparse-set mapping, a string set and two direct-mode flags.
 * Only then does it store the binder and register as listener on EventBatcher and PackageRegistry.
 * While connected, pending usage snapshots, package changes and uid lists go out as one-way
 * transactions 2, 3 and 5, and calls from the service arrive in RemoteStub.onTransact; a failed
 * send or a service disconnect clears the binder and detaches both listeners.
 */
package com.opera.max.counters.state;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.opera.max.BoostUIService;
import com.opera.max.counters.FeatureFlags;
import com.opera.max.counters.ParcelHolders.IntArrayParcel;
import com.opera.max.counters.ParcelHolders.SparseSetParcel;
import com.opera.max.counters.ParcelHolders.StringSetParcel;
import com.opera.max.counters.UsageMath.UsageSnapshot;
import com.opera.max.util.RepeatableTask;

public class BoostServiceClient extends FeatureFlags implements ServiceConnection,
        PackageRegistry.Callback, EventBatcher.Listener {

    /**
     * Source of batched usage snapshots; onConnected sets this client as its listener and
     * disconnect clears it again.
     */
    private final EventBatcher proxyHub = EventBatcher.getInstance();
    private final PackageRegistry serviceState = PackageRegistry.getInstance();
    private final Context context;
    private final Handler handler;
    private final VpnController.Callback callback;
    /**
     * Non-null exactly while connected: isConnected tests this field, and only onConnected and
     * disconnect assign it.
     */
    private IBinder remoteBinder;
    /**
     * Local Binder passed to the service in transaction 1 so that the service can call back into
     * this process.
     */
    private final RemoteStub stub;

    private static class RemoteStub extends Binder {

        private final CallbackHandler callbackHandler;
        private final VpnSettings connectionHandler;

        public RemoteStub(Context context, CallbackHandler callbackHandler) {
            this.callbackHandler = callbackHandler;
            connectionHandler = VpnSettings.getInstance(context);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            // Codes 1 to 5 each select a Parcel reader; other codes go to Binder's default
            // handling, whose result is returned as is. Known codes report true even when the
            // handler caught a parse error.
            switch (code) {
                case 1:
                    applyStateUpdate(data);
                    break;
                case 2:
                    applyOtherUpdate(data);
                    break;
                case 3:
                    notifyChanged();
                    break;
                case 4:
                    setDirectModeMobile(data);
                    break;
                case 5:
                    setDirectModeWifi(data);
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        /**
         * The Parcel must hold a SparseSetParcel followed by a StringSetParcel, in that order. A
         * RuntimeException while reading or loading the mapping is printed, and the string set is
         * still read afterwards.
         */
        public void applyStateUpdate(Parcel data) {
            try {
                SparseSetParcel map = SparseSetParcel.CREATOR.createFromParcel(data);
                PackageRegistry.getInstance().loadMapping(map);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            applyOtherUpdate(data);
        }

        /**
         * Replaces PackageRegistry's watched set with the parcel contents; a RuntimeException is
         * printed and otherwise ignored.
         */
        public void applyOtherUpdate(Parcel data) {
            try {
                StringSetParcel set = StringSetParcel.CREATOR.createFromParcel(data);
                PackageRegistry.getInstance().setWatched(set);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void notifyChanged() {
            callbackHandler.post2();
        }

        public void setDirectModeMobile(Parcel data) {
            try {
                // A byte of 1 means allowed; any other value, 0 included, means not allowed. The
                // same layout is read from transaction 4 and from the connection reply.
                boolean allow = data.readByte() == 1;
                connectionHandler.setDirectModeOn(VpnSettings.DirectMode.DIRECT_MODE_ON_MOBILE, allow);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void setDirectModeWifi(Parcel data) {
            try {
                boolean allow = data.readByte() == 1;
                connectionHandler.setDirectModeOn(VpnSettings.DirectMode.DIRECT_MODE_ON_WIFI, allow);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static class CallbackHandler extends RepeatableTask {

        private final VpnController.Callback callback;

        CallbackHandler(VpnController.Callback callback) {
            // Captures the looper of the thread that builds the BoostServiceClient, so execute2 is
            // tied to that looper.
            super(Looper.myLooper());
            this.callback = callback;
        }

        @Override
        protected void execute2() {
            callback.onChanged();
        }
    }

    /**
     * bindService returns before the connection exists, so every send method does nothing until
     * onServiceConnected has finished. The no-argument Handler uses the calling thread's looper,
     * which is where sendUidList runs its work.
     */
    public BoostServiceClient(Context context, VpnController.Callback callback) {
        this.context = context;
        this.handler = new Handler();
        this.callback = callback;

        stub = new RemoteStub(context, new CallbackHandler(callback));
        Intent i = new Intent(context, BoostUIService.class);
        context.bindService(i, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends the flag byte and then all pending usage as transaction 4, waiting for the call
     * because flags are 0. It then unbinds and disconnects, leaving the client unbound. On
     * RemoteException the snapshot is put back into the batcher so it is not lost.
     */
    public void sendSettings(boolean dataIfOff) {
        if (isConnected()) {
            UsageSnapshot snapshot = proxyHub.takePending();
            Parcel input = Parcel.obtain();
            Parcel output = Parcel.obtain();
            input.writeByte((byte) (dataIfOff ? 1 : 0));
            snapshot.writeToParcel(input, 0);
            try {
                remoteBinder.transact(4, input, output, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                proxyHub.addPending(snapshot);
            }
            output.recycle();
            input.recycle();
            context.unbindService(this);
            disconnect();
        }
    }

    public VpnController.Callback getCallback() {
        return callback;
    }

    /**
     * Transaction 1 carries the stub and waits for a reply holding, in order, the mapping, the
     * string set, the mobile byte and the Wi-Fi byte. onConnected runs only after that state is
     * applied, so listeners are not registered before it is loaded. On RemoteException the service
     * is unbound and the client never becomes connected.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        input.writeStrongBinder(stub);
        try {
            service.transact(1, input, output, 0);
            stub.applyStateUpdate(output);
            stub.setDirectModeMobile(output);
            stub.setDirectModeWifi(output);
        } catch (RemoteException e) {
            e.printStackTrace();
            context.unbindService(this);
            output.recycle();
            input.recycle();
            return;
        }
        output.recycle();
        input.recycle();
        onConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // disconnect checks isConnected, so calling it after a failed send has already
        // disconnected does no further work.
        disconnect();
    }

    /**
     * Pushes everything pending in EventBatcher as one-way transaction 2, with no reply Parcel.
     * Empty snapshots are not sent. On failure the client disconnects and then re-queues the
     * snapshot.
     */
    @Override
    public void onFlush() {
        assert isConnected();
        if (isConnected()) {
            UsageSnapshot snapshot = proxyHub.takePending();
            assert !snapshot.isEmpty();
            if (!snapshot.isEmpty()) {
                Parcel input = Parcel.obtain();
                snapshot.writeToParcel(input, 0);
                try {
                    remoteBinder.transact(2, input, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    disconnect();
                    proxyHub.addPending(snapshot);
                }
                input.recycle();
            }
        }
    }

    /**
     * Same pattern as onFlush, using PackageRegistry's pending changes as one-way transaction 3.
     */
    @Override
    public void onPackagesChanged() {
        assert isConnected();
        if (isConnected()) {
            StringSetParcel changes = serviceState.takePendingChanges();
            assert !changes.isEmpty();
            if (!changes.isEmpty()) {
                Parcel input = Parcel.obtain();
                changes.writeToParcel(input, 0);
                try {
                    remoteBinder.transact(3, input, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    disconnect();
                }
                input.recycle();
            }
        }
    }

    /**
     * The check and the send run later on the handler's thread. disconnect's
     * removeCallbacksAndMessages drops any of these runnables that have not run yet.
     */
    public void sendUidList(final int[] ids) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    IntArrayParcel parcel = new IntArrayParcel(ids);
                    Parcel input = Parcel.obtain();
                    parcel.writeToParcel(input, 0);
                    try {
                        remoteBinder.transact(5, input, null, IBinder.FLAG_ONEWAY);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        disconnect();
                    }
                    input.recycle();
                }
            }
        });
    }

    private boolean isConnected() {
        return remoteBinder != null;
    }

    /**
     * Stores the binder before registering with both sources, so their callbacks find isConnected
     * true. A second call while connected changes nothing.
     */
    private void onConnected(IBinder service) {
        assert !isConnected();
        if (!isConnected()) {
            assert service != null;
            remoteBinder = service;
            proxyHub.setListener(this);
            serviceState.registerCallback(this);
        }
    }

    /**
     * Clears the binder, sets null in place of this client on both sources and drops any queued
     * sendUidList runnables.
     */
    private void disconnect() {
        assert isConnected();
        if (isConnected()) {
            remoteBinder = null;
            proxyHub.setListener((EventBatcher.Listener) null);
            serviceState.registerCallback((PackageRegistry.Callback) null);
            handler.removeCallbacksAndMessages(null);
        }
    }

}
