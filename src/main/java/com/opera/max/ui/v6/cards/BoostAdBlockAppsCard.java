/*
 * Lists apps in the AdBlockApps boost mode, reusing BoostCard's list and title layout. The
 * descriptor scores 2.0 when matchesActivity accepts the context and 0 otherwise, and declares the
 * BoostedApps item type. The adapter is filled from the hosting ResultActivity's lock-screen item
 * when it is an AdBlockEnableType. When BoostCard.onDestroy calls clearBoostedAppsList, that same
 * item's apps are cleared.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.ui.v6.lockscreen.AdBlockEnableType;
import com.opera.max.ui.v6.lockscreen.LockScreenItem;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.List;

public class BoostAdBlockAppsCard extends BoostCard {
    public static CardSelector.Card cardDescriptor = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            // The key is a literal here, with no cardId field or cardColors lookup.
            return "BoostAdBlockAppsCard";
        }

        @Override
        public float getScore(Context context, MeterType meterType) {
            return matchesActivity(context) ? 2.0f : 0.0f;
        }

        @Override
        public List<CardSelector.CardType> getItems() {
            return Arrays.asList(CardSelector.CardType.BoostedApps);
        }
    };

    @Keep
    public BoostAdBlockAppsCard(Context context) {
        super(context);
    }

    public BoostAdBlockAppsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoostAdBlockAppsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BoostAdBlockAppsCard(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected BoostAppAdapter createAdapter(IconCache boostSource) {
        // Called from BoostCard.init while the constructor is still running.
        BoostAppAdapter answer = new BoostAppAdapter(getContext(), boostSource, BoostAppAdapter.BoostMode.AdBlockApps);
        LockScreenItem lockScreenItem = getLockScreenNotification();
        // Any other item type, or no ResultActivity host, returns the adapter without setItems
        // being called.
        if (lockScreenItem != null && lockScreenItem instanceof AdBlockEnableType) {
            List<String> boostedApps = ((AdBlockEnableType) lockScreenItem).getApps();
            // A null or empty app list also leaves the adapter without setItems.
            if (boostedApps != null && !boostedApps.isEmpty()) {
                answer.setItems(boostedApps);
            }
        }
        return answer;
    }

    @Override
    protected void init() {
        // super.init inflates the layout and finds titleView, so setTitle must come after it.
        super.init();

        setTitle(getContext().getString(R.string.v6_adblock_boost_card_title));

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.BOOST_ADBLOCK_APPS_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.BOOST_AD_BLOCK_APPS, CardEvent.CardAction.DISPLAY));

        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_BOOST_ADBLOCK_APPS_DISPLAYED);
    }

    @Override
    protected void clearBoostedAppsList() {
        // Uses the same type check as createAdapter, so only the list the adapter was filled from
        // gets cleared.
        LockScreenItem lockScreenItem = getLockScreenNotification();
        if (lockScreenItem != null && lockScreenItem instanceof AdBlockEnableType) {
            ((AdBlockEnableType) lockScreenItem).clearApps();
        }
    }
}
