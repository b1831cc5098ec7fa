/*
 * Turns the boost area into a control that protects the current Wi-Fi connection, tracked by a
 * ProtectMeter. The gauge is made invisible and the button is not shrunk, but the needle sweep
 * still sets how long a boost takes before doBoost. While visible and idle, refreshState maps the
 * meter state to a gauge value, button icon and title. It also builds message lines from the
 * network name, the time spent in the current state and the data totals. A per-second timer keeps
 * that clock current, an attention timer repeats while the connection is unprotected, and pressing
 * while offline opens Wi-Fi settings instead of boosting.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.Toast;

import com.opera.max.boost.MeterManager;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRangeUtils;
import com.opera.max.web.NetworkSettingsMonitor;
import com.opera.max.web.WebMonitors;
import com.drarino.safedata.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProtectWifiBoostButtonArea extends BoostButtonArea {
    /**
     * Has no field initializer, so the value set in init during the superclass constructor
     * survives.
     */
    private ProtectMeter meter;
    private boolean hideScheduled;

    private final ProtectMeter.Listener meterListener = new ProtectMeter.Listener() {
        @Override
        public void onMeterChanged(ProtectMeter meter) {
            refresh();
        }
    };

    private final ProtectMeter.StateListener meterStateListener = new ProtectMeter.StateListener() {
        @Override
        public void onStateChanged(ProtectMeter meter) {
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
     * Each run plays the attention animation and reposts through scheduleNextRefresh, repeating
     * while the state is public or secure unprotected.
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

    public ProtectWifiBoostButtonArea(Context context) {
        super(context);
    }

    public ProtectWifiBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProtectWifiBoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProtectWifiBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * animateButton is set false here to keep the button at full size when a boost starts; the
     * superclass initializer has already run, so this value stays.
     */
    @Override
    protected void init() {
        super.init();

        boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_protect_white_64x64));
        meter = MeterManager.getInstance().getWifiProtectMeter();
        setGaugeVisiblity(false);
        animateButton = false;
    }

    /**
     * When offline the boost is stopped at once, a toast asks the user to connect, Wi-Fi settings
     * open and the network settings monitor starts watching.
     */
    @Override
    protected void startBoost() {
        if (meter.getState().isOffline()) {
            stopBoost();
            Context context = getContext();
            Toast.makeText(context, getResources().getString(R.string.v2_connect_to_wifi_tips), Toast.LENGTH_LONG).show();
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            NetworkSettingsMonitor.getInstance(context).startWatching();
        } else {
            super.startBoost();
        }
    }

    @Override
    protected void onStartBoost() {
        CardSelector.prepareAll(getContext(), meter.getType());
        setPrimaryMessage("\n" + getContext().getString(R.string.v2_protecting_your_connection_progress));
        setSecondaryMessage(null);
        logBoostStarted();
    }

    private void logBoostStarted() {
        Map params = null;
        if (getTag(R.id.launch_context) != null) {
            params = new HashMap<>();
            params.put(StatisticsTracker.DimensionKey.LAUNCH_CONTEXT, getTag(R.id.launch_context).toString());
        }

        StatisticsTracker.logUiActionWithParams(getContext(),
                StatisticsTracker.EventName.BOOST_PROTECT_WIFI, params, StatisticsTracker.vpnParams);
    }

    /**
     * Returns null; this is the value checkVpnAndConnect passes to the blocking dialog.
     */
    @Override
    protected TimelineDataMode getConnectDataMode() {
        return null;
    }

    @Override
    protected void doBoost() {
        meter.startBoost();
        ResultActivity.start(getContext(), meter.getType());
    }

    private void refresh() {
        refreshState(false);
    }

    /**
     * Skipped while hidden or boosting. Offline and public unprotected set the gauge to 0, secure
     * unprotected to 50 and protected to 100; any other state leaves the gauge and button as they
     * were.
     */
    private void refreshState(boolean resumeOnly) {
        if (isVisible() && !isBoosting()) {
            Context context = getContext();
            ProtectMeter.State state = meter.getState();
            switch (state) {
                case OFFLINE:
                    gauge.setProgress(0);
                    boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_wifi_off_large));
                    boostButton.setTitle(context.getString(R.string.v2_connect_wifi));
                    break;

                case PUBLIC_UNPROTECTED:
                    gauge.setProgress(0);
                    boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_protect_white_64x64));
                    boostButton.setTitle(context.getString(R.string.v2_protect_wifi));
                    break;

                case SECURE_UNPROTECTED:
                    gauge.setProgress(50);
                    boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_protect_white_64x64));
                    boostButton.setTitle(context.getString(R.string.v2_protect_wifi));
                    break;

                case PROTECTED:
                    gauge.setProgress(100);
                    boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_protect_white_64x64));
                    boostButton.setTitle(context.getString(R.string.v2_protected));
                    break;

                default:
                    break;
            }

            // Small screens skip the blank spacer lines
            boolean isSmallScreen = (getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_SMALL;

            // Online or protected shows protection on or off, with the network summary and, when
            // nonzero, the total bytes put in place of %1$s in the stats string; otherwise the
            // Wi-Fi-off line and a connect prompt.
            if (state.isProtected() || state.isOnline()) {
                boolean isProtected = state.isProtected();
                setPrimaryMessage(context.getString(isProtected
                        ? R.string.v2_protection_on
                        : R.string.v2_protection_off));
                SpannableStringBuilder sb = new SpannableStringBuilder();
                if (!isSmallScreen) {
                    sb.append("\n");
                }
                long timeInState = meter.getTimeInState();
                CharSequence ws = buildWifiSummary(timeInState);
                if (ws != null) {
                    if (!isSmallScreen) {
                        sb.append("\n");
                    }
                    sb.append(ws);
                    // The clock refresh is scheduled only when a named network summary is shown.
                    scheduleTimeRefresh(timeInState);
                }
                long total = WebMonitors.sumTotal(meter.getItems());
                if (total > 0) {
                    CharSequence ts = DataSizeFormatter.styleText(true, DataSizeFormatter.formatBytesWithUnit(total));

                    SpannableStringBuilder ss = new SpannableStringBuilder(context.getString(isProtected
                            ? R.string.v2_protected_stats
                            : R.string.v2_unprotected_stats));
                    StringUtils.replaceSpan(ss, "%1$s", ts, null);
                    sb.append("\n").append(ss);
                }
                setSecondaryMessage(sb);
            } else {
                setPrimaryMessage(context.getString(R.string.v2_wifi_off));
                SpannableStringBuilder sb = new SpannableStringBuilder();
                if (!isSmallScreen) {
                    sb.append("\n").append("\n");
                }
                sb.append(getConnectAndProtectMessage());
                setSecondaryMessage(sb);
            }

            scheduleNextRefresh(resumeOnly);
        }
    }

    /**
     * Fires at the next whole second of time in state, e.g. 2300 ms leaves 2300 % 1000 = 300, so
     * the refresh comes in 700 ms.
     */
    private void scheduleTimeRefresh(long elapsed) {
        refreshTimer.postDelayed2(1000 * 1 - elapsed % (1000 * 1));
    }

    /**
     * Public unprotected gives 2000 ms and secure unprotected 4000 ms, or 1000 ms for either on
     * resume; any other state gives 0, which cancels the attention timer.
     */
    private void scheduleNextRefresh(boolean resumeOnly) {
        long delay;

        if (meter.getState().isPublicUnprotected()) {
            delay = resumeOnly ? 1000 : 2000;
        } else if (meter.getState().isSecureUnprotected()) {
            delay = resumeOnly ? 1000 : 4000;
        } else {
            delay = 0;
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
     * Does nothing when the timer is already posted, keeping the earlier delay.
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
     * super runs first so visible is true before refreshState on SHOW. HIDE also cancels the clock
     * timer and removes the listeners, so a hidden view is not refreshed.
     */
    @Override
    public void onVisibilityEvent(VisibilityAction action) {
        super.onVisibilityEvent(action);
        switch (action) {
            case SHOW:
                meter.addListener(meterListener);
                meter.addListener(meterStateListener);
                refreshState(true);
                break;

            case HIDE:
                cancelHideTimer();
                refreshTimer.cancel2();
                meter.removeListener(meterStateListener);
                meter.removeListener(meterListener);
                break;
        }
    }

    /**
     * Returns null when the name is null or empty after double quotes are removed, which drops the
     * summary line. The clock gets whole seconds (timeInState / 1000) in US format. newDrawable
     * gives this text its own drawable instance, so setBounds does not resize other users of the
     * resource.
     */
    private CharSequence buildWifiSummary(long timeInState) {
        CharSequence summary = null;
        String ssid = meter.getNetworkName();
        if (ssid != null) {
            ssid = ssid.replace("\"", "");
            if (!StringUtils.isEmpty(ssid)) {
                SpannableStringBuilder ss = new SpannableStringBuilder();
                ss.append(ssid).append(" (").append(TimeRangeUtils.formatClock(Locale.US, timeInState / 1000)).append(")");
                ss.setSpan(getSecondaryBigStyle(), 0, ss.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                Drawable idleIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_wifi_small).getConstantState().newDrawable(getResources());
                int size = getResources().getDimensionPixelSize(R.dimen.v2_icon_size_boost_message_secondary_big);
                idleIcon.setBounds(0, 0, size, size);
                StringUtils.prependImage(ss, idleIcon);
                summary = ss;
            }
        }

        return summary;
    }

    /**
     * Uses the same style, icon size and separate drawable instance as the network summary, with
     * the Wi-Fi-off icon.
     */
    private CharSequence getConnectAndProtectMessage() {
        SpannableStringBuilder ss = new SpannableStringBuilder(getContext().getString(R.string.v2_connect_and_protect));
        ss.setSpan(getSecondaryBigStyle(), 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Drawable idleIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_wifi_off_small).getConstantState().newDrawable(getResources());
        int size = getResources().getDimensionPixelSize(R.dimen.v2_icon_size_boost_message_secondary_big);
        idleIcon.setBounds(0, 0, size, size);
        StringUtils.prependImage(ss, idleIcon);

        return ss;
    }

    private TextAppearanceSpan getSecondaryBigStyle() {
        return new TextAppearanceSpan(getContext(),
                R.style.v2_text_boost_message_secondary_big);
    }

    /**
     * Returns false while meter is null.
     */
    public boolean isProtected() {
        return meter != null && meter.getState().isProtected();
    }
}
