/*
 * Models the device's network condition as an immutable NetworkState snapshot (carrier type,
 * roaming, co-branding account and two flags) and keeps the current one in NetworkStateTracker.
 * The tracker derives carrier and roaming from Android NetworkInfo, falling back to RoamingMonitor
 * when there is no network info or the network is not a connected type. It replaces its snapshot
 * through the with* methods only when a field actually changes, and pushes each new snapshot to
 * WebUsageManager.updateState. StateComparator orders snapshots by their creation timestamp.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.OperatorBranding;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.TimeRange;
import com.opera.max.vpn.NetworkChangeReceiver;

import java.util.Comparator;

public class NetworkTypes {
    /**
     * Shared instance; the comparator keeps no state, so one object serves every caller.
     */
    public static final StateComparator STATE_COMPARATOR = new StateComparator();

    public enum TriState  {
        OFF,
        ON,
        IGNORE
    }

    public enum RoamingState {
        ROAMING_UNKNOWN,
        ROAMING_HOME,
        ROAMING_ABROAD;

        public boolean isAbroad() {
            return this == ROAMING_ABROAD;
        }

        public boolean isUnknown() {
            return this == ROAMING_UNKNOWN;
        }
    }

    /**
     * Maps the monitor's answer onto the local enum; any value other than a definite yes or no
     * becomes ROAMING_UNKNOWN.
     */
    public static RoamingState toRoamingState(RoamingMonitor.RoamingState rs) {
        switch (rs) {
            case ROAMING_NO: return RoamingState.ROAMING_HOME;
            case ROAMING_YES:return RoamingState.ROAMING_ABROAD;
            default: return RoamingState.ROAMING_UNKNOWN;
        }
    }

    public enum CarrierType {
        CARRIER_OTHER,
        CARRIER_CELLULAR,
        CARRIER_WIFI;

        public boolean isCellular() {
            return this == CARRIER_CELLULAR;
        }

        public boolean isWifi() {
            return this == CARRIER_WIFI;
        }

        public boolean isOther() {
            return this == CARRIER_OTHER;
        }
    }

    /**
     * A null info, and any network type other than Wi-Fi, WiMAX or mobile, map to CARRIER_OTHER;
     * WiMAX counts as cellular, so it is handled like mobile data.
     */
    public static CarrierType toCarrierType(NetworkInfo info) {
        CarrierType type;
        if (info == null) {
            type = CarrierType.CARRIER_OTHER;
        } else {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI: type = CarrierType.CARRIER_WIFI; break;
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_MOBILE: type = CarrierType.CARRIER_CELLULAR; break;
                default: type = CarrierType.CARRIER_OTHER; break;
            }
        }
        return type;
    }

    /**
     * Holds the current snapshot and is the only place here that replaces it; every method
     * synchronizes on the tracker, so getState returns either the old or the new snapshot, and the
     * owner is told once per real change.
     */
    public static class NetworkStateTracker {
        private final WebUsageManager owner;
        private final RoamingMonitor roamingDetector;

        private NetworkState state;

        public NetworkStateTracker(Context context, WebUsageManager manager) {
            owner = manager;
            roamingDetector = RoamingMonitor.getInstance(context);
            ConnectivityMonitor cm = ConnectivityMonitor.getInstance(context);
            NetworkInfo info = cm.getNetworkInfo();
            // The initial snapshot has no account and takes its two flags from VpnStateManager's
            // isPrepared and isPending; it is not pushed to the owner here, since
            // WebUsageManager.initState reads it through getState.
            state = new NetworkState(TimeRange.now(),
                    toCarrierType(info), resolveRoaming(info), null,
                    VpnStateManager.getInstance(context).isPrepared(),
                    VpnStateManager.getInstance(context).isPending());
        }

        public synchronized NetworkState getState() {
            return state;
        }

        public synchronized void onNetworkChanged(NetworkInfo info) {
            // A null info is ignored rather than mapped to CARRIER_OTHER, so the previous carrier
            // and roaming stay in place.
            if (info != null) {
                CarrierType ct = toCarrierType(info);
                RoamingState rs = resolveRoaming(info);
                // Comparing both fields first avoids storing a duplicate snapshot; e.g. Wi-Fi to
                // Wi-Fi with the same roaming does nothing, while Wi-Fi to mobile creates a new
                // timestamped state.
                if (ct != state.carrier || rs != state.roaming) {
                    state = state.withCarrier(ct, rs);
                    owner.updateState(state);
                }
            }
        }

        public synchronized void updateFlags(boolean screenOn, boolean background) {
            if (screenOn != state.isScreenOn() || background != state.isBackground()) {
                state = state.withFlags(screenOn, background);
                owner.updateState(state);
            }
        }

        public synchronized void onAccountChanged(OperatorBranding cb) {
            // A null branding is ignored; otherwise equality is judged by equalsByHash, so a
            // branding that matches the current one that way causes no update.
            if (cb != null) {
                NetworkState fixed = state.withAccount(cb);
                if (!fixed.account.equalsByHash(state.account)) {
                    state = fixed;
                    owner.updateState(state);
                }
            }
        }

        /**
         * For a connected network the NetworkInfo's own roaming flag is used directly; otherwise
         * RoamingMonitor's last known state is used, which may be ROAMING_UNKNOWN.
         */
        private RoamingState resolveRoaming(NetworkInfo info) {
            RoamingState rs;
            if (info == null || !NetworkChangeReceiver.isConnectedType(info.getType())) {
                rs = toRoamingState(roamingDetector.getRoamingState());
            } else {
                rs = info.isRoaming() ? RoamingState.ROAMING_ABROAD : RoamingState.ROAMING_HOME;
            }
            return rs;
        }
    }

    /**
     * Immutable snapshot; every change yields a new instance with a fresh timestamp, which is what
     * StateComparator sorts on.
     */
    public static class NetworkState {
        public final long timestamp;
        public final CarrierType carrier;
        public final RoamingState roaming;
        public final OperatorBranding account;
        public final boolean screenOn;
        public final boolean backgroundAllowed;

        @Override
        public Object clone() {
            return copy();
        }

        public NetworkState(long snap, CarrierType ct, RoamingState rs, OperatorBranding info, boolean screenOn, boolean background) {
            // With assertions disabled, a null carrier or roaming value falls back to
            // CARRIER_OTHER or ROAMING_UNKNOWN instead of failing.
            assert ct != null && rs != null;
            this.timestamp = snap;
            this.carrier = ct == null ? CarrierType.CARRIER_OTHER : ct;
            this.roaming = rs == null ? RoamingState.ROAMING_UNKNOWN : rs;
            this.account = info;
            this.screenOn = screenOn;
            this.backgroundAllowed = background;

        }

        public boolean isScreenOn() {
            return screenOn;
        }

        public boolean isBackground() {
            return backgroundAllowed;
        }

        /**
         * Modes that include Wi-Fi consult backgroundAllowed; all other modes consult screenOn.
         */
        public boolean isVisibleIn(TimelineDataMode mode) {
            return mode.includesWifi() ? backgroundAllowed : screenOn;
        }

        /**
         * Applies the same rule as isVisibleIn.
         */
        public boolean isSelectedIn(TimelineDataMode mode) {
            return mode.includesWifi() ? backgroundAllowed : screenOn;
        }

        /**
         * Compares content only; the timestamp is ignored, so a copy() of a state is sameAs the
         * original, and a null account on either side is handled by equalsNullSafe.
         */
        public boolean sameAs(NetworkState o) {
            return carrier == o.carrier &&
                    roaming == o.roaming &&
                    screenOn == o.screenOn &&
                    backgroundAllowed == o.backgroundAllowed &&
                    OperatorBranding.equalsNullSafe(account, o.account);
        }

        public NetworkState copy() {
            return new NetworkState(TimeRange.now(), carrier, roaming, account, screenOn, backgroundAllowed);
        }

        public NetworkState withAccount(OperatorBranding cb) {
            return new NetworkState(TimeRange.now(), carrier, roaming, cb, screenOn, backgroundAllowed);
        }

        public NetworkState withCarrier(CarrierType ct, RoamingState rs) {
            return new NetworkState(TimeRange.now(), ct, rs, account, screenOn, backgroundAllowed);
        }

        public NetworkState withFlags(boolean screenOn, boolean background) {
            return new NetworkState(TimeRange.now(), carrier, roaming, account, screenOn, background);
        }
    }

    public static class StateComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // Casts both arguments, so anything other than a NetworkState throws
            // ClassCastException.
            return compareStates((NetworkState)o1, (NetworkState)o2);
        }

        /**
         * Orders by timestamp ascending using comparisons rather than subtraction, so no
         * long-to-int overflow can occur; e.g. 100 vs 200 gives -1, and equal stamps give 0.
         */
        public int compareStates(NetworkState lhs, NetworkState rhs) {
            return lhs.timestamp == rhs.timestamp ? 0 : lhs.timestamp < rhs.timestamp ? -1 : 1;
        }
    }
}
