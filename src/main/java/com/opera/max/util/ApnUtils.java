package com.opera.max.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.BoostApplication;

/**
 * The access point (APN) of the mobile data connection.
 */
public class ApnUtils {

    /**
     * The APN name of the active mobile connection, as the platform gives it in the network's
     * extra info (for example "cmnet"); null when the active network is not mobile data.
     */
    public static String getApn() {
        ConnectivityManager cm = (ConnectivityManager) BoostApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return null;
        }
        return info.getExtraInfo();
    }

    /** Whether the APN is a WAP gateway (cmwap, uniwap, 3gwap, ctwap), which proxies all traffic. */
    public static boolean isWapApn(String apn) {
        return apn != null && apn.toLowerCase().contains("wap");
    }
}
