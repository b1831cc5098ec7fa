/*
 * A compound view that inflates two NumberPickers, hours 0–23 and minutes 0–59, which both show
 * two-digit zero-padded values through one shared formatter. When the minute value jumps straight
 * from 59 to 0 or from 0 to 59, the hour moves forward or back by one. Its touch handlers ask the
 * parent not to intercept, so the wheels keep the gesture inside scrolling containers. Each
 * picker's divider is recolored by writing NumberPicker's private divider field through
 * reflection.
 */
package com.opera.max.ui.v6;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.opera.max.util.ViewUtils;
import com.drarino.safedata.R;

import java.lang.reflect.Field;
import java.util.Formatter;
import java.util.Locale;

public class DrarinoTimePicker extends FrameLayout {
    /**
     * Shared by both pickers. It reuses one buffer, but each call returns a fresh String, so
     * earlier results are not changed.
     */
    private final TimeFormatter formatter = new TimeFormatter();
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    public DrarinoTimePicker(Context context)
    {
        super(context);
        initView(context, null);
    }

    public DrarinoTimePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    public DrarinoTimePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Must run from every constructor, because the getters and setters use the pickers that this
     * method assigns.
     */
    private void initView(Context context, AttributeSet attrs)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.v5_time_picker, this, true);

        hourPicker = (NumberPicker) findViewById(R.id.hour);
        hourPicker.setFormatter(formatter);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });
        setNumberPickerDividerColor(hourPicker);

        minutePicker = (NumberPicker) findViewById(R.id.minute);
        minutePicker.setFormatter(formatter);
        // Long-pressing steps the minutes every 100 ms.
        minutePicker.setOnLongPressUpdateInterval(100);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int leftMostMinuteValue = minutePicker.getMinValue();
                int rightMostMinuteValue = minutePicker.getMaxValue();

                // If changed from rightmost to leftmost value
                if(oldVal == rightMostMinuteValue && newVal == leftMostMinuteValue) {
                    // For example, 10:59 stepped to 10:00 sets the hour to 11. At hour 23 the
                    // value 24 is handed to NumberPicker.setValue, which wraps or clamps it
                    // depending on whether the picker wraps.
                    int newHour = hourPicker.getValue() + 1;

                    hourPicker.setValue(newHour);
                } else if(oldVal == leftMostMinuteValue && newVal == rightMostMinuteValue) {
                    // The reverse case: 10:00 stepped back to 10:59 sets the hour to 9.
                    int newHour = hourPicker.getValue() - 1;
                    hourPicker.setValue(newHour);
                }
            }
        });
        setNumberPickerDividerColor(minutePicker);

    }

    public int getCurrentHour() {
        return hourPicker.getValue();
    }

    /**
     * Values outside 0–23 are handled by NumberPicker.setValue; this method does no check of its
     * own.
     */
    public void setCurrentHour(int currentHour) {
        hourPicker.setValue(currentHour);
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public void setCurrentMinute(int currentMinute) {
        minutePicker.setValue(currentMinute);
    }

    /**
     * Writes through a java.util.Formatter into a reused StringBuilder. For example, 7 is
     * formatted as "07".
     */
    private static class TimeFormatter implements NumberPicker.Formatter
    {
        Formatter formatter;
        final StringBuilder builder = new StringBuilder();

        public TimeFormatter() {
            formatter = new Formatter(builder, Locale.getDefault());
        }

        @Override
        public String format(int value)
        {
            String format = "%02d";
            // The buffer must be cleared first; otherwise results pile up, so 7 after 5 would read
            // "0507".
            builder.delete(0, builder.length());
            formatter.format(format, value);
            return formatter.toString();
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super .onInterceptTouchEvent(ev);
        // Requesting no interception for this gesture stops a scrolling parent from taking over a
        // drag on the wheels.
        getParent().requestDisallowInterceptTouchEvent(true );


        return result;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super .onTouchEvent(ev);
        // Repeated for events this view handles itself, so the request holds through the whole
        // gesture.
        getParent().requestDisallowInterceptTouchEvent(true );

        return result;
    }
    // Replaces the picker's private divider drawable through reflection
    private void setNumberPickerDividerColor(NumberPicker timePicker) {
        // If no field has this name, the loop ends with the default divider kept; reflection
        // errors are only printed.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(timePicker, new ColorDrawable(ViewUtils.getColor2(getContext(), R.color.v6_number_picker_divider_color)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
