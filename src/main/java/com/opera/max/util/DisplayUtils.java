/*
 * Decides whether the device gets full support. The raw model name, lowercased, is tested against
 * a static list of matchers, where one kind looks for a substring and the other for an exact
 * match, and a device that matches any of them is blacklisted. isFullySupported() also requires
 * OverlayPermissionUtils to report none of the listed custom ROM versions.
 */
package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

public class DisplayUtils {
    private static final List matchers;

    public interface DeviceMatcher {
        boolean matches();
    }

    public static class ContainsDeviceMatcher implements DeviceMatcher {
        protected final String keyword;

        public ContainsDeviceMatcher(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public boolean matches() {
            // Only the model is lowercased, so a keyword must be lower case to ever match.
            return DeviceInfo.getModelRaw().toLowerCase().contains(this.keyword);
        }
    }

    public static class ExactDeviceMatcher extends ContainsDeviceMatcher {
        public ExactDeviceMatcher(String keyword) {
            super(keyword);
        }

        @Override
        public boolean matches() {
            return DeviceInfo.getModelRaw().toLowerCase().equals(this.keyword);
        }
    }

    static {
        matchers = new ArrayList();
        matchers.add(new ContainsDeviceMatcher("smartisan"));
        matchers.add(new ExactDeviceMatcher("x9007"));
    }

    private static boolean matchesAnyDevice() {
        int n = matchers.size();
        for (int i = 0; i < n; i++) {
            if (((DeviceMatcher) matchers.get(i)).matches()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotBlacklisted() {
        return !matchesAnyDevice();
    }

    public static boolean isCustomRom() {
        return OverlayPermissionUtils.isMiuiV5() || OverlayPermissionUtils.isMiuiV6() || OverlayPermissionUtils.isEmuiVersionAtLeast3();
    }

    public static boolean isFullySupported() {
        return isNotBlacklisted() && !isCustomRom();
    }
}
