/*
 * Keeps one summary card in step with usage data for a chosen time span, period value and data
 * mode. Setters store their state and forward it to the card when one is attached, and setCard
 * replays the stored state to a newly attached card. Three monitors (foreground, background and
 * per-profile app stats) are rebuilt when the time span, period or data mode changes, but only
 * once all three of those are set. Their data reaches the card through refreshUsage, which acts
 * only while the binder is active, a card is attached and all three monitors exist.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter.DisplayMode;
import com.opera.max.util.DataSizeFormatter.ValueUnit;
import com.opera.max.util.TimeRange;
import com.opera.max.web.TimeManager.TimeCallback;
import com.opera.max.web.WebMonitors.Monitor;
import com.opera.max.web.WebMonitors.Notifier;
import com.opera.max.web.WebMonitors.ProcessState;
import com.opera.max.web.WebMonitors.TotalMonitor;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.UidTrafficMonitor;
import com.opera.max.web.WebUsageManager;

public class CardDataBinder {

    /**
     * May be null; every call into the card is guarded, and state set in the meantime is replayed
     * by setCard.
     */
    private SummaryCard card;

    private boolean active;
    private int period = -4; // -4 means no period set yet
    private TimeRange timeSpan;
    private TimelineDataMode dataMode;
    private boolean timelineConnected;

    private TimeCallback timeListener;
    private TotalMonitor foregroundUsage;
    private TotalMonitor backgroundUsage;
    private UidTrafficMonitor cobranding;

    /**
     * Shared by all three monitors, so a change in any one of them pushes all three data sets to
     * the card again.
     */
    private final Notifier usageListener = new Notifier() {
        @Override
        public void onMonitorChanged(Monitor monitor) {
            refreshUsage();
        }
    };

    public void setCard(SummaryCard card) {
        if (this.card != card) {
            this.card = card;
            refreshAll();
        }
    }

    /**
     * Unlike clearCard, this leaves the monitors running, and it does nothing if another card has
     * already replaced this one.
     */
    public void removeCard(SummaryCard card) {
        if (this.card == card) {
            this.card = null;
        }
    }

    /**
     * After this, the monitors come back only when bindTimeSpan runs or the period or data mode
     * changes; setCard alone does not restart them.
     */
    public void clearCard() {
        this.card = null;
        unbindUsage();
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            if (foregroundUsage != null) {
                foregroundUsage.setEnabled(active);
            }
            if (backgroundUsage != null) {
                backgroundUsage.setEnabled(active);
            }
            if (cobranding != null) {
                cobranding.setEnabled(active);
            }
            // Going inactive sends nothing to the card, because refreshUsage returns early.
            refreshUsage();
        }
    }

    public void bindTimeSpan(TimeRange timeSpan, TimeCallback timeListener) {
        if (timeSpan != null) {
            this.timeSpan = timeSpan;
            this.timeListener = timeListener;
            refreshTimeSpan();
            rebindUsage();
        }
    }

    public void setPeriod(int period) {
        // The sentinel -4 is refused, so once a period is set it cannot be cleared this way.
        if (period != -4 && this.period != period) {
            this.period = period;
            rebindUsage();
        }
    }

    public void setDataMode(TimelineDataMode dataMode) {
        if (this.dataMode != dataMode && dataMode != null) {
            this.dataMode = dataMode;
            refreshDataMode();
            rebindUsage();
        }
    }

    public void setTimelineConnected(boolean timelineConnected) {
        if (this.timelineConnected != timelineConnected) {
            this.timelineConnected = timelineConnected;
            refreshTimeline();
        }
    }

    /**
     * Display changes and display properties are not stored, so a card attached later does not
     * receive them.
     */
    public void setDisplayChange(boolean show) {
        if (card != null) {
            card.applyDisplayChange(show);
        }
    }

    public void applyDisplayProps(DisplayMode displayMode, ValueUnit valueUnit) {
        if (card != null) {
            card.setDisplayProps(displayMode, valueUnit);
        }
    }

    private void rebindUsage() {
        if (timeSpan != null
                && period != -4 && dataMode != null) {

            // Stopping the old monitors first keeps them from calling usageListener with data for
            // the previous settings.
            unbindUsage();

            WebUsageManager usageManager =
                    WebUsageManager.getInstance(BoostApplication.getAppContext());

            // Start a foreground usage monitor
            TrafficFilter foregroundFilter = new TrafficFilter.Builder(
                    dataMode.getCarriers())
                    .setUid(period)
                    .setProcessState(ProcessState.FOREGROUND)
                    .build();
            // The period value goes to all three filters as their uid.
            foregroundUsage = usageManager.fetchWeeklyStats(timeSpan,
                    foregroundFilter, usageListener);

            // Start a background usage monitor
            TrafficFilter backgroundFilter = new TrafficFilter.Builder(
                    dataMode.getCarriers())
                    .setUid(period)
                    .setProcessState(ProcessState.BACKGROUND)
                    .build();
            backgroundUsage = usageManager.fetchWeeklyStats(timeSpan,
                    backgroundFilter, usageListener);

            // Start a cobranding monitor
            TrafficFilter cobrandFilter = TrafficFilter.forProfile(period,
                    dataMode.getCarriers());
            cobranding = usageManager.fetchAppStats(timeSpan, cobrandFilter,
                    usageListener);

            // Only the foreground monitor carries the time alarm.
            foregroundUsage.setAlarm(timeListener);
            // While inactive the monitors are not enabled here; setActive enables them later.
            if (active) {
                foregroundUsage.setEnabled(true);
                backgroundUsage.setEnabled(true);
                cobranding.setEnabled(true);
                refreshUsage();
            }
        }
    }

    private void unbindUsage() {
        if (foregroundUsage != null) {
            foregroundUsage.stop();
            foregroundUsage = null;
        }

        if (backgroundUsage != null) {
            backgroundUsage.stop();
            backgroundUsage = null;
        }

        if (cobranding != null) {
            cobranding.stop();
            cobranding = null;
        }
    }

    private void refreshAll() {
        refreshTimeSpan();
        refreshDataMode();
        refreshTimeline();
        refreshUsage();
    }

    private void refreshTimeSpan() {
        if (card != null && timeSpan != null) {
            card.updateTimeSpan(timeSpan);
        }
    }

    private void refreshDataMode() {
        if (card != null && dataMode != null) {
            card.updateDataMode(dataMode);
        }
    }

    private void refreshTimeline() {
        if (card != null) {
            card.connectTimeline(timelineConnected);
        }
    }

    private void refreshUsage() {
        if (active && card != null
                && foregroundUsage != null && backgroundUsage != null && cobranding != null) {
            card.updateUsage(foregroundUsage.detach(), backgroundUsage.detach());
            card.updateCobranding(cobranding.detach());
        }
    }
}
