package com.opera.max.ui.v2;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.drarino.safedata.R;
import com.opera.max.BoostUIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run introduction. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionTest {
    /**
     * On first run the introduction opens with its four pages; skipping on the boost page marks
     * the first run done, turns auto start on, starts the service and opens the main screen.
     */
    @Test
    public void firstRunSkipTurnsOnAutoStartAndOpensMain() throws Exception {
        ScreensDevice device = new ScreensDevice();
        assertTrue(IntroductionActivity.showIfFirstRun(device.app));
        IntroductionActivity intro = device.open(device.nextStarted());
        ViewPager pager = (ViewPager) intro.findViewById(R.id.v2_introduction_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(AppSettings.isAutoStart(device.app));

        pager.setCurrentItem(3);
        device.settle();
        assertEquals("Skip", ScreensDevice.text(intro, R.id.v2_introduction_button));
        intro.findViewById(R.id.v2_introduction_button).performClick();
        device.settle();

        assertTrue(AppSettings.isFirstRunExperienceShown(device.app));
        assertTrue(AppSettings.isAutoStart(device.app));
        assertEquals(BoostUIService.class.getName(),
                shadowOf(intro).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertFalse(IntroductionActivity.showIfFirstRun(device.app));
    }

    /** Replayed on demand it has no boost page, and back closes it; on first run back only hides it. */
    @Test
    public void replayLeavesOutBoostPageAndBackCloses() throws Exception {
        ScreensDevice device = new ScreensDevice();
        IntroductionActivity.launchIntroduction(device.app);
        IntroductionActivity replay = device.open(device.nextStarted());
        assertEquals(3, ((ViewPager) replay.findViewById(R.id.v2_introduction_view_pager)).getAdapter().getCount());
        replay.onBackPressed();
        assertTrue(replay.isFinishing());

        IntroductionActivity firstRun = device.open(new Intent(device.app, IntroductionActivity.class));
        firstRun.onBackPressed();
        assertFalse(firstRun.isFinishing());
    }
}
