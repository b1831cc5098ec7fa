/*
 * Tracks the phone's roaming state and the current SIM subscriber ids, and maps the radio network
 * type to a coarse generation. The constructor registers a PhoneStateListener from the main
 * handler. Each service-state change yields ROAMING_YES or ROAMING_NO while in service and
 * ROAMING_UNKNOWN otherwise, and refreshes the SIM ids through isSimReady. On an actual change, it
 * informs the current WebUsageManager's network monitor and then the registered listeners.
 * isSimReady also passes the first subscriber id to WebUsageManager as the account key, under the
 * conditions described at its check.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.MainHandler;

public class RoamingMonitor {
    /**
     * Coarse generation buckets returned by getNetworkType.
     */
    public enum NetworkType {
        NETWORK_TYPE_UNKNOWN,
        NETWORK_TYPE_2G,
        NETWORK_TYPE_3G,
        NETWORK_TYPE_4G,
    }

    public enum RoamingState {
        ROAMING_YES,
        ROAMING_NO,
        ROAMING_UNKNOWN;

        public boolean isRoaming() {
            return this == ROAMING_YES;
        }
    }

    public interface RoamingListener {
        void onRoamingChanged();
    }

    private static class RoamingNotifier extends CallbackWrapper {
        public RoamingNotifier(RoamingListener target) {
            super(target);
        }

        public RoamingNotifier(RoamingListener target, Looper looper) {
            super(target, looper);
        }

        @Override
        protected void invoke() {
            ((RoamingListener) getTarget()).onRoamingChanged();
        }
    }

    private static RoamingMonitor instance;

    private final ConnectivityMonitor connectivity;
    private final TelephonyManager telephony;
    private final CallbackList listeners;
    /**
     * Volatile because the listener writes it on the main handler's thread, while getRoamingState
     * and isRoaming may read it from any thread.
     */
    private volatile RoamingState roamingState;
    /**
     * Subscriber ids from the last ready read in isSimReady; null until the SIM has first been
     * seen ready.
     */
    private String[] simIds;

    /**
     * Synchronized so concurrent first calls create a single instance; the context is only used by
     * that first call.
     */
    public static synchronized RoamingMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new RoamingMonitor(context);
        }
        return instance;
    }

    private RoamingMonitor(Context context) {
        listeners = new CallbackList();
        roamingState = RoamingState.ROAMING_UNKNOWN;
        connectivity = ConnectivityMonitor.getInstance(context);
        telephony = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        Handler handler = MainHandler.getInstance().getHandler();
        // Registration is posted to the main handler, so the PhoneStateListener is created on that
        // thread; until it runs and reports, the state stays ROAMING_UNKNOWN.
        handler.post(new Runnable() {
            @Override
            public void run() {
                telephony.listen(new PhoneStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        RoamingState newRoamingState = RoamingState.ROAMING_UNKNOWN;
                        // The roaming flag is used only while in service; out of service,
                        // emergency-only and power-off all map to ROAMING_UNKNOWN.
                        if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                            boolean roaming = serviceState.getRoaming();
                            newRoamingState = roaming ? RoamingState.ROAMING_YES
                                : RoamingState.ROAMING_NO;
                            // Called for its side effects of refreshing simIds and possibly the
                            // account key; its boolean result is ignored here.
                            isSimReady();
                        }

                        // Notifies only on a real transition, e.g. ROAMING_NO to ROAMING_YES, not
                        // on every service-state callback.
                        if (roamingState != newRoamingState) {
                            roamingState = newRoamingState;
                            notifyRoamingChanged();
                        }
                    }
                }, PhoneStateListener.LISTEN_SERVICE_STATE);
            }
        });
    }

    public boolean isSimId(String simId) {
        if (!TextUtils.isEmpty(simId)) {
            // Uses the cached ids when present, otherwise asks isSimReady to read them first.
            if (simIds != null || isSimReady()) {
                for (String s : simIds) {
                    // Empty stored ids never match, so an empty second slot cannot equal the
                    // queried id.
                    if (!TextUtils.isEmpty(s) && TextUtils.equals(s, simId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads subscriber ids only when the SIM reports SIM_STATE_READY; any other SIM state returns
     * false and leaves simIds as they were.
     */
    public boolean isSimReady() {
        boolean ready = true;
        if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String[] prevSimIds = simIds;
            simIds = DeviceInfo.getDualSimSubscriberIds();

            boolean sameSim = true;
            // sameSim is false when there is no usable second id, e.g. ["A"] or ["A", ""], and
            // stays true when both ids are present.
            if (simIds.length < 2 || TextUtils.isEmpty(simIds[1])) {
                sameSim = false;
            }

            // The account key is set on the first ready read; after that it is set again only when
            // there is no second id and the first id differs from the previous read, so with two
            // ids a changed first id leaves the key alone.
            if (prevSimIds == null || !sameSim && !TextUtils.equals(simIds[0], prevSimIds[0])) {
                WebUsageManager.getInstance(BoostApplication.getAppContext()).setAccountKey(simIds[0], false);
            }

            ready = simIds != null;
        } else {
            ready = false;
        }
        return ready;
    }

    private void notifyRoamingChanged() {
        // The usage manager, if one currently exists, re-evaluates the network before the
        // listeners are called.
        WebUsageManager wafUsageManager = WebUsageManager.getCurrentInstance();
        if (wafUsageManager != null)
            wafUsageManager.getNetworkMonitor().onNetworkChanged(connectivity.getNetworkInfo());
        listeners.notifyCallbacks();
    }

    public void addListener(RoamingListener listener) {
        listeners.add(new RoamingNotifier(listener));
    }

    /**
     * Hands the given looper to CallbackWrapper together with the listener.
     */
    public void addListenerOnLooper(RoamingListener listener, Looper looper) {
        listeners.add(new RoamingNotifier(listener, looper));
    }

    public void removeListener(RoamingListener listener) {
        listeners.remove(listener);
    }

    public RoamingState getRoamingState() {
        return roamingState;
    }

    public boolean isRoaming() {
        return roamingState.isRoaming();
    }

    /**
     * Legacy CDMA and GSM-family types map to 2G, EVDO, HSPA and UMTS-family types to 3G, and LTE
     * to 4G; any other value, including types not listed here, gives NETWORK_TYPE_UNKNOWN.
     */
    public NetworkType getNetworkType() {
        switch (telephony.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.NETWORK_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.NETWORK_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.NETWORK_TYPE_4G;
        }
        return NetworkType.NETWORK_TYPE_UNKNOWN;
    }
}
