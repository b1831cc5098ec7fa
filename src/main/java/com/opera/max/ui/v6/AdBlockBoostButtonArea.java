package com.opera.max.ui.v6;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.BoostMeter;
import com.opera.max.boost.MeterManager;
import com.opera.max.ui.v2.boost.BoostButtonArea;
import com.opera.max.ui.v2.boost.BoostMessages;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ConnectionBlocker;
import com.drarino.safedata.R;

/**
 * Boost button of ad blocking: the dial shows the ad block meter and the message today's blocked
 * ads. A boost turns blocking on with fresh filters and opens the result screen.
 */
public class AdBlockBoostButtonArea extends BoostButtonArea {
    private BoostController meter;

    private final BoostMeter.MeterLevelListener levelListener = new BoostMeter.MeterLevelListener() {
        @Override
        public void onMeterLevelChanged(BoostMeter meter) {
            refresh();
        }
    };

    private final BoostController.BoostListener boostListener = new BoostController.BoostListener() {
        @Override
        public void onBoost() {
            refresh();
        }
    };

    private final AdBlockManager.BlockCountListener countListener = new AdBlockManager.BlockCountListener() {
        @Override
        public void onBlocked(int count) {
            refresh();
        }
    };

    public AdBlockBoostButtonArea(Context context) {
        super(context);
    }

    public AdBlockBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdBlockBoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdBlockBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        // The ad block meter feeds both the dial level and doBoost.
        meter = MeterManager.getInstance().getAdBlockMeter();
        boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.v6_ic_ad_block));
        boostButton.setTitle(getContext().getString(R.string.v2_boost_button_boost));
    }

    @Override
    protected void onStartBoost() {
        setPrimaryMessage(getContext().getString(R.string.v2_boosting));
        setSecondaryMessage(null);
    }

    /** Ads are filtered on both networks. */
    @Override
    protected TimelineDataMode getConnectDataMode() {
        return TimelineDataMode.Both;
    }

    @Override
    protected void doBoost() {
        // The boost starts before the result screen opens for the meter's type.
        meter.startBoost();
        ResultActivity.start(getContext(), meter.getType());
    }

    /** Leaves the "boosting" message alone while a boost runs. */
    private void refresh() {
        // Calls while hidden are ignored, and listeners are registered only between SHOW and HIDE.
        if (isVisible() && !isBoosting()) {
            // While blocked, the dial shows 0 and the message asks for a press, which reconnects.
            boolean blocked = ConnectionBlocker.getInstance(getContext()).isBlocked();
            gauge.setProgress(blocked ? 0 : meter.getLevel());
            if (blocked) {
                setPrimaryMessage(BoostMessages.pressToBoostApps(getContext()));
            } else {
                SpannableStringBuilder message = new SpannableStringBuilder(
                        getContext().getString(R.string.v2_adblock_card_content));
                // Puts today's count into the "%1$s" placeholder. The spannable builder keeps any
                // styling of the string. For example, with 12 ads blocked "%1$s" becomes "12".
                StringUtils.replaceSpan(message, "%1$s",
                        String.valueOf(AdBlockManager.getInstance().getTodayBlockCount()), null);
                setPrimaryMessage(message);
            }
        }
    }

    @Override
    public void onVisibilityEvent(VisibilityAction action) {
        // super runs first, so the visible flag is set before refresh reads it.
        super.onVisibilityEvent(action);
        switch (action) {
            case SHOW:
                // Every listener added on SHOW is removed on HIDE, in reverse order. An unmatched
                // add would keep this view referenced by the meter or the manager.
                meter.addListener(levelListener);
                meter.addListener(boostListener);
                AdBlockManager.getInstance().addBlockCountListener(countListener);
                refresh();
                break;
            case HIDE:
                AdBlockManager.getInstance().removeBlockCountListener(countListener);
                meter.removeListener(boostListener);
                meter.removeListener(levelListener);
                break;
        }
    }
}
