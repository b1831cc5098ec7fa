package com.opera.max.boost;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.AppFlags;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.TimeRange;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data meter of one network kind (mobile or Wi-Fi). A boost fills the meter and starts a new usage
 * period; the period before it is kept as the previous one. The level steps down as time since
 * the boost passes: 100 for the first 6 hours, then 65, 25 after 12 hours and 0 after 24.
 */
public class BoostController extends BoostMeter {

    /** Told on a boost and whenever the usage of either period changes. */
    public interface BoostListener {
        void onBoostChanged(BoostController meter);
    }

    public enum Urgency {
        LOW,
        MEDIUM,
        HIGH
    }

    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * LEVEL_HOURS[i] is the hour at which the level drops to LEVELS[i + 1]; LEVELS must hold one
     * entry more than LEVEL_HOURS.
     */
    private static final long[] LEVEL_HOURS = { 6, 12, 24 };
    private static final int[] LEVELS = { 100, 65, 25, 0 };

    /**
     * Copy-on-write lets a listener add or remove itself while being notified.
     */
    private final List<BoostListener> boostListeners = new CopyOnWriteArrayList<BoostListener>();
    private final Settings2.LongPref previousBoostTime;

    private boolean started;
    private boolean boosted;
    private boolean paused;
    private int previousLevel;
    private WebMonitors.UidTrafficMonitor currentUsage;
    private WebMonitors.UidTrafficMonitor previousUsage;

    private final WebMonitors.Notifier usageNotifier = new WebMonitors.Notifier() {
        @Override
        public void onMonitorChanged(WebMonitors.Monitor monitor) {
            notifyBoostListeners();
        }
    };

    public BoostController(MeterType meterType) {
        super(meterType);
        // One stored time per meter type; -1 means no previous boost is recorded.
        previousBoostTime = AppSettings.getSettings().getLongPref("PREF_PREVIOUS_BOOST_TIME_" + meterType.name(), -1L);
    }

    public void start() {
        if (!started) {
            started = true;
            startMonitors();
            updateLevel();
        }
    }

    public void stop() {
        if (started) {
            started = false;
            stopMonitors();
        }
    }

    /**
     * The period that ends now begins at the previous boost (or a day back when there was none)
     * and becomes the previous period.
     */
    @Override
    public boolean startBoost() {
        // Read before the boost starts, so it holds the level shown before it.
        previousLevel = getLevel();
        // Example: boosting for 5 h gives a previous start 5 h ago; with no boost running and now
        // at hour 30, it starts at hour 6.
        long boostStart = isBoosting() ? boostStartTime() : TimeRange.now() - LEVEL_HOURS[2] * HOUR;
        // Saved before the monitors restart below, because startMonitors reads it.
        previousBoostTime.set(boostStart);
        boosted = true;
        boolean result = super.startBoost();
        if (started) {
            // Restarting moves the current period to the new boost and turns the old one into the
            // previous period.
            stopMonitors();
            startMonitors();
        }
        notifyBoostListeners();
        return result;
    }

    @Override
    public int getLevel() {
        updateLevel();
        return super.getLevel();
    }

    public int getPreviousLevel() {
        return previousLevel;
    }

    public Urgency getUrgency() {
        int level = getLevel();
        // LOW at 65 or more, MEDIUM at 25 to 64, HIGH below 25.
        if (level >= LEVELS[1]) {
            return Urgency.LOW;
        }
        return level >= LEVELS[2] ? Urgency.MEDIUM : Urgency.HIGH;
    }

    public boolean isDebugMode() {
        return AppFlags.debugBoostButton;
    }

    public boolean wasBoosted() {
        return boosted;
    }

    /** Usage per app since the last boost. */
    public List<WebMonitors.UidTraffic> getRunningApps(boolean inclPlaceholders) {
        // A fresh empty list while the meter is not started.
        return currentUsage != null ? currentUsage.listUids(inclPlaceholders) : new ArrayList<WebMonitors.UidTraffic>();
    }

    /** Usage per app in the period that the last boost ended. */
    public List<WebMonitors.UidTraffic> getPreviousApps(boolean inclPlaceholders) {
        return previousUsage != null ? previousUsage.listUids(inclPlaceholders) : new ArrayList<WebMonitors.UidTraffic>();
    }

    /** While paused the level holds still; the introduction pauses the meter it shows. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        updateLevel();
    }

    public void addListener(BoostListener listener) {
        boostListeners.add(listener);
    }

    public void removeListener(BoostListener listener) {
        boostListeners.remove(listener);
    }

    private long boostStartTime() {
        return TimeRange.now() - getBoostDuration();
    }

    private void updateLevel() {
        // While paused, even getLevel returns the last level set.
        if (paused) {
            return;
        }
        if (!isBoosting()) {
            setLevel(LEVELS[3]);
            return;
        }
        long duration = getBoostDuration();
        int index = 0;
        // Example: 7 h after the boost index is 1, level 65; at exactly 12 h index is 2, level 25;
        // at 30 h index is 3, level 0.
        while (index < LEVEL_HOURS.length && duration >= LEVEL_HOURS[index] * HOUR) {
            index++;
        }
        setLevel(LEVELS[index]);
    }

    private void startMonitors() {
        WebMonitors.TrafficFilter filter = WebMonitors.TrafficFilter.forBearers(getType().getTimelineType().getCarriers());
        WebUsageManager usageManager = WebUsageManager.getInstance(BoostApplication.getAppContext());
        // Without a boost, the current period starts now.
        long boostStart = isBoosting() ? boostStartTime() : TimeRange.now();
        // An open-ended length of Long.MAX_VALUE / 2 leaves room to add a start time without
        // overflowing.
        currentUsage = usageManager.fetchAppStats(new TimeRange(boostStart, Long.MAX_VALUE / 2), filter, usageNotifier);
        currentUsage.setEnabled(true);
        long previousStart = previousBoostTime.get();
        // A previous period is tracked only when a time was stored and it lies before the current
        // start; otherwise previousUsage stays null.
        if (previousStart >= 0 && previousStart < boostStart) {
            previousUsage = usageManager.fetchAppStats(new TimeRange(previousStart, boostStart - previousStart), filter, usageNotifier);
            previousUsage.setEnabled(true);
        }
    }

    private void stopMonitors() {
        if (currentUsage != null) {
            currentUsage.setEnabled(false);
            currentUsage.stop();
            currentUsage = null;
        }
        if (previousUsage != null) {
            previousUsage.setEnabled(false);
            previousUsage.stop();
            previousUsage = null;
        }
    }

    private void notifyBoostListeners() {
        for (BoostListener listener : boostListeners) {
            listener.onBoostChanged(this);
        }
    }
}
