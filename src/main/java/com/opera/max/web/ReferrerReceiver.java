/*
 * Captures a referrer delivered as a broadcast extra, URL-decodes it and keeps it in private
 * shared preferences, then asks PreinstallHandler to re-resolve. getReferrer loads the stored
 * value once per process. When the integrated marker is absent, it seeds the preferences from
 * BoostProperties instead.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.opera.max.util.StringUtils;
import com.opera.max.vpn.BoostProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {
    /**
     * Filled lazily by the first getReferrer; an empty string means no referrer is known.
     */
    private static String cachedReferrer = "";
    private static boolean referrerLoaded = false;

    public static synchronized String getReferrer(Context context) {
        if (!referrerLoaded) {
            SharedPreferences prefs = context.getSharedPreferences("com.opera.max.referrer", Context.MODE_PRIVATE);
            boolean integrated = prefs.getBoolean("integrated", false);
            if (integrated) {
                cachedReferrer = prefs.getString("referrer", "");
            } else {
                cachedReferrer = fetchReferrerFromVpn(context, prefs);
            }
            referrerLoaded = true;
        }
        return cachedReferrer;
    }

    /**
     * Ignores empty values and case-insensitive repeats, so ABC after abc is not rewritten; commit
     * writes synchronously.
     */
    private static synchronized void saveReferrer(Context context, String referrer) {
        String currentReferrer = getReferrer(context);
        if (!StringUtils.isEmpty(referrer) && !referrer.equalsIgnoreCase(currentReferrer)) {
            cachedReferrer = referrer;
            SharedPreferences sp = context.getSharedPreferences("com.opera.max.referrer", Context.MODE_PRIVATE);
            sp.edit().putString("referrer", referrer).commit();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String referrer = intent.getStringExtra("referrer");

        if (referrer != null) {
            try {
                // Decoding turns, for example, utm_source%3Dx into utm_source=x; a malformed
                // escape keeps the raw string.
                referrer = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Simply ignore this
            } catch (IllegalArgumentException e) {
                // Malformed escape; keep the raw value
            }

            Context appContext = context.getApplicationContext();
            saveReferrer(appContext, referrer);
            PreinstallHandler.getInstance(context).refreshReferrer();
        }
    }

    /**
     * Setting the integrated marker means later process starts read the stored preference rather
     * than calling BoostProperties again.
     */
    private static String fetchReferrerFromVpn(Context context, SharedPreferences prefs) {
        String referrerId = BoostProperties.getReferrerId(context);
        prefs.edit()
                .putString("referrer", referrerId)
                .putBoolean("integrated", true)
                .apply();
        return referrerId;
    }
}
