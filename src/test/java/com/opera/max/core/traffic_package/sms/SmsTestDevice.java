package com.opera.max.core.traffic_package.sms;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.nio.charset.Charset;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device of the SMS tests: one ready SIM of the CMCC network (its ICCID names the operator
 * and, at digits 8-9, Beijing), and the received-SMS broadcast as the telephony stack sends it.
 */
public final class SmsTestDevice {
    public static final String ICCID = "89860002011234567890";
    public static final String IMSI = "460001234567890";

    private SmsTestDevice() {
    }

    /** BROADCAST_SMS stands for the system that sends SMS_RECEIVED; BLUETOOTH is asked for by the engine's start. */
    public static Application setUp() {
        return setUp(ICCID);
    }

    /** The same device with a SIM of the given ICCID. */
    public static Application setUp(String iccid) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.BROADCAST_SMS,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setReadPhoneStatePermission(true);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        SubscriptionManager sm = app.getSystemService(SubscriptionManager.class);
        shadowOf(sm).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setIccId(iccid).buildSubscriptionInfo());
        return app;
    }

    /** SMS_RECEIVED with one GSM SMS-DELIVER PDU from the sender, text in UCS-2. */
    public static Intent smsReceived(String sender, String text) {
        byte[] body = text.getBytes(Charset.forName("UTF-16BE"));
        byte[] address = new byte[(sender.length() + 1) / 2];
        for (int i = 0; i < sender.length(); i++) {
            int digit = sender.charAt(i) - '0';
            address[i / 2] |= i % 2 == 0 ? digit : digit << 4;
        }
        if (sender.length() % 2 == 1) {
            address[address.length - 1] |= (byte) 0xF0;
        }
        byte[] pdu = new byte[4 + address.length + 10 + body.length];
        int p = 0;
        pdu[p++] = 0x00;                        // no SMSC
        pdu[p++] = 0x04;                        // SMS-DELIVER
        pdu[p++] = (byte) sender.length();
        pdu[p++] = (byte) 0x81;
        System.arraycopy(address, 0, pdu, p, address.length);
        p += address.length;
        pdu[p++] = 0x00;                        // protocol id
        pdu[p++] = 0x08;                        // UCS-2
        byte[] stamp = {0x62, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00};
        System.arraycopy(stamp, 0, pdu, p, stamp.length);
        p += stamp.length;
        pdu[p++] = (byte) body.length;
        System.arraycopy(body, 0, pdu, p, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu})
                .putExtra("format", "3gpp");
    }
}
