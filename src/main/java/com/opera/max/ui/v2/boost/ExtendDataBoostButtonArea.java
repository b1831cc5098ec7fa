/*
 * Ties the boost area to a data meter that initMode picks for mobile or Wi-Fi. While visible and
 * idle it refreshes the gauge and messages from the meter level, the connection-blocker state and
 * the time since the last boost. Refreshes come from meter and blocker listeners and from a timer
 * aligned to whole minutes of boost time. A second timer keeps replaying an attention animation on
 * the button: faster at low levels or while the blocker is active, and stopped above level 65. A
 * finished boost starts the meter's boost and opens ResultActivity.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.opera.max.boost.BoostController;
import com.opera.max.boost.BoostMeter;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRangeUtils;
import com.opera.max.web.ConnectionBlocker;
import com.drarino.safedata.R;

import java.util.HashMap;
import java.util.Map;

public class ExtendDataBoostButtonArea extends BoostButtonArea {
    /**
     * Null until initMode runs, so initMode must be called before SHOW or any boost.
     */
    protected BoostController meter;
    /**
     * Cached from ConnectionBlocker.isBlocked on each refresh; while true the meter level is
     * ignored.
     */
    private boolean vpnActive;
    /**
     * True while hideTimer is posted, so start and cancel can be called repeatedly without double
     * posting.
     */
    private boolean hideScheduled;

    private final BoostController.BoostListener meterListener = new BoostController.BoostListener() {
        @Override
        public void onBoostChanged(BoostController meter) {
            refresh();
        }
    };

    private final BoostMeter.MeterLevelListener meterLevelListener = new BoostMeter.MeterLevelListener() {
        @Override
        public void onMeterLevelChanged(BoostMeter meter) {
            refresh();
        }
    };

    private final RepeatableTask refreshTimer = new RepeatableTask() {
        @Override
        protected void execute2() {
            refresh();
        }
    };

    /**
     * Each run plays the attention animation and reposts itself through scheduleNextRefresh. It
     * repeats until the level rises above 65, a boost starts, or HIDE cancels it.
     */
    private final RepeatableTask hideTimer = new RepeatableTask() {
        @Override
        protected void execute2() {
            hideScheduled = false;
            if (!isBoosting()) {
                boostButton.animateAttention();
                scheduleNextRefresh(false);
            }
        }
    };

    private final ConnectionBlocker.Listener vpnListener = new ConnectionBlocker.Listener() {
        @Override
        public void onChanged() {
            refresh();
        }
    };

    public ExtendDataBoostButtonArea(Context context) {
        super(context);
    }

    public ExtendDataBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendDataBoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendDataBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void initMode(boolean isMobileMode) {
        if (isMobileMode) {
            boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_boost_mobile_white_64));
            boostButton.setTitle(getContext().getString(R.string.v2_boost_button_boost));
            meter = MeterManager.getInstance().getMobileDataMeter();
        } else {
            boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_boost_wifi_white_64x64));
            boostButton.setTitle(getContext().getString(R.string.v2_boost_button_boost));
            meter = MeterManager.getInstance().getWifiDataMeter();
        }
    }

    @Override
    protected void onStartBoost() {
        CardSelector.prepareAll(getContext(), meter.getType());
        setPrimaryMessage(getContext().getString(R.string.v2_boosting));
        setSecondaryMessage(null);
        logBoostStarted();
    }

    /**
     * The launch_context tag, when a caller has set one, is sent as a dimension; otherwise params
     * stays null.
     */
    private void logBoostStarted() {
        StatisticsTracker.EventName eventName =
                meter.getType() == MeterType.MobileDataMeter
                ? StatisticsTracker.EventName.BOOST_MOBILE
                : StatisticsTracker.EventName.BOOST_WIFI;
        Map params = null;
        if (getTag(R.id.launch_context) != null) {
            params = new HashMap<>();
            params.put(StatisticsTracker.DimensionKey.LAUNCH_CONTEXT, getTag(R.id.launch_context).toString());
        }

        StatisticsTracker.logUiActionWithParams(getContext(), eventName, params, StatisticsTracker.vpnParams);
    }

    @Override
    protected TimelineDataMode getConnectDataMode() {
        return meter.getType().getTimelineType();
    }

    @Override
    protected void doBoost() {
        meter.startBoost();
        ResultActivity.start(getContext(), meter.getType());
    }

    /**
     * When the view turns visible again with the timer pending, the timer is reposted at 1000 ms,
     * so the animation plays soon after the view reappears.
     */
    @Override
    public void setVisibility(int visibility) {
        if (hideScheduled && visibility == VISIBLE && getVisibility() != VISIBLE) {
            cancelHideTimer();
            startHideTimer(1000);
        }

        super.setVisibility(visibility);
    }

    private void refresh() {
        refreshState(false);
    }

    /**
     * Skipped while hidden or boosting, so listener callbacks cannot overwrite the boosting
     * message; resumeOnly shortens the first attention delay after SHOW.
     */
    private void refreshState(boolean resumeOnly) {
        if (isVisible() && !isBoosting()) {
            vpnActive = ConnectionBlocker.getInstance(getContext()).isBlocked();
            updateBoostTimeMessage();
            updateProgressAndPrimaryMessage();
            scheduleNextRefresh(resumeOnly);
        }
    }

    /**
     * Durations under one minute read as just boosted, longer ones are formatted; the line is
     * blank while the blocker is active.
     */
    private void updateBoostTimeMessage() {
        if (meter.isBoosting() && !vpnActive) {
            long boostDuration = meter.getBoostDuration();
            if (boostDuration < 1000L * 60) {
                setSecondaryMessage(getResources().getString(R.string.v2_just_boosted));
            } else {
                String duration = TimeRangeUtils.formatDurationWithOptions(getContext(), boostDuration, false, false, true);
                setSecondaryMessage(String.format(getResources().getString(R.string.v2_time_since_boost), duration));
            }
            scheduleTimeRefresh(boostDuration);
        } else {
            setSecondaryMessage(null);
        }
    }

    /**
     * Fires at the next whole minute of boost time, e.g. elapsed 150000 ms leaves 150000 % 60000 =
     * 30000, so the refresh comes 30000 ms later at 180000.
     */
    private void scheduleTimeRefresh(long elapsed) {
        refreshTimer.postDelayed2(1000 * 60 - elapsed % (1000 * 60));
    }

    /**
     * Level up to 25 or an active blocker gives 2000 ms, level up to 65 gives 4000 ms, and higher
     * levels give 0, which cancels the timer. On resume both nonzero cases become 1000 ms, e.g.
     * level 50 yields 4000 ms normally but 1000 ms after SHOW.
     */
    private void scheduleNextRefresh(boolean resumeOnly) {
        long delay = 0;

        int progress = meter.getLevel();
        if (vpnActive || progress <= 25) {
            delay = resumeOnly ? 1000 : 2000;
        } else if (progress <= 65) {
            delay = resumeOnly ? 1000 : 4000;
        }

        applyHideDelay(delay);
    }

    private void applyHideDelay(long delay) {
        if (delay > 0) {
            startHideTimer(delay);
        } else {
            cancelHideTimer();
        }
    }

    /**
     * Does nothing when the timer is already posted, so the earlier delay is kept.
     */
    private void startHideTimer(long delay) {
        if (!hideScheduled) {
            hideScheduled = true;
            hideTimer.postDelayed2(delay);
        }
    }

    private void cancelHideTimer() {
        if (hideScheduled) {
            hideScheduled = false;
            hideTimer.cancel2();
        }

    }

    /**
     * With the blocker active the gauge reads 0. At level 100 the app count is skipped; below 100
     * the all-optimal message also covers a null result from appCount.
     */
    private void updateProgressAndPrimaryMessage() {
        int progress = vpnActive ? 0 : meter.getLevel();
        gauge.setProgress(progress);

        if (vpnActive) {
            setPrimaryMessage(BoostMessages.pressToBoostApps(getContext()));
        } else {
            CharSequence message = progress != 100
                    ? BoostMessages.appCount(getContext(), meter.getRunningApps(true).size(), false)
                    : null;
            if (message == null) {
                message = BoostMessages.allAppsOptimal(getContext());
            }
            setPrimaryMessage(message);
        }
    }

    /**
     * super runs first, so visible is set before refreshState checks it, and stopBoost runs on
     * HIDE before the timers and listeners are removed.
     */
    @Override
    public void onVisibilityEvent(VisibilityAction action) {
        super.onVisibilityEvent(action);
        ConnectionBlocker cb = ConnectionBlocker.getInstance(getContext());
        switch (action) {
            case SHOW:
                meter.addListener(meterLevelListener);
                meter.addListener(meterListener);
                cb.addListener(vpnListener);
                refreshState(true);
                break;
            case HIDE:
                cancelHideTimer();
                refreshTimer.cancel2();
                cb.removeListener(vpnListener);
                meter.removeListener(meterLevelListener);
                meter.removeListener(meterListener);
                break;
        }
    }
}
