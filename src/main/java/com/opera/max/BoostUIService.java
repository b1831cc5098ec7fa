/*
 * Runs a sticky service that starts a set of monitors, notifications and managers on creation,
 * registers listeners for settings, tethering, third-party VPN, VPN state, data restriction and
 * SIM changes, and takes all of them down again in onDestroy. The listeners call updateVpnState,
 * which checks every precondition again and either starts the VPN or requests a stop, so the VPN
 * follows whichever input changed last. Three boolean fields keep the last seen tethering,
 * third-party VPN and data-restriction states, so a dialog appears only when one of them turns
 * active. A boot receiver starts the service once boot has completed, and StateTracker can stop it
 * through release.
 */
package com.opera.max;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.android.volley.RequestManager;
import com.opera.max.boost.MeterManager;
import com.opera.max.counters.service.VpnServiceHelper;
import com.opera.max.crashhandler.CrashSenderService;
import com.opera.max.global.sdk.quicksettings.QuickSettingsManager;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.pass.PassAlertController;
import com.opera.max.pass.PassExpirationNotificationControl;
import com.opera.max.pass.PassManager;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.SavingEvent;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SavingsAssistant;
import com.opera.max.ui.v2.SavingsMasterNotification;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;
import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;
import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;
import com.opera.max.ui.v2.timeline.ShareReminderTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.CellularDataAlert;
import com.opera.max.ui.v6.ScreenHelper;
import com.opera.max.usagenotify.UsageNotifier;
import com.opera.max.util.IoUtils;
import com.opera.max.util.NetworkStats;
import com.opera.max.util.PeriodicReportService;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.SimCardTracker;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageReporter;
import com.opera.max.util.UsageStats2;
import com.opera.max.util.VolleyImageLoader;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.BootCounter;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.ConnectionRetry;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.NetworkStateMonitor;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.ServerTimeManager;
import com.opera.max.web.StateTracker;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimelineWatcher;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnUtils;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements StateTracker.Releasable so the tracker can stop this service; it registers itself
 * partway through onCreate and unregisters near the end of onDestroy.
 */
public class BoostUIService extends Service implements StateTracker.Releasable {

