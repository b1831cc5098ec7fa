/*
 * Activates a Pass that requires an app install, and may first need another Pass, named by passId,
 * to be active. If that Pass is not active, this controller joins or starts its activation and
 * waits for the outcome. It then opens the store with a toast prompt and watches
 * ApplicationManager until the package is tracked, then runs the inherited activation. A timer
 * fails the activation with TIMEOUT if the install does not happen in time. The observer and timer
 * are fields cleared together by cancelWatchers.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.opera.max.util.IntentUtils;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ManagerObserver;
import com.drarino.safedata.R;

import java.util.Map;

public class AppInstallPass extends ActivatingPassHandler {

    /**
     * packageName is required; appName, storeUri and passId may be empty and select the prompt
     * wording, the store link and whether another Pass must be active first.
     */
    public static class AppInstallParams {
        public final String packageName;
        public final String appName;
        public final String storeUri;
        public final String passId;

        public AppInstallParams(String packageName, String appName, String storeUri,
                        String passId) {
            assert (packageName != null);
            this.packageName = packageName;
            this.appName = appName;
            this.storeUri = storeUri;
            this.passId = passId;
        }
    }

    private final AppInstallParams params;
    private RepeatableTask timeoutTimer;
    private ManagerObserver installWatcher;

    public AppInstallPass(AppInstallParams params) {
        super(PassType.APP_INSTALL);
        this.params = params;
    }

    public AppInstallParams getApp() {
        return params;
    }

    /**
     * Opens storeUri when given, otherwise the market page for the package, then shows one of four
     * messages. The free-download wording needs an active network that is connected or connecting
     * and of a type isConnectedType accepts, and also needs the passId Pass to be active. Each
     * wording names the app when appName is non-empty.
     */
    public void showInstallPrompt(Context context, Pass pass) {
        if (params.storeUri != null) {
            IntentUtils.viewUrl(context, params.storeUri, Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            IntentUtils.openMarket(context, params.packageName);
        }

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network info, with no active network, leads to the plain wording.
        NetworkInfo info = connManager.getActiveNetworkInfo();
        boolean mobilePrompt = info != null && info.isConnectedOrConnecting() &&
                NetworkChangeReceiver.isConnectedType(info.getType());

        boolean publicSafData = !StringUtils.isEmpty(params.passId)
                && PassManager.getInstance(context).getActivePasses().getPassesById()
                .containsKey(params.passId);

        String passName = pass.name;

        String prompt = mobilePrompt && publicSafData
                ? (!StringUtils.isEmpty(params.appName)
                ? context.getString(
                R.string.v2_app_pass_activation_install_app_name_to_get_pass_free_download,
                params.appName, passName)
                : context.getString(
                R.string.v2_app_pass_activation_install_app_to_get_pass_free_download,
                passName))
                : (!StringUtils.isEmpty(params.appName)
                ? context.getString(
                R.string.v2_app_pass_activation_install_app_name_to_get_pass,
                params.appName, passName)
                : context.getString(
                R.string.v2_app_pass_activation_install_app_to_get_pass, passName));

        Toast.makeText(context, prompt, Toast.LENGTH_LONG).show();

        trackLaunch(context, pass);
    }

    private void trackLaunch(Context context, Pass pass) {
        Map info = PassAnalyticsHelper.createPassInfo(pass);
        StatisticsTracker.logUiActionWithParams(context,
                StatisticsTracker.EventName.APP_PASS_INSTALL_PASS_APP_STORE_LAUNCHED, info, null);
    }

    @Override
    protected boolean doActivate(Pass pass) {
        // Cancels watchers from an earlier attempt so a stale observer or timer cannot end this
        // one.
        cancelWatchers();
        return startActivation(pass);
    }

    private boolean startActivation(final Pass pass) {
        final PassManager passManager = PassManager.getInstance();
        boolean started;
        // The passId Pass must be active first. On its success the listener starts the install
        // wait; on failure it ends this Pass's activation with the same result, without refresh.
        if (!StringUtils.isEmpty(params.passId) && !passManager
                .getActivePasses().getPassesById().containsKey(params.passId)) {
            final ResultListener listener = new ResultListener() {
                @Override
                public void onResult(Pass resultPass, ActivationResult result) {
                    if (result.getStatus().isOk()) {
                        startInstallWait(pass);
                    } else {
                        finishActivation(pass.id, result, false);
                    }
                    PassAnalyticsHelper
                            .reportActivation(PassManager.getInstance().getContext(), result,
                                    PassAnalyticsHelper.createPassInfo(resultPass));
                }
            };
            // If the passId Pass is already pending, the listener joins its entry; a false from
            // addListener reports this activation as not started.
            if (isPending(params.passId)) {
                if (addListener(params.passId, listener)) {
                    // This Pass has a pending entry because tryStartActivation adds it before
                    // calling doActivate.
                    setState(pass.id, ActivationState.ACTIVATING_DOWNLOAD_PASS);
                    started = true;
                } else {
                    started = false;
                }
            } else {
                Pass installPass = (Pass) passManager.getAvailablePasses().getPassesById().get(params.passId);
                if (installPass != null && installPass.checkActivation(listener)) {
                    setState(pass.id, ActivationState.ACTIVATING_DOWNLOAD_PASS);
                    started = true;
                } else {
                    started = false;
                }
            }
        } else {
            startInstallWait(pass);
            started = true;
        }
        return started;
    }

    private void startInstallWait(final Pass pass) {
        Context context = PassManager.getInstance().getContext();
        // If the package is already tracked, activation runs at once, with no prompt or timer.
        if (!ApplicationManager.getInstance(context)
                .isTrackedPackage(params.packageName)) {
            // Watch for install
            installWatcher = new ManagerObserver(context) {
                @Override
                public void onManagerChanged(ApplicationManager applicationManager) {
                    // The null check ignores a callback that arrives after cancelWatchers has
                    // cleared the observer.
                    if (installWatcher != null
                            && applicationManager.isTrackedPackage(params.packageName)) {
                        cancelWatchers();
                        activateNow(pass);
                    }
                }
            };
            installWatcher.register();

            Pass pubPass =
                    (!StringUtils.isEmpty(params.passId)) ? (Pass) PassManager.getInstance()
                            .getActivePasses()
                            .getPassesById().get(params.passId) : null;
            // The wait is the passId Pass's duration but never less than 7200000: with no such
            // active Pass, 0 becomes 7200000, while 10800000 stays 10800000.
            long duration = pubPass != null ? pubPass.duration
                    : 0;
            duration = Math.max(7200000L, duration);

            scheduleTimeout(pass, duration);
            showInstallPrompt(context, pass);
            setState(pass.id, ActivationState.WAITING_FOR_APP_INSTALL);
        } else {
            activateNow(pass);
        }
    }

    private void activateNow(Pass pass) {
        // Calls the inherited doActivate so the watcher and passId steps here are not run again.
        super.doActivate(pass);
    }

    /**
     * Reuses any existing timer. On firing, it ends the activation with TIMEOUT and no refresh, so
     * the registry records the id as failed and listeners see WAITING_FOR_APP_INSTALL.
     */
    private void scheduleTimeout(final Pass pass, long duration) {
        if (timeoutTimer == null) {
            timeoutTimer = new RepeatableTask() {
                @Override
                protected void execute2() {
                    cancelWatchers();
                    finishActivation(pass.id,
                            new ActivationResult(ActivationResult.Status.TIMEOUT), false);
                }

            };
        }
        timeoutTimer.postDelayed2(duration);
    }

    /**
     * Nulls both fields so the next scheduleTimeout builds a fresh timer and the observer's null
     * check stops late callbacks.
     */
    private void cancelWatchers() {
        if (installWatcher != null) {
            installWatcher.unregister();
            installWatcher = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel2();
            timeoutTimer = null;
        }
    }

}
