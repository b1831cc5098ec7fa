/*
 * Statistics event carrying a time value and a data amount, written under the keys time and data.
 */
package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiProtectTimeEvent extends StatisticEvent {

    private long time2;
    private long data;

    public WifiProtectTimeEvent(long time2, long data) {
        super("wifi_protect_time");
        this.time2 = time2;
        this.data = data;
    }

    /**
     * Reports this event type as aggregate for the base statistics handling.
     */
    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = super.toJson();

            result.put("time", time2);
            result.put("data", data);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }
}
