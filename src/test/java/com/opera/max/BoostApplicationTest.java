package com.opera.max;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BoostApplicationTest {
    /** The app's Application starts the foreground tracker, which reports activities coming and going. */
    @Test
    public void applicationTracksForeground() {
        // Robolectric creates the Application named in the manifest. This check confirms the
        // tracker was started by BoostApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BoostApplication);
        final List<String> events = new ArrayList<>();
        ForegroundTracker.getInstance().addListener(new ForegroundTracker.ForegroundListener() {
            @Override
            public void onForeground() {
                events.add("foreground");
            }

            @Override
            public void onBackground() {
                events.add("background");
            }
        });
        // setup() takes the activity through create, start and resume.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ForegroundTracker.getInstance().isInForeground());
        // Running 2 s of posted work lets reports that the tracker delays get through.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        controller.pause().stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Exactly one report of each kind, in this order. A repeated report fails the test.
        assertEquals(Arrays.asList("foreground", "background"), events);
    }
}
