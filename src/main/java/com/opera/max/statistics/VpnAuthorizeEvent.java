/*
 * Statistics event for a VPN authorization request or disconnect and its outcome, serialized as
 * numeric codes.
 */
package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnAuthorizeEvent extends StatisticEvent {

    /**
     * Result codes run 0 to 2: invalid, failed, succeeded.
     */
    public enum AuthorizeResult {
        INVALID(0),
        AUTHORIZE_FAILED(1),
        AUTHORIZE_SUCCEED(2);

        int code;

        AuthorizeResult(int code) {
            this.code = code;
        }
    }

    /**
     * Action codes start at 1; no action uses 0.
     */
    public enum AuthorizeAction {
        APPLY_AUTH(1),
        DISCONNECT(2);

        int code;

        AuthorizeAction(int code) {
            this.code = code;
        }
    }

    private AuthorizeAction action;
    private AuthorizeResult result;

    public VpnAuthorizeEvent(AuthorizeAction action, AuthorizeResult result) {
        super("vpn_authorize");
        this.action = action;
        this.result = result;
    }

    /**
     * Writes the result and action codes onto the base object, or returns null on JSONException.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            json.put("result", result.code);
            json.put("action", action.code);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
