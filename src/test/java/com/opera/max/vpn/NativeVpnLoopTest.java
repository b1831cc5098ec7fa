package com.opera.max.vpn;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.opera.max.BoostApplication;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkTypes.CarrierType;
import com.opera.max.web.TestDevice;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTetheringConnectivityManager.class, NativeVpnLoopTest.ShadowTun.class})
public class NativeVpnLoopTest {
    static final int CHAT_UID = 10124;

    /** The system's tun interface: what the apps send is read from it (here a file they write to). */
    @Implements(VpnService.Builder.class)
    public static class ShadowTun {
        /**
         * Set by the test before the service establishes the VPN.
         */
        static File file;

        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // The address and route are ignored; the builder is returned so calls can chain.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Opened read-write on the file, so the engine reads the packets the test appends to
            // it.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void send(byte[] packet) throws Exception {
        // Append mode keeps earlier packets, so the file's length is everything written so far.
        FileOutputStream tun = new FileOutputStream(ShadowTun.file, true);
        tun.write(packet);
        tun.close();
    }

    /** An IPv4 UDP datagram from 127.0.0.1:port to 127.0.0.1:9 with the given payload size. */
    static byte[] datagram(int port, int payload) {
        // 20 bytes of IPv4 header plus 8 of UDP header come before the payload: 28 + payload.
        ByteBuffer p = ByteBuffer.allocate(28 + payload);
        // Version 4 with a 5-word header, total length, zero id and flags, TTL 64, protocol 17
        // (UDP), header checksum 0, then source and destination addresses.
        p.put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload)).putInt(0).put((byte) 64).put((byte) 17)
                .putShort((short) 0).put(new byte[] {127, 0, 0, 1}).put(new byte[] {127, 0, 0, 1});
        // Source port, destination port 9, UDP length 8 + payload, checksum 0.
        p.putShort((short) port).putShort((short) 9).putShort((short) (8 + payload)).putShort((short) 0);
        return p.array();
    }

    /**
     * With savings on, the native engine runs on the VPN's tun: each packet an app sends is charged
     * to that app (by the uid owning its socket) on the current network, unless the app is blocked
     * there; turning savings off ends the engine's loop.
     */
    @Test
    public void packetsOnTheTunAreChargedToTheirAppOrDroppedWhenItIsBlocked() throws Exception {
        Application app = (Application) TestDevice.app();
        // The engine is native, so nothing below runs without its library.
        assertTrue(BoostApplication.isNativeLoaded());
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        TestDevice.install("com.example.chat", CHAT_UID, "Chat");
        ShadowTun.file = tmp.newFile("tun");
        // The chat app: a process of its own uid with a UDP socket.
        Process chat = new ProcessBuilder("setpriv", "--reuid=" + CHAT_UID, "--regid=" + CHAT_UID, "--clear-groups",
                "/usr/bin/python3", "-c", "import socket, time\n"
                + "s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)\n"
                + "s.bind(('127.0.0.1', 0))\n"
                + "print(s.getsockname()[1], flush=True)\n"
                + "time.sleep(60)\n").start();
        try {
            // Blocks until the child prints its port, so the socket exists before any packet names
            // it.
            int port = Integer.parseInt(new BufferedReader(new InputStreamReader(chat.getInputStream())).readLine().trim());
            CobrandingManager.init(app);
            WebUsageManager usage = WebUsageManager.getInstance(app);
            VpnStateManager vpn = VpnStateManager.getInstance(app);
            // A null prepare result means consent is already given, so start() needs no dialog.
            ShadowVpnService.setPrepareResult(null);
            vpn.start(null);
            shadowOf(getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            ServiceController<NativeVPNService> controller = Robolectric.buildService(NativeVPNService.class, service).create();
            shadowOf(getMainLooper()).idle();
            assertTrue(vpn.isStarted());

            // Blocked on mobile: its packets are dropped. Unblocked: they are charged to it.
            ApplicationManager.AppEntry entry = ApplicationManager.getInstance().getEntryForPackage("com.example.chat", 0);
            entry.setBlocked(true, true);
            shadowOf(getMainLooper()).idle();
            send(datagram(port, 100));
            // Once the engine has read it from the tun, the app is unblocked.
            File position = new File("/proc/self/fdinfo/" + controller.get().onExcludedChanged());
            // Waits up to 10 s until the offset equals the file length, that is, until the first
            // packet is read, so the unblock cannot reach it.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                if (new String(Files.readAllBytes(position.toPath())).contains("pos:\t" + ShadowTun.file.length() + "\n")) {
                    break;
                }
            }
            entry.setBlocked(false, true);
            shadowOf(getMainLooper()).idle();
            send(datagram(port, 400));
            WebMonitors.TrafficTotals totals = null;
            // Polls up to 10 s, idling the main looper so the engine's reports are charged.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(getMainLooper()).idle();
                totals = usage.createTotalMonitor(TimeRange.today(), WebMonitors.TrafficFilter.forProfile(entry.getId(),
                        new CarrierType[] {CarrierType.CARRIER_CELLULAR}), null).getTotals();
                if (totals.getTotal() > 0) {
                    break;
                }
            }
            // 428 = 28 bytes of headers + 400 of payload. The blocked 128-byte packet is not
            // counted.
            assertEquals(428, totals.getSent());
            assertEquals(0, totals.getReceived());

            vpn.requestStop();
            shadowOf(getMainLooper()).idle();
            // The service stops: its loop ends once the control pipe closes.
            controller.destroy();
            shadowOf(getMainLooper()).idle();
            assertTrue(vpn.isStopped());
        } finally {
            chat.destroy();
        }
    }
}
