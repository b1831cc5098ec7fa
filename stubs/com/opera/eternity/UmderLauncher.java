// Stand-in for com.opera.eternity.UmderLauncher of the keep-alive library (not served by any
// registry). The library forks a native worker; this plain stand-in starts the app's own service
// that answers the worker action, if the app declares one.
package com.opera.eternity;

import android.content.Context;
import android.content.Intent;

public class UmderLauncher {

    public static void startWorker(Context context, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (context.getPackageManager().resolveService(intent, 0) != null) {
            context.startService(intent);
        }
    }
}
