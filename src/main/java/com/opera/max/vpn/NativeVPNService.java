/*
 * Runs a VpnController inside Android's VpnService. onCreate starts the controller and, by
 * reflection, looks up a socket-tagging hook. checkDefaultIps builds and establishes the tun
 * interface and keeps it in tunFd. A route change or service shutdown closes it and logs a
 * disconnect event. Failures while establishing are reported through VpnStatsDispatcher, marked
 * when the cause is a fwmark error.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.opera.max.counters.state.VpnSettings;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.VpnAuthorizeEvent;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Locale;

/**
 * VpnService host for a VpnController; owns the current tun descriptor and protects and tags sockets
 * that bypass the tunnel.
 */
public class NativeVPNService extends VpnService implements VpnController.VpnHost {
    /**
     * Null whenever no tunnel is open; set in checkDefaultIps and closed and cleared by closeTun.
     */
    private ParcelFileDescriptor tunFd;
    private VpnController vpnController = new VpnController(this);

    /**
     * Both stay null when the tagSocket method is absent, and tagging is then skipped; volatile
     * makes the values set in onCreate visible to any thread that calls isAllowed.
     */
    private volatile Method tagSocketMethod;
    private volatile Object connectivityService;

    @Override
    public void onCreate() {
        vpnController.start();

        // The connectivity service is fetched only when the method exists, because it is used only
        // as that method's receiver.
        tagSocketMethod = findTagSocketMethod();
        if (tagSocketMethod != null) {
            connectivityService = getConnectivityService();
        }
    }

