package com.opera.max.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.opera.max.sdk.saving.ISavingService;
import com.opera.max.sdk.saving.IStateListener;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

/**
 * The saving SDK's bound service: the packages that SdkAccessControl lets in turn savings on and
 * off, read the savings state and the mobile bytes saved, clear the stats and hear of changes.
 * Calls from any other caller change nothing, and its queries answer -1.
 */
public class SavingService extends Service {

    /**
     * The values of getSavingState and onStateChanged: OFF while the user has disconnected
     * savings.
     */
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    private final RemoteCallbackList<IStateListener> listeners = new RemoteCallbackList<IStateListener>();
    private SdkConnectionWatcher watcher;

    private final Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean value) {
            if (setting == Settings2.BooleanSetting.DISCONNECTED_BY_USER) {
                // A true flag means disconnected, so the state is inverted.
                notifyListeners(true, value ? STATE_OFF : STATE_ON);
            }
        }
    };

    private final SdkConnectionWatcher.Callback watcherCallback = new SdkConnectionWatcher.Callback() {
        @Override
        public void onChanged() {
            // onModeChanged carries 1 while the watcher says saving is needed, and 0 otherwise.
            notifyListeners(false, watcher.isSavingNeeded() ? 1 : 0);
        }
    };

    private static boolean isAllowed() {
        // Checked on every call, not once at bind.
        return SdkAccessControl.isAllowed(SdkAccessControl.SdkType.SavingSDK);
    }

    private int getState() {
        return AppSettings.isDisconnectedByUser(this) ? STATE_OFF : STATE_ON;
    }

    private long getSavedBytes() {
        WebMonitors.TrafficFilter mobile = WebMonitors.TrafficFilter.forBearers(
                new NetworkTypes.CarrierType[] { NetworkTypes.CarrierType.CARRIER_CELLULAR });
        // Only cellular traffic counts toward the saved bytes.
        return WebUsageManager.getInstance(this).createTotalMonitor(null, mobile, null).getTotals().getTxExcess();
    }

    private void notifyListeners(boolean state, int value) {
        // Every beginBroadcast must be followed by finishBroadcast, since the list allows only one
        // broadcast at a time.
        int n = listeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                if (state) {
                    listeners.getBroadcastItem(i).onStateChanged(value);
                } else {
                    listeners.getBroadcastItem(i).onModeChanged(value);
                }
            } catch (RemoteException e) {
                // A dead client is dropped by the list itself.
            }
        }
        listeners.finishBroadcast();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Access control is set up before any binder call can check it.
        SdkAccessControl.init(getApplicationContext());
        Settings2.getInstance(this).addListener(settingsListener);
        watcher = new SdkConnectionWatcher(this);
        watcher.start(watcherCallback);
    }

    @Override
    public void onDestroy() {
        // After kill, the list drops all listeners and ignores new registrations.
        listeners.kill();
        watcher.stop();
        Settings2.getInstance(this).removeListener(settingsListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ISavingService.SavingServiceStub() {
            @Override
            public void registerListener(IStateListener listener) {
                // Null listeners and callers that are not allowed are ignored silently.
                if (isAllowed() && listener != null) {
                    listeners.register(listener);
                }
            }

            @Override
            public void unregisterListener(IStateListener listener) {
                if (isAllowed() && listener != null) {
                    listeners.unregister(listener);
                }
            }

            @Override
            public void startSaving() {
                if (isAllowed()) {
                    VpnStateManager.allowAll();
                    AppSettings.setDisconnectedByUser(SavingService.this, false);
                }
            }

            @Override
            public void stopSaving() {
                if (isAllowed()) {
                    AppSettings.setDisconnectedByUser(SavingService.this, true);
                }
            }

            @Override
            public void clearStats() {
                if (isAllowed()) {
                    WebUsageManager.getInstance(SavingService.this).clearStore();
                }
            }

            @Override
            public int getSavingState() {
                return isAllowed() ? getState() : -1;
            }

            @Override
            public int getSavedBytes() {
                // The interface returns an int, so larger totals are capped: 3 GB saved reports
                // 2147483647. Callers that are not allowed get -1.
                return isAllowed() ? (int) Math.min(Integer.MAX_VALUE, SavingService.this.getSavedBytes()) : -1;
            }
        };
    }
}
