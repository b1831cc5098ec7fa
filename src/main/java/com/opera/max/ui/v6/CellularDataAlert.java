/*
 * Watches this month's cellular traffic and shows ApnGuideDialog when conditions line up.
 * startQuery builds a cellular-only total monitor for the current month. The monitor's change
 * callback caches the totals and calls maybeShowAlert. Its alarm rebuilds the monitor so
 * TimeRange.thisMonth() is taken again. refresh must be called to start monitoring, and release
 * stops it.
 */
package com.opera.max.ui.v6;

import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.core.UserSettings;
import com.opera.max.util.ApnUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

public class CellularDataAlert {
    private final Context appContext = BoostApplication.getAppContext();

    private static CellularDataAlert instance;
    /**
     * Static, so the 30-minute gap holds across the whole process; 0 means no alert has been shown
     * yet.
     */
    private static long lastAlertTime = 0;

    private WebMonitors.TotalMonitor statsQuery;
    private WebMonitors.TrafficTotals currentStats;

    private final TimeManager.TimeCallback timeListener = new TimeManager.TimeCallback() {
        @Override
        public void onFire() {
            startQuery();
        }
    };

    private final WebMonitors.Notifier queryCallback = new WebMonitors.Notifier() {
        @Override
        public void onMonitorChanged(WebMonitors.Monitor monitor) {
            if (CellularDataAlert.this.statsQuery.isEnabled()) {
                currentStats = CellularDataAlert.this.statsQuery.getTotals();

                maybeShowAlert();
            }
        }
    };

    private CellularDataAlert() {
    }

    public static CellularDataAlert getInstance() {
        if (instance == null) {
            instance = new CellularDataAlert();
        }
        return instance;
    }

    public void refresh() {
        startQuery();
    }

    public void release() {
        releaseQuery();
    }

    private void releaseQuery() {
        if (statsQuery != null) {
            statsQuery.stop();
            statsQuery = null;
        }
    }

    private void startQuery() {
        // Stops any earlier monitor first, so at most one monitor from this class runs at a time.
        releaseQuery();
        NetworkTypes.CarrierType[] carrierTypes = {NetworkTypes.CarrierType.CARRIER_CELLULAR};
        WebMonitors.TrafficFilter networkFilter = WebMonitors.TrafficFilter.forProfile(-3, carrierTypes);

        statsQuery = WebUsageManager.getInstance(appContext).createTotalMonitor(TimeRange.thisMonth(), networkFilter, queryCallback);
        statsQuery.setAlarm(this.timeListener);
        statsQuery.setEnabled(true);

        // Reads the totals at once but does not check for an alert; that only happens on the next
        // monitor change.
        currentStats = statsQuery.getTotals();
    }

    public boolean maybeShowAlert() {
        if (ScreenHelper.getInstance().isCompact()) {
            return false;
        }

        long now = System.currentTimeMillis();
        // 30*60*1000 is 1,800,000 ms, so a second alert needs at least 30 minutes since the last
        // one.
        boolean show = (lastAlertTime <= 0 || now - lastAlertTime >= 30*60*1000);
        show = show && VpnStateManager.getInstance().isStarted();
        show = show && UserSettings.getInstance().needsApnCheck();
        show = show && ApnUtils.isWapApn(ApnUtils.getApn());
        // Requires at least 3,145,728 received bytes (3 MiB) including overhead this month and at
        // most 1024 bytes of excess transmitted.
        show = show && currentStats != null && currentStats.getRxWithOverhead() >= 3 * 1024 * 1024 && currentStats.getTxExcess() <= 1024;

        if (show) {
            DialogActivity.show(ApnGuideDialog.class);
            lastAlertTime = now;
        }

        return show;
    }
}
