/*
 * Displays the time left on a pass as a live countdown that ticks until it reaches zero.
 * setupCountDown chooses what to show from the pass state. An active pass with a duration starts a
 * countdown measured against elapsedRealtime, and an active pass without one shows a fixed string.
 * An expired pass shows zero seconds, and any other state shows empty text. The countdown stops at
 * zero, on resetCountDown or when the view is detached.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.opera.max.pass.Pass;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

import java.util.Locale;

public class PassCountDownView extends TextView {

    /**
     * End time in elapsedRealtime milliseconds; -1 means no countdown is running, and
     * isCountingDown requires a value above zero.
     */
    private long countDownEnd = -1;
    /**
     * Maps resource id to string, so each tick does not reload the unit formats.
     */
    private final SparseArray stringCache = new SparseArray();

    /**
     * elapsedRealtime is monotonic, so changing the wall clock does not disturb the countdown.
     */
    private static long getTime() {
        return SystemClock.elapsedRealtime();
    }

    private RepeatableTask timer = new RepeatableTask() {
        @Override
        protected void execute2() {
            updateCountDown(false);
        }
    };

    public PassCountDownView(Context context) {
        super(context);
    }

    public PassCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassCountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        resetCountDown();
    }

    public void setupCountDown(Pass pass) {
        // Cancels any running countdown first, so repeated setup never leaves two pending ticks.
        resetCountDown();
        Pass.PassState passState = pass.getState();
        if (passState.isActive()) {
            if (!pass.hasDuration()) {
                setText(getCachedString(R.string.v2_app_pass_not_expirable_time));
            } else {
                // For example, a remaining time of 90,000 ms sets the end 90 seconds after now.
                countDownEnd = getTime() + pass.getRemainingTime();
                updateCountDown(true);
            }
        } else if (passState.isExpired()) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            appendUnit(sb, 0, getCachedString(R.string.v2_seconds_short));
            setText(sb, TextView.BufferType.SPANNABLE);
        } else {
            setText("");
        }
    }

    public void resetCountDown() {
        if (isCountingDown()) {
            countDownEnd = -1;
            timer.cancel2();
        }
    }

    public boolean isCountingDown() {
        return countDownEnd > 0;
    }

    private void updateCountDown(boolean force) {
        if (isCountingDown()) {
            long remaining = countDownEnd - getTime();
            // A tick that arrives late is clamped to zero and treated as the end.
            if (remaining < 0) {
                remaining = 0;
            }

            if (remaining == 0) {
                // Resets before the final display, so no further tick is posted after the zero
                // frame.
                resetCountDown();
                showRemaining(remaining);
            } else {
                // Schedules the next tick half a second after the next whole-second boundary. With
                // 3,250 ms left the next tick comes in 750 ms, when 2,500 ms remain and "2" is
                // shown. After that the delay is always 1,000 ms.
                timer.postDelayed2(500 + (remaining % 1000));
                // While the view is hidden the timer keeps running but the text is left alone. The
                // forced first call always draws.
                if (force || isShown()) {
                    showRemaining(remaining);
                }
            }
        }
    }

    /**
     * Splits the milliseconds into days, hours, minutes and seconds. Leading zero units are
     * skipped, but every smaller unit is shown once a larger one is, and seconds are always shown.
     * For 3,605,000 ms: 0 days, 1 hour, 0 minutes, 5 seconds, so hours, minutes and seconds are
     * all appended.
     */
    private void showRemaining(long remaining) {
        long days, hrs, min, sec;
        days = remaining / (24 * 60 * 60 * 1000);
        remaining = remaining % (24 * 60 * 60 * 1000);

        hrs = remaining / (60 * 60 * 1000);
        remaining = remaining % (60 * 60 * 1000);

        min = remaining / (60 * 1000);
        remaining = remaining % (60 * 1000);

        sec = remaining / 1000;

        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (days > 0) {
            appendUnit(sb, days, getCachedString(R.string.v2_days_short));
        }

        if (hrs > 0 || sb.length() != 0) {
            appendUnit(sb, hrs, getCachedString(R.string.v2_hours_short));
        }

        if (min > 0 || sb.length() != 0) {
            appendUnit(sb, min, getCachedString(R.string.v2_minutes_short));
        }

        appendUnit(sb, sec, getCachedString(R.string.v2_seconds_short));

        setText(sb, TextView.BufferType.SPANNABLE);
    }

    private String getCachedString(int resourceId) {
        String s = (String) stringCache.get(resourceId);
        if (s == null) {
            s = getContext().getString(resourceId);
            stringCache.put(resourceId, s);
        }
        return s;
    }

    /**
     * Formats the number into the unit string and upper-cases it in the default locale. It then
     * finds the number text inside the result and shrinks the label text before and after it to
     * 75%. If the number text is not found, the unit is appended without spans.
     */
    private static void appendUnit(final SpannableStringBuilder sb, final long number, final String unitFormat) {
        if (sb.length() > 0) {
            sb.append(" ");
        }

        String unitText = String.format(unitFormat, number).toUpperCase(Locale.getDefault());
        sb.append(unitText);

        String numberText = StringUtils.formatLong(number);
        int numberIndex = unitText.indexOf(numberText);

        if (numberIndex >= 0) {
            int end = sb.length();

            if (numberIndex > 0) { // unit label before number
                // The unit was the last text appended, so its start is the buffer end minus its
                // length.
                int begin = end - unitText.length();
                sb.setSpan(new RelativeSizeSpan(0.75f), begin, begin + numberIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if ((numberIndex + numberText.length()) < unitText.length()) { // unit label after number
                int begin = end - unitText.length() + numberIndex + numberText.length();
                sb.setSpan(new RelativeSizeSpan(0.75f), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

}
