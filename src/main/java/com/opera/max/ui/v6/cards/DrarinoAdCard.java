/*
 * Builds a card around the current native ad from DrarinoAdProvider and scores that card for the
 * card selector. CARD_DEFINITION.getScore() rates the card 0 unless four conditions hold: Drarino
 * is available, the provider holds an ad, the network config allows that ad's kind, and the device
 * is connected. Otherwise it returns a weight for the meter type. Each constructor calls initAd(),
 * which picks a layout by the ad's kind and binds it through a view holder. It then either wires
 * clicks and logs the display or hides the card. adItem is shared between initAd(), the click path
 * and onDestroy().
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

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.AdProvider;
import com.opera.max.ads.DrarinoAdProvider;
import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.ConnectivityMonitor;
import com.drarino.ad.client.AdMaterial;
import com.drarino.safedata.R;

import java.util.List;

/**
 * Card that shows one native ad from DrarinoAdProvider as a banner, image, news or group layout,
 * and hides itself when no ready ad of a known kind exists at construction time.
 */
public class DrarinoAdCard extends AdCardBase {

    public static String CARD_NAME = "DrarinoAdCard";


    public static CardSelector.Card CARD_DEFINITION = new CardSelector.BaseCard() {

        @Override
        public float getScore(Context context, MeterType meterType) {
            if (!AdManager.isDrarinoAvailable())
                return 0;

            if (!DrarinoAdProvider.getInstance().hasAd())
                return 0;

            // The ad item is fetched again here, and its readiness is checked only in initAd(),
            // not in the score.
            AdMaterial adMaterial = (AdMaterial) DrarinoAdProvider.getInstance().getItem().getNativeAd();
            VpnConfig.AdNetwork adNetwork = VpnConfigManager.getInstance().getConfig().ads.drarino;
            // Each kind needs its own network permission: a banner needs banner support, a group
            // needs interstitial support and news needs native support. Image ads pass this check
            // with no condition.
            if ((adMaterial.isBanner() && !adNetwork.supportsBanner()) || (adMaterial.isGroup() && !adNetwork.supportsInterstitial()) ||
                    (adMaterial.isNews() && !adNetwork.supportsNative()))
                return 0;

            if (!ConnectivityMonitor.getInstance(context).isConnected())
                return 0;

            // The base weight is read from the color table keyed by CARD_NAME and indexed by meter
            // type. While ads are active, the ad type adds a hundredth per step, so a base of 0.5
            // with ad type 3 gives 0.53.
            float weight = CardSelector.cardColors.get(getKey())[meterType.ordinal()];
            if (AdManager.isActive()) {
                weight += 0.01f * DrarinoAdProvider.getInstance().getAdType();
            }
            return weight;
        }

        @Override
        public String getKey() {
            return CARD_NAME;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    };

    @Keep
    public DrarinoAdCard(Context context) {
        super(context);
        initAd();
    }

    public DrarinoAdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAd();
    }

