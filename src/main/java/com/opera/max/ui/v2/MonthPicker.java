/*
 * Picker that shows the twelve months of one year and lets the user step the year back and forth
 * from a header. Each MonthItem loads data for its month's time range. Changing the year keeps the
 * same twelve items and reloads each one for the new year. The date label shows month and year, or
 * a "this month" label when the time lies in the current month.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.drarino.safedata.R;

import java.util.Calendar;
import java.util.List;

public class MonthPicker extends PickerUtils.PickerBase {
    private String thisMonthLabel;

    public MonthPicker(Context context) {
        super(context);
        loadLabel(context);
    }

    public MonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLabel(context);
    }

    public MonthPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadLabel(context);
    }

    private void loadLabel(Context context) {
        thisMonthLabel = context.getString(R.string.v2_label_this_month);
    }

    @Override
    protected PickerUtils.PickerAdapter createAdapter(int type, TimelineDataMode dataMode) {
        return new MonthAdapter(this, type, dataMode);
    }

    @Override
    protected void handleTimeUpdated(long time) {
        // FORMAT_NO_MONTH_DAY keeps only the month and year in the formatted date.
        String dateText = DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);

        String labelText = dateText;

        if (TimeRange.isInThisMonth(time)) {
            labelText = thisMonthLabel;
        }
        dateLabel.setText(labelText);
    }

    private static class MonthItem extends PickerUtils.PickerItem {
        private final int month;
        private int year;

        public MonthItem(PickerUtils.PickerItemHost host, int type, int month, int year) {
            super(host, type);

            // month uses Calendar's zero-based values, January 0 through December 11.
            assert (month >= 0 && month <= 11);

            this.month = month;
            this.year = year;

            TimeRange range = buildRange();
            load(range);
            // The name shows the month only and is set once; updateYear reloads data but leaves
            // the name, which is the same in every year.
            setName(DateUtils.formatDateTime(host.getContext(), range.getStart(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_NO_YEAR));
        }

        public void updateYear(int year) {
            if (this.year != year) {
                this.year = year;
                load(buildRange());
            }
        }

        /**
         * clear() resets every field, so the start is midnight on the first day of the month in
         * the default time zone. The length runs to the time TimeRange.addMonths gives one month
         * later.
         */
        private TimeRange buildRange() {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            long startTime = c.getTimeInMillis();
            long endTime = TimeRange.addMonths(startTime, 1);
            return new TimeRange(startTime, endTime - startTime);
        }
    }

    public static class MonthAdapter extends PickerUtils.PickerAdapter {
        /**
         * Lowest year the header allows; the prev button is hidden once this year is reached.
         */
        private final int minYear = 1970;
        private final TextView headerText;
        /**
         * Starts at the current year, and the constructor sets time to midnight on 1 January of
         * that year.
         */
        private int year = Calendar.getInstance().get(Calendar.YEAR);

        public MonthAdapter(ViewGroup parent, int type, TimelineDataMode dataMode) {
            super(parent.getContext(), dataMode);

            Calendar currentTime = Calendar.getInstance();
            currentTime.clear();
            currentTime.set(Calendar.YEAR, year);
            time = currentTime.getTimeInMillis();

            for (int i = Calendar.JANUARY; i <= Calendar.DECEMBER; i++) {
                // One item per month, January to December in that order, so index 0 is January.
                items.add(new MonthItem(host, type, i, year));
            }

            promptView = inflater.inflate(R.layout.v2_month_picker_header, parent, false);
            headerText = (TextView)promptView.findViewById(R.id.v2_month_picker_header);
            headerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the year header clicks the first item (January), but only when it is
                    // enabled.
                    if (isEnabled(0)) {
                        clickItem(0);
                    }
                }
            });
            headerText.setText(StringUtils.formatLong(year));

            promptView.findViewById(R.id.v2_picker_header_prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatisticsTracker.logUiAction(view.getContext(), isMobile() ?
                            StatisticsTracker.EventName.MOBILE_MONTHLY_PICKER_YEAR_CHANGED :
                            StatisticsTracker.EventName.WIFI_MONTHLY_PICKER_YEAR_CHANGED);
                    // Steps back only while above minYear and hides prev on reaching it, so the
                    // year never drops below 1970 through this button.
                    if (year > minYear) {
                        MonthAdapter.this.setYear(year - 1);
                    }
                    if (MonthAdapter.this.year == minYear) {
                        setPrevVisible(false);
                    }
                }
            });
            if (year == minYear) {
                setPrevVisible(false);
            }

            promptView.findViewById(R.id.v2_picker_header_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatisticsTracker.logUiAction(view.getContext(), isMobile() ?
                            StatisticsTracker.EventName.MOBILE_MONTHLY_PICKER_YEAR_CHANGED :
                            StatisticsTracker.EventName.WIFI_MONTHLY_PICKER_YEAR_CHANGED);
                    MonthAdapter.this.setYear(year + 1);
                    // Moving from 1970 to 1971 is the only step that can bring prev back, so it is
                    // shown again there.
                    if (year == (minYear + 1)) {
                        setPrevVisible(true);
                    }
                }
            });
        }

        @Override
        public void reload() {
            // Derives the year from time and applies it; nothing changes when the year is the
            // same.
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTimeInMillis(time);
            setYear(currentTime.get(Calendar.YEAR));
        }

        private void setYear(int year) {
            // The guard makes repeat calls with the same year free; otherwise the header and every
            // item are updated and redrawn.
            if (MonthAdapter.this.year != year) {
                MonthAdapter.this.year = year;
                headerText.setText(StringUtils.formatLong(year));
                for (PickerUtils.PickerItem item : (List<PickerUtils.PickerItem>) items) {
                    ((MonthItem)item).updateYear(year);
                    refreshItem(item, false);
                }
            }
        }

        private void setPrevVisible(boolean visible) {
            View view = promptView.findViewById(R.id.v2_picker_header_prev);
            // INVISIBLE keeps the button's space so the header layout does not shift, and turning
            // off clickable stops taps on the hidden area.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            view.setClickable(visible);
        }
    }
}
