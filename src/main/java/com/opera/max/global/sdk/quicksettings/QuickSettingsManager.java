/*
 * Keeps a mobile-savings quick-settings tile in step with app state by broadcasting a description
 * of the tile whenever that state changes. It also toggles savings when the tile is clicked.
 * initialize stores an OEM flag in a static field, and that field gates enable, disable and both
 * receivers. enable and disable set savingActive and attach or detach listeners on
 * ConnectionBlocker and Settings2. Those listeners update the cached isActive and mobileDirectOff
 * flags and rebroadcast only on a real change.
 */
package com.opera.max.global.sdk.quicksettings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManager;

public class QuickSettingsManager {
    private final Context appContext;

    private final Settings2 settings;
    private final QuickSettingsItem quickSettingsItem;

    private boolean savingActive;          // whether mobile savings are enabled
    private boolean mobileDirectOff;       // whether mobile bypass is turned off
    private boolean isActive;              // first run done and connections not blocked

    private boolean vpnListenerRegistered;
    private boolean settingsListenerRegistered;

    private static QuickSettingsManager instance;
    private String locale;

    /**
     * Written only by initialize and false by default, so every gated method does nothing until
     * initialize has read the flag.
     */
    private static boolean featureEnabled;

    /**
     * Lazily creates the single instance. It is synchronized so that concurrent first calls cannot
     * build two instances.
     */
    public static synchronized QuickSettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new QuickSettingsManager(context);
        }
        return instance;
    }

    private QuickSettingsManager(Context context) {
        // Keeps the application context because the static instance outlives the caller's context.
        this.appContext = context.getApplicationContext();
        settings = Settings2.getInstance(context);
        quickSettingsItem = new QuickSettingsItem(context, "com.opera.max.action.mobile.savings");

        // Remembered so that onLocaleChanged can ignore broadcasts that leave the locale name
        // unchanged.
        locale = LocaleUtils.getLocaleName();

        // Uses featureEnabled as it stands when the singleton is first built. If initialize has
        // not run yet, the receiver is set to its manifest default.
        setLocaleReceiverEnabled(context, featureEnabled);
    }

    public static void initialize(Context context) {
        featureEnabled = PreinstallHandler.getInstance(context).getOemFlags().enableQsMobile;
        // On the first call this constructs the instance, so the locale receiver state follows the
        // flag that was just read.
        if (isFeatureEnabled()) {
            getInstance(context).broadcastState();
        }
    }

    public void enable() {
        if (isFeatureEnabled()) {
            savingActive = true;
            // The tile tracks the inverse of the setting: mobileDirectOff is true when direct mode
            // on mobile is off.
            mobileDirectOff = !settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
            // The change result is ignored here because broadcastState runs unconditionally below.
            updateConnectedState();
            updateListeners();
            broadcastState();
        }
    }

    public void disable() {
        if (isFeatureEnabled()) {
            savingActive = false;
            updateListeners();
            broadcastState();
        }
    }

    /**
     * The register and unregister helpers check their flags, so calling enable twice adds no
     * duplicate listeners.
     */
    private void updateListeners() {
        if (savingActive) {
            registerSettingsListener();
            registerVpnListener();
        } else {
            unregisterSettingsListener();
            unregisterVpnListener();
        }
    }

    private static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    /**
     * DEFAULT, rather than DISABLED, hands control back to the manifest declaration. DONT_KILL_APP
     * keeps the running process alive through the change.
     */
    private static void setLocaleReceiverEnabled(Context context, boolean enable) {
        ComponentName componentName = new ComponentName(context, LocaleChangeReceiver.class);
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(componentName,
                enable ?
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    private void registerVpnListener() {
        if (!vpnListenerRegistered) {
            ConnectionBlocker.getInstance(appContext).addListener(vpnStateListener);
            vpnListenerRegistered = true;
        }
    }

    private void unregisterVpnListener() {
        if (vpnListenerRegistered) {
            ConnectionBlocker.getInstance(appContext).removeListener(vpnStateListener);
            vpnListenerRegistered = false;
        }
    }

    private void registerSettingsListener() {
        if (!settingsListenerRegistered) {
            Settings2.getInstance(appContext).addListener(directModeListener);
            settingsListenerRegistered = true;
        }
    }

    private void unregisterSettingsListener() {
        if (settingsListenerRegistered) {
            Settings2.getInstance(appContext).removeListener(directModeListener);
            settingsListenerRegistered = false;
        }
    }

    /**
     * Active means the first run experience has been shown and ConnectionBlocker is not blocking.
     * The method returns true only on a change, which lets callers skip redundant broadcasts.
     */
    private boolean updateConnectedState() {
        boolean vpnOn = AppSettings.isFirstRunExperienceShown(appContext)
                && !ConnectionBlocker.getInstance(appContext).isBlocked();

        if (isActive != vpnOn) {
            isActive = vpnOn;
            return true;
        }

        return false;
    }

    /**
     * Callers pass the inverted setting, e.g. a setting of true becomes bypassOn false. Returns
     * true only if the value changed.
     */
    private boolean updateDirectMode(boolean bypassOn) {
        if (mobileDirectOff != bypassOn) {
            mobileDirectOff = bypassOn;
            return true;
        }

        return false;
    }

    private void onLocaleChanged() {
        // The comparison is null-safe. On a real change the labels are reloaded before
        // rebroadcasting, so the tile shows the new text.
        if (!StringUtils.equalsNullSafe(locale, LocaleUtils.getLocaleName())) {
            locale = LocaleUtils.getLocaleName();
            quickSettingsItem.refresh();
            broadcastState();
        }
    }

    /**
     * With the first run done, no blocking, and direct mode on mobile currently false,
     * newMobileDirectOff is true and turnOnVpn runs. Otherwise turnOffVpn runs and the setting is
     * written false.
     */
    private void toggle() {
        boolean newMobileDirectOff = !settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
        boolean firstRunDone = AppSettings.isFirstRunExperienceShown(appContext)
                && !ConnectionBlocker.getInstance(appContext).isBlocked();

        if (firstRunDone && newMobileDirectOff) {
            turnOnVpn();
        } else {
            turnOffVpn();
            settings.setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, false);
        }

        // The setting is read again after the possible write. Because || short-circuits, a change
        // in connected state skips updateDirectMode in this call.
        if (updateConnectedState() || updateDirectMode(!settings.getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE))) {
            broadcastState();
        }
    }

    /**
     * Before the first run this only opens the default app screen. After it, the method clears the
     * disconnected-by-user flag and calls VpnStateManager.allowAll, then starts the
     * buildIntentCode13 activity if connections are still blocked.
     */
    private void turnOffVpn() {
        if (!AppSettings.isFirstRunExperienceShown(appContext)) {
            appContext.startActivity(AppIntents.buildDefaultIntent(appContext));
        } else {
            AppSettings.setDisconnectedByUser(appContext, false);
            VpnStateManager.allowAll();

            if (ConnectionBlocker.getInstance(appContext).isBlocked())
                appContext.startActivity(AppIntents.buildIntentCode13(appContext));
        }
    }

    private void turnOnVpn() {
        // Only records the disconnected-by-user flag as true; no other state is touched here.
        AppSettings.setDisconnectedByUser(appContext, true);
    }

    /**
     * Target of the tile's click PendingIntent built in broadcastState.
     */
    public static class QuickSettingsClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (QuickSettingsManager.isFeatureEnabled()) {
                QuickSettingsManager.getInstance(context).toggle();
            }
        }
    }

    /**
     * When the feature is off, it resets its own component to the manifest default instead of
     * handling the locale change.
     */
    public static class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (QuickSettingsManager.isFeatureEnabled()) {
                QuickSettingsManager.getInstance(context).onLocaleChanged();
            } else {
                QuickSettingsManager.setLocaleReceiverEnabled(context, false);
            }
        }
    }

    /**
     * Kept in a field so that removeListener receives the same object that was added.
     */
    private final ConnectionBlocker.Listener vpnStateListener = new ConnectionBlocker.Listener() {
        @Override
        public void onChanged() {
            if (updateConnectedState())
                broadcastState();
        }
    };

    private final Settings2.NoOpListener directModeListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean value) {
            if (setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE) {
                if (updateDirectMode(!value)) {
                    broadcastState();
                }
            }
        }
    };

    public void broadcastState() {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across broadcasts.
        PendingIntent onClickIntent = PendingIntent.getBroadcast(
                appContext,
                0,
                new Intent(appContext, QuickSettingsClickReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent onLongClickIntent = AppIntents.buildPendingLauncherIntent(appContext, false);

        // The tile shows on only when all three flags hold, e.g. savings enabled while connections
        // are blocked shows off.
        Intent intent = quickSettingsItem.buildIntent(
                savingActive && mobileDirectOff && isActive, onClickIntent, onLongClickIntent);

        appContext.sendBroadcast(intent);
    }

}
