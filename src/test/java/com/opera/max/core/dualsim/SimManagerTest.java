package com.opera.max.core.dualsim;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.opera.max.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimManagerTest {
    /**
     * Collects the slot events the bus delivers on the main thread.
     */
    public static class SlotEvents {
        final List<SimSlotInfo> events = new ArrayList<SimSlotInfo>();

        public void onEventMainThread(SimSlotInfo info) {
            events.add(info);
        }
    }

    /**
     * No vendor platform answers the probes here, so the single-SIM manager serves the one slot
     * from TelephonyManager; a SIM_STATE_CHANGED broadcast re-reads it after the 6 s debounce.
     */
    @Test
    public void singleSimSlotFollowsTelephony() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Without this permission the subscriber ID and serial could not be read.
        shadowOf(tm).setReadPhoneStatePermission(true);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setSimSerialNumber("89860002011234567890");

        SimManager sim = SimManager.getInstance();
        assertArrayEquals(new int[] {0}, sim.getSlots());
        assertNull(sim.getSimIdMapping());
        assertEquals(0, sim.getActiveSlot());
        assertTrue(sim.isSlotActive(0));
        assertEquals(TelephonyManager.SIM_STATE_READY, sim.getSlotForSimId(0));
        // Slot 0 is listed while its SIM is ready; once the SIM is absent the list is empty.
        assertArrayEquals(new int[] {0}, sim.getSimInfos());
        assertEquals("460001234567890", sim.getSlotName(0));
        assertEquals("89860002011234567890", sim.getSimName(0));
        // Slot 1 does not exist on a single-SIM device.
        assertNull(sim.getSlotName(1));

        SlotEvents slotEvents = new SlotEvents();
        EventBus.register(slotEvents);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"));
        // 5 s is still inside the 6 s debounce, so the old state holds.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(TelephonyManager.SIM_STATE_READY, sim.getSlotForSimId(0));
        // One more second passes the debounce, and the slot is read again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(TelephonyManager.SIM_STATE_ABSENT, sim.getSlotForSimId(0));
        assertArrayEquals(new int[0], sim.getSimInfos());
        // A single event for slot 0, which stays active even with its SIM absent.
        assertEquals(1, slotEvents.events.size());
        assertEquals(0, slotEvents.events.get(0).slotIndex);
        assertTrue(slotEvents.events.get(0).active);
    }
}
