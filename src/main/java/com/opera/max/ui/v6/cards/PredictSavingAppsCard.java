/*
 * Shows up to three apps from the saving-apps provider as a boost card. The static scoreProvider
 * tells the card selector how to rank this card per meter type. createAdapter builds the app list
 * shown in the card. init sets the title, registers the card type and reports a display event each
 * time it runs.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.StatisticEvent;
import com.opera.max.ui.v2.CardRegistry;
import com.opera.max.ui.v2.SavingAppsProvider;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.util.IndexSampler;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PredictSavingAppsCard extends BoostCard {

    /**
     * Static and shared by all instances; the score comes only from provider state and the
     * cardColors table, not from any card view.
     */
    public static CardSelector.Card scoreProvider = new CardSelector.BaseCard() {

        @Override
        public float getScore(Context context, MeterType type) {
            // A disabled provider scores zero whatever the meter type.
            if (!SavingAppsProvider.getInstance(context).isEnabled())
                return 0f;
            // The score array is read by meter type ordinal, so it needs one entry per MeterType
            // value.
            return CardSelector.cardColors.get("PredictSavingAppsCard")[type.ordinal()];
        }

        @Override
        public String getKey() {
            return "PredictSavingAppsCard";
        }

        @Override
        public List getItems() {
            // Excludes no other card type.
            return Collections.EMPTY_LIST;

        }
    };

    /**
     * Keep retains this one-argument constructor under code shrinking even when nothing calls it
     * directly.
     */
    @Keep
    public PredictSavingAppsCard(Context context) {
        super(context);
    }

    public PredictSavingAppsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PredictSavingAppsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PredictSavingAppsCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected BoostAppAdapter createAdapter(IconCache session) {
        BoostAppAdapter adapter = new BoostAppAdapter(getContext(), session,
                BoostAppAdapter.BoostMode.SavingApps);

        List savings = SavingAppsProvider.getInstance(getContext()).getApps();
        if (savings != null && !savings.isEmpty()) {
            // With three or fewer apps, the provider's list is passed as-is in its own order.
            if (savings.size() <= 3) {
                adapter.setItems(savings);
            } else {
                // Pick 3 distinct random indices and keep them in list order
                int[] rd = IndexSampler.sample(0, savings.size() - 1, 3);
                // If no indices come back, the adapter is returned with no items set.
                if (rd != null) {
                    // For example, with five apps, sampled indices {3, 0, 4} sort to {0, 3, 4},
                    // giving the apps at those list positions.
                    Arrays.sort(rd);
                    List list = new ArrayList<>(rd.length);
                    for (int i = 0; i < rd.length; i ++) {
                        list.add(savings.get(rd[i]));
                    }
                    adapter.setItems(list);
                }
            }
        }
        return adapter;
    }

    /**
     * Left empty so the base class's clearing step does nothing for this card.
     */
    @Override
    protected void clearBoostedAppsList() {
        // Do nothing
    }

    @Override
    protected void init() {
        // Base initialisation runs first, before the title is set.
        super.init();
        setTitle(getContext().getString(R.string.v6_predict_saving_apps_card_title));
        CardRegistry.getInstance().register(CardRegistry.CardType.PREDICT_SAVING_APPS_CARD);
        DrarinoStatsReporter.getInstance().report(new StatisticEvent(StatisticEvent.StatisticEventName.PREDICT_SAVING_APPS, StatisticEvent.StatisticEventAction.DISPLAY));
    }
}
