/*
 * A card that invites the user to turn on background-usage alerts. Its ranker returns 0 once
 * alerts are on. Otherwise it picks a color-table score keyed by TAG plus a suffix that depends on
 * whether the card was viewed in the last day. init fills the CardBase views, hides the secondary
 * button, and makes the primary button open the matching preference and log the click. Each init
 * records a view and a display. onCreate keeps the host, and onResume asks that host to drop the
 * card once the setting is on.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.util.StatisticsTracker;
import com.drarino.safedata.R;

import java.util.concurrent.TimeUnit;

public class BgDataAlertOptInCard extends CardBase implements CardLifecycle {

    public static String TAG = BgDataAlertOptInCard.class.getSimpleName();
    public static CardSelector.Card ranker = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            if (AppSettings.isBackgroundUsageAlerts(context)) {
                return 0;
            }

            String suffix;
            // Uses suffix i when the last recorded view is less than 24 hours old, and e
            // otherwise. For example, a view 3 hours ago gives i, and one 30 hours ago gives e.
            if (ViewTracker.getInstance().getLastViewTime(ViewTracker.TrackedScreen.BG_DATA_ALERT_OPT_IN_CARD) + TimeUnit.DAYS.toMillis(1) > System.currentTimeMillis()) {
                suffix = "i";
            }
            else {
                suffix = "e";
            }
            return ((float[]) CardSelector.cardColors.get(TAG+suffix))[meterType.ordinal()];
        }

        @Override
        public String getKey() {
            return TAG;
        }
    };
    private Object host;

    @Keep
    public BgDataAlertOptInCard(Context context) {
        super(context);
    }

    public BgDataAlertOptInCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BgDataAlertOptInCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BgDataAlertOptInCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        imageView.setImageResource(R.drawable.v2_background_usage_56);
        imageView.setBackgroundResource(R.drawable.v2_card_gray_start);
        titleView.setText(R.string.v2_bg_data_alert_opt_in_card_title);
        messageView.setText(R.string.v2_bg_data_alert_opt_in_card_message);
        primaryButton.setText(R.string.v2_turn_on);
        secondaryButton.setVisibility(View.GONE);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the preferences screen with this key, where the user can switch the alerts
                // on.
                PreferencesActivity.start(getContext(), "v2_pref_background_usage_alerts");
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.DATA_ALERT, CardEvent.CardAction.POSITIVE_CLICK));
                StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_BG_DATA_ALERT_OPT_IN_TURN_ON_CLICKED);
            }
        });

        // Recording the view here updates the last-view time that the ranker's suffix check reads.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.BG_DATA_ALERT_OPT_IN_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.DATA_ALERT, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_BG_DATA_ALERT_OPT_IN_DISPLAYED);
    }

    @Override
    public void onCreate(Object host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        if (AppSettings.isBackgroundUsageAlerts(getContext())) {
            // After the user enables alerts, for example by returning from the preferences screen,
            // the card asks to be removed.
            requestRemoval();
        }
    }

    private void requestRemoval() {
        // Does nothing unless the host implements CardRemovalListener. Posting delivers the
        // removal request after the current onResume call has returned.
        if (host instanceof CardRemovalListener) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardRemovalListener) host).requestCardRemoval(BgDataAlertOptInCard.this);
                }
            });
        }
    }

    @Override
    public void onPause() { }

    @Override
    public void onDestroy() { }
}
