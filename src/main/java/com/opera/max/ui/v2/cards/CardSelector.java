/*
 * Chooses which cards to show and builds their views. Each CardType wraps a Card that scores
 * itself for a context and meter type. Cards scoring above zero are ranked highest first, with
 * ties in random order; then, walking the ranking in order, each card removes the card types its
 * getItems lists. pickCards splits the remaining cards into main cards (isEnabled true) and promo
 * cards, caps each group, and arranges them by a strategy from VpnConfigManager's config; each
 * picked card then creates and binds its view. prepareAll lets every card do setup work ahead of
 * scoring.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v6.cards.AdBlockUpgradeCard;
import com.opera.max.ui.v6.cards.BlockStealthyAppsCard;
import com.opera.max.ui.v6.cards.BoostAdBlockAppsCard;
import com.opera.max.ui.v6.cards.BoostSavingAppsCard;
import com.opera.max.ui.v6.cards.FloatWindowCard;
import com.opera.max.ui.v6.cards.GdtAdCard;
import com.opera.max.ui.v6.cards.JhAdCard;
import com.opera.max.ui.v6.cards.JxAdCard;
import com.opera.max.ui.v6.cards.DrarinoAdCard;
import com.opera.max.ui.v6.cards.RechargeCard;
import com.opera.max.ui.v6.cards.RecommendADBlockCard;
import com.opera.max.vpn.VpnConfigManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CardSelector {

    /**
     * Three floats per key, keyed by card name or tag, several with a one-letter suffix appended;
     * this class only fills the map.
     */
    public static HashMap<String, float[]> cardColors = new HashMap<String, float[]>() {
        {
            put(DrarinoAdCard.CARD_NAME, new float[]{0.9f, 0.9f, 0.9f});
            put("GdtAdCard", new float[]{0.9f, 0.9f, 0.9f});
            put("JxAdCard", new float[]{0.9f, 0.9f, 0.9f});
            put("JhAdCard", new float[]{0.9f, 0.9f, 0.9f});
            put(ProtectWiFiCard.TAG + "p", new float[]{0.5f, 0, 0.5f});
            put(ProtectWiFiCard.TAG + "s", new float[]{0.3f, 0, 0.3f});
            put(ConnectVpnCard.TAG, new float[]{1f, 1f, 1f});
            put(BgDataAlertOptInCard.TAG + "i", new float[]{0.3f, 0.3f, 0.3f});
            put(BgDataAlertOptInCard.TAG + "e", new float[]{0.5f, 0.5f, 0.5f});
            put(ShareCard.TAG, new float[]{0.3f, 0.3f, 0.3f});
            put(SeeTimelineCard.TAG, new float[]{0.3f, 0.3f, 0.3f});
            put(HurrayCard.TAG, new float[]{0.3f, 0, 0});
            put(IncreaseSavingsCard.TAG, new float[]{0.5f, 0, 0});
            put(NotificationOptInCard.TAG + "i", new float[]{0.3f, 0.3f, 0.3f});
            put(NotificationOptInCard.TAG + "e", new float[]{0.5f, 0.5f, 0.5f});
            put(LauncherCard.TAG, new float[]{0.3f, 0, 0});
            put(UsageAccessCard.TAG, new float[]{0.9f, 0.9f, 0});
            put(TopSaversCard.TAG, new float[]{0.3f, 0, 0});
            put(SeeTimelineBigCard.TAG, new float[]{0.3f, 0, 0});
            put(RechargeCard.CARD_NAME + "i", new float[]{0.3f, 0.3f, 0.3f});
            put(RechargeCard.CARD_NAME + "e", new float[]{0.9f, 0.9f, 0.9f});
            put("BoostSavingAppsCard", new float[]{1f, 0, 0});
            put("BoostAdBlockAppsCard", new float[]{0, 0, 0.95f});
            put(AdBlockUpgradeCard.cardId, new float[]{0, 0, 0.95f});
            put(ADBlockLauncherCard.TAG, new float[]{0, 0, 0.3f});
            put(FloatWindowCard.cardName, new float[]{0.5f, 0, 0.5f});
            put(FloatWindowCard.cardName + "miui8", new float[]{0.9f, 0, 0.9f});
            put(BlockStealthyAppsCard.cardId, new float[]{0.5f, 0, 0});
            put(RecommendADBlockCard.CARD_NAME, new float[]{0.5f, 0.5f, 0});
        }
    };

    public static View createCardView(Context context, CardType cardType) {
        // For BaseCard-based cards this is null when reflective view creation fails.
        return cardType.card.createView(context);
    }

    public static void prepareAll(Context context, MeterType meterType) {
        for (CardType cardType : CardType.values()) {
            cardType.card.prepare(context, meterType);
        }
    }

    public static List<View> selectCards(Context context, MeterType meterType, int maxCount) {
        List<ScoredCard> scoredCards = new ArrayList<>();

        // Scope / score the cards

        for (CardType cardType : CardType.values()) {
            // Only positive scores take part; a score of zero or less leaves the card out of the
            // selection entirely.
            float score = cardType.card.getScore(context, meterType);
            if (score > 0) {
                ScoredCard scoredCard = new ScoredCard(cardType);
                scoredCard.score = score;
                scoredCards.add(scoredCard);
            }
        }

        // Collections.sort is stable, so shuffling first leaves equal-scored cards in random order
        // while the sort puts higher scores first.
        Collections.shuffle(scoredCards);
        Collections.sort(scoredCards);

        // The size is reread on each pass because removeExcluded can shrink the list.
        for (int i = 0; i < scoredCards.size(); i++) {
            removeExcluded(scoredCards, scoredCards.get(i).card.card.getItems());
        }

        // maxCount is capped at the number of candidates so the subList calls in pickCards stay in
        // range. The config supplies the arrangement strategy and the cap on main cards.
        scoredCards = pickCards(scoredCards, Math.min(maxCount, scoredCards.size()), VpnConfigManager.getInstance().getConfig().ads.showStrategy, VpnConfigManager.getInstance().getConfig().ads.cardMaxCount);


        // Create and bind the card views

        List<View> views = new ArrayList<>();
        for (ScoredCard scoredCard : scoredCards) {
            // Views are created and bound in the picked order, which is also the order of the
            // returned list.
            View view = createCardView(context, scoredCard.card);
            Card card = scoredCard.card.card;
            card.bindView(view, meterType);
            views.add(view);
        }

        return views;
    }

    /**
     * Main cards are those whose isEnabled is true, kept in rank order up to promoCardLanding,
     * which is itself capped at maxCount. Every other card is a promo candidate. Promo cards fill
     * the slots left by the main cards, and promoCardPosition chooses the arrangement: 1
     * interleave, 2 spread, 3 prependCards, 4 appendCards, anything else merge by score.
     */
    static List<ScoredCard> pickCards(List<ScoredCard> cards, int maxCount, int promoCardPosition, int promoCardLanding) {
        promoCardLanding = Math.min(maxCount, promoCardLanding);
        List<ScoredCard> targetCards = null;
        List<ScoredCard> promoCards = null;
        for (ScoredCard score : cards) {
            if (score.card.card.isEnabled()) {
                if (targetCards == null) {
                    targetCards = new ArrayList<>();
                }
                if (targetCards.size() < promoCardLanding) {
                    targetCards.add(score);
                }
            } else {
                if (promoCards == null) {
                    promoCards = new ArrayList<>();
                }
                promoCards.add(score);
            }
        }

        // Either no card has isEnabled true or every card does, so the top maxCount ranked cards
        // are returned as they stand.
        if (targetCards == null || promoCards == null) {
            targetCards = cards.subList(0, maxCount);
        } else {
            // Enabled cards exist but promoCardLanding is 0 or less, so only promo cards are
            // shown, up to maxCount of them.
            if (targetCards.isEmpty()) {
                targetCards = promoCards.subList(0, Math.min(maxCount, promoCards.size()));
            } else {
                // Example: maxCount 3 with two main cards leaves one promo slot, further capped by
                // how many promo cards there are.
                int promoCardLimit = Math.max(0, maxCount - targetCards.size());
                promoCardLimit = Math.min(promoCards.size(), promoCardLimit);

                // Main cards fill every slot. The best promo card still takes first place if it
                // outranks the best main card, and the last main card drops out; mains scored 3
                // and 2 with a promo at 4 give promo, 3.
                if (promoCardLimit == 0) {
                    if (targetCards.get(0).score < promoCards.get(0).score) {
                        targetCards.add(0, promoCards.get(0));
                        targetCards.remove(targetCards.size() - 1);
                    }
                } else {
                    promoCards = promoCards.subList(0, promoCardLimit);

                    switch (promoCardPosition) {
                        case 1:
                            targetCards = interleaveCards(targetCards, promoCards);
                            break;
                        case 2:
                            targetCards = spreadCards(targetCards, promoCards);
                            break;
                        case 3:
                            targetCards = prependCards(targetCards, promoCards);
                            break;
                        case 4:
                            targetCards = appendCards(targetCards, promoCards);
                            break;
                        case 0:
                        default:
                            targetCards = mergeByScore(targetCards, promoCards);
                            break;
                    }
                }
            }
        }
        return targetCards;
    }

    /**
     * Sorting the combined list orders all cards by descending score, whichever group they came
     * from.
     */
    private static List<ScoredCard> mergeByScore(List<ScoredCard> cards1, List<ScoredCard> cards2) {
        List<ScoredCard> combined = new ArrayList<>();
        combined.addAll(cards1);
        combined.addAll(cards2);

        Collections.sort(combined);
        return combined;
    }

    /**
     * The list whose top card scores higher goes first. Cards then alternate in pairs for the
     * length of the shorter list, and the rest of the longer list follows. Mains M1, M2, M3 and
     * promo P1 with M1 ahead give M1, P1, M2, M3. A single main card goes to prependCards instead.
     */
    private static List<ScoredCard> interleaveCards(List<ScoredCard> mainCards, List<ScoredCard> promoCards) {
        List<ScoredCard> result;
        if (mainCards.size() == 1) {
            result = prependCards(mainCards, promoCards);
        } else {
            result = new ArrayList<>();
            List<ScoredCard> firstCards;
            List<ScoredCard> secondCards;
            if (mainCards.get(0).score >= promoCards.get(0).score) {
                firstCards = mainCards;
                secondCards = promoCards;
            } else {
                firstCards = promoCards;
                secondCards = mainCards;
            }

            List<ScoredCard> largeCards = mainCards;
            List<ScoredCard> smallCards = promoCards;
            if (mainCards.size() < promoCards.size()) {
                largeCards = promoCards;
                smallCards = mainCards;
            }

            int i = 0;
            for (; i < smallCards.size(); i++) {
                result.add(firstCards.get(i));
                result.add(secondCards.get(i));
            }
            for (; i < largeCards.size(); i++) {
                result.add(largeCards.get(i));
            }
        }
        return result;
    }

    /**
     * Places promo cards in groups between main cards; the last group takes any remainder, so no
     * promo card is dropped. When the top main card leads, each group holds about the promo count
     * divided by the gaps between main cards. Three mains and three promos give interval
     * round(1.5) = 2 and the order M1, P1, P2, M2, P3, M3.
     */
    private static List<ScoredCard> spreadCards(List<ScoredCard> mainCards, List<ScoredCard> promoCards) {
        List<ScoredCard> result;
        if (mainCards.size() == 1) {
            result = prependCards(mainCards, promoCards);
        } else {
            result = new ArrayList<>();
            if (mainCards.get(0).score >= promoCards.get(0).score) {
                // Math.max keeps the interval at 1 or more when there are far fewer promo cards
                // than gaps, so the later gaps get no promo cards.
                int interval = Math.max(Math.round((float) promoCards.size() / (float) (mainCards.size() - 1)), 1);
                result.add(mainCards.get(0));
                for (int i = 1; i < mainCards.size(); i++) {
                    if ((i - 1) * interval < promoCards.size()) {
                        int e1 = (i - 1) * interval;
                        int e2 = i == mainCards.size() - 1 ? promoCards.size() : Math.min(i * interval, promoCards.size());
                        List<ScoredCard> subList = promoCards.subList(e1, e2);
                        result.addAll(subList);
                    }
                    result.add(mainCards.get(i));
                }
            } else {
                // When the best promo card leads, it goes ahead of the first main card and the
                // remaining promos are spread the same way. Three promos and two mains give P1,
                // M1, P2, P3, M2; a lone promo card simply comes before all the mains.
                if (promoCards.size() < 2) {
                    result.addAll(promoCards);
                    result.addAll(mainCards);
                } else {
                    int interval = Math.max(Math.round((float) (promoCards.size() - 1) / (float) (mainCards.size() - 1)), 1);
                    result.add(promoCards.get(0));
                    result.add(mainCards.get(0));
                    for (int i = 1; i < mainCards.size(); i++) {
                        if ((i - 1) * interval + 1 < promoCards.size()) {
                            int e1 = (i - 1) * interval + 1;
                            int e2 = i == mainCards.size() - 1 ? promoCards.size() : Math.min(i * interval + 1, promoCards.size());
                            List<ScoredCard> subList = promoCards.subList(e1, e2);
                            result.addAll(subList);
                        }
                        result.add(mainCards.get(i));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Both lists must be non-empty, which pickCards ensures. If the best main card scores at least
     * as high as the best promo, all mains come first and the promos follow. Otherwise the best
     * promo leads, then all the mains, then the remaining promos.
     */
    private static List<ScoredCard> prependCards(List<ScoredCard> mainCards, List<ScoredCard> promoCards) {
        List<ScoredCard> result;
        result = new ArrayList<>();
        if (mainCards.get(0).score >= promoCards.get(0).score) {
            result.addAll(mainCards);
            result.addAll(promoCards);
        } else {
            if (promoCards.size() > 1) {
                result.add(promoCards.get(0));
                result.addAll(mainCards);
                List<ScoredCard> subList = promoCards.subList(1, promoCards.size());
                result.addAll(subList);
            } else {
                result.addAll(promoCards);
                result.addAll(mainCards);
            }
        }
        return result;
    }

    /**
     * Puts every promo card before every main card, whatever the scores.
     */
    private static List<ScoredCard> appendCards(List<ScoredCard> mainCards, List<ScoredCard> promoCards) {
        List<ScoredCard> result;
        result = new ArrayList<>();
        result.addAll(promoCards);
        result.addAll(mainCards);
        return result;
    }

    /**
     * Contract that each CardType wraps. A getScore above zero makes the card a candidate, and
     * isEnabled places it in the main group rather than the promo group. getItems lists the
     * CardType values the card removes from the candidates.
     */
    public interface Card {
        boolean isEnabled();

        float getScore(Context context, MeterType meterType);

        void prepare(Context context, MeterType meterType);

        View createView(Context mContext);

        void bindView(View view, MeterType meterType);

        String getKey();

        List getItems();
    }


    /**
     * Entries are compared by CardType and removed through the iterator, so the list shrinks in
     * place.
     */
    private static void removeExcluded(List<ScoredCard> cards, List targetCards) {
        Iterator<ScoredCard> i = cards.iterator();
        while (i.hasNext()) {
            if (targetCards.contains(i.next().card)) {
                i.remove();
            }
        }
    }

    /**
     * Default card behavior: not enabled, so the card is a promo candidate; no exclusions; no
     * setup or binding work.
     */
    public static abstract class BaseCard implements Card {

        @Override
        public void prepare(Context context, MeterType meterType) {
        }

        @Override
        public View createView(Context context) {
            View view = null;
            try {
                // The view comes from the class that encloses the concrete card class, which needs
                // a constructor taking only a Context. Any failure, including a top-level class
                // with no enclosing class, is swallowed and yields null.
                Constructor<?> constructor = getClass().getEnclosingClass()
                        .getDeclaredConstructor(Context.class);
                view = (View) constructor.newInstance(context);
            } catch (Exception e) {
            }
            return view;
        }

        @Override
        public void bindView(View view, MeterType meterType) {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public List getItems() {
            return Collections.emptyList();
        }

        /**
         * True only inside a ResultActivity whose non-empty screen name equals this card's key,
         * ignoring case.
         */
        protected boolean matchesActivity(Context context) {
            if (context instanceof ResultActivity) {
                String screenName = ((ResultActivity) context).getScreenName();
                if (!TextUtils.isEmpty(screenName)) {
                    return screenName.equalsIgnoreCase(getKey());
                }
            }
            return false;
        }
    }

    /**
     * Declaration order is the iteration order for prepareAll and for scoring, though the shuffle
     * in selectCards removes its effect on the ranking.
     */
    public enum CardType {
        // @formatter:off
        Ad(DrarinoAdCard.CARD_DEFINITION),
        BgDataAlertOptIn(BgDataAlertOptInCard.ranker),
        Hurray(HurrayCard.boostCallback),
        IncreaseSavings(IncreaseSavingsCard.meterCallback),
        Launcher(LauncherCard.CARD_DEFINITION),
        ADBlockLauncher(ADBlockLauncherCard.ranker),
        NotificationOptIn(NotificationOptInCard.CARD_DEFINITION),
        ProtectWiFi(ProtectWiFiCard.CARD_DEFINITION),
        SeeTimeline(SeeTimelineCard.cardDescriptor),
        SeeTimelineBig(SeeTimelineBigCard.cardDescriptor),
        Share(ShareCard.cardDescriptor),
        TopSavers(TopSaversCard.SAVER_DESCRIPTOR),
        UsageAccess(UsageAccessCard.USAGE_ACCESS_DESCRIPTOR),
        BoostedApps(BoostedAppsCard.cardSpec),
        GdtAd(GdtAdCard.weightProvider),
        FloatWindow(FloatWindowCard.weightProvider),
        AdBlockUpgrade(AdBlockUpgradeCard.cardDescriptor),
        BlockApps(BlockStealthyAppsCard.cardDescriptor),
        Recharge(RechargeCard.CARD_DEFINITION),
        BoostSaving(BoostSavingAppsCard.cardDescriptor),
        BoostAdBlock(BoostAdBlockAppsCard.cardDescriptor),
        RecommendADBlock(RecommendADBlockCard.CARD_DEFINITION),
        JxAd(JxAdCard.weightProvider),
        JhAd(JhAdCard.weightProvider)

        ;

        CardType(Card card) {
            this.card = card;
        }

        Card card;

                 // @formatter:on
    }

    /**
     * Pairs a CardType with its score for one selection pass.
     */
    static class ScoredCard implements Comparable {
        public final CardType card;
        public float score;

        ScoredCard(CardType card) {
            this.card = card;
        }

        @Override
        public int compareTo(Object other) {
            return compareByScore((ScoredCard) other);
        }

        /**
         * The arguments are swapped so that sorting puts higher scores first.
         */
        public int compareByScore(ScoredCard other) {
            return Float.compare(other.score, this.score);
        }
    }

}
