/*
 * Shows the provider's current native item, or hides itself and inflates nothing when no valid
 * item exists. initView binds the item through a short-lived holder that fills the views and
 * reports exposure. The static weightProvider scores the card for the selector.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.ads.AdManager;
import com.opera.max.ads.LiebaoProvider;
import com.opera.max.boost.MeterType;
import com.opera.max.adblock.AdBlockManager;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.ConnectivityMonitor;
import com.drarino.safedata.R;

public class JhAdCard extends AdCardBase{
    @Keep
    public JhAdCard(Context context) {
        super(context);
        initView();
    }

    public JhAdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public JhAdCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LiebaoProvider provider = LiebaoProvider.getInstance();
        // Checked once, at construction. An invalid item leaves an empty, gone card, with no view
        // or display event recorded.
        if (!provider.isCurrentValid()) {
            setVisibility(GONE);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.v6_card_ad_jh, this, true);
            ViewStub nativeAd = (ViewStub) findViewById(R.id.ad_native);
            // The holder is not kept, and this card adds no cleanup of its own on destroy.
            new NativeAdHolder(nativeAd.inflate()).bindAd(provider.<LiebaoProvider.LiebaoAdItem>getItem());
            ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.JH_AD_CARD);
            StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_AD_JH_DISPLAYED);
        }
    }

    private class NativeAdHolder {
        private final ImageView appIcon, image;
        private final TextView title, text, button;
        private final View container;

        NativeAdHolder(View container) {
            appIcon = (ImageView) container.findViewById(R.id.app_icon);
            image = (ImageView) container.findViewById(R.id.image);
            title = (TextView) container.findViewById(R.id.title);
            text = (TextView) container.findViewById(R.id.text);
            button = (TextView) container.findViewById(R.id.button);
            this.container = container;
        }

        void bindAd(final LiebaoProvider.LiebaoAdItem item) {
            appIcon.setImageBitmap(item.getIcon());
            image.setImageBitmap(item.getImage());
            title.setText(item.getTitle());
            text.setText(item.getBody());
            button.setText(item.getCallToAction());
            // Exposure is reported with the inflated ad view, not with the whole card.
            item.onExposed(container);
            // Pauses the ad blocker for 60 * 1000 = 60000 ms each time an item is bound.
            AdBlockManager.getInstance().pauseFor(60*1000);
        }
    }

    /**
     * Nonzero only when this provider is available, holds a valid item and the device is
     * connected. The base is the cardColors entry for the meter type's ordinal, plus 0.01 times
     * the ad type while AdManager is active. So a base of 0.4 with ad type 2 gives 0.42.
     */
    public static CardSelector.Card weightProvider = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            float score = 0;
            if (AdManager.isLiebaoAvailable() &&
                    LiebaoProvider.getInstance().isCurrentValid() &&
                    ConnectivityMonitor.getInstance(context).isConnected()) {
                score = CardSelector.cardColors.get(getKey())[meterType.ordinal()];
                if (AdManager.isActive()) {
                    score += 0.01f * LiebaoProvider.getInstance().getAdType();
                }
            }
            return score;
        }

        @Override
        public String getKey() {
            return "JhAdCard";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    };
}
