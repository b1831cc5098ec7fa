package com.opera.max;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.opera.max.crashhandler.CrashHandler;
import com.opera.max.download.UpdateManager;
import com.opera.max.global.sdk.quicksettings.QuickSettingsManager;
import com.opera.max.permanent.DaemonHelper;
import com.opera.max.ping.PingScheduler;
import com.opera.max.ping.StartupPing;
import com.opera.max.ui.v6.UpgradeUiController;
import com.opera.max.vpn.BoostProperties;
import com.opera.max.web.ConnectivityMonitor;

/**
 * The app's Application: holds the process-wide context and sets up what the app needs at start.
 */
public class BoostApplication extends Application {
    private static final String NATIVE_LIBRARY = "tunman";

    private static BoostApplication instance;
    private static boolean nativeLoaded;
    /**
     * Set before the attempt, so the load is tried once per process and a failure is never
     * retried.
     */
    private static boolean nativeLoadTried;
    private boolean started;

    public static boolean debuggable;

    public static BoostApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    /**
     * Loads the VPN's native library once; a device (or host) without it leaves the app running
     * with the native parts off.
     */
    public static synchronized void loadNativeLibrary() {
        if (!nativeLoadTried) {
            nativeLoadTried = true;
            try {
                System.loadLibrary(NATIVE_LIBRARY);
                nativeLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                nativeLoaded = false;
            }
        }
    }

    public static synchronized boolean isNativeLoaded() {
        // Loads on first use, so callers need not call loadNativeLibrary first.
        loadNativeLibrary();
        return nativeLoaded;
    }

    /**
     * Starts the app's long-lived parts once; the main screen calls it when the device may run the app.
     */
    public synchronized void ensureStarted() {
        if (started) {
            return;
        }
        // Set before the work, so a second call does nothing, even if the setup below threw.
        started = true;
        // The daily startup ping, sent again when a connection comes back after a failed try.
        PingScheduler pingScheduler = new PingScheduler(this);
        pingScheduler.addTask(StartupPing.getInstance());
        ConnectivityMonitor.getInstance(this).addListener(pingScheduler);
        // Sends whatever is already due now instead of waiting for the next connectivity change.
        pingScheduler.flushDueTasks();
        // The self-update check shows its progress, prompts and notifications through this.
        UpdateManager.getInstance().setListener(new UpgradeUiController(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the init calls below can already use getInstance and getAppContext.
        instance = this;
        // Reflects the debuggable flag of the installed build's manifest.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ForegroundTracker.init(this);
        BoostProperties.init(this);
        CrashHandler.init(this);
        DaemonHelper.initProcessGuard(this);
        DaemonHelper.startDaemon(this);
        QuickSettingsManager.initialize(this);
    }
}
