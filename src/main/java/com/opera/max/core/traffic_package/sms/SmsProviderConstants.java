package com.opera.max.core.traffic_package.sms;

import android.net.Uri;

import com.opera.max.core.cursor.CursorHelper;

/**
 * Names of the system SMS provider: its URI, the columns read from it (the standard ones and the
 * vendor columns that tell a message's SIM), message and protocol types, and the received-SMS
 * broadcast actions.
 */
public final class SmsProviderConstants {
    public static final Uri SMS_URI = Uri.parse("content://sms");

    /**
     * The stock action and the second-SIM action some dual-SIM builds broadcast instead.
     */
    public static final String[] SMS_RECEIVED_ACTIONS = {
            "android.provider.Telephony.SMS_RECEIVED",
            "android.provider.Telephony.SMS_RECEIVED_2"
    };

    private SmsProviderConstants() {
    }

    /**
     * Columns of the SMS table. Indexed columns are the standard ones every provider has; the
     * others are vendor columns naming the SIM a message belongs to.
     */
    public enum SmsColumn implements CursorHelper.ColumnName {
        /**
         * The first value is the provider's column name. The flag is true only for the standard
         * columns.
         */
        ID("_id", true),
        TYPE("type", true),
        ADDRESS("address", true),
        BODY("body", true),
        PROTOCOL("protocol", true),
        /**
         * Only some devices have these columns, and which one they have differs.
         */
        SIM_ID("sim_id", false),
        SUB_ID("sub_id", false),
        PHONE_ID("phone_id", false),
        SMS_IMSI_DATA("sms_imsi_data", false);

        private final String name;
        private final boolean indexed;

        SmsColumn(String name, boolean indexed) {
            this.name = name;
            this.indexed = indexed;
        }

        @Override
        public String getName() {
            return name;
        }

        public boolean isIndexed() {
            return indexed;
        }
    }

    /**
     * Values of the type column; the ordinal is the stored value.
     */
    public enum MessageType {
        /**
         * Reordering changes the value matched in the type column: ALL is 0 and INBOX is 1.
         */
        MESSAGE_TYPE_ALL,
        MESSAGE_TYPE_INBOX
    }

    /**
     * Values of the protocol column; the ordinal is the stored value.
     */
    public enum ProtocolType {
        /**
         * PROTOCOL_SMS matches protocol value 0, so it must stay first.
         */
        PROTOCOL_SMS
    }
}
