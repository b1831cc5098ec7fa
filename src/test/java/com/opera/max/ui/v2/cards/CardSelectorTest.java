package com.opera.max.ui.v2.cards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CardSelectorTest {
    /**
     * The ad cards (enabled) are the main cards, at most two of them; the other cards fill the
     * places left, laid out by the configured strategy.
     */
    @Test
    public void cardsAreLaidOutByStrategy() {
        List<CardSelector.ScoredCard> cards = scored(CardSelector.CardType.GdtAd, 0.9f, CardSelector.CardType.JxAd, 0.8f,
                CardSelector.CardType.Share, 0.5f, CardSelector.CardType.SeeTimeline, 0.4f, CardSelector.CardType.Hurray, 0.3f);
        assertEquals("[GdtAd, Share, JxAd, SeeTimeline, Hurray]", types(CardSelector.pickCards(cards, 5, 1, 2)));
        assertEquals("[GdtAd, Share, SeeTimeline, Hurray, JxAd]", types(CardSelector.pickCards(cards, 5, 2, 2)));
        assertEquals("[GdtAd, JxAd, Share, SeeTimeline, Hurray]", types(CardSelector.pickCards(cards, 5, 3, 2)));
        assertEquals("[Share, SeeTimeline, Hurray, GdtAd, JxAd]", types(CardSelector.pickCards(cards, 5, 4, 2)));
        assertEquals("[GdtAd, JxAd, Share]", types(CardSelector.pickCards(cards, 3, 0, 2)));
        // No main card may land: the other cards alone, though fewer than the places.
        assertEquals("[Share, SeeTimeline, Hurray]", types(CardSelector.pickCards(cards, 5, 1, 0)));
        // One ad card allowed: the other one is left out.
        assertEquals("[GdtAd, Share, SeeTimeline]", types(CardSelector.pickCards(cards, 3, 1, 1)));
    }

    /** With no place left beside the main cards, a better other card takes the last main place first. */
    @Test
    public void betterCardDisplacesTheLastMainCard() {
        assertEquals("[GdtAd, JxAd]", types(CardSelector.pickCards(scored(CardSelector.CardType.GdtAd, 0.9f,
                CardSelector.CardType.JxAd, 0.8f, CardSelector.CardType.Share, 0.5f), 2, 2, 2)));
        assertEquals("[BoostedApps, GdtAd]", types(CardSelector.pickCards(scored(CardSelector.CardType.BoostedApps, 2f,
                CardSelector.CardType.GdtAd, 0.9f, CardSelector.CardType.JxAd, 0.8f), 2, 2, 2)));
        // With the ad cards spread over the others: the best other card goes first when it outscores them.
        assertEquals("[BoostedApps, GdtAd, Share, JxAd]", types(CardSelector.pickCards(scored(CardSelector.CardType.BoostedApps, 2f,
                CardSelector.CardType.GdtAd, 0.9f, CardSelector.CardType.JxAd, 0.8f, CardSelector.CardType.Share, 0.5f), 4, 2, 2)));
    }

    /** Cards in score order, as selectCards sorts them: type, score, type, score... */
    private static List<CardSelector.ScoredCard> scored(Object... typesAndScores) {
        List<CardSelector.ScoredCard> cards = new ArrayList<>();
        for (int i = 0; i < typesAndScores.length; i += 2) {
            CardSelector.ScoredCard card = new CardSelector.ScoredCard((CardSelector.CardType) typesAndScores[i]);
            card.score = (Float) typesAndScores[i + 1];
            cards.add(card);
        }
        return cards;
    }

    private static String types(List<CardSelector.ScoredCard> cards) {
        List<CardSelector.CardType> types = new ArrayList<>();
        for (CardSelector.ScoredCard card : cards) {
            types.add(card.card);
        }
        return Arrays.toString(types.toArray());
    }
}
