/*
 * Holds a sampling multiplier for each tracker type, plus an init that builds the single instance
 * only on its first call; that first call also obtains the BoostProperties singleton.
 */
package com.opera.max.util;

import android.content.Context;

import com.opera.max.vpn.BoostProperties;

public class TrackerManager {
    public enum TrackerType {
        /**
         * Integer arithmetic gives UI 1*60/2 = 30 and VPN 30/2 = 15.
         */
        UI_TRACKER(1 * 60 / 2),
        VPN_TRACKER(30 / 2),
        ;

        public final long sampleRateMultiplier;

        TrackerType(int sampleRateMultiplier) {
            this.sampleRateMultiplier = sampleRateMultiplier;
        }
    }

    private static TrackerManager instance;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new TrackerManager(context);
        }
    }

    private TrackerManager(Context context) {
        context = context.getApplicationContext();
        BoostProperties.getInstance();
    }
}