    @Override
    public void onDestroy() {
        vpnController.stop();
        closeTun();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onRoutesChanged() {
        // Closes the tun before stopSelf; onDestroy later calls closeTun again, which does nothing
        // once tunFd is null.
        closeTun();
        stopSelf();
    }

    @Override
    public boolean isAllowed(int fd, int pid) {
        // Tagging is tried only after protect succeeds, and a tagging failure never changes the
        // result.
        boolean ok = protect(fd);

        if (ok) {
            tagSocketFd(fd, pid);
        }

        return ok;
    }

    /**
     * The tun descriptor the native loop reads and writes, or -1 while there is none.
     */
    @Override
    public int onExcludedChanged() {
        return tunFd != null ? tunFd.getFd() : -1;
    }

    @Override
    public boolean protectSocket(Socket socket) {
        return protect(socket);
    }

    @Override
    public boolean checkDefaultIps(String aDefaultIp4, String aDefaultIp6) {
        boolean ok = false;
        // In legacy mode a tun that is already open is not rebuilt: native state is cleared and
        // false is returned.
        if (VpnSettings.isLegacy && tunFd != null) {
            VpnStatsDispatcher.clearNativeState(getApplicationContext());
            return false;
        }

        ParcelFileDescriptor newTunFd = establishTun(aDefaultIp4, aDefaultIp6);

        if (null != newTunFd) {
            if (tunFd != null) {
                // The old descriptor is detached rather than closed, so its raw fd stays open
                // after tunFd is replaced.
                tunFd.detachFd();
            }
            tunFd = newTunFd;
            ok = true;
        }
        return ok;
    }

    /**
     * Returns the established descriptor, or null when building throws or establish() yields
     * nothing.
     */
    private ParcelFileDescriptor establishTun(String aDefaultIp4, String aDefaultIp6) {
        ParcelFileDescriptor pfd = null;

        try {
            // An empty IPv4 string falls back to a fixed /32 address; the MTU and the IPv4 route
            // list are fixed.
            Builder builder = new Builder()
                    .setMtu(4096)
                    .addAddress(aDefaultIp4.isEmpty() ? "198.51.100.111" : aDefaultIp4, 32)
                    .addRoute("64.0.0.0", 2)
                    .addRoute("32.0.0.0", 3)
                    .addRoute("128.0.0.0", 3)
                    .addRoute("240.0.0.0", 4)
                    .addRoute("16.0.0.0", 4)
                    .addRoute("176.0.0.0", 4)
                    .addRoute("208.0.0.0", 4)
                    .addRoute("200.0.0.0", 5)
                    .addRoute("0.0.0.0", 5)
                    .addRoute("160.0.0.0", 5)
                    .addRoute("196.0.0.0", 6)
                    .addRoute("12.0.0.0", 6)
                    .addRoute("168.0.0.0", 6)
                    .addRoute("194.0.0.0", 7)
                    .addRoute("8.0.0.0", 7)
                    .addRoute("174.0.0.0", 7)
                    .addRoute("193.0.0.0", 8)
                    .addRoute("11.0.0.0", 8)
                    .addRoute("173.0.0.0", 8)
                    .addRoute("192.0.0.0", 9)
                    .addRoute("192.192.0.0", 10)
                    .addRoute("192.128.0.0", 11)
                    .addRoute("192.176.0.0", 12)
                    .addRoute("192.160.0.0", 13)
                    .addRoute("192.172.0.0", 14)
                    .addRoute("192.170.0.0", 15)
                    .addRoute("192.169.0.0", 16)
                    .addRoute("172.128.0.0", 9)
                    .addRoute("172.64.0.0", 10)
                    .addRoute("172.32.0.0", 11)
                    .addRoute("172.0.0.0", 12);

            if (!aDefaultIp6.isEmpty()) {
                // We have IPv6 address, route all IPv6 traffic to tun.
                builder
                        .addAddress(aDefaultIp6, 128)
                        .addRoute("::", 0);
            }

            // Serialize establish() calls
            synchronized (VpnService.class) {
                // The lock is the VpnService class object, so establish() calls from every
                // instance in the process are serialized.
                pfd = builder.establish();
            }

        } catch (Exception e) {
            // Any exception, such as IllegalArgumentException for a bad address or route, ends up
            // here and is classified by setConnectionState.
            setConnectionState(e);
            return null;
        }

        // establish() returns null when the app is not prepared for VPN use; on API 21 or later
        // this case is reported with directMode true.
        if (pfd == null) {
            try {
                if (Settings2.isApi21OrLater) {
                    VpnStatsDispatcher.setConnectionState(getApplicationContext(), true);
                }
            } catch (Exception ex) {
                setConnectionState(ex);
                pfd = null;
            }
        }

        return pfd;
    }

    // Reports a failed establish(), flagging an IllegalStateException about "interface fwmark".
    private void setConnectionState(Exception ex) {
        boolean failedDueToFwMark = false;
        if (ex instanceof IllegalStateException &&
                !StringUtils.isEmpty(ex.getMessage())) {

            // Locale.US keeps lowercasing independent of the device locale (in Turkish, "I" would
            // not become "i"); e.g. "Interface FWMARK" matches. Null or empty messages and other
            // exception types report false.
            String message = ex.getMessage().toLowerCase(Locale.US);
            failedDueToFwMark = message.contains("interface fwmark");
        }
        VpnStatsDispatcher.setConnectionState(getApplicationContext(), failedDueToFwMark);
    }

    private void closeTun() {
        // Logs a disconnect only when a tun was open, and clears the field even if close throws,
        // so repeated calls do nothing.
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tunFd = null;

            DrarinoStatsReporter.getInstance().recordEvent(new VpnAuthorizeEvent(
                    VpnAuthorizeEvent.AuthorizeAction.DISCONNECT,
                    VpnAuthorizeEvent.AuthorizeResult.INVALID));
        }
    }

    private void tagSocketFd(int socketFd, int pid) {
        // pid values of 0 or less and Integer.MAX_VALUE are left untagged.
        if (tagSocketMethod != null && pid > 0 && pid != Integer.MAX_VALUE) {
            try {
                // fromFd duplicates the descriptor, so closing pfd in finally releases only the
                // copy and leaves the protected socket open.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(socketFd);
                try {
                    // Arguments follow the looked-up signature (descriptor, int, int); the last
                    // one is always 0.
                    tagSocketMethod.invoke(connectivityService, pfd, pid, 0);
                } finally {
                    pfd.close();
                }
            } catch (Exception e) {
                // Ignore failure
            }
        }
    }

    private Method findTagSocketMethod() {
        Class<?>[] parameterTypes = new Class<?>[] {
                ParcelFileDescriptor.class, int.class, int.class
        };

        try {
            // getDeclaredMethod finds the method only if ConnectivityManager itself declares
            // tagSocket with exactly these parameter types; otherwise null.
            return ConnectivityManager.class.getDeclaredMethod("tagSocket", parameterTypes);
        } catch (NoSuchMethodException e) {
            // nothing
        }

        return null;
    }

    private Object getConnectivityService() {
        return getSystemService(CONNECTIVITY_SERVICE);
    }

}
