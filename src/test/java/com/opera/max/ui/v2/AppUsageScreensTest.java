package com.opera.max.ui.v2;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app usage list and the app details screen (and the no-savings info). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class AppUsageScreensTest {
    /**
     * The usage list shows the apps that used data, most first; a row of the month's list on the
     * savings detail screen opens that app's details on its monthly tab, whose menu turns the
     * app's savings off.
     */
    @Test
    public void usageListAndDetailsOfOneApp() throws Exception {
        ScreensDevice device = new ScreensDevice();
        device.install("com.example.maps", 10101, "maps");
        device.install("com.example.video", 10102, "video");
        device.install("com.example.news", 10103, "news");
        int maps = device.id("com.example.maps");
        int video = device.id("com.example.video");
        long yesterday = TimeRange.addDays(ScreensDevice.today(), -1);
        device.traffic(video, yesterday, 8 * 60, 20000, 30000);
        device.traffic(maps, yesterday, 9 * 60, 100000, 150000);
        device.traffic(device.id("com.example.news"), yesterday, 10 * 60, 50000, 50000);

        AppsUsageActivity.launchAppUsage(device.app, TimelineDataMode.Mobile);
        AppsUsageActivity usage = device.open(device.nextStarted());
        View list = usage.findViewById(R.id.v2_activity_toolbar_content);
        assertEquals(Arrays.asList("maps", "news", "video"), ScreensDevice.texts(list, R.id.v2_card_apps_usage_item_name));
        // used: ten records of received bytes and 1000 of overhead; saved: what the records would
        // have been without savings, less what they were (news saved nothing)
        assertEquals(Arrays.asList("1MB", "0.5MB", "0.2MB"), ScreensDevice.texts(list, R.id.v2_card_apps_usage_item_left_text));
        assertEquals(Arrays.asList("0.5MB", "0.1MB"), ScreensDevice.texts(list, R.id.v2_card_apps_usage_item_right_text));

        SavingDetailActivity.start(device.app, 1);
        SavingDetailActivity screen = device.open(device.nextStarted());
        if (!TimeRange.thisMonth().contains(yesterday)) {
            ScreensDevice.find(screen.getWindow().getDecorView(), MonthPicker.class).performClick();
            shadowOf(device.app).getLatestListPopupWindow().performItemClick(1);
            device.settle();
        }
        ViewPager pager = (ViewPager) screen.findViewById(R.id.v2_view_pager);
        // the month's list shows each app's use and, where there are any, its savings
        assertEquals(Arrays.asList("maps", "news", "video"), ScreensDevice.texts(pager, R.id.v2_card_apps_usage_item_name));
        assertEquals(Arrays.asList("0.5MB", "0.1MB"), ScreensDevice.texts(pager, R.id.v2_card_apps_usage_item_right_text));
        // news saved nothing: it shows an info icon instead, which explains why
        View info = rowNamed(pager, "news").findViewById(R.id.v2_card_apps_usage_item_info_icon);
        assertTrue(info.isShown());
        info.performClick();
        device.settle();
        NoSavingsInfoDialog why = (NoSavingsInfoDialog) screen.getSupportFragmentManager().findFragmentByTag("NoSavingsInfoDialog");
        assertEquals(screen.getString(R.string.v2_dialog_no_savings_info_title),
                ScreensDevice.text(why.getDialog().getWindow().getDecorView(), R.id.title));
        why.dismiss();
        device.settle();

        View mapsRow = rowNamed(pager, "maps");
        mapsRow.performClick();
        Intent next = device.nextStarted();
        assertEquals(AppDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(maps, next.getIntExtra(AppDetailsActivity.EXTRA_APP_ID, -3));

        AppDetailsActivity details = device.open(next);
        assertEquals("maps", ScreensDevice.text(details, R.id.v2_app_details_title));
        MonthPicker monthPicker = ScreensDevice.find(details.getWindow().getDecorView(), MonthPicker.class);
        assertTrue(monthPicker.isEnabled());

        assertFalse(ApplicationManager.getInstance(device.app).getEntry(maps).isSavingsBlocked());
        details.onSmartItemSelected(R.id.v2_menu_app_details_savings);
        assertTrue(ApplicationManager.getInstance(device.app).getEntry(maps).isSavingsBlocked());
    }

    /** The row of the list whose name reads so. */
    private static View rowNamed(View root, String name) {
        View view = ScreensDevice.findText(root, R.id.v2_card_apps_usage_item_name, name);
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
