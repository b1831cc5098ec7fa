/*
 * Watches two traffic totals through WebUsageManager monitors, one over the carriers of
 * TimelineDataMode.Both and one over Mobile. A change in either monitor becomes a bit, FILTER_BOTH
 * or FILTER_MOBILE. The registry then posts, via post2, each filter entry whose mask covers that
 * bit, and the entry's execute2 calls onUpdate. start creates both monitors and stop releases
 * them. Each monitor is enabled only while some registry entry covers its bit.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.RepeatableTask;

import java.util.ArrayList;
import java.util.List;

public class TimelineWatcher {
    private static TimelineWatcher sInstance;

    public static TimelineWatcher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TimelineWatcher(context);
        }
        return sInstance;
    }

    public interface UpdateListener {
        void onUpdate();
    }

    private static class FilterEntry extends RepeatableTask {
        private UpdateListener listener;
        private int mask;

        public boolean matches(int value) {
            // The mask must contain every bit of value, e.g. mask 3 matches 1 and 2, while mask 2
            // matches 2 but not 1.
            return (this.mask & value) == value;
        }

        @Override
        protected void execute2() {
            listener.onUpdate();
        }
    }

    private class FilterRegistry {
        private final List<FilterEntry> filters = new ArrayList<>();

        public void notifyFilter(int value) {
            for (FilterEntry entry : filters) {
                if (entry.matches(value)) {
                    entry.post2();
                }
            }
        }

        public boolean isFilterActive(int value) {
            for (FilterEntry entry : filters) {
                if (entry.matches(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Context appContext;

    /**
     * Single-bit values, so an entry's mask can combine both.
     */
    private static final int FILTER_BOTH = 1;
    private static final int FILTER_MOBILE = 1 << 1;

    private WebMonitors.TotalMonitor bothFilter;
    private WebMonitors.TotalMonitor mobileFilter;
    private WebMonitors.Notifier filterListener = new WebMonitors.Notifier() {
        @Override
        public void onMonitorChanged(WebMonitors.Monitor source) {
            // Compared by identity with the current monitors, so a call from a monitor that was
            // already released matches neither.
            if (source == bothFilter) {
                registry.notifyFilter(FILTER_BOTH);
            } else if (source == mobileFilter) {
                registry.notifyFilter(FILTER_MOBILE);
            }
        }
    };

    private final FilterRegistry registry = new FilterRegistry();

    private TimelineWatcher(Context context) {
        // Keeps the application context rather than the one passed in.
        this.appContext = context.getApplicationContext();
    }

    public void start() {
        assert (!isStarted());
        if (!isStarted()) {
            createFilters();
        }
    }

    public void stop() {
        assert (isStarted());
        if (isStarted()) {
            releaseFilters();
        }
    }

    public WebMonitors.TrafficTotals getBothTimeline() {
        // Zero totals are returned while stopped.
        return bothFilter != null ? bothFilter.getTotals() : WebMonitors.TrafficTotals.zero();
    }

    public WebMonitors.TrafficTotals getMobileTimeline() {
        return mobileFilter != null ? mobileFilter.getTotals() : WebMonitors.TrafficTotals.zero();
    }

    private void createFilters() {
        // Releasing first means a repeated call replaces the monitors instead of leaving the old
        // ones behind.
        releaseFilters();
        bothFilter = WebUsageManager.getInstance(appContext).createTotalMonitor(null,
                WebMonitors.TrafficFilter.forBearers(TimelineDataMode.Both.getCarriers()), filterListener);
        mobileFilter = WebUsageManager.getInstance(appContext).createTotalMonitor(null,
                WebMonitors.TrafficFilter.forBearers(TimelineDataMode.Mobile.getCarriers()), filterListener);
        // Syncing before the checks below means an initial notification goes out only for monitors
        // that some entry needs.
        syncFilterStates();
        if (bothFilter.isEnabled()) {
            registry.notifyFilter(FILTER_BOTH);
        }
        if (mobileFilter.isEnabled()) {
            registry.notifyFilter(FILTER_MOBILE);
        }
    }

    private void releaseFilters() {
        if (bothFilter != null) {
            bothFilter.release();
            bothFilter = null;
        }
        if (mobileFilter != null) {
            mobileFilter.release();
            mobileFilter = null;
        }
    }

    private void syncFilterStates() {
        if (bothFilter != null) {
            boolean enabled = bothFilter.isEnabled();
            if (enabled != registry.isFilterActive(FILTER_BOTH)) {
                // Flips the monitor so its enabled state equals whether any entry covers its bit.
                // E.g. an enabled monitor whose bit no entry covers gets disabled.
                bothFilter.setEnabled(!enabled);
            }
        }
        if (mobileFilter != null) {
            boolean enabled = mobileFilter.isEnabled();
            if (enabled != registry.isFilterActive(FILTER_MOBILE)) {
                mobileFilter.setEnabled(!enabled);
            }
        }
    }

    private boolean isStarted() {
        // Both monitors are created and released together, so checking one is enough.
        return bothFilter != null;
    }
}
