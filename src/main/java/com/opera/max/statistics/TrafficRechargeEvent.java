/*
 * Statistics event recording one step of a data-traffic recharge flow for a phone number, added on
 * top of the base event JSON.
 */
package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficRechargeEvent extends StatisticEvent {

    static private String eventName = "traffic_recharge";

    private String phoneNum;

    /**
     * Steps numbered 1 to 4 in flow order; only code goes into the JSON.
     */
    public enum RechargeStep {
        ENTER_TRAFFIC_RECHARGE_PAGE(1),
        GET_TRAFFIC_DATA_PACKAGE(2),
        REVOKE_PAY_UI(3),
        COMPLETE_PAYMENT(4);

        int code;

        RechargeStep(int code) {
            this.code = code;
        }
    }

    private RechargeStep step;

    public TrafficRechargeEvent(String phoneNum, RechargeStep step) {
        super(eventName);
        this.phoneNum = phoneNum;
        this.step = step;
    }

    /**
     * Adds the phone number and the step code to the parent's object, and returns null if any put
     * throws.
     */
    @Override
    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = super.toJson();

            result.put("phonenum", phoneNum);
            result.put("step", step.code);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }
}
