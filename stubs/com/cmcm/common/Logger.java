// Stand-in for the CM picks SDK's logger, com.cmcm.common.Logger: the real SDK is not served by any
// registry.
package com.cmcm.common;

import android.util.Log;

public class Logger {
    /** Whether the SDK prints stack traces of errors it swallows. */
    public static boolean debug = false;

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
