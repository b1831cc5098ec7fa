package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;

import com.opera.max.counters.ListenerHub;
import com.opera.max.counters.state.VpnController;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static com.opera.max.web.TestDevice.connected;
import static com.opera.max.web.TestDevice.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class AppBlockManagerTest {

    /**
     * Blocking an app on mobile, restricting another in the background on Wi-Fi and turning
     * savings off for one: each state is kept per network, stored, and the VPN gets the uids to
     * block for each network and the ones to leave uncompressed.
     */
    @Test
    public void blockStateIsStoredPerNetworkAndHandedToTheVpn() {
        Context context = TestDevice.app();
        switchTo(connected(ConnectivityManager.TYPE_MOBILE));
        TestDevice.install("com.example.video", 10123, "Video");
        TestDevice.install("com.example.chat", 10124, "Chat");
        ApplicationManager manager = ApplicationManager.getInstance(context);
        ApplicationManager.AppEntry video = manager.getEntryForPackage("com.example.video", 0);
        ApplicationManager.AppEntry chat = manager.getEntryForPackage("com.example.chat", 0);
        assertTrue(AppBlockManager.isRestrictable(video));
        final AtomicInteger changes = new AtomicInteger();
        manager.addNetworkListener(new ListenerHub.Listener() {
            @Override
            public void onEvent() {
                changes.incrementAndGet();
            }
        });
        // Flushes notices queued by the setup so the count below covers only the block calls.
        shadowOf(getMainLooper()).idle();
        changes.set(0);

        // The block apps screen's switches come down to these calls.
        video.setBlocked(true, true);
        // Listeners hear of a change through the main looper, so the count is read only after
        // idling.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, changes.get());
        chat.setBackgroundBlocked(true, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, changes.get());
        // The boolean picks the network: true is mobile and false is Wi-Fi, as in the summary
        // above. A background restriction on Wi-Fi counts as blocked there.
        assertTrue(video.isBlocked(true));
        assertFalse(video.isBlocked(false));
        assertTrue(chat.isBlocked(false));
        assertFalse(chat.isBlocked(true));

        // What a restart of the app reads back.
        assertEquals(AppBlockManager.BlockState.BLOCKED, new AppBlockManager(context, true).getBlockState(video.getId()));
        assertEquals(AppBlockManager.BlockState.UNBLOCKED, new AppBlockManager(context, false).getBlockState(video.getId()));
        assertTrue(new AppBlockManager(context, false).isBackgroundApp(chat.getId()));

        // One uid set per network: 10123 only on mobile, 10124 only on Wi-Fi.
        assertEquals(Collections.singleton(10123), VpnController.installedApps(true));
        assertEquals(Collections.singleton(10124), VpnController.installedApps(false));

        // Savings off for an app: its uid goes to the VPN as one to pass through uncompressed.
        video.setSavingsBlocked(true);
        // No idle here: the exempt set and the VPN's uids are updated as soon as the call returns.
        assertTrue(new ExemptUidSet().isExempt(video.getId()));
        assertEquals(Collections.singleton(10123), VpnController.emptyUids());

        // Unblocking is the third change heard, and it leaves the mobile set empty.
        video.setBlocked(false, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, changes.get());
        assertEquals(Collections.emptySet(), VpnController.installedApps(true));
        assertEquals(AppBlockManager.BlockState.UNBLOCKED, new AppBlockManager(context, true).getBlockState(video.getId()));
    }
}
