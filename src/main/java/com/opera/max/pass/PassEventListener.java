/*
 * Reports pass lifecycle analytics. When a pass expires, it snapshots the pass's app ids and the
 * usage time range on the calling thread. It then queries mobile data usage for those apps on the
 * thread pool and logs expiration events on the main thread with the measured usage.
 * reportInactivePass is separate: it is called directly and logs a new-pass-available event with a
 * visibility flag.
 */
package com.opera.max.pass;

import android.content.Context;
import android.os.AsyncTask;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ServerTimeManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PassEventListener implements PassManager.PassStateListener {
    private final Context appContext;

    /**
     * Keeps the application context, which the background task and later reports use.
     */
    public PassEventListener(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onPassStateChanged(Pass pass, Pass.PassState state) {
        if (state == Pass.PassState.PASS_EXPIRED) {
            // earlyExpiration is read at the moment of the state change and fixed for the task.
            new PassUsageTask(pass, pass.isExpiredByDataCap()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public void reportInactivePass(Pass pass, Pass.PassState state) {
        if (state == Pass.PassState.PASS_INACTIVE) {
            Map parameters = PassAnalyticsHelper.createPassInfo(pass);
            PassManager manager = PassManager.getInstance(appContext);
            parameters.put(StatisticsTracker.DimensionKey.VISIBILITY,
                    SuggestionFilter.isAvailable(pass, manager) ? "1" : "0");
            StatisticsTracker.logVpnActionWithParams(appContext,
                    StatisticsTracker.EventName.APP_PASS_NEW_PASS_AVAILABLE, parameters, null);
        }
    }

    /**
     * All inputs are computed in the constructor on the calling thread, so the background step
     * only reads final fields.
     */
    private class PassUsageTask extends AsyncTask {
        private final boolean earlyExpiration;
        private final Pass pass;
        private final TimeRange dataRange;
        private final WebMonitors.TrafficFilter usageQuery;

        public PassUsageTask(Pass pass, boolean earlyExpiration) {
            // The app ids come from the application snapshot taken at construction time.
            PassUtils.PassFilter appFilter = new PassUtils.PassFilter(pass);
            appFilter.update(ApplicationManager.getInstance(appContext).getSnapshot());
            Set appIds = appFilter.getAppIds();

            // Usage is measured from activation until now, capped at the pass duration.
            ServerTimeManager timeManager = ServerTimeManager.peekInstance();
            long duration = timeManager.getServerTimeMillis() - pass.activationTime;
            // Example: a 3 h pass activated 5 h ago gives 3 h. A server time before activation
            // falls back to the full pass duration, and if that is also zero or less no range is
            // built.
            if (duration <= 0 || pass.duration > 0 && pass.duration < duration) {
                duration = pass.duration;
            }

            this.pass = pass;
            this.earlyExpiration = earlyExpiration;
            this.dataRange = (duration > 0) ? new TimeRange(
                    timeManager.toDeviceTime(pass.activationTime), duration) : null;
            // Without any matching app ids there is no filter, and usage is not queried.
            this.usageQuery = !appIds.isEmpty() ? WebMonitors.TrafficFilter.forUids(
                    appIds, TimelineDataMode.Mobile.getCarriers()) : null;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The raw AsyncTask arguments are cast and passed through to queryUsage.
            return queryUsage((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            reportUsage((WebMonitors.TrafficTotals) result);
        }

        protected WebMonitors.TrafficTotals queryUsage(Void... v) {
            // A missing filter or range yields null, which reportUsage treats as no usage data.
            if (usageQuery != null && dataRange != null) {
                return WebUsageManager.getInstance(appContext).fetchWeeklyStats(
                        dataRange, usageQuery, null).getTotals();
            }
            return null;
        }

        protected void reportUsage(WebMonitors.TrafficTotals usage) {
            Map parameters = PassAnalyticsHelper.createPassInfo(pass);
            // Without usage data, neither the expiration event nor the fair usage control event is
            // logged.
            if (usage != null) {
                Map metrics = new HashMap<>();
                // The metric is the received byte count including overhead, as a float.
                metrics.put(StatisticsTracker.MetricKey.DATA_USAGE, (float) usage.getRxWithOverhead());
                StatisticsTracker.logVpnActionWithParams(appContext,
                        StatisticsTracker.EventName.APP_PASS_EXPIRATION, parameters, metrics);
                if (earlyExpiration) {
                    StatisticsTracker.logVpnActionWithParams(appContext,
                            StatisticsTracker.EventName.APP_PASS_FAIR_USAGE_CONTROL, parameters, metrics);
                }
            }

            // This event is logged whether or not usage was measured, and always without metrics.
            if (earlyExpiration) {
                StatisticsTracker.logVpnActionWithParams(appContext,
                        StatisticsTracker.EventName.APP_PASS_EARLY_EXPIRATION_FAIR_USAGE, parameters, null);
            }
        }
    }
}
