package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that a boost (savings, Wi-Fi protection or ad blocking) was switched on, and from where.
 */
public class BoostEvent extends StatisticEvent {

    public enum BoostType {
        /**
         * The report carries these codes. Reordering is harmless, but a code must never be reused.
         */
        BOOST_SAVING(1),
        BOOST_WIFI(2),
        BOOST_AD_BLOCK(3);

        int code;

        BoostType(int code) {
            this.code = code;
        }
    }

    public enum BoostWhere {
        /**
         * The codes, not ordinals, are sent. A new place needs an unused number.
         */
        HOME_PAGE(1),
        NOTIFICATION_BAR(2);

        int code;

        BoostWhere(int code) {
            this.code = code;
        }
    }

    private BoostType boostType;
    private BoostWhere where;

    public BoostEvent(BoostType boostType, BoostWhere where) {
        super("boost");
        this.boostType = boostType;
        this.where = where;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            json.put("boost_type", boostType.code);
            json.put("where", where.code);
        } catch (JSONException e) {
            // Null makes the reporter drop the event.
            json = null;
        }
        return json;
    }
}
