/*
 * Reads the ad mode from the current VPN config on every call and maps it to an ad source. A mode
 * either names one network directly or, with MODE_ACTIVE, selects a group provider. In that group
 * case a network counts as available when its own configured type is above zero. loadAd resolves
 * the provider through getCurrentProvider and hands it the Activity, and the availability checks
 * and isActive repeat the same config lookup.
 */
package com.opera.max.ads;

import android.app.Activity;

import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;

public class AdManager {

    /**
     * Values compared against config.ads.mode. MODE_NONE and MODE_OTHER match no branch in
     * getCurrentProvider, so they yield no provider and loadAd does nothing.
     */
    public static int MODE_NONE = 0;
    public static int MODE_ACTIVE = 1;
    public static int MODE_DRARINO = 2;
    public static int MODE_GUANGDIANTONG = 3;
    public static int MODE_OTHER = 4;
    public static int MODE_QIHU360 = 5;
    public static int MODE_LIEBAO = 6;

    public static void loadAd(Activity activity) {
        AdProvider provider = getCurrentProvider();
        if (provider != null) {
            provider.loadAd(activity);
        }
    }

    /**
     * True in the dedicated Drarino mode, or in MODE_ACTIVE when the Drarino type is positive. For
     * example, mode 1 with type 0 gives false, while mode 2 gives true whatever the type.
     */
    public static boolean isDrarinoAvailable() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return (config.ads.mode == MODE_DRARINO
                || (config.ads.mode == MODE_ACTIVE && config.ads.drarino.type > 0));
    }

    /**
     * Same rule as isDrarinoAvailable, applied to the guangdiantong mode and type; the Qihu360 and
     * Liebao checks below follow it too.
     */
    public static boolean isGuangdiantongAvailable() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return (config.ads.mode == MODE_GUANGDIANTONG
                || (config.ads.mode == MODE_ACTIVE && config.ads.guangdiantong.type > 0));
    }

    public static boolean isQihu360Available() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return (config.ads.mode == MODE_QIHU360
                || (config.ads.mode == MODE_ACTIVE && config.ads.qihu360.type > 0));
    }

    public static boolean isLiebaoAvailable() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return (config.ads.mode == MODE_LIEBAO
                || (config.ads.mode == MODE_ACTIVE && config.ads.liebao.type > 0));
    }

    public static boolean isActive() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();
        return config.ads.mode == MODE_ACTIVE;
    }

    /**
     * Returns a per-network singleton for modes 2, 3, 5 and 6, the group provider for MODE_ACTIVE,
     * and null for any other value, which loadAd treats as no ad.
     */
    private static AdProvider getCurrentProvider() {
        VpnConfig config = VpnConfigManager.getInstance().getConfig();

        AdProvider provider = null;
        if (config.ads.mode == MODE_DRARINO) {
            provider = DrarinoAdProvider.getInstance();
        } else if (config.ads.mode == MODE_GUANGDIANTONG) {
            provider = GuangdiantongProvider.getInstance();
        } else if (config.ads.mode == MODE_QIHU360) {
            provider = Qihu360Provider.getInstance();
        } else if (config.ads.mode == MODE_LIEBAO) {
            provider = LiebaoProvider.getInstance();
        } else if (config.ads.mode == MODE_ACTIVE) {
            provider = AdProviderGroup.getInstance();
        }

        return provider;
    }
}
