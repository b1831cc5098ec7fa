/*
 * Shows the provider's current native item, and hides itself when none is valid. initView inflates
 * the native stub and binds the item through a holder. The holder sets the views, reports exposure
 * and sends taps on the dimmer view to the item. onDestroy then passes the hosting activity to the
 * provider's onDestroy. The static weightProvider scores the card for the selector.
 */
package com.opera.max.ui.v6.cards;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.ads.AdManager;
import com.opera.max.ads.Qihu360Provider;
import com.opera.max.boost.MeterType;
import com.opera.max.adblock.AdBlockManager;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.ViewUtils;
import com.opera.max.web.ConnectivityMonitor;
import com.drarino.safedata.R;

public class JxAdCard extends AdCardBase{
    @Keep
    public JxAdCard(Context context) {
        super(context);
        initView();
    }

    public JxAdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public JxAdCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The activity is looked up from the view when the card is destroyed and handed to the
        // provider, even if the card was hidden and never bound.
        Activity activity = ViewUtils.getActivityFromView(this);
        Qihu360Provider.getInstance().onDestroy(activity);
    }

    private void initView() {
        Qihu360Provider provider = Qihu360Provider.getInstance();
        if (!provider.isCurrentValid()) {
            setVisibility(GONE);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.v6_card_ad_jx, this, true);
            ViewStub nativeAd = (ViewStub) findViewById(R.id.ad_native);
            // The returned view is ignored. The holder below looks up its views by id from the
            // whole card, which finds them because the inflated stub now sits inside it.
            nativeAd.inflate();
            new NativeAdHolder(JxAdCard.this).bindAd(provider.<Qihu360Provider.Qihu360AdItem>getItem());
            ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.JX_AD_CARD);
            StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_AD_JX_DISPLAYED);
        }
    }

    private class NativeAdHolder {
        private final ImageView appIcon, image;
        private final TextView title, text, button;
        private final View dimmer;

        NativeAdHolder(View container) {
            appIcon = (ImageView) container.findViewById(R.id.app_icon);
            image = (ImageView) container.findViewById(R.id.image);
            title = (TextView) container.findViewById(R.id.title);
            text = (TextView) container.findViewById(R.id.text);
            button = (TextView) container.findViewById(R.id.button);
            dimmer = container.findViewById(R.id.dimmer);
        }

        void bindAd(final Qihu360Provider.Qihu360AdItem item) {
            appIcon.setImageBitmap(item.getIcon());
            image.setImageBitmap(item.getImage());
            title.setText(item.getTitle());
            text.setText(item.getDesc());
            button.setText(item.getCallToAction());
            // Both exposure and clicks are reported with the whole card as the view.
            item.onExposed(JxAdCard.this);
            dimmer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick(JxAdCard.this);
                    DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD, CardEvent.CardAction.POSITIVE_CLICK));

                    StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_AD_JX_CLICKED);
                }
            });
            // Pauses the ad blocker for 60 * 1000 = 60000 ms once binding finishes.
            AdBlockManager.getInstance().pauseFor(60*1000);
        }
    }

    /**
     * Zero unless this provider is available, holds a valid item and the device is connected.
     * Otherwise the score is the cardColors entry for the meter type's ordinal, raised by 0.01 per
     * unit of ad type while AdManager is active. So a base of 0.6 with ad type 1 gives 0.61.
     */
    public static CardSelector.Card weightProvider = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            float score = 0;
            if (AdManager.isQihu360Available() &&
                    Qihu360Provider.getInstance().isCurrentValid() &&
                    ConnectivityMonitor.getInstance(context).isConnected()) {
                score = CardSelector.cardColors.get(getKey())[meterType.ordinal()];
                if (AdManager.isActive()) {
                    score += 0.01f * Qihu360Provider.getInstance().getAdType();
                }
            }
            return score;
        }

        @Override
        public String getKey() {
            return "JxAdCard";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    };
}
