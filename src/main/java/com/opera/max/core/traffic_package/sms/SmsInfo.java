package com.opera.max.core.traffic_package.sms;

/**
 * One row read from the SMS provider: name holds the sender address, code the message body and
 * extra the value of the platform's SIM column.
 */
class SmsInfo {
    final int id;
    final int type;
    final int protocol;
    final String name;
    final String code;
    /**
     * Kept as Object; callers decide how to read the SIM column's value.
     */
    final Object extra;

    SmsInfo(int id, int type, int protocol, String name, String code, Object extra) {
        this.id = id;
        this.type = type;
        this.protocol = protocol;
        this.name = name;
        this.code = code;
        this.extra = extra;
    }
}
