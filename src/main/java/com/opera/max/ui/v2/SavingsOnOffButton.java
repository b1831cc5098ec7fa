/*
 * A switch that shows and controls whether savings are on for the current data mode. refresh()
 * derives the enabled and checked state from VPN permission, per-mode direct-mode settings,
 * tethering, third-party VPNs, geo-IP state and the native library, then applies it with the
 * checked-change listener detached. User toggles go through setChecked, which may divert to a
 * consent request or a blocking dialog. Otherwise the checked-change listener writes the inverse
 * direct-mode setting and logs the action. Listeners registered on SHOW and removed on HIDE call
 * refresh, so owners must deliver both visibility events.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.opera.max.BoostApplication;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.SettingChangeEvent;
import com.opera.max.ui.v2.Settings2.BooleanSetting;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogDisableThirdPartyVpn;
import com.opera.max.ui.v2.dialogs.DialogEnableBgData;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.NetworkStateMonitor;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnUtils;
import com.drarino.safedata.R;

public class SavingsOnOffButton extends SwitchCompat implements VisibilityContract {
    public interface OnSavingsButtonChangedListener {
        void onSavingsChanged(boolean isOn);
    }

    /**
     * Defaults to Mobile, so the mobile direct-mode setting is used until setDataMode changes it.
     */
    private TimelineDataMode dataMode = TimelineDataMode.Mobile;
    private Settings2 settings;
    private TetheringManager tetheringManager;
    private ThirdPartyVpnManager thirdPartyVpnManager;
    private NetworkStateMonitor geoIpManager;
    private OnSavingsButtonChangedListener listener;
    private String vpnNotSupportedMessage;
    private String geoIpBlockedMessage;
    /**
     * When this is null and VPN consent is needed, setChecked(true) returns without changing
     * anything.
     */
    private VpnUtils.PermissionCallback vpnPreparation;

    public SavingsOnOffButton(Context context) {
        super(context);
        init(context);
    }

    public SavingsOnOffButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SavingsOnOffButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The view does not restore its checked state from saved instance state. refresh()
        // recomputes it from current conditions instead.
        setSaveEnabled(false);
        settings = Settings2.getInstance(getContext());
        tetheringManager = TetheringManager.getInstance(getContext());
        thirdPartyVpnManager = ThirdPartyVpnManager.getInstance();
        geoIpManager = NetworkStateMonitor.getInstance(getContext());
        vpnNotSupportedMessage = getResources().getString(R.string.v2_vpn_not_supported);
        geoIpBlockedMessage = getResources().getString(R.string.v2_savings_paused_while_geoip_blocked);
        refresh();
        setOnCheckedChangeListener(checkedChangeListener);
    }

    public void setOnSavingsButtonChangedListener(OnSavingsButtonChangedListener listener) {
        this.listener = listener;
    }

    private void notifyListener(boolean isOn) {
        if (listener != null) {
            listener.onSavingsChanged(isOn);
        }
    }

    public void setVpnPreparation(VpnUtils.PermissionCallback vpnPreparation) {
        this.vpnPreparation = vpnPreparation;
    }

    /**
     * A null mode or the current mode is ignored. Any other mode triggers a refresh against its
     * own setting.
     */
    public void setDataMode(TimelineDataMode mode) {
        if (mode != null && mode != dataMode) {
            dataMode = mode;
            refresh();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch still sees touches. On release it explains the first matching cause: a
        // missing native library opens the restart dialog, missing network permission shows one
        // toast, and an enabled geo-IP check shows another.
        if (!isEnabled()) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP) {
                String message = null;
                if (!BoostApplication.isNativeLoaded()) {
                    DialogRestartPhone.launch(getContext());
                } else if (!VpnStateManager.getInstance(getContext()).isNetworkAllowed()) {
                    message = vpnNotSupportedMessage;
                } else if (settings.getBooleanSetting(
                        Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED)) {
                    message = geoIpBlockedMessage;
                }
                if (message != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing. Turning off skips every check below.
        if (checked != isChecked()) {
            if (checked) {
                // These run before any blocker is checked, so they take effect even when turning
                // on is then diverted to a dialog.
                VpnStateManager.allowAll();
                AppSettings.setDisconnectedByUser(getContext(), false);
                // Blockers are checked in order: consent, tethering, third-party VPN, then a
                // geo-IP block. Each one returns early and leaves the switch unchanged.
                if (VpnUtils.needsVpnConsent(getContext())) {
                    if (vpnPreparation != null) {
                        try {
                            vpnPreparation.requestPermission(dataMode);
                            // Postpone state change until preparation result
                            return;
                        } catch (VpnUtils.PermissionException e) {
                            if (getContext() instanceof VpnUtils.VpnPermissionActivity) {
                                ((VpnUtils.VpnPermissionActivity)getContext()).hasPendingAuthorization();
                            }
                            DialogRestartPhone.launch(getContext());
                            // Revert the state change
                            super.setChecked(false);
                            notifyListener(false);
                            return;
                        }
                    }
                    // Consent is needed but no preparation callback is set, so the toggle is
                    // dropped silently.
                    return;
                } else if (tetheringManager.isTetheringEnabled()) {
                    DialogDisableTethering.launch(getContext());
                    return;
                } else if (thirdPartyVpnManager.isVpnActive()) {
                    DialogDisableThirdPartyVpn.launch(getContext());
                    return;
                } else if (geoIpManager.isBlockedNow()) {
                    DialogEnableBgData.launch(getContext());
                    return;
                }
            }

            // Only reached when turning off or when no blocker applied. The owner's listener is
            // notified after the state changes.
            super.setChecked(checked);
            notifyListener(checked);
        }
    }

    @Override
    public void onVisibilityEvent(VisibilityAction action) {
        switch (action) {
            case SHOW:
                // A refresh after registering picks up changes that happened while the switch was
                // hidden.
                settings.addListener(settingsListener);
                VpnStateManager.getInstance(getContext()).addStateListener(vpnStateListener);
                VpnStateManager.getInstance(getContext()).addStartCallback(startListener);
                tetheringManager.addListener(tetheringListener);
                thirdPartyVpnManager.addListener(thirdPartyVpnListener);
                geoIpManager.addListener(geoIpListener);
                refresh();
                break;
            case HIDE:
                // Removal mirrors registration in reverse order.
                thirdPartyVpnManager.removeListener(thirdPartyVpnListener);
                geoIpManager.removeListener(geoIpListener);
                tetheringManager.removeListener(tetheringListener);
                VpnStateManager.getInstance(getContext()).removeStartCallback(startListener);
                VpnStateManager.getInstance(getContext()).removeStateListener(vpnStateListener);
                settings.removeListener(settingsListener);
                break;
        }
    }

    /**
     * Only the checked-change listener is detached. setChecked still runs its checks and still
     * calls notifyListener for the owner.
     */
    private void setCheckedWithoutNotifyingListener(boolean checked) {
        setOnCheckedChangeListener(null);
        setChecked(checked);
        setOnCheckedChangeListener(checkedChangeListener);
    }

    private final Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(BooleanSetting setting, boolean value) {
            // Only settings that refresh() reads trigger it. A direct-mode setting counts only
            // when the current mode includes that bearer.
            switch (setting) {
            case TURBO_SERVICE_AVAILABLE:
            case PERIODIC_GEOIP_CHECK_ENABLED:
            case DISCONNECTED_BY_USER:
                refresh();
                break;
            case VPN_DIRECT_MODE_ON_MOBILE:
                if (dataMode.includesMobile()) {
                    refresh();
                }
                break;
            case VPN_DIRECT_MODE_ON_WIFI:
                if (dataMode.includesWifi()) {
                    refresh();
                }
                break;
            default:
                break;
            }
        };
    };

    private final VpnStateManager.StateListener vpnStateListener =
            new VpnStateManager.StateListener() {
        @Override
        public void onStateChanged() {
            refresh();
        }
    };

    private final VpnStateManager.StartCallback startListener =
            new VpnStateManager.StartCallback() {
        @Override
        public void onCallback() {
            refresh();
        }
    };

    private final TetheringManager.TetheringListener tetheringListener =
            new TetheringManager.TetheringListener() {
        @Override
        public void onTetheringChanged() {
            refresh();
        }
    };

    private final ThirdPartyVpnManager.VpnChangeListener thirdPartyVpnListener = new ThirdPartyVpnManager.VpnChangeListener() {
        @Override
        public void onVpnChanged() {
            refresh();
        }
    };

    private final NetworkStateMonitor.NetworkStateListener geoIpListener = new NetworkStateMonitor.NetworkStateListener() {
        @Override
        public void onStateChanged() {
            refresh();
        }
    };

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Changes made while the switch is disabled write no settings and log nothing.
            if (isEnabled()) {
                BooleanSetting toggleSetting = getSettingForCurrentDataMode();
                // The stored setting means direct mode, the inverse of savings, so checking the
                // switch stores false.
                boolean toggleSettingValue = !isChecked;
                settings.setBooleanSetting(toggleSetting, toggleSettingValue);

                if (!isChecked) {
                    // Any mode that includes mobile logs the mobile event; otherwise the Wi-Fi
                    // event is used.
                    StatisticsTracker.logUiAction(getContext(),
                            dataMode.includesMobile() ? StatisticsTracker.EventName.MOBILE_VPN_SAVINGS_OFF_USER_CLICKED :
                                    StatisticsTracker.EventName.WIFI_VPN_SAVINGS_OFF_USER_CLICKED);
                } else {
                    StatisticsTracker.logUiAction(getContext(),
                            dataMode.includesMobile() ? StatisticsTracker.EventName.MOBILE_VPN_SAVINGS_ON_USER_CLICKED :
                                    StatisticsTracker.EventName.WIFI_VPN_SAVINGS_ON_USER_CLICKED);
                }

                SettingChangeEvent event = new SettingChangeEvent(SettingChangeEvent.SettingItem.SAVING_TOGGLE, isChecked);
                DrarinoStatsReporter.getInstance().recordEvent(event);
            }
        }
    };

    private void refresh() {
        // Without network permission, the switch is forced off and disabled, whatever the other
        // conditions are.
        boolean hasVpnPermission = VpnStateManager.getInstance(getContext()).isNetworkAllowed();

        boolean checked;
        boolean enabled;

        if (hasVpnPermission) {
            boolean hasVpn = !AppSettings.isDisconnectedByUser(getContext()) &&
                    VpnStateManager.isAllowed() && !VpnUtils.needsVpnConsent(getContext());
            boolean isGeoIpOn = settings.getBooleanSetting(Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED);
            boolean isDirectModeOn = settings.getBooleanSetting(getSettingForCurrentDataMode());
            boolean isTetheringOn = tetheringManager.isTetheringEnabled();
            boolean hasThirdPartyVpn = thirdPartyVpnManager.isVpnActive();
            boolean geoIpIsBlockingNow = geoIpManager.isBlockedNow();
            boolean isLibraryLoaded = BoostApplication.isNativeLoaded();

            // Example: with the geo-IP check off and the library loaded, the switch is enabled.
            // Turning tethering on then leaves it enabled but unchecked.
            enabled = !isGeoIpOn && isLibraryLoaded;
            checked = enabled &&
                    !isDirectModeOn &&
                    !isTetheringOn &&
                    hasVpn &&
                    !hasThirdPartyVpn &&
                    !geoIpIsBlockingNow;
        } else {
            checked = false;
            enabled = false;
        }

        setEnabled(enabled);
        setCheckedWithoutNotifyingListener(checked);
    }

    /**
     * The default branch falls through to Mobile, so any mode other than Wifi uses the mobile
     * setting. The assert only fires when assertions are enabled.
     */
    private BooleanSetting getSettingForCurrentDataMode() {
        BooleanSetting toggleSetting;
        switch(dataMode) {
        default:
            assert(dataMode == TimelineDataMode.Mobile);
            // fall through
        case Mobile:
            toggleSetting = BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE;
            break;
        case Wifi:
            toggleSetting = BooleanSetting.VPN_DIRECT_MODE_ON_WIFI;
            break;
        }
        return toggleSetting;
    }
}
