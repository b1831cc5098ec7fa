/*
 * Statistics event describing a failure to reach a server: an error kind code, the network type,
 * the host, and an IP and message that are both optional.
 */
package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class TurboServerErrorEvent extends StatisticEvent {

    /**
     * Codes 0 to 3 are the values written under error_type.
     */
    public enum ErrorType {
        UNKNOW(0),
        DNS_FAILED(1),
        CONNECT_FAILED(2),
        SSH_FAILED(3);

        int code;

        ErrorType(int code) {
            this.code = code;
        }
    }

    private ErrorType errorType;
    private int netType;
    private String host;
    private String ip;
    private String msg;

    public TurboServerErrorEvent(ErrorType errorType, int netType, String host, String ip, String msg) {
        super("turbo_server_error");
        this.errorType = errorType;
        this.netType = netType;
        this.host = host;
        this.ip = ip;
        this.msg = msg;
    }

    /**
     * host is put unconditionally, while ip and msg are left out when null or empty. Any
     * JSONException makes the result null.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            json.put("error_type", errorType.code);
            json.put("net_type", netType);
            json.put("host", host);
            if (ip != null && !ip.isEmpty()) {
                json.put("ip", ip);
            }
            if (msg != null && !msg.isEmpty()) {
                json.put("msg", msg);
            }
        } catch (JSONException e) {
            json = null;
        }

        return json;
    }
}
