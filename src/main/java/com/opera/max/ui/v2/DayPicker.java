package com.opera.max.ui.v2;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.TimeRange;
import com.drarino.safedata.R;

import java.util.Calendar;

/**
 * Picker of one day. Its popup lists the days of one month, with arrows in the header to step to
 * the month before or after; today is labelled as such.
 */
public class DayPicker extends PickerUtils.PickerBase {
    private String todayLabel;

    public DayPicker(Context context) {
        super(context);
        loadLabel(context);
    }

    public DayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLabel(context);
    }

    public DayPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadLabel(context);
    }

    private void loadLabel(Context context) {
        todayLabel = context.getString(R.string.v2_label_today);
    }

    @Override
    protected PickerUtils.PickerAdapter createAdapter(int type, TimelineDataMode dataMode) {
        return new DayAdapter(this, type, dataMode);
    }

    @Override
    protected void handleTimeUpdated(long time) {
        if (TimeRange.today().contains(time)) {
            dateLabel.setText(todayLabel);
        } else {
            dateLabel.setText(DateUtils.formatDateTime(getContext(), time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        }
    }

    private static class DayItem extends PickerUtils.PickerItem {
        public DayItem(PickerUtils.PickerItemHost host, int type, long dayStart) {
            super(host, type);
            TimeRange range = TimeRange.dayRange(dayStart);
            load(range);
            // Today is labelled rather than dated. Other days show the weekday and date without
            // the year, which the header already shows.
            setName(range.containsNow()
                    ? host.getContext().getString(R.string.v2_label_today)
                    : DateUtils.formatDateTime(host.getContext(), range.getStart(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
        }
    }

    public static class DayAdapter extends PickerUtils.PickerAdapter {
        private final int type;
        private final TextView headerText;
        private final Calendar month = Calendar.getInstance();
        private boolean active;

        public DayAdapter(ViewGroup parent, int type, TimelineDataMode dataMode) {
            super(parent.getContext(), dataMode);
            this.type = type;
            // The picker starts on the current time, so the first month loaded is this one.
            time = TimeRange.now();

            promptView = inflater.inflate(R.layout.v2_month_picker_header, parent, false);
            headerText = (TextView) promptView.findViewById(R.id.v2_month_picker_header);
            promptView.findViewById(R.id.v2_picker_header_prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calendar.add carries across years: stepping back from January gives December
                    // of the year before.
                    month.add(Calendar.MONTH, -1);
                    loadMonth();
                }
            });
            promptView.findViewById(R.id.v2_picker_header_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    month.add(Calendar.MONTH, 1);
                    loadMonth();
                }
            });

            // This runs last because loadMonth reads promptView and headerText, so both must be
            // set first.
            month.setTimeInMillis(time);
            loadMonth();
        }

        @Override
        public void setActive(boolean active) {
            this.active = active;
            // Kept here so that items created later by loadMonth start in the same state.
            super.setActive(active);
        }

        /**
         * Shows the month of the selected time.
         */
        @Override
        public void reload() {
            Calendar selected = Calendar.getInstance();
            selected.setTimeInMillis(time);
            // Items are rebuilt only when the selected time falls in another month. Selecting
            // within the shown month keeps the current items.
            if (selected.get(Calendar.YEAR) != month.get(Calendar.YEAR)
                    || selected.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
                month.setTimeInMillis(time);
                loadMonth();
            }
        }

        /**
         * Replaces the items with the days of the current month, newest first; days after today
         * are left out, and so is the next arrow while the month holds today.
         */
        private void loadMonth() {
            for (PickerUtils.PickerItem item : items) {
                item.cancel();
            }
            items.clear();

            // A copy is used so that setting the day does not move the shown month.
            Calendar day = (Calendar) month.clone();
            day.set(Calendar.DAY_OF_MONTH, 1);
            long firstDay = TimeRange.startOfDay(day.getTimeInMillis());
            // 28 to 31 depending on the month, for example 29 for February in a leap year.
            int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
            long now = TimeRange.now();
            // Counting down puts the newest day first.
            for (int i = days; i >= 1; i--) {
                day.set(Calendar.DAY_OF_MONTH, i);
                long dayStart = TimeRange.startOfDay(day.getTimeInMillis());
                // Days still ahead in the current month are skipped; in a past month every day
                // passes.
                if (dayStart <= now && dayStart >= firstDay) {
                    DayItem item = new DayItem(host, type, dayStart);
                    // New items take the adapter's current active state.
                    item.setActive(active);
                    items.add(item);
                }
            }

            headerText.setText(DateUtils.formatDateTime(inflater.getContext(), firstDay,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
            // The next arrow is hidden in the current month so the picker never steps into the
            // future. INVISIBLE rather than GONE keeps the header layout from shifting.
            boolean thisMonth = TimeRange.thisMonth().contains(firstDay);
            View next = promptView.findViewById(R.id.v2_picker_header_next);
            next.setVisibility(thisMonth ? View.INVISIBLE : View.VISIBLE);
            next.setClickable(!thisMonth);
            notifyDataSetChanged();
        }
    }
}
