/*
 * Hosts a VpnController in a plain Service with this service as its host; the controller is
 * started in onCreate and stopped in onDestroy.
 */
package com.opera.max.vpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.net.Socket;

/**
 * Service host for a VpnController that never opens a tun interface; protection and tagging always
 * report failure here.
 */
public class NativeVPNRunnerService extends Service implements VpnController.VpnHost {
    private VpnController vpnController = new VpnController(this);

    @Override
    public IBinder onBind(Intent arg) {
        // not used
        return null;
    }

    @Override
    public void onCreate() {
        vpnController.start();
    }

    @Override
    public void onDestroy() {
        vpnController.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onRoutesChanged() {
        // A route change just stops the service, and the controller is then stopped in onDestroy.
        stopSelf();
    }

    @Override
    public int onExcludedChanged() {
        // -1 stands for no tun descriptor.
        return -1;
    }

    @Override
    public boolean protectSocket(Socket socket) {
        return false;
    }

    @Override
    public boolean isAllowed(int fd, int pid) {
        return false;
    }

    @Override
    public boolean checkDefaultIps(String aDefaultIp4, String aDefaultIp6) {
        // Reports success although no interface is ever established.
        return true;
    }

}
