package com.opera.max.util;

import com.opera.max.BoostApplication;

public class AnalyticsHelper {
    public static void configure(boolean isUserInvolved) {
        if (isUserInvolved) {
            com.appsflyer.b_2.e(true);
        } else {
            com.appsflyer.b_2.b("YOUR_APPSFLYER_DEV_KEY");
        }

        com.appsflyer.b_2.a(false);
        com.appsflyer.b_2.b(false);
        com.appsflyer.b_2.d(false);
        com.appsflyer.b_2.c(false);
    }

    public static void init() {
        if (isEnabled()) {
            com.appsflyer.b_2.a(BoostApplication.getAppContext());
        }
    }

    private static boolean isEnabled() {
        return true;
    }
}
