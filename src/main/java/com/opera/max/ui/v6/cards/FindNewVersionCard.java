/*
 * Shows a card prompting the user to upgrade, with title and message taken from the VPN
 * configuration's upgradeCard. The descriptor always scores 0. When the base overlay is clicked, a
 * positive click is recorded and UpdateManager is asked to recheck. Each init records a display in
 * three trackers. The lifecycle callbacks do nothing.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.download.UpdateManager;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardBase;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.ViewUtils;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.drarino.safedata.R;

public class FindNewVersionCard extends CardBase implements CardLifecycle {
    /**
     * Returned by getKey as the card's selector key.
     */
    public static String cardId = "FindNewVersionCard";

    public static CardSelector.Card cardDescriptor = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            return cardId;
        }

        @Override
        public float getScore(Context context, MeterType meterType) {
            // The card is never selected
            return 0.0f;
        }
    };

    @Keep
    public FindNewVersionCard(Context context) {
        super(context);
    }

    public FindNewVersionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FindNewVersionCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.v6_ic_upgrade);
        // The green background is copied with mutate and tinted with SRC_IN, so only its shape
        // keeps the green colour and other users of the resource are unaffected.
        Drawable bg = getResources().getDrawable(R.drawable.v2_card_start_green).mutate();
        bg.setColorFilter(getResources().getColor(R.color.v6_card_menu_green), PorterDuff.Mode.SRC_IN);
        ViewUtils.setBackgroundDrawable(imageView, bg, true);

        // Requires getConfig() to return a config with a non-null upgradeCard when init runs; its
        // title and message are shown unchanged.
        VpnConfig.UpgradeCard card = VpnConfigManager.getInstance().getConfig().upgradeCard;
        titleView.setText(card.title);
        messageView.setText(card.message);
        // The primary button only gets a label; the click listener is on the overlay.
        primaryButton.setText(R.string.v5_upgrade_now);
        secondaryButton.setVisibility(View.GONE);

        findViewById(R.id.v2_card_base_overlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is recorded before the recheck starts.
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.FIND_NEW_VERSION, CardEvent.CardAction.POSITIVE_CLICK));
                UpdateManager.getInstance().recheck();
            }
        });

        // The display is recorded on every init, independently of any click.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.FIND_NEW_VERSION_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.FIND_NEW_VERSION, CardEvent.CardAction.DISPLAY));

        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_FIND_NEW_VERSION_DISPLAYED);
    }

    @Override
    public void onCreate(Object args) {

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
