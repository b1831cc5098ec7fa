package com.opera.max.ui.v2;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListPopupWindow;

import com.drarino.safedata.R;
import com.opera.max.ui.v2.timeline.MixedTimeline;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.util.TimeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The savings detail screen's tabs and pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SavingDetailScreenTest {
    /**
     * Picking yesterday in the day picker shows yesterday's timeline; the month picker picks the
     * month of that day, whose list holds the app; the all-time tab counts the apps that used data
     * and its details button opens the app usage list.
     */
    @Test
    public void pickersShowPickedDayAndMonthAndAllTimeCountsApps() throws Exception {
        ScreensDevice device = new ScreensDevice();
        device.install("com.example.maps", 10101, "maps");
        int maps = device.id("com.example.maps");
        long yesterday = TimeRange.addDays(ScreensDevice.today(), -1);
        boolean lastMonth = !TimeRange.thisMonth().contains(yesterday);
        device.traffic(maps, yesterday, 9 * 60, 100000, 150000);
        SavingDetailActivity.start(device.app, 0);
        SavingDetailActivity screen = device.open(device.nextStarted());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.v2_view_pager);

        DayPicker dayPicker = ScreensDevice.find(screen.getWindow().getDecorView(), DayPicker.class);
        assertEquals("Today", ScreensDevice.text(dayPicker, R.id.v2_date_month_line1));
        dayPicker.performClick();
        ListPopupWindow days = shadowOf(device.app).getLatestListPopupWindow();
        if (lastMonth) {
            ((View) days.getListView().getParent()).findViewById(R.id.v2_picker_header_prev).performClick();
        }
        days.performItemClick(lastMonth ? 0 : 1);
        device.settle();
        assertEquals(DateUtils.formatDateTime(screen, yesterday, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
                ScreensDevice.text(dayPicker, R.id.v2_date_month_line1));
        MixedTimeline daily = (MixedTimeline) pager.findViewById(R.id.v2_card_mixed_timeline);
        assertTrue(ScreensDevice.texts(daily, R.id.v2_timeline_item_app_name).contains("maps"));

        pager.setCurrentItem(1);
        device.settle();
        MonthPicker monthPicker = ScreensDevice.find(screen.getWindow().getDecorView(), MonthPicker.class);
        if (lastMonth) {
            monthPicker.performClick();
            shadowOf(device.app).getLatestListPopupWindow().performItemClick(1);
            device.settle();
        }
        // ten records of 100000 bytes received and 1000 of overhead
        assertEquals(Collections.singletonList("maps"), ScreensDevice.texts(pager, R.id.v2_card_apps_usage_item_name));
        assertEquals(Collections.singletonList("986KB"), ScreensDevice.texts(pager, R.id.v2_card_apps_usage_item_left_text));

        pager.setCurrentItem(2);
        device.settle();
        assertEquals("1", ScreensDevice.text(pager, R.id.v2_all_time_top_usage_counter));
        pager.findViewById(R.id.v2_see_details_button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppsUsageActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A page asked for that the mobile screen has not (a Wi-Fi page) opens the daily page instead. */
    @Test
    public void pageOutsideMobilePagesOpensDaily() throws Exception {
        ScreensDevice device = new ScreensDevice();
        SavingDetailActivity.start(device.app, 4);
        ViewPager allTime = (ViewPager) device.open(device.nextStarted()).findViewById(R.id.v2_view_pager);
        assertEquals(2, allTime.getCurrentItem());
        SavingDetailActivity.start(device.app, 2);
        ViewPager daily = (ViewPager) device.open(device.nextStarted()).findViewById(R.id.v2_view_pager);
        assertEquals(0, daily.getCurrentItem());
    }
}
