/*
 * Decides when a share reminder is due for traffic milestones and records which milestones have
 * been rated or shared. The traffic excess from TimelineWatcher is matched against two ascending
 * byte tables by findThreshold and findNextThreshold. rateWithFallback and share advance the
 * stored thresholds. getPendingPrompt combines the next unconsumed share milestone with a cooldown
 * based on lastPromptTime and installTime. The thresholds and the mute flag persist in shared
 * preferences, while both times live only in memory.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.TimelineWatcher;
import com.opera.max.web.WebMonitors;

public class ShareReminderTracker {
    private static ShareReminderTracker instance;
    private final Context appContext;

    public static class Reminder {
        public final TimelineBuilder.MilestoneKind variant;
        public final long threshold;

        public Reminder(TimelineBuilder.MilestoneKind variant, long threshold) {
            this.variant = variant;
            this.threshold = threshold;
        }

        /**
         * && binds tighter than ||, so this is true when both are null, or when both are non-null
         * with equal variant and threshold.
         */
        public static boolean equal(Reminder reminder1, Reminder reminder2) {
            return
                    (reminder1 == null) && (reminder2 == null) ||
                    (reminder1 != null) && (reminder2 != null) &&
                    (reminder1.variant == reminder2.variant) &&
                    (reminder1.threshold == reminder2.threshold);
        }
    }

    /**
     * The first context passed creates the instance; later contexts are ignored.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new ShareReminderTracker(context);
    }

    public static ShareReminderTracker getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Byte sizes in ascending order; findThreshold and findNextThreshold depend on that order to
     * stop early.
     */
    private static final long[] thresholds = new long[] {
            6L * 1024 * 1024,
            10L * 1024 * 1024,
            15L * 1024 * 1024,
            25L * 1024 * 1024,
            30L * 1024 * 1024,
            40L * 1024 * 1024,
            50L * 1024 * 1024,
            75L * 1024 * 1024,

            100L * 1024 * 1024,
            125L * 1024 * 1024,
            150L * 1024 * 1024,
            200L * 1024 * 1024,
            250L * 1024 * 1024,
            300L * 1024 * 1024,
            400L * 1024 * 1024,
            500L * 1024 * 1024,

            750L * 1024 * 1024,
            1L * 1024 * 1024 * 1024,
            2L * 1024 * 1024 * 1024,
            3L * 1024 * 1024 * 1024,
            4L * 1024 * 1024 * 1024,
            5L * 1024 * 1024 * 1024,
            7L * 1024 * 1024 * 1024,
            10L * 1024 * 1024 * 1024,
            15L * 1024 * 1024 * 1024,
            25L * 1024 * 1024 * 1024,
            50L * 1024 * 1024 * 1024,
            100L * 1024 * 1024 * 1024,
    };

    private static final long[] shareThresholds = new long[] {
            50L * 1024 * 1024,
            100L * 1024 * 1024,
            150L * 1024 * 1024,
            200L * 1024 * 1024,
            300L * 1024 * 1024,
            400L * 1024 * 1024,
            500L * 1024 * 1024,

            750L * 1024 * 1024,
            1L * 1024 * 1024 * 1024,
            2L * 1024 * 1024 * 1024,
            3L * 1024 * 1024 * 1024,
            4L * 1024 * 1024 * 1024,
            5L * 1024 * 1024 * 1024,
            7L * 1024 * 1024 * 1024,
            10L * 1024 * 1024 * 1024,
            15L * 1024 * 1024 * 1024,
            25L * 1024 * 1024 * 1024,
            50L * 1024 * 1024 * 1024,
            100L * 1024 * 1024 * 1024,
    };

    /**
     * 0 means no prompt has been recorded; since it is not persisted, a new tracker falls back to
     * the install-time rule in getPendingPrompt.
     */
    private long lastPromptTime;
    private long ratedThreshold;
    private long sharedThreshold;
    private boolean muted;
    /**
     * Set when this tracker is constructed, not read from a stored install date.
     */
    private final long installTime;

    /**
     * Returns the largest entry not above value among entries strictly above skipLessThan (all
     * entries when it is 0), or 0 if there is none. Example: value 12 MiB with skip 0 passes 6 and
     * 10 MiB and stops at 15 MiB, giving 10 MiB; with skip 10 MiB the first eligible entry is 15
     * MiB, so the result is 0.
     */
    private static long findThreshold(long[] thresholds, long value, long skipLessThan) {
        long lastFound = 0;
        for (long threshold : thresholds) {
            if ((skipLessThan == 0) || (threshold > skipLessThan)) {
                if (value < threshold)
                    break;
                lastFound = threshold;
            }
        }
        return lastFound;
    }

    /**
     * First entry above threshold, or the first entry when threshold is 0, or 0 when threshold is
     * at or past the last entry.
     */
    private static long findNextThreshold(long[] thresholds, long threshold) {
        for (long t : thresholds) {
            if ((threshold == 0) || (t > threshold))
                return t;
        }
        return 0;
    }

    private ShareReminderTracker(Context context) {
        appContext = context.getApplicationContext();
        installTime = now();

        // Load persisted state
        SharedPreferences prefs = appContext.getSharedPreferences("com.opera.max.tsmm", Context.MODE_PRIVATE);
        ratedThreshold = prefs.getLong("rated", 0);
        sharedThreshold = prefs.getLong("shared", 0);
        muted = prefs.getBoolean("mute", false);
    }

    public void rate() {
        rateWithFallback(false);
    }

    /**
     * Acts only while ratedThreshold is 0. It rates the largest milestone passed, or, with
     * nextIfNotPassed, the first one (6 MiB) when none is passed yet, and seeds the share
     * threshold from that milestone.
     */
    public void rateWithFallback(boolean nextIfNotPassed) {
        assert ratedThreshold == 0 && sharedThreshold == 0;

        if (ratedThreshold == 0) {
            WebMonitors.TrafficTotals tx = TimelineWatcher.getInstance(appContext).getBothTimeline();
            long threshold = findThreshold(thresholds, tx.getTxExcess(), ratedThreshold);
            if (threshold == 0 && nextIfNotPassed)
                threshold = findNextThreshold(thresholds, 0);
            assert threshold != 0;
            if (threshold != 0) {
                // Moving an existing prompt time one day back ends getPendingPrompt's pending
                // window now.
                if (lastPromptTime > 0) {
                    lastPromptTime = now() - 86400000L;
                    assert lastPromptTime > 0;
                }
                ratedThreshold = threshold;

                // Move the share threshold to the next one if that is closer
                long nextShareReminder = findNextThreshold(shareThresholds, threshold);
                if (nextShareReminder != 0 && tx.getTxExcess() >= threshold &&
                        tx.getTxExcess() - threshold > nextShareReminder - tx.getTxExcess())
                    sharedThreshold = nextShareReminder;
                else
                    sharedThreshold = threshold;

                appContext.getSharedPreferences("com.opera.max.tsmm", Context.MODE_PRIVATE).edit()
                        .putLong("rated", ratedThreshold)
                        .putLong("shared", sharedThreshold)
                        .apply();
            }
        }
    }

    public void share() {
        WebMonitors.TrafficTotals tx = TimelineWatcher.getInstance(appContext).getBothTimeline();
        long threshold = findThreshold(shareThresholds, tx.getTxExcess(), sharedThreshold);
        assert threshold != 0;
        if (threshold != 0) {
            // With the prompt time one day back, the two-day gap in getPendingPrompt ends one day
            // from now, so no new reminder appears before then.
            lastPromptTime = now() - 86400000L;
            assert lastPromptTime > 0;
            long nextReminder = findNextThreshold(shareThresholds, threshold);
            // Example: excess 280 MiB consumes 200 MiB; 280 - 200 = 80 exceeds 300 - 280 = 20, so
            // 300 MiB is stored and the next reminder needs 400 MiB.
            if (nextReminder != 0 && tx.getTxExcess() - threshold > nextReminder - tx.getTxExcess())
                sharedThreshold = nextReminder;
            else
                sharedThreshold = threshold;

            appContext.getSharedPreferences("com.opera.max.tsmm", Context.MODE_PRIVATE).edit()
                    .putLong("shared", sharedThreshold)
                    .apply();
        }
    }

    public void mute() {
        assert !muted && sharedThreshold != 0;
        if (!muted && sharedThreshold != 0) {
            resetCooldown();
            muted = true;

            appContext.getSharedPreferences("com.opera.max.tsmm", Context.MODE_PRIVATE).edit()
                    .putBoolean("mute", muted)
                    .apply();
        }
    }

    /**
     * lastPromptTime is moved back only when now falls within a day after the last prompt, so that
     * exactly one day has passed.
     */
    public void resetCooldown() {
        // Set last prompt time to just outside of cooldown window
        long now = now();
        boolean hasLastMilestoneShown = lastPromptTime > 0;
        if (hasLastMilestoneShown && now >= lastPromptTime &&
                now < lastPromptTime + 86400000L) {
            lastPromptTime = now - 86400000L;
            assert lastPromptTime > 0;
        }
    }

    /**
     * Returns the largest share milestone passed above sharedThreshold, or null. Within a day
     * after the last prompt it is returned again and nothing is updated. From two days on, or a
     * day after installTime if never prompted, it is returned only when getTxPercent is at least
     * 15, and that moment becomes the new prompt time; at any other time the result is null.
     */
    public Reminder getPendingPrompt() {
        TimelineBuilder.MilestoneKind variant = TimelineBuilder.MilestoneKind.SHARE;


        // Muted share reminders are not shown
        assert !muted || variant.isShare();
        if (variant.isShare() && muted)
            return null;

        WebMonitors.TrafficTotals tx = TimelineWatcher.getInstance(appContext).getBothTimeline();
        long threshold = findThreshold(shareThresholds, tx.getTxExcess(), sharedThreshold);
        if (threshold == 0)
            return null;
        Reminder reminder = new Reminder(variant, threshold);

        long now = now();
        boolean hasLastMilestoneShown = lastPromptTime > 0;
        if (hasLastMilestoneShown && now >= lastPromptTime && now < lastPromptTime + 86400000L) {
            // Within a day of the last prompt the reminder stays pending
        } else if (hasLastMilestoneShown && now >= lastPromptTime + 86400000L + (86400000L) ||
                !hasLastMilestoneShown && now >= installTime + 86400000L) {
            // Enough time has passed since install and last milestone

            // Trigger milestone only when the percentage is at least 15
            if (tx.getTxPercent() >= 15) {
                // Remember when the prompt was shown
                lastPromptTime = now;
            } else {
                reminder = null;
            }
        } else {
            // Too soon, skip
            reminder = null;
        }

        if (reminder != null && reminder.variant.isRateUs()) {
            PreinstallHandler h = PreinstallHandler.getInstance(BoostApplication.getAppContext());
            // When OEM branding disables rating, rate() is called and nothing is shown.
            if (h.isOemBrandingEnabled() && h.getOemFlags().disableRateUs) {
                // OEM branding may suppress the rate prompt
                rate();
                return null;
            }
        }

        return reminder;
    }

    /**
     * Milliseconds since boot, counting sleep, so cooldowns keep running while the device sleeps.
     */
    private long now() {
        return SystemClock.elapsedRealtime();
    }
}
