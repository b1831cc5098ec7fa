package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that the app asked the user for a system privilege (drawing over apps, usage access).
 */
public class SysPrivilegeEvent extends StatisticEvent {

    public enum PrivilegeType {
        REQUEST_PRIVILEGE_FLOAT_WINDOW(1),
        REQUEST_PRIVILEGE_APP_USAGE(2);

        int code;

        PrivilegeType(int code) {
            this.code = code;
        }
    }

    private PrivilegeType type;

    /**
     * type must be non-null; toJson would throw a NullPointerException it does not catch.
     */
    public SysPrivilegeEvent(PrivilegeType type) {
        super("sys_privilege");
        this.type = type;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            // The code is sent, not the name, so existing codes must keep their numbers.
            json.put("privilege", type.code);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
