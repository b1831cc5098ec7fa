/*
 * Turns the ad-block feature's state and the age of the current boost into a meter level. start
 * registers for ad-block filter changes and connection-blocker changes. A filter change refreshes
 * the ENABLED/DISABLED state and notifies listeners. A blocker change sets the ad-block enabled
 * flag to the opposite of the blocked state. getLevel recomputes the level on each call from that
 * state, the boost duration, the configured hour thresholds and whether the filter refresh period
 * has passed.
 */
package com.opera.max.ui.v6;

import com.opera.max.BoostApplication;
import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.BoostMeter;
import com.opera.max.boost.MeterType;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.ConnectionBlocker;

public class BoostController extends BoostMeter {
    enum BoostState {
        DISABLED, ENABLED
    }

    private boolean started;

    private final CallbackList listeners = new CallbackList();
    /**
     * Keeps ad blocking switched off while the connection blocker reports blocked, and on
     * otherwise.
     */
    private final ConnectionBlocker.Listener networkListener = new ConnectionBlocker.Listener() {
        @Override
        public void onChanged() {
            if (vpnStateManager != null) {
                AdBlockManager.getInstance().setEnabledFlag(!vpnStateManager.isBlocked());
            }
        }
    };
    private final AdBlockManager.FilterChangeListener vpnListener = new AdBlockManager.FilterChangeListener() {
        @Override
        public void onFiltersChanged() {
            updateState();
        }
    };

    private BoostState boostState = BoostState.ENABLED;

    private final ConnectionBlocker vpnStateManager;

    /**
     * Hour limits read once from config; updateBoostLevel needs at least three entries in
     * ascending order, with index 2 the largest.
     */
    public int[] thresholds;

    public BoostController(MeterType meterType) {
        super(meterType);
        this.vpnStateManager = ConnectionBlocker.getInstance(BoostApplication.getAppContext());
        this.thresholds = VpnConfigManager.getInstance().getConfig().adb.healthIntervals;
    }

    public void start() {
        if (!this.started) {
            // Set before updateState, which does nothing unless started is true.
            this.started = true;
            AdBlockManager.getInstance().addFilterListener(this.vpnListener);
            this.vpnStateManager.addListener(this.networkListener);
            updateState();
            // Applies the blocker's current state once, since the listener only reacts to later
            // changes.
            AdBlockManager.getInstance().setEnabledFlag(this.vpnStateManager.isBlocked()?false:true);
        }
    }

    public void stop() {
        if (this.started) {
            this.started = false;
            AdBlockManager.getInstance().removeFilterListener(this.vpnListener);
            this.vpnStateManager.removeListener(this.networkListener);
        }
    }

    public void addListener(BoostListener listener) {
        this.listeners.add(new BoostTask(listener));
    }

    public void removeListener(BoostListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public boolean startBoost() {
        AdBlockManager.getInstance().checkForUpdates();
        AdBlockManager.getInstance().setEnabled(true);
        return super.startBoost();
    }

    @Override
    public int getLevel() {
        // Refreshed on every read so the level follows elapsed time without a timer.
        updateBoostLevel();
        return super.getLevel();
    }

    public boolean isRefreshDue() {
        long now = System.currentTimeMillis();
        // Cast to long before multiplying so large hour periods don't overflow int; a period of 24
        // hours gives 86,400,000 ms.
        long interval = ((long) VpnConfigManager.getInstance().getConfig().adb.dbUpdatePeriod) * 60 * 60 * 1000;
        long elapsed = now - AdBlockManager.getInstance().getLastFilterCheck();
        return elapsed >= interval;
    }

    public BoostState getState() {
        return this.boostState;
    }

    private void updateState() {
        if (this.started) {
            // Listeners hear only changes made while started; stop leaves the last state in place.
            this.boostState = AdBlockManager.getInstance().isEnabled() ? BoostState.ENABLED : BoostState.DISABLED;
            this.listeners.notifyCallbacks();
        }
    }

    private void updateBoostLevel() {
        int boostLevel;
        switch (this.boostState) {
            case ENABLED:
                // With thresholds of 2, 4 and 8 hours, a 5-hour boost fails the first check,
                // passes the second and gets 25.
                if (getBoostDuration() >= ((long) this.thresholds[2]) * 60 * 60 * 1000) {
                    boostLevel = 0;
                } else if (getBoostDuration() >= ((long) this.thresholds[1]) * 60 * 60 * 1000) {
                    boostLevel = 25;
                } else if (getBoostDuration() >= ((long) this.thresholds[0]) * 60 * 60 * 1000) {
                    boostLevel = 65;
                } else {
                    boostLevel = 100;
                }
                break;
            default:
            case DISABLED:
                boostLevel = 0;
                break;
        }

        // A due filter refresh forces 0 whatever the state or duration.
        if (isRefreshDue()){
            boostLevel = 0;
        }

        setLevel(boostLevel);
    }

    public interface BoostListener {
        void onBoost();
    }

    private class BoostTask extends CallbackWrapper {
        public BoostTask(BoostListener listener) {
            super(listener);
        }

        @Override
        protected void invoke() {
            ((BoostListener) getTarget()).onBoost();
        }
    }
}
