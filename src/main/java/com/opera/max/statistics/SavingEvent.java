package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the mobile data saved since the previous report, in KiB.
 */
public class SavingEvent extends StatisticEvent {

    /**
     * An int of KiB caps one report at 2,147,483,647 KiB, just under 2 TiB.
     */
    private int savedKb;

    public SavingEvent(int savedKb) {
        super("saving");
        this.savedKb = savedKb;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            json.put("saved_kb", savedKb);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
