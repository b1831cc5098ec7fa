package com.opera.max.ui.v6.custom_views;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock-screen card, bound by ButterKnife, and the digital clock. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenCardTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The card as the lock-screen manager fills it: texts, icons, and taps to its listener. */
    @Test
    public void cardShowsItsItemAndForwardsTaps() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout window = new FrameLayout(activity);
        activity.setContentView(window);
        LockScreenCard card = LockScreenCard.create(activity, window);
        window.addView(card);
        final List<String> taps = new ArrayList<>();
        card.setListener(new LockScreenCard.Listener() {
            @Override
            public void onCardClick2(LockScreenCard c) {
                taps.add("card");
            }

            @Override
            public void onActionClick(LockScreenCard c) {
                taps.add("action");
            }
        });

        card.setTitle("Ad blocking is off");
        card.setMessage("");
        card.setActionText("Boost");
        card.setIcons(Arrays.<Drawable>asList(new ColorDrawable(0xffff0000), new ColorDrawable(0xff0000ff)));
        shadowOf(getMainLooper()).idle();
        assertEquals("Ad blocking is off", text(card, R.id.title));
        assertEquals(View.GONE, card.findViewById(R.id.message).getVisibility());
        assertEquals("Boost", text(card, R.id.action));
        LinearLayout icons = (LinearLayout) card.findViewById(R.id.icons_container);
        assertEquals(View.VISIBLE, icons.getVisibility());
        assertEquals(2, icons.getChildCount());

        card.setMessage("2 apps used data");
        card.setIcons(null);
        assertEquals("2 apps used data", text(card, R.id.message));
        assertEquals(View.VISIBLE, card.findViewById(R.id.message).getVisibility());
        assertEquals(View.INVISIBLE, icons.getVisibility());

        card.performClick();
        shadowOf(getMainLooper()).idle();
        card.findViewById(R.id.action).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("card", "action"), taps);
    }

    /** Twelve-hour digits without a leading zero, following the zone the system broadcasts. */
    @Test
    public void digitalClockFollowsTimeZoneChanges() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DigitalClock clock = new DigitalClock(activity);
        activity.setContentView(clock);
        shadowOf(getMainLooper()).idle();
        assertClockShows(clock, "UTC");
        assertFalse(((TextView) clock.getChildAt(1)).getText().toString().isEmpty());

        Intent zoneChanged = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        zoneChanged.putExtra("time-zone", "Asia/Kolkata");
        activity.sendBroadcast(zoneChanged);
        shadowOf(getMainLooper()).idle();
        assertClockShows(clock, "Asia/Kolkata");
    }

    /** The clock shows the time in the zone as "h:mm", read just before or just after the check. */
    private static void assertClockShows(DigitalClock clock, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("h:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        String before = format.format(new Date());
        String shown = digits(clock);
        String after = format.format(new Date());
        assertTrue(shown + " in " + zone, shown.equals(before) || shown.equals(after));
    }

    /** The visible characters of the clock's digit row. */
    private static String digits(DigitalClock clock) {
        ViewGroup row = (ViewGroup) clock.getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView digit = (TextView) row.getChildAt(i);
            if (digit.getVisibility() == View.VISIBLE) {
                sb.append(digit.getText());
            }
        }
        return sb.toString();
    }
}
