/*
 * Card inviting the user to enable the persistent notification; a tap on its overlay opens the
 * preferences screen at that setting. CARD_DEFINITION scores it 0 once the notification is pinned
 * to top, or when OEM branding disables the opt-in. Otherwise it picks a weight based on how
 * recently the card was viewed. The host passed to onCreate is kept so that onResume can ask it to
 * remove the card once the notification is pinned.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.PreinstallHandler;
import com.drarino.safedata.R;

public class NotificationOptInCard extends FrameLayout implements CardLifecycle {
    public static String TAG = "NotificationOptInCard";

    public static CardSelector.Card CARD_DEFINITION = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            return NotificationOptInCard.TAG;
        }

        @Override
        public float getScore(Context context, MeterType meter) {
            // The card is offered only while the notification is not pinned to top. When OEM
            // branding is on, it is offered only if the OEM flags don't disable the opt-in.
            if (!AppSettings.getMasterNotificationState().isPinnedToTop()) {
                PreinstallHandler handler = PreinstallHandler.getInstance(context);
                // Example: if the card was last recorded at time T, the key ends in "i" until T
                // plus one day and in "e" after that.
                if (!handler.isOemBrandingEnabled() || !handler.getOemFlags().disableNotificationOptIn) {
                    // key suffix depends on whether one day (in ms) has passed since the card was last recorded
                    return ((float[]) CardSelector.cardColors.get(NotificationOptInCard.TAG + (ViewTracker.getInstance().getLastViewTime(ViewTracker.TrackedScreen.NOTIFICATION_OPT_IN_CARD) + 86400000L > System.currentTimeMillis() ? "i" : "e")))[meter.ordinal()];
                }
            }
            return 0;
        }
    };

    /**
     * Set in onCreate. It stays null if onCreate never ran, and then requestRemoval does nothing.
     */
    private Object host;

    @Keep
    public NotificationOptInCard(Context context) {
        super(context);
        init();
    }

    public NotificationOptInCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationOptInCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NotificationOptInCard(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_notification_opt_in, this, true);

        findViewById(R.id.v2_card_notification_opt_in_overlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs 250 ms after the tap, posted to this view's queue, and opening
                // preferences and logging both happen inside that delayed run.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PreferencesActivity.start(getContext(), "v2_pref_persistent_notification");
                        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.NOTIFICATION_OTP_IN, CardEvent.CardAction.POSITIVE_CLICK));
                        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_NOTIFICATION_OPT_IN_CLICKED);
                    }
                }, 250);
            }
        });

        // Display is recorded at construction, not each time the card is shown.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.NOTIFICATION_OPT_IN_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.NOTIFICATION_OTP_IN, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_NOTIFICATION_OPT_IN_DISPLAYED);
    }

    @Override
    public void onCreate(Object host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        // Checked on every resume, so a card shown before the notification was pinned elsewhere is
        // removed when the user returns.
        if (AppSettings.getMasterNotificationState().isPinnedToTop()) {
            requestRemoval();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    private void requestRemoval() {
        if (host instanceof CardRemovalListener) {
            // Removal is posted rather than called directly, so the host changes its cards after
            // the current callback returns. A host that isn't a CardRemovalListener gets no
            // request.
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardRemovalListener) host).requestCardRemoval(NotificationOptInCard.this);
                }
            });
        }
    }
}
