package com.opera.max.core;

import com.opera.max.util.TimeOfDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    /** A new process: the singleton is made again from the "user_settings" preferences. */
    private static UserSettings restart() throws Exception {
        // Clears the static singleton by reflection, so the next getInstance reads the stored
        // preferences again.
        Field instance = UserSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return UserSettings.getInstance();
    }

    @Test
    public void defaultsThenValuesSetAreReadBackAfterRestart() throws Exception {
        UserSettings settings = UserSettings.getInstance();
        assertEquals(new TimeOfDay(23, 0), settings.getIdleTrafficStart());
        assertEquals(new TimeOfDay(7, 0), settings.getIdleTrafficEnd());
        assertTrue(settings.needsApnCheck());
        assertTrue(settings.isFirstRun());
        assertTrue(settings.isRunSilently());
        assertFalse(settings.isAdBlockEnabled());
        assertEquals("", settings.getAbTestId());
        assertEquals(-1, settings.getVersionCode());
        // A missing code (-1) counts as unchanged, while a missing name counts as changed.
        assertFalse("no code saved yet", settings.isVersionChanged());
        assertTrue("no name saved yet", settings.isVersionNameChanged());

        final List<Object> changed = new ArrayList<Object>();
        settings.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object key) {
                changed.add(key);
            }
        });
        settings.setIdleTrafficStart(new TimeOfDay(22, 30));
        settings.setAdBlockEnabled(true);
        // Setting the same value again must not notify; ad_blk_enabled appears once in the list.
        settings.setAdBlockEnabled(true);
        settings.clearFirstRun();
        settings.setAbTestId("b7");
        settings.saveVersionCode();
        settings.saveVersionName();
        // The keys are the preference names, in the order of the calls above.
        assertEquals("observers hear each real change once", Arrays.asList("TRAFFIC_IDLE_START_TIME",
                "ad_blk_enabled", "IS_FIRST_RUN", "ab_test_id", "VERSION_CODE", "VERSION_NAME"), changed);

        UserSettings after = restart();
        assertNotSame(settings, after);
        assertEquals(new TimeOfDay(22, 30), after.getIdleTrafficStart());
        assertTrue(after.isAdBlockEnabled());
        assertFalse(after.isFirstRun());
        assertEquals("b7", after.getAbTestId());
        // saveVersionCode stored the running build's code, so after the restart the code no longer
        // counts as changed.
        assertEquals(101, after.getVersionCode());
        assertFalse(after.isVersionChanged());
        assertFalse(after.isVersionNameChanged());
        assertEquals("the other defaults stay", new TimeOfDay(7, 0), after.getIdleTrafficEnd());
    }
}
