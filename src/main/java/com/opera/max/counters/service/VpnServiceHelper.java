/*
 * Picks one of two ways to drive the VPN service, based on isEnabled() from FeatureFlags. When it
 * is true, a single VpnServiceProxy is created lazily and its binder is handed out. Stop and
 * refresh requests then go through that proxy. Otherwise the service class is stopped with
 * stopService, and a refresh calls the stored VpnController.Callback directly. isServiceRunning
 * asks ActivityManager for the service in either mode.
 */
package com.opera.max.counters.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.BoostApplication;
import com.opera.max.counters.FeatureFlags;
import com.opera.max.counters.state.VpnController;
import com.opera.max.web.VpnUtils;

import java.util.List;

public class VpnServiceHelper extends FeatureFlags {
    /**
     * Created on the first getBinder call while isEnabled() holds; stop and requestRefresh reach
     * the remote side only through it.
     */
    private static VpnServiceProxy serviceBinder;
    /**
     * Set through setListener; requestRefresh calls it directly when isEnabled() is false.
     */
    private static VpnController.Callback listener;

    public static IBinder getBinder(Context context) {
        if (isEnabled()) {
            // Only one proxy is expected per process; with assertions off, a later call reuses the
            // existing proxy and returns the same stub.
            assert serviceBinder == null;
            if (serviceBinder == null) {
                serviceBinder = new VpnServiceProxy(context);
            }
            return serviceBinder.getStub();
        } else {
            return null;
        }
    }

    public static void stop() {
        if (isEnabled()) {
            assert serviceBinder != null;
            if (serviceBinder != null) {
                serviceBinder.stopVpn();
            }
        } else {
            // The VPN service runs in this process; its onDestroy reports the stop.
            Context context = BoostApplication.getAppContext();
            context.stopService(new Intent(context, VpnUtils.getVpnServiceClass()));
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, VpnUtils.getVpnServiceClass());
        context.startService(intent);
    }

    public static void requestRefresh() {
        if (isEnabled()) {
            assert serviceBinder != null;
            if (serviceBinder != null) {
                serviceBinder.requestRestart();
            }
        } else {
            assert listener != null;
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public static void setListener(VpnController.Callback l) {
        listener = l;
    }

    public static VpnController.Callback getListener() {
        return listener;
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the class match below is not cut
        // short by a limit.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            String className = VpnUtils.getVpnServiceClass().getCanonicalName();
            for (ActivityManager.RunningServiceInfo service: services) {
                if (service.service.getClassName().equals(className)) {
                    // Matching the uid keeps a same-named service from another app from counting
                    // as ours.
                    if (service.uid == context.getApplicationInfo().uid) {
                        // A service that the system is still restarting has a nonzero restarting
                        // value, so it counts as not running.
                        return service.restarting == 0;
                    }
                }
            }
        }
        return false;
    }
}
