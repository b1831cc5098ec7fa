/*
 * Tracks why the connection counts as blocked, with each reason held as one bit and reported as a
 * bitmask or as a CONNECTED/DISCONNECTED state. isReasonActive computes each reason live from
 * settings, the VPN state manager, tethering, the third-party VPN manager and the network state
 * monitor. start() registers a callback on each of those sources, records a baseline activeMask
 * and notifies listeners. Each source callback then re-checks only its own reasons through
 * updateMask, which notifies listeners only when a stored bit flips. showBlockingDialog picks one
 * UI response for the first active reason in a fixed priority order, and stop() removes the source
 * callbacks.
 */
package com.opera.max.web;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.VpnNotSupportedActivity;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogDisableThirdPartyVpn;
import com.opera.max.ui.v2.dialogs.DialogEnableBgData;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.drarino.safedata.R;

public class ConnectionBlocker {
    /**
     * Derived only from whether any block reason is active: any set bit gives DISCONNECTED.
     */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
    }

    /**
     * Each reason is a distinct power of two, so reasons combine with | and are tested with &; for
     * example TETHERING_ACTIVE | THIRD_PARTY_VPN_ACTIVE is 16 | 32 = 48. The bit order does not
     * set dialog priority; the if-chain in showBlockingDialog does.
     */
    private final static int NATIVE_NETWORK_FILTER_NOT_LOADED = 1 << 0;
    private final static int VPN_DISCONNECTED_LOLLIPOP = 1 << 1;
    private final static int GEOIP_BLOCKED = 1 << 2;
    private final static int ALLOW_ALL_ENABLED_NOT_PREPARED = 1 << 3;
    private final static int TETHERING_ACTIVE = 1 << 4;
    private final static int THIRD_PARTY_VPN_ACTIVE = 1 << 5;
    private final static int BACKGROUD_DATA_RESTRICTED = 1 << 6;
    private final static int DISCONNECTED_BY_USER = 1 << 7;

    /**
     * Called with no arguments after the mask changes, so implementations re-read getState or
     * getBlockMask themselves.
     */
    public interface Listener {
        void onChanged();
    }

    /**
     * The instance is created lazily under the class lock, so concurrent callers share one
     * instance, and the context of the first call is the one it keeps.
     */
    public static synchronized ConnectionBlocker getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionBlocker(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance has run once.
     */
    public static synchronized ConnectionBlocker getInstanceIfCreated() {
        return instance;
    }

    private final Settings2 settings;
    private final VpnStateManager vpnState;
    private final TetheringManager tethering;
    private final NetworkStateMonitor geoip;

    private final CallbackList<Listener> listeners = new CallbackList<Listener>();
    /**
     * Only two boolean settings map to reasons; any other setting change is ignored here.
     */
    private final Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean value) {
            if (setting == Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED) {
                updateMask(GEOIP_BLOCKED);
            } else if (setting == Settings2.BooleanSetting.DISCONNECTED_BY_USER) {
                updateMask(DISCONNECTED_BY_USER);
            }
        }
    };
    /**
     * Both VPN-state reasons go in one updateMask call, so listeners are notified at most once per
     * state change.
     */
    private final VpnStateManager.StateListener vpnListener = new VpnStateManager.StateListener() {
        @Override
        public void onStateChanged() {
            updateMask(NATIVE_NETWORK_FILTER_NOT_LOADED, VPN_DISCONNECTED_LOLLIPOP);
        }
    };
    private final VpnStateManager.StartCallback vpnStateListener = new VpnStateManager.StartCallback() {
        @Override
        public void onCallback() {
            updateMask(ALLOW_ALL_ENABLED_NOT_PREPARED);
        }
    };
    private final TetheringManager.TetheringListener tetheringListener = new TetheringManager.TetheringListener() {
        @Override
        public void onTetheringChanged() {
            updateMask(TETHERING_ACTIVE);
        }
    };

    private final ThirdPartyVpnManager.VpnChangeListener thirdPartyListener = new ThirdPartyVpnManager.VpnChangeListener() {
        @Override
        public void onVpnChanged() {
            updateMask(THIRD_PARTY_VPN_ACTIVE);
        }
    };

    private final NetworkStateMonitor.NetworkStateListener geoipListener = new NetworkStateMonitor.NetworkStateListener() {
        @Override
        public void onStateChanged() {
            updateMask(BACKGROUD_DATA_RESTRICTED);
        }
    };

    /**
     * Last recorded bitmask of active reasons, written only by start() and updateMask; it stays 0
     * until start() runs.
     */
    private int activeMask;

    private static ConnectionBlocker instance;

    /**
     * Only fetches the source singletons; no callbacks are registered until start().
     */
    public ConnectionBlocker(Context context) {
        this.settings = Settings2.getInstance(context);
        this.vpnState = VpnStateManager.getInstance(context);
        this.tethering = TetheringManager.getInstance(context);
        this.geoip = NetworkStateMonitor.getInstance(context);
    }

    /**
     * Queries every reason now rather than returning activeMask, so the result is current even
     * before start() or between callbacks. Example: with tethering on and a third-party VPN active
     * and nothing else, the result is 16 | 32 = 48.
     */
    public int getBlockMask() {
        int result = 0;
        result |= isReasonActive(NATIVE_NETWORK_FILTER_NOT_LOADED) ? NATIVE_NETWORK_FILTER_NOT_LOADED : 0;
        result |= isReasonActive(VPN_DISCONNECTED_LOLLIPOP) ? VPN_DISCONNECTED_LOLLIPOP : 0;
        result |= isReasonActive(GEOIP_BLOCKED) ? GEOIP_BLOCKED : 0;
        result |= isReasonActive(ALLOW_ALL_ENABLED_NOT_PREPARED) ? ALLOW_ALL_ENABLED_NOT_PREPARED : 0;
        result |= isReasonActive(TETHERING_ACTIVE) ? TETHERING_ACTIVE : 0;
        result |= isReasonActive(THIRD_PARTY_VPN_ACTIVE) ? THIRD_PARTY_VPN_ACTIVE : 0;
        result |= isReasonActive(BACKGROUD_DATA_RESTRICTED) ? BACKGROUD_DATA_RESTRICTED : 0;
        result |= isReasonActive(DISCONNECTED_BY_USER) ? DISCONNECTED_BY_USER : 0;
        return result;
    }

    public boolean isBlocked() {
        return getBlockMask() != 0;
    }

    public ConnectionState getState() {
        return isBlocked() ? ConnectionState.DISCONNECTED : ConnectionState.CONNECTED;
    }

    /**
     * Callbacks are registered before the baseline is taken, and the baseline overwrites any bits
     * set meanwhile; listeners are notified even if nothing changed.
     */
    public void start() {
        settings.addListener(settingsListener);
        vpnState.addStateListener(vpnListener);
        vpnState.addStartCallback(vpnStateListener);
        tethering.addListener(tetheringListener);
        ThirdPartyVpnManager.getInstance().addListener(thirdPartyListener);
        geoip.addListener(geoipListener);

        activeMask = getBlockMask();
        listeners.notifyCallbacks();
    }

    /**
     * Leaves activeMask and the registered app listeners untouched.
     */
    public void stop() {
        settings.removeListener(settingsListener);
        vpnState.removeStateListener(vpnListener);
        vpnState.removeStartCallback(vpnStateListener);
        tethering.removeListener(tetheringListener);
        ThirdPartyVpnManager.getInstance().removeListener(thirdPartyListener);
        geoip.removeListener(geoipListener);
    }

    /**
     * Clears the user-disconnect flag first, which is why DISCONNECTED_BY_USER has no branch
     * below. Only the first active reason in this order is handled; for example, with tethering
     * and a third-party VPN both active, only the tethering dialog opens. If no listed reason is
     * active, nothing is shown.
     */
    public void showBlockingDialog(Activity activity, VpnUtils.PermissionCallback callback, TimelineDataMode mode) {
        AppSettings.setDisconnectedByUser(activity, false);

        if (isReasonActive(NATIVE_NETWORK_FILTER_NOT_LOADED)) {
            DialogRestartPhone.launch(activity);
        } else if (isReasonActive(VPN_DISCONNECTED_LOLLIPOP)) {
            VpnNotSupportedActivity.launch(activity);
        } else if (isReasonActive(GEOIP_BLOCKED)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.v2_savings_paused_while_geoip_blocked), Toast.LENGTH_LONG).show();
        } else if (isReasonActive(ALLOW_ALL_ENABLED_NOT_PREPARED)) {
            // Allowing comes before the consent check, so a consent prompt follows only once the
            // VPN is marked allowed.
            VpnStateManager.allowAll();

            // A permission request or the default screen opens only when the VPN still needs
            // consent.
            if (VpnUtils.needsVpnConsent(activity)) {
                if (callback != null) {
                    try {
                        callback.requestPermission(mode);
                    } catch (VpnUtils.PermissionException e) {
                        // A failed permission request falls back to the restart dialog.
                        DialogRestartPhone.launch(activity);
                    }
                } else {
                    activity.startActivity(AppIntents.buildDefaultIntent(activity));
                }
            }
        } else if (isReasonActive(TETHERING_ACTIVE)) {
            DialogDisableTethering.launch(activity);
        } else if (isReasonActive(THIRD_PARTY_VPN_ACTIVE)) {
            DialogDisableThirdPartyVpn.launch(activity);
        } else if (isReasonActive(BACKGROUD_DATA_RESTRICTED)) {
            DialogEnableBgData.launch(activity);
        }
    }

    /**
     * Expects a single reason bit; a combined mask or unknown value matches no case and yields
     * false.
     */
    private boolean isReasonActive(int reason) {
        boolean result = false;

        switch (reason) {
            case NATIVE_NETWORK_FILTER_NOT_LOADED:
                result = !BoostApplication.isNativeLoaded();
                break;
            case VPN_DISCONNECTED_LOLLIPOP:
                result = !vpnState.isVpnSupported();
                break;
            case GEOIP_BLOCKED:
                result = settings.getBooleanSetting(Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED);
                break;
            case ALLOW_ALL_ENABLED_NOT_PREPARED:
                // Active when the VPN is not allowed, or when it is allowed but still needs user
                // consent.
                result = !VpnStateManager.isAllowed() || vpnState.needsVpnConsent();
                break;
            case TETHERING_ACTIVE:
                result = tethering.isTetheringEnabled();
                break;
            case THIRD_PARTY_VPN_ACTIVE:
                result = ThirdPartyVpnManager.getInstance().isVpnActive();
                break;
            case BACKGROUD_DATA_RESTRICTED:
                result = geoip.isBlockedNow();
                break;
            case DISCONNECTED_BY_USER:
                result = settings.getBooleanSetting(Settings2.BooleanSetting.DISCONNECTED_BY_USER);
                break;
        }

        return result;
    }

    public void addListener(Listener callback) {
        listeners.add(new StateListenerWrapper(callback));
    }

    public void removeListener(Listener callback) {
        listeners.remove(callback);
    }

    /**
     * For each reason, the stored bit is compared with the live value, and the bit is set or
     * cleared to match. Listeners are notified once at the end if any bit changed. Example:
     * activeMask 16, and tethering now off, gives activeMask 0 and one notification. A null or
     * empty argument does nothing.
     */
    private void updateMask(int... reasons) {
        int oldMask;
        int newMask;
        boolean oldState;
        boolean newState;

        if (reasons != null && reasons.length > 0) {
            boolean changed = false;

            for (int mask : reasons) {
                oldMask = activeMask;
                // Exact for a single bit, where (activeMask & mask) == mask means that bit is set.
                oldState = (oldMask & mask) == mask;
                newState = isReasonActive(mask);
                if (newState && !oldState) {
                    // A mask was added
                    activeMask |= mask;
                    changed = true;
                } else if (!newState && oldState) {
                    // A mask was removed
                    activeMask &= ~mask;
                    changed = true;
                }
            }

            if (changed) {
                listeners.notifyCallbacks();
            }
        }
    }

    /**
     * Adapts a Listener to CallbackList, which calls invoke() on notification.
     */
    private static class StateListenerWrapper extends CallbackWrapper<Listener> {
        public StateListenerWrapper(Listener callback) {
            super(callback);
        }

        @Override
        protected void invoke() {
            ((Listener) getTarget()).onChanged();
        }

    }
}
