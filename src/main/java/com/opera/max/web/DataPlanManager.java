/*
 * Process-wide singleton that restores the data plan's billing day and size from
 * SharedPreferences. It tracks the next day, billing-period and calendar-month boundaries. A
 * Handler timer runs checkPeriods just after each next midnight; that method tells observers which
 * boundaries passed and recomputes only those. Billing and month boundaries also fall on
 * midnights, so the daily tick is enough to catch them. Any time change reported by TimeManager
 * cancels the timer and recomputes all three.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.opera.max.util.TimeRange;

import java.util.Calendar;
import java.util.Observable;

public class DataPlanManager {

    private static class ChangeNotifier extends Observable {
        public void notifyChange(Object object) {
            setChanged();
            notifyObservers(object);
        }
    }

    public static class PlanEvents {
        protected static class PlanEvent {
            public int type;
            public int value;

            public PlanEvent(int type, int value) {
                this.type = type;
                this.value = value;
            }
        }
    }

    private static DataPlanManager instance;

    private Context context;
    private SharedPreferences prefs;
    private ChangeNotifier observable = new ChangeNotifier();
    private long nextDayMillis;
    private long nextBillingMillis;
    private long nextMonthMillis;
    /**
     * Created in the constructor, so the timer runs on the looper of the thread that first calls
     * getInstance. Handler's no-argument constructor throws if that thread has no looper.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask;

    /**
     * 0 means no billing day is set, and effectiveBillingDay then treats it as 1.
     */
    private byte billingDay = 0;
    private long dataPlanSize = 0;

    public static synchronized DataPlanManager getInstance(Context context) {
        if (instance == null)
            instance = new DataPlanManager(context);
        return instance;
    }

    private DataPlanManager(Context context) {
        this.context = context.getApplicationContext();

        prefs = this.context.getSharedPreferences("com.opera.boost.dataplan", Context.MODE_PRIVATE);
        // Restores both values without persisting or notifying. nextBillingMillis is left for
        // updateBoundaries(7) below.
        setBillingDay(prefs.getInt("billing_day", 0), false);
        setDataPlanSize(prefs.getLong("data_plan_size", 0), false);

        refreshTask = new Runnable() {
            @Override
            public void run() {
                checkPeriods();
            }
        };

        // 7 sets all three flag bits, so every boundary is computed and the first timer is posted
        // before the time listener is registered.
        updateBoundaries(7);

        TimeManager.getInstance().addListener(new TimeManager.TimeListener() {
            @Override
            public void onTimeChanged(int field) {
                resetSchedule();
            }
        });
    }

    private boolean setBillingDay(int day, boolean persist) {
        // Accepts 0 to 31. Out-of-range values return false and leave the stored day unchanged.
        assert(day >= 0 && day <= 31);
        if (day < 0 || day > 31)
            return false;

        if (day != this.billingDay) {
            if (persist) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("billing_day", day);
                editor.apply();
            }

            // Only a persisted change recomputes the next billing time and sends a type-0 event.
            // Type 1 below marks a persisted size change.
            this.billingDay = (byte) day;

            if (persist) {
                nextBillingMillis = nextBillingTime();
                observable.notifyChange(new PlanEvents.PlanEvent(0, 0));
            }
        }
        return true;
    }

    private boolean setDataPlanSize(long size, boolean persist) {
        assert(size >= 0);
        if (size < 0)
            return false;

        if (size != this.dataPlanSize) {
            if (persist) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("data_plan_size", size);
                editor.apply();
            }
            this.dataPlanSize = size;
            if (persist) {
                observable.notifyChange(new PlanEvents.PlanEvent(1, 0));
            }
        }
        return true;
    }

    // Flag bits: 1 = day, 2 = billing period, 4 = calendar month.
    private synchronized void checkPeriods() {
        long now = TimeRange.now();
        int flags = 0;
        if (now >= nextDayMillis)
            flags |= 1;
        if (now >= nextBillingMillis)
            flags |= 2;
        if (now >= nextMonthMillis)
            flags |= 4;

        // Type-2 event whose value carries the bits that passed. For example, the value is 3 when
        // a day and a billing period ended at the same midnight.
        if (flags != 0)
            observable.notifyChange(new PlanEvents.PlanEvent(2, flags));

        // Called even when flags is 0, so the timer is re-posted using the unchanged next-day
        // time.
        updateBoundaries(flags);
    }

    private void updateBoundaries(int flags) {
        long now = TimeRange.now();
        Calendar cal = TimeRange.midnightCalendar();

        if ((flags & 1) != 0)
            nextDayMillis = cal.getTimeInMillis() + 24 * 60 * 60 * 1000;
        if ((flags & 4) != 0) {
            // Days from midnight today to midnight on the 1st of next month. On January 30 this is
            // 31 - 30 + 1 = 2 days.
            int daysLeft = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH) + 1;
            nextMonthMillis = cal.getTimeInMillis() + daysLeft * 24 * 60 * 60 * 1000L;
        }
        if ((flags & 2) != 0)
            nextBillingMillis = computeNextBilling(cal);

        // The extra millisecond makes the task run just after midnight, when now >= nextDayMillis
        // holds and bit 1 gets set.
        long delay = Math.max(0, nextDayMillis - now) + 1;
        handler.postDelayed(refreshTask, delay);
    }

    private synchronized void resetSchedule() {
        handler.removeCallbacks(refreshTask);
        updateBoundaries(7);
    }

    private byte effectiveBillingDay() {
        return (billingDay == 0) ? 1 : billingDay;
    }

    public synchronized long getPeriodStart() {
        Calendar cal = TimeRange.midnightCalendar();

        // Before this month's billing day, the period began last month. With billing day 31 on
        // March 5, the calendar moves to February 5 and then clamps to February 28 in a non-leap
        // year.
        if (cal.get(Calendar.DAY_OF_MONTH) < effectiveBillingDay())
            cal.add(Calendar.MONTH, -1);

        int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int billingDay = Math.min(effectiveBillingDay(), maxDays);
        cal.set(Calendar.DAY_OF_MONTH, billingDay);

        return cal.getTimeInMillis();
    }

    public synchronized long nextBillingTime() {
        return computeNextBilling(TimeRange.midnightCalendar());
    }

    /**
     * Changes the given calendar in place and returns its time. On or after the billing day it
     * moves one month ahead. With billing day 15, January 15 gives February 15 and January 14
     * gives January 15. With billing day 31, January 31 becomes February 28 in a non-leap year.
     */
    public long computeNextBilling(Calendar now) {
        if (now.get(Calendar.DAY_OF_MONTH) >= effectiveBillingDay())
            now.add(Calendar.MONTH, 1);

        int maxDays = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        int billingDay = Math.min(effectiveBillingDay(), maxDays);
        now.set(Calendar.DAY_OF_MONTH, billingDay);

        return now.getTimeInMillis();
    }
}