    public DrarinoAdCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAd();
    }

    private AdViewHolder viewHolder;
    private AdProvider.AdItem adItem;
    /**
     * Dropping the item makes any later click on the card do nothing, since onAdClicked() checks
     * for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        adItem = null;
    }
    /**
     * Reached from the dimmer listener that initAd() installs.
     */
    protected void onAdClicked(View view) {
        if (adItem != null)
            adItem.onClick(view);
    }

    /**
     * init ad
     */
    private void initAd() {
        // Readiness and kind are read from the provider's current item at construction. initAd()
        // runs only from the constructors, so an ad that arrives later does not rebuild the card.
        DrarinoAdProvider adProvider = DrarinoAdProvider.getInstance();
        boolean arrived = false;
        if ( adProvider.hasAd() && ((AdMaterial)adProvider.getItem().getNativeAd()).isReady()) {
            // This local adItem shadows the field, and the field is set only once a known kind has
            // been matched.
            AdProvider.AdItem adItem = adProvider.getItem();
            AdMaterial material = (AdMaterial) adItem.getNativeAd();
            // Kinds are tried in the order banner, image, news, group. Each branch inflates the
            // shared card layout into this view and then inflates only its own stub, so one ad
            // layout appears per card.
            if (material.isBanner()) {
                LayoutInflater.from(getContext()).inflate(R.layout.v6_card_ad, this, true);
                ViewStub stub = (ViewStub) findViewById(R.id.ad_banner);
                this.viewHolder = new BannerViewHolder(stub.inflate());
                this.adItem = adItem;
                this.viewHolder.bind(adItem);
                arrived = true;
            } else if (material.isImage()) {
                LayoutInflater.from(getContext()).inflate(R.layout.v6_card_ad, this, true);
                ViewStub stub = (ViewStub) findViewById(R.id.ad_image);
                this.viewHolder = new ImageViewHolder(stub.inflate());
                this.adItem = adItem;
                this.viewHolder.bind(adItem);
                arrived = true;
            } else if (material.isNews()) {
                LayoutInflater.from(getContext()).inflate(R.layout.v6_card_ad, this, true);
                ViewStub stub = (ViewStub) findViewById(R.id.ad_news);
                this.viewHolder = new NewsViewHolder(stub.inflate());
                this.adItem = adItem;
                this.viewHolder.bind(adItem);
                arrived = true;
            } else if (material.isGroup()) {
                LayoutInflater.from(getContext()).inflate(R.layout.v6_card_ad, this, true);
                ViewStub stub = (ViewStub) findViewById(R.id.ad_group);
                this.viewHolder = new GroupViewHolder(stub.inflate());
                this.adItem = adItem;
                this.viewHolder.bind(adItem);
                arrived = true;
            }
        }
        // With a bound ad, the view is recorded and logged once, and the dimmer view receives
        // clicks for the card.
        if (arrived) {
            ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.DRARINO_AD_CARD);
            StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_DRARINO_AD_DISPLAYED);
            findViewById(R.id.dimmer).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onAdClicked(v);
                    DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD,
                                                                                CardEvent.CardAction.POSITIVE_CLICK));
                    StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_DRARINO_AD_CLICKED);
                }
            });
            // Ad blocking is paused for 60,000 ms, one minute, after an ad is shown.
            AdBlockManager.getInstance().pauseFor(60000L);
        }else {
            // Without a ready ad of a known kind the card has no content, so it is taken out of
            // the layout.
            setVisibility(View.GONE);
        }

    }

    /**
     * Each holder looks up its child views once in its constructor. It fills them in bind(), which
     * also reports the exposure on one view.
     */
    private abstract class AdViewHolder {

        abstract void bind(AdProvider.AdItem adItem);
    }

    private class BannerViewHolder extends AdViewHolder {

        private final ImageView banner;

        BannerViewHolder(View view) {
            banner = (ImageView) view.findViewById(R.id.banner);
        }

        @Override
        void bind(AdProvider.AdItem adItem) {
            AdMaterial material = (AdMaterial) adItem.getNativeAd();
            banner.setImageBitmap(material.getImageBitmap());
            adItem.onExposed(banner);
        }
    }

    private class ImageViewHolder extends AdViewHolder {

        private final ImageView appIcon;
        private final ImageView image;
        private final TextView title;
        private final TextView text;
        private final TextView button;

        ImageViewHolder(View view) {
            appIcon = (ImageView) view.findViewById(R.id.app_icon);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            text = (TextView) view.findViewById(R.id.text);
            button = (TextView) view.findViewById(R.id.button);
        }

        @Override
        void bind(AdProvider.AdItem adItem) {
            AdMaterial material = (AdMaterial) adItem.getNativeAd();
            // A missing icon hides its view rather than leaving a blank slot, while the main image
            // is set as given.
            if (material.getIconBitmap() != null){
                appIcon.setImageBitmap(material.getIconBitmap());
            }else{
                appIcon.setVisibility(View.GONE);
            }
            image.setImageBitmap(material.getImageBitmap());
            title.setText(material.getTitle());
            text.setText(material.getDescription());
            button.setText(adItem.getCallToAction());
            // Exposure is reported on the main image view.
            adItem.onExposed(image);
        }
    }

    /**
     * news layout
     */
    private class NewsViewHolder extends AdViewHolder {

        private final ImageView icon;
        private final TextView title;
        private final TextView detail;

        NewsViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            detail = (TextView) view.findViewById(R.id.detail);
        }

        @Override
        void bind(AdProvider.AdItem adItem) {
            AdMaterial material = (AdMaterial) adItem.getNativeAd();
            // For news ads, exposure is reported on the icon view.
            icon.setImageBitmap(material.getIconBitmap());
            title.setText(material.getTitle());
            detail.setText(material.getDescription());
            adItem.onExposed(icon);
        }
    }

    private class GroupViewHolder extends AdViewHolder {

        private final ImageView item1;
        private final ImageView item2;
        private final ImageView item3;

        GroupViewHolder(View view) {
            item1 = (ImageView) view.findViewById(R.id.group_item_1);
            item2 = (ImageView) view.findViewById(R.id.group_item_2);
            item3 = (ImageView) view.findViewById(R.id.group_item_3);
        }

        @Override
        void bind(AdProvider.AdItem adItem) {
            AdMaterial material = (AdMaterial) adItem.getNativeAd();
            // Up to three bitmaps fill the three slots, and items beyond three are not shown. The
            // first item is read with no size check, so a group must hold at least one item.
            List<AdMaterial.MaterialItem> items = material.getItems();
            item1.setImageBitmap(items.get(0).getBitmap());
            if(items.size() > 1) item2.setImageBitmap(items.get(1).getBitmap());
            if(items.size() > 2) item3.setImageBitmap(items.get(2).getBitmap());
            // Exposure is reported on the parent of the first image view.
            adItem.onExposed((View) item1.getParent());
        }
    }
}
