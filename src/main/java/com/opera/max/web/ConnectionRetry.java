/*
 * Drives the app's first connection as up to three stages, pass data, cobranding and
 * average-savings stats, kept as bit flags in pendingStages and run one at a time in that priority
 * order. The singleton's constructor works out from stored data versions which stages are still
 * pending and starts the first. startCurrentStage enables a manager and forces its scheduler,
 * whose result reaches onResult through passListener or the AvgStatsTask callback. On success the
 * stage's version 1 is stored, its flag cleared and the next stage started; on failure the error
 * is logged, an IMEI block halts the sequence, and retry forces the current stage again.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.BoostApplication;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.pass.ChannelUpdater;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.ConnectionScheduler;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

public class ConnectionRetry {

    private static ConnectionRetry instance;

    /**
     * currentStage picks the lowest set bit, which fixes the run order.
     */
    private static final int FLAG_TRS_AND_PASSES = 1 << 0;
    private static final int FLAG_COBRAND = 1 << 1;
    private static final int FLAG_AVG_STATS = 1 << 2;

    private final Context context;
    private final ConnectivityManager connectivityManager;

    /**
     * Bits of stages not yet completed; zero means the first connection is done.
     */
    private int pendingStages;

    private Exception lastError;

    /**
     * Set when the pass stage starts, so only its first successful callback gets the change check
     * in passListener.
     */
    private boolean awaitingPassCallback;

    private AvgStatsTask avgStatsTask;
    private boolean periodicGeoIpEnabled;

    /**
     * Set after an IMEI-blocked error; from then on hasRecoverableError is false and retry does
     * nothing.
     */
    private boolean blocked;

    /**
     * One listener serves both the pass and the cobranding scheduler, since only one stage runs at
     * a time.
     */
    private final ChannelUpdater.UpdateListener passListener = new ChannelUpdater.UpdateListener() {
        @Override
        public void onUpdateResult(ChannelUpdater.UpdateStatus status, Exception ex) {
            if (ex == null && awaitingPassCallback) {
                awaitingPassCallback = false;
                // If the first successful pass fetch shows no change in available passes, another
                // run is forced and the stage stays open; a later callback completes it.
                if (!PassManager.getInstance(context).getAvailablePasses().hasChanged()) {
                    PassManager.getInstance(context).getPassManager().forceRun();
                    return;
                }
            }
            onResult(ex);
        }
    };

    /**
     * Creating the instance runs the constructor, which starts the first pending stage at once.
     */
    public static void init() {
        if (instance == null) {
            instance = new ConnectionRetry();
        }
    }

    public static ConnectionRetry getInstance() {
        if (instance == null)
            instance = new ConnectionRetry();
        return instance;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isFirstConnectionDone() {
        return pendingStages == 0;
    }

    public boolean hasRecoverableError() {
        return pendingStages != 0 && lastError != null && !blocked;
    }

    public void retry() {
        if (hasRecoverableError()) {
            // Forces the scheduler of the lowest pending stage; with nothing pending currentStage
            // is 0 and no case matches.
            switch (currentStage()) {
                case FLAG_TRS_AND_PASSES:
                    PassManager.getInstance(context).getPassManager().forceRun();
                    break;
                case FLAG_COBRAND:
                    CobrandingManager.getInstance(context).getScheduler().forceRun();
                    break;
                case FLAG_AVG_STATS:
                    if (avgStatsTask != null) {
                        avgStatsTask.forceRun();
                    }
                    break;
            }
        }
    }

    private ConnectionRetry() {
        context = BoostApplication.getAppContext();
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Settings2 settings = AppSettings.getSettings();

        // With stored pass version 2, the pass and cobrand data versions are both marked 1, so
        // those stages are not queued below.
        if (settings.storedPassVersion.get() == 2) {
            if (isFlagSet(1)) {
                settings.trsAndPassesDataVersion.set(1L);
            }
            if (isFlagSet(1)) {
                settings.cobrandDataVersion.set(1L);
            }
        }

        // Average stats count as done when the savings data needs no update.
        if (!AvgSavingsManager.getInstance(context).needsUpdate() && isFlagSet(1)) {
            settings.avgStatsDataVersion.set(1L);
        }

        // A stage is pending when its stored version is not 1; for example, with only pass data at
        // 1, pendingStages becomes 2|4 = 6 and cobranding runs first.
        pendingStages = 0;
        if (settings.trsAndPassesDataVersion.get() != 1L) {
            pendingStages |= FLAG_TRS_AND_PASSES;
        }
        if (settings.cobrandDataVersion.get() != 1L) {
            pendingStages |= FLAG_COBRAND;
        }
        if (settings.avgStatsDataVersion.get() != 1L) {
            pendingStages |= FLAG_AVG_STATS;
        }

        startCurrentStage();
    }

    private void onResult(Exception ex) {
        lastError = ex;
        if (ex == null) {
            setPeriodicGeoIpCheck(false);
            // Stopping with success clears the finished stage's flag before startCurrentStage
            // reads currentStage, so the next stage begins; after the last stage both calls find
            // stage 0.
            stopCurrentStage(true);
            startCurrentStage();
        } else {
            reportError(ex);

            if (ex instanceof ServerRequests.ImeiBlockedException) {
                // The stage is torn down without clearing its flag, so pendingStages stays
                // non-zero and the sequence halts.
                blocked = true;
                stopCurrentStage(false);
            } else if (ex instanceof ServerRequests.GeoBlockedException) {
                // A geo block leaves the stage running and turns on the periodic geo-IP check; a
                // later success stops GeoIpManager.
                setPeriodicGeoIpCheck(true);
            }
        }
    }

    private static boolean isFlagSet(int flag) {
        return flag == 1;
    }

    private void stopCurrentStage(boolean success) {
        // Read before any flag is cleared, so FIRST_CONNECTION_DONE is logged only by the call
        // that clears the last flag.
        boolean prevFinished = isFirstConnectionDone();

        Settings2 settings = AppSettings.getSettings();
        // The listener is removed and the manager disabled even on failure; only success stores
        // version 1 and clears the flag.
        switch (currentStage()) {
            case FLAG_TRS_AND_PASSES:
                if (success) {
                    settings.trsAndPassesDataVersion.set(1L);
                    pendingStages = SystemUtil.clearFlags(pendingStages, FLAG_TRS_AND_PASSES);
                }
                PassManager passManager = PassManager.getInstance(context);
                passManager.getPassManager().removeListener(passListener);
                passManager.setEnabled(false, true);
                break;
            case FLAG_COBRAND:
                if (success) {
                    settings.cobrandDataVersion.set(1L);
                    pendingStages = SystemUtil.clearFlags(pendingStages, FLAG_COBRAND);
                }
                CobrandingManager cobrandingManager = CobrandingManager.getInstance(context);
                cobrandingManager.getScheduler().removeListener(passListener);
                cobrandingManager.updateActive(false, true);
                break;
            case FLAG_AVG_STATS:
                if (success) {
                    settings.avgStatsDataVersion.set(1L);
                    pendingStages = SystemUtil.clearFlags(pendingStages, FLAG_AVG_STATS);
                }
                if (avgStatsTask != null) {
                    avgStatsTask.stop();
                    avgStatsTask = null;
                }
                break;
        }

        // Log the first connection done event.
        if (isFirstConnectionDone() && !prevFinished) {
            StatisticsTracker.logVpnAction(context, StatisticsTracker.EventName.FIRST_CONNECTION_DONE);
        }
    }

    private void startCurrentStage() {
        switch (currentStage()) {
            case FLAG_TRS_AND_PASSES:
                awaitingPassCallback = true;
                PassManager passManager = PassManager.getInstance(context);
                passManager.setEnabled(true, true);
                // The listener is added before forceRun so it is in place when that run reports.
                passManager.getPassManager().addListener(passListener);
                passManager.getPassManager().forceRun();
                break;
            case FLAG_COBRAND:
                CobrandingManager cobrandingManager = CobrandingManager.getInstance(context);
                cobrandingManager.updateActive(true, true);
                cobrandingManager.getScheduler().addListener(passListener);
                cobrandingManager.getScheduler().forceRun();
                break;
            case FLAG_AVG_STATS:
                // The task is created and started only once; later starts just force another run.
                if (avgStatsTask == null) {
                    avgStatsTask = new AvgStatsTask();
                    avgStatsTask.start();
                }
                avgStatsTask.forceRun();
                break;
        }
    }

    private void reportError(Exception ex) {
        String progress = currentStageName();
        try {
            // Rethrowing lets the catch clauses classify the error by type; they are tried in
            // order, so the two blocked exceptions are matched before the general HTTP and server
            // errors.
            throw ex;
        } catch (ServerRequests.ImeiBlockedException e) {
            logFailure(progress, StatisticsTracker.Outcomes.NetworkError.IMEI_BLOCKED, "HTTP CODE " + e.httpCode);
        } catch (ServerRequests.GeoBlockedException e) {
            logFailure(progress, StatisticsTracker.Outcomes.NetworkError.GEO_IP_BLOCKED, "HTTP CODE " + e.httpCode);
        } catch (ServerRequests.HttpErrorException e) {
            logFailure(progress, StatisticsTracker.Outcomes.NetworkError.SERVER_ERROR, "HTTP CODE " + e.httpCode);
        } catch (ServerRequests.ServerResponseException e) {
            logFailure(progress, StatisticsTracker.Outcomes.NetworkError.SERVER_ERROR, e.toString());
        } catch (Exception e) {
            // Errors of other types are logged only while a network is connected, so offline
            // failures produce no event.
            if (isNetworkConnected()) {
                logFailure(progress, StatisticsTracker.Outcomes.NetworkError.NETWORK_ERROR, e.toString());
            }
        }
    }

    private void logFailure(String progress, StatisticsTracker.Outcomes.NetworkError error, String errorMeta) {
        Map<StatisticsTracker.DimensionKey, String> dimensions = new HashMap<>();
        dimensions.put(StatisticsTracker.DimensionKey.PROGRESS, progress);
        dimensions.put(StatisticsTracker.DimensionKey.ERROR_CODE, error.name());
        if (errorMeta != null) {
            dimensions.put(StatisticsTracker.DimensionKey.ERROR_META, errorMeta);
        }
        StatisticsTracker.logVpnActionWithParams(context, StatisticsTracker.EventName.FIRST_CONNECTION_ERROR, dimensions, StatisticsTracker.vpnParams);
    }

    /**
     * Returns the highest-priority pending bit, so 6 gives FLAG_COBRAND, and 0 when nothing is
     * pending.
     */
    private int currentStage() {
        if (SystemUtil.hasFlags(pendingStages, FLAG_TRS_AND_PASSES)) {
            return FLAG_TRS_AND_PASSES;
        } else if (SystemUtil.hasFlags(pendingStages, FLAG_COBRAND)) {
            return FLAG_COBRAND;
        } else if (SystemUtil.hasFlags(pendingStages, FLAG_AVG_STATS)) {
            return FLAG_AVG_STATS;
        } else {
            return 0;
        }
    }

    private String currentStageName() {
        switch (currentStage()) {
            case FLAG_TRS_AND_PASSES:
                return "trs_and_passes";
            case FLAG_COBRAND:
                return "cobrand";
            case FLAG_AVG_STATS:
                return "avg_stats";
            default:
                return "";
        }
    }

    private boolean isNetworkConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void setPeriodicGeoIpCheck(boolean enabled) {
        // Acts only on a change: enabling writes the periodic-check setting, disabling stops
        // GeoIpManager.
        if (enabled != periodicGeoIpEnabled) {
            periodicGeoIpEnabled = enabled;
            if (enabled) {
                AppSettings.getSettings().setBooleanSetting(Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED, true);
            } else {
                GeoIpManager.getInstance().stop();
            }
        }
    }

    /**
     * Scheduler for the average-stats stage; it runs one StatsUploadTask at a time and passes its
     * outcome to the outer onResult.
     */
    private class AvgStatsTask extends ConnectionScheduler {
        private AvgSavingsManager.StatsUploadTask loadTask;

        private final AvgSavingsManager.StatsUploadTask.ResultCallback loadCallback = new AvgSavingsManager.StatsUploadTask.ResultCallback() {
            @Override
            public void onResult(Map avgSavingsMap, Exception ex) {
                // Cleared first so the next onRun can start a new upload.
                loadTask = null;

                if (ex == null) {
                    AvgSavingsManager.getInstance(context).saveStats(avgSavingsMap);
                }

                if (onRunFinished(ex)) {
                    ConnectionRetry.this.onResult(ex);
                }
            }
        };

        public AvgStatsTask() {
            super("avg_stats");
        }

        @Override
        protected void onRun() {
            // No second upload starts while one is still in flight.
            if (loadTask == null) {
                loadTask = new AvgSavingsManager.StatsUploadTask(context, loadCallback);
                loadTask.execute();
            }
        }

        @Override
        protected void onStop() {
            // Cancels and forgets any upload in flight when the stage is stopped.
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    }
}
