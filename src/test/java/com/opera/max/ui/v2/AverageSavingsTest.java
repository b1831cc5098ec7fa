package com.opera.max.ui.v2;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The average savings screen and the launcher list, both fed by the apps' average savings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class AverageSavingsTest {
    /**
     * With the average savings the server sent for four installed apps, settings offer the high
     * savings row; it opens the scan, which after three seconds shows the three apps that save at
     * least 30% and their average. The launcher lists every app saving 15% or more and starts the
     * tapped one.
     */
    @Test
    public void scanShowsTopSaversAndLauncherStartsTappedApp() throws Exception {
        ScreensDevice device = new ScreensDevice();
        device.install("com.example.maps", 10101, "maps");
        device.install("com.example.video", 10102, "video");
        device.install("com.example.news", 10103, "news");
        device.install("com.example.chat", 10104, "chat");
        List<AvgSavingsManager.AppSavings> stats = new ArrayList<>();
        stats.add(new AvgSavingsManager.AppSavings("com.example.news", 0.4f));
        stats.add(new AvgSavingsManager.AppSavings("com.example.chat", 0.2f));
        stats.add(new AvgSavingsManager.AppSavings("com.example.maps", 0.6f));
        stats.add(new AvgSavingsManager.AppSavings("com.example.video", 0.5f));
        stats.add(new AvgSavingsManager.AppSavings("com.example.gone", 0.9f));
        Map<String, List<AvgSavingsManager.AppSavings>> answer = new HashMap<>();
        answer.put("avg_savings", stats);
        AvgSavingsManager.getInstance(device.app).saveStats(answer);

        PreferencesActivity.start(device.app);
        PreferencesActivity settings = device.open(device.nextStarted());
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("MainPreferencesFragment");
        PreferencesTest.click(prefs, "v2_pref_help_high_savings");
        AvgSavingsActivity scan = device.open(shadowOf(settings).getNextStartedActivity());
        ViewFlipper pages = (ViewFlipper) scan.findViewById(R.id.switcher);
        assertEquals(0, pages.getDisplayedChild());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, pages.getDisplayedChild());
        ListView apps = (ListView) scan.findViewById(R.id.v2_list);
        assertEquals(Arrays.asList("maps", "video", "news"), ScreensDevice.texts(apps, R.id.v2_widget_item_app_name));
        assertEquals(Arrays.asList("60%", "50%", "40%"), ScreensDevice.texts(apps, R.id.v2_widget_item_savings));
        assertEquals("You save 50% on average", ScreensDevice.text(scan, R.id.total_avg_saving));

        LauncherActivity.launch(device.app);
        LauncherActivity launcher = device.open(device.nextStarted());
        ListView list = (ListView) launcher.findViewById(R.id.v2_list);
        assertEquals(Arrays.asList("maps", "video", "news", "chat"), ScreensDevice.texts(list, R.id.v2_widget_item_app_name));
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.chat", started.getComponent().getPackageName());
        assertTrue(launcher.isFinishing());
    }

    /**
     * With fewer than three installed apps saving 30% or more, settings do not offer the high
     * savings row and the scan, opened from the timeline, closes at once.
     */
    @Test
    public void fewerThanThreeTopSaversShowNoScan() throws Exception {
        ScreensDevice device = new ScreensDevice();
        device.install("com.example.maps", 10101, "maps");
        device.install("com.example.video", 10102, "video");
        device.install("com.example.news", 10103, "news");
        List<AvgSavingsManager.AppSavings> stats = new ArrayList<>();
        stats.add(new AvgSavingsManager.AppSavings("com.example.maps", 0.6f));
        stats.add(new AvgSavingsManager.AppSavings("com.example.video", 0.3f));
        stats.add(new AvgSavingsManager.AppSavings("com.example.news", 0.29f));
        Map<String, List<AvgSavingsManager.AppSavings>> answer = new HashMap<>();
        answer.put("avg_savings", stats);
        AvgSavingsManager.getInstance(device.app).saveStats(answer);

        PreferencesActivity.start(device.app);
        PreferencesActivity settings = device.open(device.nextStarted());
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("MainPreferencesFragment");
        assertNull(prefs.findPreference("v2_pref_help_high_savings"));
        AvgSavingsActivity.start(device.app, true, false);
        assertTrue(device.open(device.nextStarted()).isFinishing());
    }
}