    /**
     * Unless the loader check returns early, preinstall discovery starts before the auto-start and
     * action checks, so it runs even when auto-start is off or the broadcast is not boot
     * completed.
     */
    public static class StartAtBootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isHandledByLoader(context)) {
                return;
            }

            PreinstallDiscovery.startDiscovery(context);
            if (!AppSettings.isAutoStart(context))
                return;

            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                return;
            }

            // The boot number is increased only after all three checks pass.
            BootCounter.incrementBootNumber(context.getApplicationContext());

            // Read by isStartedOnReboot; it is set before the service starts and nothing here
            // resets it, so it stays true for the rest of the process.
            bootStarted = true;
            Intent serviceIntent = new Intent(context, BoostUIService.class);
            // Read back in onStartCommand under the same key.
            serviceIntent.putExtra("com.opera.max.BoostUIService.EXTRA_STARTED_ON_REBOOT", true);
            context.startService(serviceIntent);
        }

        // Reads the product id from the loader's provider; anything but 2 means the boot start is skipped here.
        private boolean isHandledByLoader(Context context) {
            Uri uri = Uri.parse("content://com.opera.max.loader.loaderProvider");
            Cursor c = null;
            int product = 0;
            try {
                // A failed query, a null cursor or an empty result all leave product at 0, and the
                // locale rule below then decides.
                c = context.getContentResolver().query(uri, null, null, null, null);
                if (c != null && c.moveToNext()) {
                    product = c.getInt(c.getColumnIndex("LoadProduct"));
                }
            }
            catch (Exception e) {}
            finally {
                IoUtils.closeQuietly(c);
            }

            if (product == 0) {
                // No product information from the loader: decide by locale (zh_CN -> 1, otherwise 2).
                Locale locale = Locale.getDefault();
                // For example en_US fails the language test and gives 2, and the method returns
                // false. getCountry is upper case, so it is lowered before it is compared with
                // "cn".
                if (!locale.getLanguage().equals("zh") || !locale.getCountry().toLowerCase().equals("cn")) {
                    product = 2;
                } else {
                    product = 1;
                }
            }
            // True, meaning skip, for 1 and for any other value except 2 that the provider
            // returns.
            return product != 2;
        }
    }

    /**
     * Process-wide flag, so a service started later by startIfEnabled still reports true once the
     * boot receiver has fired.
     */
    private static boolean bootStarted = false;

    private SavingsMasterNotification savingsMasterNotification;
    private ForceUpdateManager webUsageNotifier;
    private PassManager.CompletionListener boostStateListener;
    private PassAlertController keepAliveMonitor;

    /**
     * These three hold the last observed states. onCreate seeds them from the live monitors, so a
     * state that is already active at startup shows no dialog.
     */
    private boolean dataRestricted;
    private boolean tetheringActive;
    private boolean thirdPartyVpnActive;

    /**
     * Flips the flag instead of assigning it, because the branch runs only when the stored and
     * live values differ. Going from false to true shows the dialog; going from true to false only
     * clears the flag.
     */
    private void showDataRestrictedDialogIfChanged() {
        if (dataRestricted != NetworkStateMonitor.getInstance(this).isStickyNow()) {
            dataRestricted = !dataRestricted;
            if (dataRestricted) {
                DialogBgDataRestricted.showIfNeeded(this);
            }
        }
    }

    /**
     * Idempotent: enabling again keeps the one controller, and disabling turns it off and drops
     * the reference, so onCreate and onDestroy can call it without checks.
     */
    private void setKeepAliveMonitor(boolean enabled) {
        if (enabled && keepAliveMonitor == null) {
            keepAliveMonitor = new PassAlertController(this);
            keepAliveMonitor.setEnabled(true);
        } else if (!enabled && keepAliveMonitor != null) {
            keepAliveMonitor.setEnabled(false);
            keepAliveMonitor = null;
        }
    }

    /**
     * Tells whether the boot receiver fired in this process, not whether this service instance
     * came from that start.
     */
    public static boolean isStartedOnReboot() {
        return bootStarted;
    }

    /**
     * The first-connection retry is set up before a user or app initiated start; nothing happens when auto-start
     * is off.
     */
    public static void startIfEnabled(Context context) {
        if (AppSettings.isAutoStart(context)) {
            ConnectionRetry.init();
            context.startService(new Intent(context, BoostUIService.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, so the intent is checked before the extra is
        // read.
        if (intent != null) {
            if (intent.getBooleanExtra("com.opera.max.BoostUIService.EXTRA_STARTED_ON_REBOOT", false)) {
                // Service was started on boot
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns the VPN helper's binder, and onUnbind stops that helper.
        return VpnServiceHelper.getBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        VpnServiceHelper.stop();
        return super.onUnbind(intent);
    }

    /**
     * Only two settings affect the VPN decision. When the turbo service becomes unavailable, a
     * cluster check is posted 20000 ms (20 s) later, and it is cancelled if the service becomes
     * available again first.
     */
    private Settings2.NoOpListener turboStateListener = new Settings2.NoOpListener() {

        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean val) {
            if (setting == Settings2.BooleanSetting.DISCONNECTED_BY_USER
                    || setting == Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
                updateVpnState();

            } else if (setting == Settings2.BooleanSetting.TURBO_SERVICE_AVAILABLE) {
                if (!val) {
                    clusterCheckTimer.postDelayed2(20000L);
                } else {
                    clusterCheckTimer.cancel2();
                }
            }

        }

    };

    private TetheringManager.TetheringListener tetheringListener = new TetheringManager.TetheringListener() {
        @Override
        public void onTetheringChanged() {
            updateVpnState();
            showTetheringDialogIfChanged();
        }
    };

    private ThirdPartyVpnManager.VpnChangeListener thirdPartyVpnListener = new ThirdPartyVpnManager.VpnChangeListener() {
        @Override
        public void onVpnChanged() {
            updateVpnState();
            showThirdPartyVpnDialogIfChanged();
        }
    };

    private VpnStateManager.StateListener vpnStateListener = new VpnStateManager.StateListener() {
        @Override
        public void onStateChanged() {
            updateVpnState();
        }
    };

    private NetworkStateMonitor.NetworkStateListener dataRestrictionListener = new NetworkStateMonitor.NetworkStateListener() {
        @Override
        public void onStateChanged() {
            updateVpnState();
            showDataRestrictedDialogIfChanged();
        }
    };

    private SimCardTracker.SimStateListener simCardListener = new SimCardTracker.SimStateListener() {

        @Override
        public void onStateChanged() {
            updateVpnState();
        }

    };

    /**
     * Logs the cluster-unavailable event only if an active network exists when the delayed check
     * runs.
     */
    private RepeatableTask clusterCheckTimer = new RepeatableTask() {

        @Override
        protected void execute2() {
            if (ConnectivityMonitor.getInstance(BoostUIService.this).getActiveNetworkInfo() != null) {
                StatisticsTracker.logVpnActionWithParams(BoostUIService.this, StatisticsTracker.EventName.CLUSTER_NOT_AVAILABLE,
                        StatisticsTracker.uiParams, StatisticsTracker.vpnParams);
            }
        }

    };

    /**
     * Every condition must hold to start the VPN directly: not disconnected by user, network
     * allowed, VPN authorized, no tethering, no third-party VPN, not blocked, no pending
     * preinstall discovery, and native code loaded. Any failing condition requests a stop
     * instead.
     */
    private void updateVpnState() {
        // The && chain short-circuits, so once an earlier condition fails, the later ones,
        // including the preinstall and native-load checks, are not evaluated.
        boolean vpnAvailable = !AppSettings.isDisconnectedByUser(this) && VpnStateManager.getInstance(this).isNetworkAllowed()
                && VpnStateManager.isAllowed() && !VpnUtils.needsVpnConsent(this)
                && !TetheringManager.getInstance(this).isTetheringEnabled() && !ThirdPartyVpnManager.getInstance().isVpnActive()
                && !NetworkStateMonitor.getInstance(this).isBlockedNow() && !isPreinstallDiscoveryNeeded() && BoostApplication.isNativeLoaded();

        if (vpnAvailable) {
            // Reached on every listener event, even when nothing relevant changed, so start and
            // requestStop can be called again with the same state.
            VpnStateManager.getInstance(this).start(null);
        } else {
            VpnStateManager.getInstance(this).requestStop();
        }
    }

    /**
     * True only when direct mode on Wi-Fi is set, the SIM is not ready, OEM branding is on and the
     * OEM flags ask for a disconnect while the SIM is unready. The SIM listener calls
     * updateVpnState again, so the VPN can start once the SIM is ready and all the other
     * conditions hold.
     */
    private boolean isPreinstallDiscoveryNeeded() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(this);
        return AppSettings.isVpnDirectModeOnWifi(this)
                && !SimCardTracker.getInstance(this).isSimReady()
                && preinstallHandler.isOemBrandingEnabled()
                && preinstallHandler.getOemFlags().disconnectWhenSimUnready;
    }

    /**
     * onDestroy undoes these three steps.
     */
    private void enableBoostComponents() {
        PassManager.getInstance(this).setEnabled(true);

        CobrandingManager.getInstance(this).setRunning(true);

        setKeepAliveMonitor(true);
    }

    /**
     * Same edge-triggered pattern as the data-restriction check: the dialog appears only when
     * tethering turns on.
     */
    private void showTetheringDialogIfChanged() {
        if (tetheringActive != TetheringManager.getInstance(this).isTetheringEnabled()) {
            tetheringActive = !tetheringActive;
            if (tetheringActive) {
                DialogTetheringActivated.showIfNeeded(this);
            }
        }
    }

    /**
     * Shows the dialog only when a third-party VPN becomes active.
     */
    private void showThirdPartyVpnDialogIfChanged() {
        if (thirdPartyVpnActive != ThirdPartyVpnManager.getInstance().isVpnActive()) {
            thirdPartyVpnActive = !thirdPartyVpnActive;
            if (thirdPartyVpnActive) {
                DialogThirdPartyVpnActivated.showIfNeeded(this);
            }
        }
    }

    @Override
    public void onCreate() {
        ShareReminderTracker.init(this);
        CobrandingManager.init(this);
        TimelineWatcher.getInstance(this).start();

        savingsMasterNotification = SavingsMasterNotification.getOrCreate(this);
        savingsMasterNotification.start(this);

        webUsageNotifier = new ForceUpdateManager(this);

        NetworkStats.getInstance(this);
        UsageReporter.getInstance(this);
        PeriodicReportService.scheduleReports(this);
        CrashSenderService.setupAlarm(this);

        ThirdPartyVpnManager.getInstance().startMonitoring();

        Settings2.getInstance(this).addListener(turboStateListener);
        TetheringManager.getInstance(this).addListener(tetheringListener);
        // Seeded right after the listener is registered, so the first tethering event is compared
        // with the state at startup.
        tetheringActive = TetheringManager.getInstance(this).isTetheringEnabled();
        ThirdPartyVpnManager.getInstance().addListener(thirdPartyVpnListener);
        thirdPartyVpnActive = ThirdPartyVpnManager.getInstance().isVpnActive();
        VpnStateManager.getInstance(this).addStateListener(vpnStateListener);
        NetworkStateMonitor.getInstance(this).addListener(dataRestrictionListener);
        dataRestricted = NetworkStateMonitor.getInstance(this).isStickyNow();
        SimCardTracker.getInstance(this).addStateListener(simCardListener);
        ConnectionBlocker.getInstance(this).start();
        // Runs once after every listener is attached and every seed is taken, so the VPN state is
        // decided even if no event ever arrives.
        updateVpnState();
        enableBoostComponents();

        PassExpirationNotificationControl.getInstance(this).start();
        ServerTimeManager.getInstance(this).start();
        PreinstallHandler.getInstance(this);
        QuickSettingsManager.getInstance(this).enable();
        // From here on, a release from StateTracker can stop the service.
        StateTracker.getInstance().addReleasable(this);
        ScreenHelper.getInstance().show();
        BackgroundUsageMonitor.getInstance(this).start();
        SavingsAssistant.getInstance().start();
        MeterManager.getInstance().startAll();

        // If no image loader exists afterwards, the AssertionError is thrown out of onCreate and
        // the service cannot finish starting.
        VolleyImageLoader.init();
        if (RequestManager.getImageLoader() == null) {
            throw new AssertionError("No image loader found. Make sure to call VolleySingleton.getInstance() before initializing Mobimagic App Box.");
        }

        UsageStats2.getInstance().start();
        UsageNotifier.getInstance().register();
        CellularDataAlert.getInstance().refresh();

        // The provider is registered before the reporter starts; onDestroy unregisters it before
        // stopping the reporter.
        DrarinoStatsReporter.getInstance().registerProvider(statsReporterCallback);

        DrarinoStatsReporter.getInstance().start();
    }

    @Override
    public void onDestroy() {
        // Checking for null and clearing the field makes this release happen only once.
        if (savingsMasterNotification != null) {
            savingsMasterNotification.stop(this);
            savingsMasterNotification = null;
        }

        if (webUsageNotifier != null) {
            webUsageNotifier.release();
            webUsageNotifier = null;
        }

        // Cancels any pending cluster check so it cannot log after the service is gone.
        clusterCheckTimer.cancel2();

        UsageNotifier.getInstance().unregister();

        UsageStats2.getInstance().stop();

        DrarinoStatsReporter.getInstance().unregisterProvider(statsReporterCallback);
        DrarinoStatsReporter.getInstance().stop();

        MeterManager.getInstance().stopAll();

        BackgroundUsageMonitor.getInstance(this).stop();
        QuickSettingsManager.getInstance(this).disable();
        // Does nothing when no pass listener is held.
        unregisterBoostListener();
        setKeepAliveMonitor(false);
        PassManager.getInstance(this).setEnabled(false);
        CobrandingManager.getInstance(this).setRunning(false);
        ConnectionBlocker.getInstance(this).stop();

        SimCardTracker.getInstance(this).removeStateListener(simCardListener);

        NetworkStateMonitor.getInstance(this).removeListener(dataRestrictionListener);
        ThirdPartyVpnManager.getInstance().stopMonitoring();
        // Saves the referrer before the service goes away.
        PreinstallHandler.getInstance(this).persistReferrer();
        VpnStateManager.getInstance(this).removeStateListener(vpnStateListener);
        ThirdPartyVpnManager.getInstance().removeListener(thirdPartyVpnListener);
        TetheringManager.getInstance(this).removeListener(tetheringListener);
        Settings2.getInstance(this).removeListener(turboStateListener);

        ServerTimeManager.getInstance(this).stop();
        PassExpirationNotificationControl.getInstance(this).stop();
        TimelineWatcher.getInstance(this).stop();

        // Removed here so a later release call no longer reaches this instance.
        StateTracker.getInstance().removeReleasable(this);

        CellularDataAlert.getInstance().release();
    }

    /**
     * Removes the listener only if one is held, then drops the reference, so repeated calls do
     * nothing.
     */
    private void unregisterBoostListener() {
        if (boostStateListener != null) {
            PassManager.getInstance(this).removeListener(boostStateListener);
            boostStateListener = null;
        }
    }

    @Override
    public void release() {
        // Stops the service through the system, so the teardown happens in onDestroy rather than
        // here.
        stopService(new Intent(BoostUIService.this, BoostUIService.class));
    }

    private DrarinoStatsReporter.EventProvider statsReporterCallback = new DrarinoStatsReporter.EventProvider() {

        @Override
        public List getEvents(long lastEventTime) {
            List events = new ArrayList(1);

            // The second argument is the time since lastEventTime: with lastEventTime 1000 and now
            // 61000 it is 60000 ms.
            TimeRange timeRange = new TimeRange(lastEventTime, System.currentTimeMillis() - lastEventTime);

            WebMonitors.TrafficFilter moblieFilter = WebMonitors.TrafficFilter
                    .forBearers(TimelineDataMode.Mobile.getCarriers());

            // Totals only traffic matched by the mobile-carrier filter and takes its received
            // bytes.
            long mobileCompressedRx = WebUsageManager.getCurrentInstance().fetchWeeklyStats(timeRange, moblieFilter,
                    null).getTotals().getRxBytes();

            // Integer division turns bytes into KiB (5000 bytes gives 4), and the int cast keeps
            // only the low 32 bits of that value.
            events.add(new SavingEvent((int) (mobileCompressedRx / 1024)));

            return events;
        }

    };

}
