/*
 * Shows the current time as five single-character views spelling "hh:mm", with a date line below,
 * all white and centered. On attach it registers a broadcast receiver for minute ticks and time
 * and time-zone changes, plus a content observer on system settings, then sets up the calendar and
 * draws once. On detach both are unregistered, and the registered flag keeps registering and
 * unregistering paired. Every callback goes through updateTime, which needs calendar to have been
 * created by setTimeZone first.
 */
package com.opera.max.ui.v6.custom_views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.Styleables;
import com.drarino.safedata.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DigitalClock extends LinearLayout {
    private TextView dateView;

    /**
     * Null until the first attach; each path to updateTime runs only after setTimeZone has created
     * it.
     */
    private Calendar calendar;
    /**
     * Never assigned in this class, so it stays null: the default zone is used, and time-zone
     * broadcasts may replace it.
     */
    private String timeZone;

    private boolean registered;
    /**
     * Holds the five TextViews in order, one per character of "hh:mm", so index 2 is the colon.
     */
    private List digitViews = new ArrayList(5);
    private float digitSize = 40;
    private float dateTextSize = 18;
    private float dateMargin = 0;

    public DigitalClock(Context context) {
        super(context);
        buildViews();
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttrs(context, attrs);
        buildViews();
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyleAttrs(context, attrs);
        buildViews();
    }

    /**
     * Attribute indexes 0, 1 and 2 are the digit size, date text size and date margin in pixels,
     * falling back to 40, 18 and 0.
     */
    private void readStyleAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.DigitalClock);
        digitSize = a.getDimension(0, 40);
        dateTextSize = a.getDimension(1, 18);
        dateMargin = a.getDimension(2, 0);
        a.recycle();
    }

    private void buildViews() {
        // add digit clock view
        addView(createDigitRow(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // date view
        LayoutParams dateLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margin is truncated to whole pixels, so 7.5 becomes 7.
        dateLayoutParams.topMargin = (int) dateMargin;
        dateView = new TextView(getContext());
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize);
        dateView.setTextColor(Color.WHITE);
        dateView.setIncludeFontPadding(false);
        dateView.setGravity(Gravity.CENTER);
        addView(dateView, dateLayoutParams);

        // default style
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
    }


    /**
     * Must run before showDigits, which indexes digitViews by character position.
     */
    private View createDigitRow() {
        LinearLayout row = new LinearLayout(getContext());
        for (int i = 0; i < 5; i++) {
            TextView view = new TextView(getContext());
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize);
            view.setIncludeFontPadding(false); // font has vertical padding
            view.setTextColor(Color.WHITE);
            digitViews.add(view);
            row.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // raise the colon between hours and minutes
        TextView colon = (TextView) digitViews.get(2);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) colon.getLayoutParams();
        // The margin is one twelfth of the digit size: at the default 40 px that is about 3.33,
        // cast to 3 px of bottom margin.
        lp.bottomMargin = (int) toDigitMargin(digitSize);
        colon.setLayoutParams(lp);

        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        return row;
    }

    private float toDigitMargin(float digitSize) {
        return digitSize / 12;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Guards against registering twice if attach happens again without a detach in between.
        if (!registered) {
            registered = true;
            registerTimeReceiver();
            registerSettingObserver();
            setTimeZone(timeZone);
            updateTime();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (registered) {
            unregisterTimeReceiver();
            unregisterSettingObserver();
            registered = false;
        }
    }

    private void setTimeZone(String timeZone) {
        if (timeZone != null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        } else {
            calendar = Calendar.getInstance();
        }
    }

    private void registerTimeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Broadcasts are delivered on the view's handler, which exists here because the view has
        // just been attached.
        getContext().registerReceiver(timeReceiver, filter, null, getHandler());
    }

    private void registerSettingObserver() {
        // Passing true also reports changes under descendant URIs, so any system setting change
        // redraws the clock.
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingObserver);
    }

    private void unregisterTimeReceiver() {
        getContext().unregisterReceiver(timeReceiver);
    }

    private void unregisterSettingObserver() {
        getContext().getContentResolver().unregisterContentObserver(settingObserver);
    }

    /**
     * Both onChange overloads simply redraw; new Handler() binds to the looper of the thread that
     * builds the view.
     */
    private final ContentObserver settingObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateTime();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateTime();
        }
    };

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Zone broadcasts are followed only when no explicit zone is set; the new zone id
            // comes from the "time-zone" extra.
            if (timeZone == null && Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String tz = intent.getStringExtra("time-zone");
                setTimeZone(tz);
            }
            updateTime();
        }
    };

    private void updateTime() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        // "hh" is the 12-hour hour with a leading zero, so 13:05 gives "01:05", always five
        // characters, one per view.
        CharSequence format = DateFormat.format("hh:mm", calendar);
        showDigits(format.toString());
    }

    private void showDigits(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            char digit = digits.charAt(i);
            TextView view = (TextView) digitViews.get(i);
            // Only a zero in the first position is hidden; other zeros, as in "10:05", stay
            // visible.
            if (digit == '0' && i == 0) {
                view.setVisibility(GONE); // hide 0 in "01:20"
            } else {
                view.setVisibility(VISIBLE);
                view.setText(String.valueOf(digit));
            }
        }

        // The date pattern comes from a string resource and is formatted in the Chinese locale,
        // using new Date() in the default zone rather than calendar.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getContext().getString(R.string.abbrev_wday_month_day_no_year), Locale.CHINA);
        dateView.setText(dateFormat.format(new Date()));
    }
}
