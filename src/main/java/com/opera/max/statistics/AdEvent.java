package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records one step of an ad's life (request, fill, display, click) with the network it came from.
 */
public class AdEvent extends StatisticEvent {

    public enum AdAction {
        /**
         * The report carries these codes, not ordinals. Existing values keep their numbers, and a
         * new value takes an unused one.
         */
        REQUEST_AD(1),
        REQUEST_SUCCESS_AD(2),
        DISPLAY_AD(3),
        CLICKED_AD(4);

        int code;

        AdAction(int code) {
            this.code = code;
        }
    }

    public enum AdSource {
        /**
         * The source codes are fixed numbers on the stats server, independent of the order of the
         * values.
         */
        DRARINO(1),
        GUANG_DIAN_TONG(2),
        QIHU360(3),
        LIEBAO(4);

        int code;

        AdSource(int code) {
            this.code = code;
        }
    }

    private AdAction action;
    private AdSource source;

    public AdEvent(AdAction action, AdSource source) {
        super("ad");
        this.action = action;
        this.source = source;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();
            json.put("action", action.code);
            json.put("source", source.code);
        } catch (JSONException e) {
            // Null makes the reporter drop the event.
            json = null;
        }
        return json;
    }
}
