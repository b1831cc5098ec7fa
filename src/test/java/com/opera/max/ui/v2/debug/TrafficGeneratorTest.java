package com.opera.max.ui.v2.debug;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.AppsUsageActivity;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The traffic generator replays planned usage of apps into the traffic history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class TrafficGeneratorTest {
    /**
     * Two apps planned in the details dialog, one after the other, are listed by start; "generate
     * backward" replays them as mobile traffic of the last two minutes (and as Wi-Fi traffic before
     * that) and closes the screen; the app usage screen then shows each app's use and savings.
     */
    @Test
    public void plannedUsageOfTwoAppsShowsOnUsageScreens() throws Exception {
        Context app = TestDevice.app();
        app.getSharedPreferences("server_urls", 0).edit().putString("upgrade", "http://127.0.0.1:9/")
                .putString("stats", "http://127.0.0.1:9/").commit();
        install(app, "com.example.maps", 10101, "maps");
        install(app, "com.example.video", 10102, "video");

        TrafficGeneratorActivity screen = Robolectric.buildActivity(TrafficGeneratorActivity.class).setup().get();
        // maps: progress 50 of 100 on the quadratic 100 MB scale is 25 MB used, 20 is 4 MB saved
        plan(screen, "maps", 50, 20, "25.0 MB", "4.0 MB", "0:00:00");
        // video follows at the end of maps (its one minute)
        plan(screen, "video", 10, 10, "1.0 MB", "1.0 MB", "0:01:00");
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("maps", "video"), texts(list, R.id.name));
        assertEquals(Arrays.asList("Used: 25 MB Saved:4 MB Time:0:01:00 Delay:0:00:00",
                "Used: 1 MB Saved:1 MB Time:0:01:00 Delay:0:01:00"), texts(list, R.id.info));

        shadowOf(screen).clickMenuItem(R.id.v2_menu_debug_traffic_generator_generate_backward);
        assertTrue(screen.isFinishing());
        TestDevice.settleUsage();

        AppsUsageActivity.launchAppUsage(app, TimelineDataMode.Mobile);
        Activity usage = Robolectric.buildActivity(AppsUsageActivity.class,
                shadowOf((android.app.Application) app).getNextStartedActivity()).setup().get();
        TestDevice.settleUsage();
        View content = usage.findViewById(R.id.v2_activity_toolbar_content);
        assertEquals(Arrays.asList("maps", "video"), texts(content, R.id.v2_card_apps_usage_item_name));
        // three slices a minute, each a third of the plan (integer division)
        assertEquals(Arrays.asList("25MB", "1MB"), texts(content, R.id.v2_card_apps_usage_item_left_text));
        assertEquals(Arrays.asList("4MB", "1MB"), texts(content, R.id.v2_card_apps_usage_item_right_text));
    }

    private static void install(Context app, String pkg, int uid, String label) {
        TestDevice.install(pkg, uid, label);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff3f51b5));
    }

    /** Adds an app from the menu: the dialog opens with the next free delay; the bars set use and savings. */
    private static void plan(TrafficGeneratorActivity screen, String label, int used, int saved,
                             String usedText, String savedText, String delayText) {
        shadowOf(screen).clickMenuItem(R.id.v2_menu_debug_traffic_generator_add);
        shadowOf(getMainLooper()).idle();
        AppDetailsDialog dialog = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppDetailsDialog) {
                dialog = (AppDetailsDialog) fragment;
            }
        }
        View view = dialog.getView();
        assertEquals(delayText, ((TextView) view.findViewById(R.id.delay_value)).getText().toString());
        Spinner apps = (Spinner) view.findViewById(R.id.spinner);
        for (int i = 0; i < apps.getCount(); i++) {
            if (((ApplicationManager.AppEntry) apps.getItemAtPosition(i)).getLabel().equals(label)) {
                apps.setSelection(i);
            }
        }
        ((SeekBar) view.findViewById(R.id.used_seek)).setProgress(used);
        ((SeekBar) view.findViewById(R.id.savings_seek)).setProgress(saved);
        assertEquals(usedText, ((TextView) view.findViewById(R.id.used_value)).getText().toString());
        assertEquals(savedText, ((TextView) view.findViewById(R.id.savings_value)).getText().toString());
        view.findViewById(R.id.ok).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView && root.isShown()) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }
}
