/*
 * Shows a card offering a data recharge when the current SIM's data package runs low, and scores
 * that card for the card selector. isTrafficLow() judges lowness from the summed quota item of the
 * SIM's usage query. Both getScore() and init() use it, so the card is scored and built on the
 * same test. init() shows the amount left, or the amount by which the quota is exceeded, and opens
 * the sell screen on a click. The CardLifecycle methods do nothing.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.core.dualsim.SimManager;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardBase;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.ui.v6.trafficsell.SellMainActivity;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.ViewUtils;
import com.opera.max.vpn.VpnConfigManager;
import com.drarino.safedata.R;

public class RechargeCard extends CardBase implements CardLifecycle {

    public static String CARD_NAME = "RechargeCard";

    public static CardSelector.Card CARD_DEFINITION = new CardSelector.BaseCard() {

        @Override
        public float getScore(Context context, MeterType meterType) {

            QueryResult queryResult = TrafficManager.getInstance()
                    .getQuery(SimManager.getInstance().getSimStateValue()).getUsage();

            // A card whose package is not low scores 0, ahead of every rule below.
            if (!isTrafficLow(queryResult))
                return 0;

            // When matchesActivity() holds, the score is a flat 2 whatever the meter type.
            if (matchesActivity(context))
                return 2;

            int trafficLimitNoticeCardShowTime = 1; // days since the card was last shown
            long lastShown = ViewTracker.getInstance().getLastViewTime(ViewTracker.TrackedScreen.RECHARGE_CARD);
            // The window is one day, 86,400,000 ms. A card viewed within the last day reads the
            // color entry keyed by CARD_NAME plus "i", and otherwise the entry with "e".
            String colorSetter =
                    lastShown + trafficLimitNoticeCardShowTime * 24 * 60 * 60 * 1000 > System.currentTimeMillis() ?
                            "i" : "e";
            return CardSelector.cardColors.get(getKey() + colorSetter)[meterType.ordinal()];
        }

        @Override
        public String getKey() {
            return CARD_NAME;
        }
    };

    @Keep
    public RechargeCard(Context context) {
        super(context);
    }

    public RechargeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RechargeCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RechargeCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * A null result, or a quota without a limit, never counts as low. When the quota is available,
     * left is compared as a share of total: total 1,000,000 with lessRatio 0.1 is low below
     * 100,000 left. Otherwise left is taken as KB and compared in bytes with lessValue MB. For
     * example, lessValue 50 gives 52,428,800 bytes, and 40,960 left gives 41,943,040 bytes, which
     * is low.
     */
    static boolean isTrafficLow(QueryResult queryResult) {
        boolean isLow = false;
        if (queryResult != null) {
            QueryResult.QuotaItem sumItem = queryResult.getSumItem();
            if (sumItem.hasLimit()){
                float alertPerc = VpnConfigManager.getInstance().getConfig().reminder.pkgDataNotEnough.lessRatio;
                long alertThreshold = VpnConfigManager.getInstance().getConfig().reminder.pkgDataNotEnough.lessValue * 1048576L; // convert from MB to Byte
                if (sumItem.isAvailable()) {
                    isLow = sumItem.left < (sumItem.total * alertPerc);
                } else {
                    // Casting to long before the multiply keeps a large KB count from overflowing
                    // int.
                    isLow = ((long) sumItem.left * 1024) < alertThreshold;
                }
            }

        }
        return isLow;
    }

    @Override
    protected void init(){
        super.init();
        QueryResult queryResult = TrafficManager.getInstance()
                .getQuery(SimManager.getInstance().getSimStateValue()).getUsage();
        if (!isTrafficLow(queryResult)) {
            setVisibility(View.GONE);
        } else {
            QueryResult.QuotaItem sumItem = queryResult.getSumItem();
            // left can be negative once the quota is exceeded. Its absolute value in KB is
            // converted to bytes for display, and its sign picks the left or exceeded title.
            int left = sumItem.left;
            //show remaining traffic
            String usage = DataSizeFormatter.formatBytesWithUnit(Math.abs(left) * 1024L);

            String txtleft = left >= 0 ? getContext().getText(R.string.v6_recharge_card_left_title).toString() :
                    getContext().getText(R.string.v6_recharge_card_exceed_title).toString();
            Spannable text = new SpannableString(txtleft + " " + usage);
            // Only the part after the title, that is the space and the amount, gets the usage
            // color.
            text.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.v6_color_left_usage)),
                    txtleft.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(text);

            messageView.setText(R.string.v6_recharge_card_message);
            imageView.setImageResource(R.drawable.v6_ic_recharge);

            // The drawable is mutated before tinting, so the tint stays on this copy and is not
            // shared with other users of the resource.
            Drawable dw = getResources().getDrawable(R.drawable.v2_card_start_green).mutate();
            dw.setColorFilter(getResources().getColor(R.color.v6_card_menu_blue), PorterDuff.Mode.SRC_IN);
            ViewUtils.setBackgroundDrawable(imageView, dw, true);

            primaryButton.setText(R.string.v6_recharge_card_primary_text);
            secondaryButton.setVisibility(View.GONE);

            View main = findViewById(R.id.v2_card_base_overlay);
            main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SellMainActivity.start(getContext());
                    DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.RECHARGE,
                                                                                CardEvent.CardAction.POSITIVE_CLICK));
                    StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_RECHARGE_CLICKED);
                }
            });

            // The display is recorded under the same tracked screen whose last view time
            // getScore() reads for its one-day window.
            ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.RECHARGE_CARD);
            DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.RECHARGE,
                                                                        CardEvent.CardAction.DISPLAY));
            StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_RECHARGE_DISPLAYED);
        }
    }

    @Override
    public void onCreate(Object data) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
