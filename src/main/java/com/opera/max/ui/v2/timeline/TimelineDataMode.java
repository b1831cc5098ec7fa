/*
 * Selects which network traffic a timeline covers: Mobile, Wifi or Both, each mapped to carrier
 * types. The choice is passed between components as a serializable extra in an Intent or Bundle,
 * stored under the class name plus ".value".
 */
package com.opera.max.ui.v2.timeline;

import android.content.Intent;
import android.os.Bundle;

import com.opera.max.web.NetworkTypes;

public enum TimelineDataMode {
    Mobile,
    Wifi,
    Both;

    private static final NetworkTypes.CarrierType[] mobileCarriers = new NetworkTypes.CarrierType[] {
            NetworkTypes.CarrierType.CARRIER_CELLULAR,
    };

    /**
     * Wi-Fi mode also counts CARRIER_OTHER traffic, while Mobile covers only cellular.
     */
    private static final NetworkTypes.CarrierType[] wifiCarriers = new NetworkTypes.CarrierType[] {
            NetworkTypes.CarrierType.CARRIER_WIFI,
            NetworkTypes.CarrierType.CARRIER_OTHER,
    };

    public boolean includesWifi() {
        return this == Wifi || this == Both;
    }

    public boolean includesMobile() {
        return this == Mobile || this == Both;
    }

    /**
     * Both has no carrier list, so every carrier type counts as included.
     */
    public boolean isCarrierIncluded(NetworkTypes.CarrierType carrierType) {
        NetworkTypes.CarrierType[] carriers = getCarriers();
        if (carriers != null) {
            for (NetworkTypes.CarrierType carrier : carriers) {
                if (carrier == carrierType)
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null for Both, meaning no carrier filter, so callers must handle null.
     */
    public NetworkTypes.CarrierType[] getCarriers() {
        switch (this) {
            case Mobile:
                return mobileCarriers;
            case Wifi:
                return wifiCarriers;
        }
        return null;
    }

    /**
     * A null intent is ignored; the key matches the one fromIntent reads, so the value
     * round-trips.
     */
    public void putInIntent(Intent intent) {
        if (intent != null)
            intent.putExtra(TimelineDataMode.class.getName() + ".value", this);
    }

    public void putInBundle(Bundle bundle) {
        if (bundle != null)
            bundle.putSerializable(TimelineDataMode.class.getName() + ".value", this);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TimelineDataMode.class.getName() + ".value", this);
        return bundle;
    }

    /**
     * Falls back to defaultDataMode when the intent is null or holds no mode under the key;
     * fromBundle follows the same rule.
     */
    public static TimelineDataMode fromIntent(Intent intent, TimelineDataMode defaultDataMode) {
        if (intent != null) {
            TimelineDataMode mode = (TimelineDataMode) intent.getSerializableExtra(TimelineDataMode.class.getName() + ".value");
            if (mode != null)
                return mode;
        }
        return defaultDataMode;
    }

    public static TimelineDataMode fromBundle(Bundle bundle, TimelineDataMode defaultDataMode) {
        if (bundle != null) {
            TimelineDataMode mode = (TimelineDataMode) bundle.getSerializable(TimelineDataMode.class.getName() + ".value");
            if (mode != null)
                return mode;
        }
        return defaultDataMode;
    }
}
