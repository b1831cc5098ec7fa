/*
 * Lists apps in the SavingApps boost mode on a BoostCard. The descriptor scores 2.0 when
 * matchesActivity accepts the context and 0 otherwise, and declares the BoostedApps item type. The
 * adapter takes its apps from the host ResultActivity's lock-screen item: getApps for a
 * DataSavingType, getShownApps for a NewInstalledAppCard. clearBoostedAppsList, called from
 * BoostCard.onDestroy, clears that same list.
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
import com.opera.max.ui.v6.lockscreen.DataSavingType;
import com.opera.max.ui.v6.lockscreen.LockScreenItem;
import com.opera.max.ui.v6.lockscreen.NewInstalledAppCard;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.List;

public class BoostSavingAppsCard extends BoostCard {
    public static CardSelector.Card cardDescriptor = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            // The key is a literal; no cardColors entry is read for this card.
            return "BoostSavingAppsCard";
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
    public BoostSavingAppsCard(Context context) {
        super(context);
    }

    public BoostSavingAppsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoostSavingAppsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BoostSavingAppsCard(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected BoostAppAdapter createAdapter(IconCache boostSource) {
        // Runs during construction through BoostCard.init, before this class's constructor body.
        BoostAppAdapter answer = new BoostAppAdapter(getContext(), boostSource, BoostAppAdapter.BoostMode.SavingApps);
        LockScreenItem lockScreenItem = getLockScreenNotification();
        if (lockScreenItem != null) {
            // Remains null for any other lock-screen item type, so setItems is skipped.
            List<String> boostedApps = null;
            if (lockScreenItem instanceof DataSavingType) {
                boostedApps = ((DataSavingType) lockScreenItem).getApps();
            } else if (lockScreenItem instanceof NewInstalledAppCard) {
                boostedApps = ((NewInstalledAppCard) lockScreenItem).getShownApps();
            }
            // An empty or null list leaves the adapter without setItems.
            if (boostedApps != null && !boostedApps.isEmpty()) {
                answer.setItems(boostedApps);
            }
        }
        return answer;
    }

    @Override
    protected void init() {
        // The title must be set after super.init, which inflates the layout and binds titleView.
        super.init();

        setTitle(getContext().getString(R.string.v6_saving_boost_card_title));

        // Display tracking happens on every init, whether or not the list has items.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.BOOST_SAVING_APPS_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.BOOST_SAVING, CardEvent.CardAction.DISPLAY));

        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_BOOST_SAVING_APPS_DISPLAYED);
    }

    @Override
    protected void clearBoostedAppsList() {
        // Mirrors createAdapter's type checks, so each item type clears the list the adapter was
        // filled from.
        LockScreenItem lockScreenItem = getLockScreenNotification();
        if (lockScreenItem != null) {
            if (lockScreenItem instanceof DataSavingType) {
                ((DataSavingType) lockScreenItem).clearApps();
            } else if (lockScreenItem instanceof NewInstalledAppCard) {
                ((NewInstalledAppCard) lockScreenItem).clearShownApps();
            }
        }
    }
}
