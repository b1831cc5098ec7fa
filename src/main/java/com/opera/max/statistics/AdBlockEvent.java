package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records how many ad requests the ad blocker has just stopped.
 */
public class AdBlockEvent extends StatisticEvent {

    private int count;

    public AdBlockEvent(int count) {
        super("ad_block");
        this.count = count;
    }

    @Override
    public JSONObject toJson() {
        // A JSONException from the base or from put gives null, and the reporter drops null
        // events.
        JSONObject json = null;
        try {
            json = super.toJson();
            json.put("count", count);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
