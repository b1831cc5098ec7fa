package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the outcome of a data-plan query for one SIM: which plan and query were used and what
 * the answer held.
 */
public class TrafficQueryEvent extends StatisticEvent {

    public enum Result {
        FAILED(0),
        SUCCESS_WITH_ONLY_REMAINING_DATA(1),
        SUCCESS_WITH_TOTAL_AND_REMAINING_DATA(2);

        int code;

        Result(int code) {
            this.code = code;
        }
    }

    private String iccid;
    private String planName;
    private String queryId;
    private String displayName;
    private Result result;

    public TrafficQueryEvent(String iccid, String planName, String queryId, String displayName, Result result) {
        super("traffic_query");
        this.iccid = iccid;
        this.planName = planName;
        this.queryId = queryId;
        this.displayName = displayName;
        this.result = result;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            // In org.json, putting a null value removes the key, so a missing string leaves its
            // field out of the event.
            json.put("iccid", iccid);
            json.put("plan_name", planName);
            json.put("query_id", queryId);
            json.put("display_name", displayName);
            // result must be non-null; only the string fields may be missing.
            json.put("result", result.code);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
