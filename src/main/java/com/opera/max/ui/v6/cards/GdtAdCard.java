/*
 * Shows either a native ad item or a banner, and picks one of the two once, when the card is
 * built. When the provider is configured and holds a valid item, initView binds that item into the
 * native stub. Otherwise it inflates the banner stub, starts a banner load and hides the card
 * until the banner reports an ad. Both holders sit behind AdDisposable, so onDestroy can release
 * whichever one was made. The static weightProvider scores the card for the selector from
 * availability, connectivity and the ad type.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.AdProvider;
import com.opera.max.ads.GuangdiantongProvider;
import com.opera.max.boost.MeterType;
import com.opera.max.statistics.AdEvent;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.ViewUtils;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.ConnectivityMonitor;
import com.drarino.safedata.R;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

public class GdtAdCard extends AdCardBase {
    /**
     * Holds the native or banner holder made in initView; onDestroy releases it.
     */
    private AdDisposable adHolder;

    @Keep
    public GdtAdCard(Context context) {
        super(context);
        initView();
    }

    public GdtAdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GdtAdCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adHolder != null) {
            adHolder.destroy();
        }
    }

    private void initView() {
        GuangdiantongProvider provider = GuangdiantongProvider.getInstance();
        // Checked only at construction, so a valid item that appears later does not switch a
        // banner card to native.
        if (GuangdiantongProvider.isConfigured() && provider.isCurrentValid()) {
            LayoutInflater.from(getContext()).inflate(R.layout.v6_card_ad_gdt, this, true);
            ViewStub nativeAd = (ViewStub) findViewById(R.id.ad_native);
            // The holder reads its child views by id from the view returned by inflating the stub.
            adHolder = new NativeAdHolder(nativeAd.inflate());
            ((NativeAdHolder)adHolder).bindAd(provider.<GuangdiantongProvider.GuangdiantongAdItem>getItem());
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.v6_card_ad_gdt, this, true);
            ViewStub banner = (ViewStub) findViewById(R.id.ad_banner);
            adHolder = new BannerAdHolder(banner.inflate());

            // Starts hidden. The banner listener makes the card visible only once an ad arrives
            // and leaves it gone on onNoAD.
            setVisibility(GONE);
        }

        // Recorded on both paths, including the banner path, where the card may stay hidden.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.GDT_AD_CARD);
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_AD_GDT_DISPLAYED);
    }

    private interface AdDisposable {
        void destroy();
    }

    private class BannerAdHolder implements AdDisposable {
        private BannerView bannerView;

        BannerAdHolder(View container) {
            bindBanner(container);
        }

        private void bindBanner(View container) {
            bannerView = GuangdiantongProvider.createBannerView(ViewUtils.getActivityFromView(container));

            bannerView.setRefresh(0);

            bannerView.setADListener(new AbstractBannerADListener() {
                @Override
                public void onNoAD(int i) {
                    setVisibility(View.GONE);
                }

                @Override
                public void onADReceiv() {
                    setVisibility(View.VISIBLE);
                    DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.REQUEST_SUCCESS_AD, AdEvent.AdSource.GUANG_DIAN_TONG));
                    DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.DISPLAY_AD, AdEvent.AdSource.GUANG_DIAN_TONG));
                    // Pauses the ad blocker for 60 * 1000 = 60000 ms, on this path only after an
                    // ad has been received.
                    AdBlockManager.getInstance().pauseFor(60*1000);
                }

                @Override
                public void onADClicked() {
                    super.onADClicked();
                    DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD, CardEvent.CardAction.POSITIVE_CLICK));
                    DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.CLICKED_AD, AdEvent.AdSource.GUANG_DIAN_TONG));

                    StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_AD_GDT_CLICKED);
                }
            });

            // The load and its request event come before the banner is added to the container;
            // results arrive through the listener above.
            bannerView.loadAD();
            DrarinoStatsReporter.getInstance().recordEvent(new AdEvent(AdEvent.AdAction.REQUEST_AD, AdEvent.AdSource.GUANG_DIAN_TONG));
            ((ViewGroup)container).addView(bannerView);
        }

        @Override
        public void destroy() {
            // The null check plus clearing the field afterwards make a second destroy do nothing.
            if (bannerView != null) {
                // The listener is detached first so no late callback changes the card's
                // visibility. Then every view in the banner's parent is removed before the banner
                // itself is destroyed.
                bannerView.setADListener(null);
                ((ViewGroup)bannerView.getParent()).removeAllViews();
                bannerView.destroy();
                bannerView = null;
            }
        }
    }

    private class NativeAdHolder implements AdProvider.AdListener, AdDisposable {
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

        /**
         * Fills the views from the item and reports exposure with this card as the view. Taps on
         * the dimmer go to the item's click handling and record a positive-click event. Last, it
         * subscribes this holder to provider changes, which destroy undoes.
         */
        void bindAd(final GuangdiantongProvider.GuangdiantongAdItem item) {
            appIcon.setImageBitmap(item.getIcon());
            image.setImageBitmap(item.getImage());
            title.setText(item.getTitle());
            text.setText(item.getDesc());
            item.onExposed(GdtAdCard.this);
            dimmer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick(GdtAdCard.this);
                    DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD, CardEvent.CardAction.POSITIVE_CLICK));

                    StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_AD_GDT_CLICKED);
                }
            });
            button.setText(item.getCallToAction());
            GuangdiantongProvider.getInstance().addListener(this);
            AdBlockManager.getInstance().pauseFor(60*1000);
        }

        @Override
        public void onLoaded() {
            // do nothing
        }

        @Override
        public void onFailed() {
            // do nothing
        }

        @Override
        public void onItemChanged() {
            // Reads the provider's current item rather than the one bound earlier, and updates
            // only the button text; a null item leaves the old text.
            GuangdiantongProvider.GuangdiantongAdItem item = GuangdiantongProvider.getInstance().getItem();

            if (item != null) {
                button.setText(item.getCallToAction());
            }
        }

        @Override
        public void destroy() {
            GuangdiantongProvider.getInstance().removeListener(this);
        }
    }

    /**
     * Zero unless this provider's ads are available and the device is connected; then it starts
     * from the cardColors entry for the meter type's ordinal. With a valid native item and
     * AdManager active, it adds 0.01 times the provider's ad type, so a base of 0.5 with ad type 3
     * gives 0.53. Without a valid item the card would show a banner, so it scores 0 when the
     * config does not support banners.
     */
    public static CardSelector.Card weightProvider = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            float score = 0;
            if (AdManager.isGuangdiantongAvailable() &&
                    ConnectivityMonitor.getInstance(context).isConnected()) {
                score = CardSelector.cardColors.get(getKey())[meterType.ordinal()];
                if (GuangdiantongProvider.isConfigured() &&
                        GuangdiantongProvider.getInstance().isCurrentValid()) {
                    if (AdManager.isActive()) {
                        score += 0.01f * GuangdiantongProvider.getInstance().getAdType();
                    }
                } else if (!VpnConfigManager.getInstance().getConfig().ads.guangdiantong.supportsBanner()) {
                    return 0;
                }
            }

            return score;
        }

        @Override
        public String getKey() {
            return "GdtAdCard";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    };
}
