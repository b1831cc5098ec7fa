package com.opera.max.ui.v2;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts, per card type, how many times a card view of that type was initialised in this process.
 */
public class CardRegistry {
    public enum CardType {
        PREDICT_SAVING_APPS_CARD
    }

    private static CardRegistry instance;

    private final Map<CardType, Integer> counts = new EnumMap<CardType, Integer>(CardType.class);

    /**
     * Created lazily; synchronized so two threads cannot create two registries.
     */
    public static synchronized CardRegistry getInstance() {
        if (instance == null) {
            instance = new CardRegistry();
        }
        return instance;
    }

    public synchronized void register(CardType type) {
        Integer count = counts.get(type);
        // The first registration of a type stores 1, and each later call adds one.
        counts.put(type, count == null ? 1 : count + 1);
    }
}
