package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records that a home card was shown or that the user tapped its positive or negative button.
 */
public class CardEvent extends StatisticEvent {

    public enum CardType {
        /**
         * The report carries these codes, not ordinals. A new card type takes the next unused
         * number, and existing numbers must never change or be reused, or reports from different
         * app versions would disagree.
         */
        AD(1),
        AD_BLOCK_LAUNCHER(2),
        AD_BLOCK_UPGRADE(3),
        BLOCK_STEALTHY_APPS(4),
        BOOSTED_APPS(5),
        BOOST_AD_BLOCK_APPS(6),
        BOOST_SAVING(7),
        DATA_ALERT(8),
        DISCONNECTED(9),
        FIND_NEW_VERSION(10),
        FLOAT_WINDOW(11),
        HURRAY(12),
        INCREASE_SAVINGS(13),
        LAUNCHER(14),
        NOTIFICATION_OTP_IN(15),
        RECHARGE(16),
        RECOMMEND_AD_BLOCK(17),
        SEE_TIMELINE(18),
        SEE_TIMELINE_BIG(19),
        SHARE(20),
        SUMMARY(21),
        TOP_SAVERS(22),
        USAGE_ACCESS(23),
        WIFI_PROTECT(24);

        int code;

        CardType(int code) {
            this.code = code;
        }
    }

    public enum CardAction {
        /**
         * The action codes are sent as numbers, independent of the order of the values.
         */
        DISPLAY(1),
        POSITIVE_CLICK(2),
        NEGATIVE_CLICK(3);

        int code;

        CardAction(int code) {
            this.code = code;
        }
    }

    private CardType type;
    private CardAction action;

    public CardEvent(CardType type, CardAction action) {
        super("card");
        this.type = type;
        this.action = action;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();
            json.put("card_type", type.code);
            json.put("action", action.code);
        } catch (JSONException e) {
            // Null makes the reporter drop the event.
            json = null;
        }
        return json;
    }
}
