/*
 * Watches background network use by apps and raises data alerts through notifications or an alert
 * activity. There are two paths. In the live path, traffic records arrive through onRecord and go
 * into short per-uid byte counters (AppUsage) on a private handler thread, and an alert fires when
 * one restricted app crosses a byte threshold within about ten minutes. In the windowed path, one
 * UsageTracker per bearer (mobile and Wi-Fi) pulls background app stats over a window of up to
 * about a week, filters and sorts them, and may post a combined many-apps notification. Both paths
 * depend on the shared enabled and usageAccessEnabled flags, and per-uid dismiss counts are kept
 * in SharedPreferences. start() must run first, because post and repost drop work while the
 * handler is null.
 */
package com.opera.max.web;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.SparseArray;

import com.opera.max.ForegroundTracker;
import com.opera.max.statistics.NotifReminderEvent;
import com.opera.max.statistics.NotifReminderEvent.NotifAction;
import com.opera.max.statistics.NotifReminderEvent.NotifType;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.Settings2.BooleanSetting;
import com.opera.max.ui.v2.Settings2.NoOpListener;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.ScreenHelper;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StatisticsTracker.DimensionKey;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager.AppEntry;
import com.opera.max.web.ConnectivityMonitor.ConnectivityListener;
import com.opera.max.web.TimeManager.TimeCallback;
import com.opera.max.web.UsageComparator.SortMode;
import com.opera.max.web.WebMonitors.Monitor;
import com.opera.max.web.WebMonitors.Notifier;
import com.opera.max.web.WebMonitors.ProcessState;
import com.opera.max.web.WebMonitors.RecordKey;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.UidTraffic;
import com.opera.max.web.WebMonitors.UidTrafficMonitor;
import com.opera.max.web.WebUsageManager.UsageListener;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide singleton. Implementing UsageListener lets it be added to WebUsageManager so each
 * traffic record arrives through onRecord.
 */
public class BackgroundUsageMonitor implements UsageListener {
    /**
     * Created lazily by getInstance under the class lock and never cleared.
     */
    private static BackgroundUsageMonitor instance;

    /**
     * Rolling byte counter for one uid on the live path. totalBytes always equals the sum of the
     * bytes of the samples still held: it starts at startBytes, addUsage adds to it, and trimTo
     * subtracts whatever it removes.
     */
    private static class AppUsage {
        private static class Sample {
            public Sample(long time, long bytes) {
                this.time = time;
                this.bytes = bytes;
            }

            long time;
            long bytes;
        }

        private final ArrayList<Sample> samples;
        private final long windowMillis;
        private long totalBytes;

        AppUsage(long startTime, long startBytes, long window) {
            samples = new ArrayList<Sample>();
            totalBytes = startBytes;
            windowMillis = window;
            samples.add(new Sample(startTime, startBytes));
        }

        /**
         * The sample list is scanned from the oldest, so a record merges into the oldest sample
         * whose time lies within windowMillis of it. A merged sample keeps its original time, so
         * buckets stay anchored to their first record. With a one-minute window and a sample at 0,
         * a record at 45s merges into it and a record at 90s starts a new sample. A time earlier
         * than a sample's time gives a negative difference and also merges.
         */
        void addUsage(long time, long bytes) {
            totalBytes += bytes;
            for (Sample s : samples) {
                if (time - s.time <= windowMillis) {
                    s.bytes += bytes;
                    return;
                }
            }

            // add new sample
            samples.add(new Sample(time, bytes));
        }

        /**
         * Removes samples from the front, the oldest appended first, until the span from first to
         * last is no more than span. With samples at 0, 4 and 12 minutes and span 10 minutes, the
         * 0-minute sample is dropped and the span falls to 8. A single sample has span 0, so with
         * a non-negative span the newest sample is never removed.
         */
        void trimTo(long span) {
            Iterator<Sample> i = samples.iterator();
            while (i.hasNext() && getSpan() > span) {
                Sample s = i.next();
                i.remove();
                totalBytes -= s.bytes;
            }
        }

        long getTotalBytes() {
            return totalBytes;
        }

        /**
         * The time of the last appended sample, which is the newest bucket start, not the newest
         * record time; 0 when empty.
         */
        long getLastTime() {
            return samples.size() == 0 ? 0L : samples.get(samples.size() - 1).time;
        }

        /**
         * An empty list reports windowMillis rather than 0.
         */
        long getSpan() {
            return samples.size() == 0 ? windowMillis
                    : samples.get(samples.size() - 1).time - samples.get(0).time;
        }
    }

    /**
     * Called without arguments each time notifyListeners runs, that is, after a usage list change
     * or when tracking stops.
     */
    public interface AlertListener {
        public void onChanged();
    }

    /**
     * Wraps an AlertListener so the CallbackList can call onChanged on it.
     */
    private static class ListenerTask extends CallbackWrapper<AlertListener> {
        public ListenerTask(AlertListener listener) {
            super(listener);
        }

        @Override
        protected void invoke() {
            getTarget().onChanged();
        }
    }

    /**
     * Windowed usage for one bearer. It owns one stats monitor fetched from WebUsageManager for
     * background traffic on that timeline's carriers, plus the last filtered and sorted usage
     * list. The list is volatile and is always replaced whole, never changed in place, so a reader
     * on another thread sees either the old list or the new one.
     */
    private class UsageTracker {
        private volatile ArrayList<UidTraffic> usages = new ArrayList<UidTraffic>();
        private final TimelineDataMode timeline;
        private UidTrafficMonitor tracker;
        /**
         * A single Runnable instance, so repost can remove a pending run before queuing it again;
         * a burst of monitor changes then collapses into one checkAndNotify for this timeline.
         */
        private Runnable changeTask = new Runnable() {
            @Override
            public void run() {
                checkAndNotify(timeline);
            }
        };

        public UsageTracker(TimelineDataMode timeline) {
            this.timeline = timeline;
        }

        /**
         * Reads the outer timeWindow, so the outer startTracking must set it before calling this.
         * Any earlier monitor is stopped first so only one stays live. When the monitor's alarm
         * fires, restartTracking posts the outer startTracking, which recomputes the window and
         * fetches again for both bearers.
         */
        private void startTracking() {
            WebUsageManager wm = WebUsageManager.getCurrentInstance();
            stopTracking();

            TrafficFilter filter = TrafficFilter.forBearersAndState(this.timeline.getCarriers(),
                    ProcessState.BACKGROUND);
            tracker = wm.fetchAppStats(timeWindow, filter, new Notifier() {
                @Override
                public void onMonitorChanged(Monitor monitor) {
                    onTrackingChanged();
                }
            });
            tracker.setAlarm(new TimeCallback() {
                @Override
                public void onFire() {
                    restartTracking();
                }
            });
            tracker.setEnabled(true);
        }

        private void stopTracking() {
            if (this.tracker != null) {
                this.tracker.stop();
                this.tracker = null;
            }
        }

        /**
         * The monitor's callback may arrive on any thread; the recheck is moved onto the worker
         * handler.
         */
        private void onTrackingChanged() {
            repost(changeTask);
        }

        /**
         * Gives an empty list when no monitor is running. Otherwise it keeps uids whose bytes are
         * strictly above getMinAppBytes, that are not dismissed twice or more, and whose app entry
         * exists, is not blocked and is restrictable. The result is sorted with the outer
         * comparator. In normal mode an app with exactly 10 MiB (10,485,760 bytes) is left out.
         */
        private ArrayList<UidTraffic> getFilteredUsages() {
            ArrayList<UidTraffic> sorted = new ArrayList<UidTraffic>();
            if (this.tracker != null && this.tracker.isEnabled()) {
                long minimumBytes = getMinAppBytes();
                ApplicationManager am = ApplicationManager.getInstance(context);
                for (UidTraffic usage : this.tracker.listUids(false)) {
                    if (usage.getTotalBytes() > minimumBytes
                            && !isDismissedTooOften(usage.getUid())) {
                        AppEntry entry = am.getEntry(usage.getUid());
                        if (entry != null && !entry.isBlocked(true)
                                && AppBlockManager.isRestrictable(entry)) {
                            sorted.add(usage);
                        }
                    }
                }
                sortByUsage(sorted);
            }
            return sorted;
        }

        private ArrayList<UidTraffic> getUsages() {
            return this.usages;
        }

        /**
         * Null is ignored, so usages is never null.
         */
        private void setUsages(ArrayList<UidTraffic> usages) {
            if (usages != null) {
                this.usages = usages;
            }
        }

        /**
         * At least two apps are needed for a many-apps alert.
         */
        private boolean hasEnoughApps(List<UidTraffic> usages) {
            return usages.size() >= 2;
        }

        /**
         * Synchronized on this tracker, not on the outer monitor. Only the top five apps are
         * counted, so the summary names at most five. When fewer than two remain, a showing
         * many-apps notification is withdrawn; through dismissNotification this also stamps
         * lastSingleAlertTime.
         */
        private synchronized void showAlert() {
            List<UidTraffic> usages = AlertMessages.topN(getUsages(), 5);

            if (!hasEnoughApps(usages)) {
                if (manyAppsAlertShown) {
                    dismissNotification(Notifications.TOO_MANY_BG_APPS);
                }
                return;
            }

            // A post happens if the notification is already showing (its text is refreshed), if it
            // has never been clicked or cancelled (-1), or if more than getAlertInterval has
            // passed since then. In normal mode, after a cancel at time T a change at T+20h posts
            // nothing and a change at T+25h posts again.
            long now = System.currentTimeMillis();
            if (manyAppsAlertShown || lastSingleAlertTime == -1
                    || now - lastSingleAlertTime > getAlertInterval()) {
                CharSequence summary = AlertMessages.buildSummary(context, usages, timeline, false);
                if (summary != null) {
                    postNotification(summary, Notifications.TOO_MANY_BG_APPS);
                    manyAppsAlertShown = true;
                    DrarinoStatsReporter
                            .getInstance()
                            .recordEvent(
                                    new NotifReminderEvent(NotifType.DATA_ALERT_MANY_APPS_NOTIF,
                                            NotifAction.DISPLAY));
                }
            }
        }
    }

    /**
     * Application context, from the constructor.
     */
    private final Context context;
    /**
     * Sorts by usage (SortMode.BY_USAGE); used for both the filtered tracker lists and the merged
     * list.
     */
    private Comparator<UidTraffic> comparator;
    /**
     * Time of the last click or cancel of the many-apps notification; -1 until one happens.
     * showAlert measures the alert interval from it.
     */
    private long lastSingleAlertTime = -1L;
    /**
     * Holds per-uid dismiss counts, keyed by the uid as a decimal string, and the first-usage
     * timestamp under AlertPrefs.PREF_FIRST_USAGE_TIME.
     */
    private final SharedPreferences alertPrefs;
    /**
     * One editor shared by every writer; writes are flushed with apply, or with commit in
     * clearAlertHistory.
     */
    private final SharedPreferences.Editor alertPrefsEditor;

    private final UsageTracker mobileTracker;
    private final UsageTracker wifiTracker;

    /**
     * Created on the worker thread in onLooperPrepared. It is null before start and after stop,
     * and posts are dropped while it is null.
     */
    private volatile Handler handler;

    private final Settings2 settings;

    private volatile HandlerThread workerThread;

    /**
     * Lower bound for the windowed tracking start. It starts at 0, in which case startTracking
     * falls back to six days ago.
     */
    private volatile long firstUsageTime;

    /**
     * Shared by both trackers; set by startTracking and nulled by stopTracking.
     */
    private TimeRange timeWindow;

    /**
     * May be called from WebUsageManager's thread. trafficListening is checked again inside the
     * runnable because listening may stop between post and run. Without that check, a queued
     * record could refill usageByUid after updateMonitoring cleared it.
     */
    @Override
    public void onRecord(final WebMonitors.RecordKey record) {
        if (trafficListening) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (trafficListening)
                        recordTraffic(record);
                }
            });
        }
    }

    /**
     * Notification ids. They also choose which PendingIntents, shown flags and cancel bookkeeping
     * apply. BG_ACTIVITY is defined from TOO_MANY_BG_APPS so the two always differ.
     */
    private class Notifications {
        static final int TOO_MANY_BG_APPS = 15;
        static final int BG_ACTIVITY = TOO_MANY_BG_APPS + 1;
    }

    private Handler getHandler() {
        return handler;
    }

    private void post(Runnable runnable) {
        Handler handler = getHandler();
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * removeCallbacks matches by instance, so coalescing works only for reused Runnables such as
     * changeTask and refreshTask.
     */
    private void repost(Runnable runnable) {
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    /**
     * One day; startTracking multiplies it by seven for the tracking window.
     */
    private static final long NOTIFICATION_INTERVAL = DateUtils.DAY_IN_MILLIS;
    /**
     * Live-path counters keyed by uid. Emptied whenever updateMonitoring turns traffic listening
     * off, and entries are removed once they raise an alert.
     */
    private final SparseArray<AppUsage> usageByUid = new SparseArray<AppUsage>();

    /**
     * Seven days; it is both the length of the card wait set in initMonitoring and the range
     * checked in isWithinFirstWeek.
     */
    private static final long FIRST_WEEK_LONG = DateUtils.DAY_IN_MILLIS * 7L;
    /**
     * Set to the time of the last prune; recordTraffic prunes only when it is non-zero and more
     * than ten minutes old.
     */
    private long lastPruneTime;
    /**
     * True when UsageAccess reports no permission is required. It gates both paths and is re-read
     * by setEnabled, checkUsageAccess and recheckUsageAccess.
     */
    private boolean usageAccessEnabled;

    /**
     * Static builders for the styled alert texts used in notifications; public so other screens
     * can build the same texts.
     */
    public static class AlertMessages {
        /**
         * Chooses the template in buildAppText.
         */
        public enum Period {
            TODAY, THIS_WEEK, THIS_MONTH
        }

        public static long sumBytes(List<UidTraffic> usages) {
            long total = 0L;
            for (UidTraffic u : usages) {
                total += u.getTotalBytes();
            }
            return total;
        }

        /**
         * Returns a subList view, not a copy. This holds up because tracker lists are replaced
         * rather than mutated. Three items with n=5 give all three; a negative n makes subList
         * throw.
         */
        public static List<UidTraffic> topN(List<UidTraffic> usages, int n) {
            int toShow = usages.size() < n ? usages.size() : n;
            return usages.subList(0, toShow);
        }

        /**
         * Gives null for null or empty input, and showAlert skips posting in that case. howMany is
         * the size of the list passed in, not the number of apps tracked.
         */
        public static CharSequence buildSummary(Context context, List<UidTraffic> usages,
                TimelineDataMode timeline, boolean showIcons) {
            if (usages == null || usages.isEmpty()) {
                return null;
            }

            int howMany = usages.size();
            long bytes = sumBytes(usages);

            return buildTotalText(context, howMany, bytes, timeline, showIcons);
        }

        /**
         * The plural form is chosen by howMany. Then StringUtils.replaceSpan puts the formatted
         * count into "%1$d" and the styled byte text, as a CharSequence, into "%2$s".
         */
        public static CharSequence buildTotalText(Context context, int howMany, long bytes,
                TimelineDataMode timeline, boolean showIcons) {
            CharSequence bytesText = buildUsageText(context.getResources(), bytes, timeline,
                    showIcons, true);
            String myBackgroundDataText = context.getResources().getQuantityString(
                    R.plurals.v2_background_data_usage_this_week, howMany);
            SpannableStringBuilder builder = new SpannableStringBuilder(myBackgroundDataText);
            StringUtils.replaceSpan(builder, "%1$d", StringUtils.formatLong(howMany), null);
            StringUtils.replaceSpan(builder, "%2$s", bytesText, null);
            return builder;
        }

        /**
         * Each Period value maps to its own template; "%1$s" takes the bold app name and "%2$s"
         * the styled byte text. ssb stays null only if no template was chosen.
         */
        public static CharSequence buildAppText(Context context, int uid, long bytes,
                TimelineDataMode timeline, Period period, boolean showIcons) {
            SpannableStringBuilder ssb = null;
            CharSequence appName = buildAppName(context, uid, showIcons);
            CharSequence bytesText = buildUsageText(context.getResources(), bytes, timeline,
                    showIcons, true);

            String templateText = null;

            switch (period) {
                case TODAY:
                    templateText = context.getResources().getString(
                            R.string.v2_background_data_usage_app_today);
                    break;
                case THIS_WEEK:
                    templateText = context.getResources().getString(
                            R.string.v2_background_data_usage_app_this_week);
                    break;
                case THIS_MONTH:
                    templateText = context.getResources().getString(
                            R.string.v2_background_data_usage_app_this_month);
                    break;
            }

            if (templateText != null) {
                ssb = new SpannableStringBuilder(templateText);
                StringUtils.replaceSpan(ssb, "%1$s", appName, null);
                StringUtils.replaceSpan(ssb, "%2$s", bytesText, null);
            }
            return ssb;
        }

        /**
         * The same as buildAppText with Period.TODAY, except that it never returns null.
         */
        public static CharSequence buildTodayAppText(Context context, int uid, long bytes,
                TimelineDataMode timeline,
                boolean showIcons) {
            CharSequence appName = buildAppName(context, uid, showIcons);
            CharSequence bytesText = buildUsageText(context.getResources(), bytes, timeline,
                    showIcons, true);

            String templateText = context.getResources().getString(
                    R.string.v2_background_data_usage_app_today);
            SpannableStringBuilder ssb = new SpannableStringBuilder(templateText);
            StringUtils.replaceSpan(ssb, "%1$s", appName, null);
            StringUtils.replaceSpan(ssb, "%2$s", bytesText, null);

            return ssb;
        }

        /**
         * The colour follows the timeline: Mobile blue, Wifi teal, anything else (such as Both)
         * gray. When bold is set, the bold span covers the whole formatted size.
         */
        public static CharSequence buildUsageText(Resources res, long bytes,
                TimelineDataMode timeline,
                boolean showIcon, boolean bold) {
            int color;
            switch (timeline) {
                case Mobile:
                    color = res.getColor(R.color.v2_material_blue_primary);
                    break;
                case Wifi:
                    color = res.getColor(R.color.v2_material_teal_primary);
                    break;
                default:
                    color = res.getColor(R.color.v2_material_gray_primary);
            }
            String bytesStr = DataSizeFormatter.formatBytesWithUnit(bytes);
            SpannableStringBuilder ssb = new SpannableStringBuilder(DataSizeFormatter
                    .colorText(true, bytesStr, color));

            if (bold) {
                ssb.setSpan(
                        new StyleSpan(android.graphics.Typeface.BOLD),
                        0,
                        ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Only the single-bearer timelines have an icon; Both gets none even when showIcon is
            // set.
            if (showIcon && (timeline == TimelineDataMode.Mobile || timeline == TimelineDataMode.Wifi)) {
                Drawable drawable = res
                        .getDrawable(timeline == TimelineDataMode.Mobile ? R.drawable.v2_mobile_on_16
                                : R.drawable.v2_wifi_data_small);
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a
                // natural size, so those fall back to the square alert icon dimension.
                if (width > 0 && height > 0) {
                    drawable.setBounds(0, 0, width, height);
                } else {
                    int size = res
                            .getDimensionPixelSize(R.dimen.v2_background_usage_alert_msg_icon_size);
                    drawable.setBounds(0, 0, size, size);
                }
                StringUtils.prependImage(ssb, drawable);
            }

            return ssb;
        }

        /**
         * Gives an empty string when the uid has no app entry. Otherwise it returns the bold
         * label, with the icon prepended when showIcon is set.
         */
        public static CharSequence buildAppName(Context context, int uid, boolean showIcon) {
            CharSequence objName = "";

            ApplicationManager am = ApplicationManager.getInstance(context);
            AppEntry app = am.getEntry(uid);
            if (app != null) {
                // objName points at the same builder, so the icon prepended later is part of the
                // returned value.
                SpannableStringBuilder ssb = new SpannableStringBuilder(app.getLabel());
                objName = ssb;
                ssb.setSpan(
                        new StyleSpan(android.graphics.Typeface.BOLD),
                        0,
                        ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (showIcon) {
                    // A one-entry IconCache is opened only for this lookup and released right
                    // away. newDrawable makes a separate instance, so setBounds here does not
                    // change the cached icon.
                    IconCache iconCache = new IconCache(context, 1);
                    Drawable drawable = iconCache.getIcon(app.getId()).getConstantState()
                            .newDrawable(context.getResources());
                    iconCache.release();
                    int size = context
                            .getResources()
                            .getDimensionPixelSize(R.dimen.v2_background_usage_alert_msg_icon_size);
                    drawable.setBounds(0, 0, size, size);
                    StringUtils.prependImage(ssb, drawable);
                }
            }

            return objName;
        }
    }

    /**
     * Keeps the application context so the long-lived singleton does not hold a caller's activity.
     * Nothing is registered here; initMonitoring does that on the worker thread after start.
     */
    private BackgroundUsageMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.comparator = new UsageComparator(this.context, SortMode.BY_USAGE);
        this.mobileTracker = new UsageTracker(TimelineDataMode.Mobile);
        this.wifiTracker = new UsageTracker(TimelineDataMode.Wifi);
        this.alertPrefs = this.context.getSharedPreferences("com.opera.max.bg.usage.alert.mobile",
                Context.MODE_PRIVATE);
        this.alertPrefsEditor = alertPrefs.edit();
        this.settings = Settings2.getInstance(this.context);
    }

    /**
     * The first caller's context is used; later contexts are ignored.
     */
    public synchronized static BackgroundUsageMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundUsageMonitor(context);
        }
        return instance;
    }

    /**
     * Runs only while no worker thread exists. new Handler() in onLooperPrepared binds to the
     * worker's looper, so initMonitoring and all later posted work run on that one thread.
     */
    public void start() {
        if (workerThread == null) {
            workerThread = new HandlerThread("BackgroundUsageMonitorThread") {
                @Override
                protected void onLooperPrepared() {
                    handler = new Handler();
                    initMonitoring();
                }
            };
            workerThread.start();
        }
    }

    /**
     * Teardown is posted so it runs after work already queued and before the looper quits, which
     * lets setEnabled(false) unregister everything first. Nulling handler makes later posts
     * no-ops, and nulling workerThread lets start build a new thread. If the handler is not ready
     * yet, post drops the request.
     */
    public void stop() {
        if (workerThread != null && workerThread.isAlive()) {
            post(new Runnable() {
                @Override
                public void run() {
                    setEnabled(false);
                    workerThread.quit();
                    workerThread = null;
                    handler = null;
                }
            });
        }
    }

    /**
     * bgumCardWait is -1 when it has never been set. If usage access is supported and the package
     * was updated since install, a deadline seven days ahead is stored; otherwise 0 (no wait) is
     * stored. appObserver must exist before the final setEnabled, because enabling calls
     * startUsageObserver, which registers it.
     */
    private void initMonitoring() {
        long waitTime = Settings2.getInstance(context).bgumCardWait.getValue();
        if (waitTime == -1L) {
            UsageAccess usageAccess = UsageAccess.getInstance();
            boolean wasInUse = usageAccess.isSupported() && isUpdatedSinceInstall(this.context);
            waitTime = wasInUse ? System.currentTimeMillis() + FIRST_WEEK_LONG : 0L;
            if (wasInUse) {
                Settings2.getExistingInstance().bgumCardWait.setValue(waitTime);
            } else {
                Settings2.getInstance(context).bgumCardWait.setValue(waitTime);
            }
        }

        this.appObserver = new ManagerObserver(this.context) {
            @Override
            public void onManagerChanged(ApplicationManager am) {
                scheduleRefresh();
            }
        };

        // Follows the background-usage-alerts switch, so turning it on or off in settings starts
        // or stops both paths.
        this.settings.addListener(new NoOpListener() {
            @Override
            public void onBooleanChanged(BooleanSetting setting, boolean value) {
                if (setting == BooleanSetting.BACKGROUND_USAGE_ALERTS) {
                    setEnabled(value);
                }
            }
        });

        this.usageAccessEnabled = !UsageAccess.getInstance().isPermissionRequired();

        // Check the initial preference
        setEnabled(AppSettings.isBackgroundUsageAlerts(this.context));
    }

    /**
     * A fresh install has equal install and update times and gives false. A gap of at least 60,000
     * ms (one minute) counts as an update. A missing package also gives false.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static boolean isUpdatedSinceInstall(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long diff = pi.lastUpdateTime - pi.firstInstallTime;
            return diff >= 60 * 1000L;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The live path listens only when enabled, when usage access is granted, when
     * ConnectionBlocker reports no block, and when getNetworkType returns -1 or the monitor
     * reports connected. Otherwise listening stops and every counter is dropped, so old bytes are
     * not counted after listening resumes.
     */
    private void updateMonitoring() {
        ConnectivityMonitor cm = ConnectivityMonitor.getInstance(this.context);

        boolean shouldListen = enabled && usageAccessEnabled
                && !ConnectionBlocker.getInstance(this.context).isBlocked()
                && (cm.getNetworkType() == -1 || cm.isConnected());
        if (shouldListen) {
            registerTrafficListener();
        } else {
            unregisterTrafficListener();
            usageByUid.clear();
        }
    }

    /**
     * Guarded by trafficListening, so repeated calls add this listener only once.
     */
    private void registerTrafficListener() {
        if (!this.trafficListening) {
            WebUsageManager.getInstance(this.context).addListener(this);
            this.trafficListening = true;
        }
    }

    private void unregisterTrafficListener() {
        if (this.trafficListening) {
            WebUsageManager.getInstance(this.context).removeListener(this);
            this.trafficListening = false;
        }
    }

    /**
     * Live path for one record. With the normal 20 MiB threshold and 8 MiB records at minutes 0, 4
     * and 12, each record starts its own one-minute bucket. Trimming to ten minutes drops the
     * 0-minute bucket and leaves 16 MiB, so no alert. A third 8 MiB record at minute 5 would
     * instead give 24 MiB and an alert.
     */
    private void recordTraffic(RecordKey record) {
        int uid = record.getUid();

        // ignore foreground traffic or dismissed apps
        if (record.isForeground() || isDismissedTooOften(uid)) {
            return;
        }

        // only apps restricted by the user are tracked
        boolean isRestricted = AppBlockManager.isUidRestricted(uid);
        if (!isRestricted) {
            return;
        }

        // record the usage
        long bytes = record.getTotalBytes();
        long now = System.currentTimeMillis();
        AppUsage usage = usageByUid.get(uid);
        if (usage == null) {
            // One-minute buckets; records within a minute of an existing bucket merge into it.
            usage = new AppUsage(now, bytes, DateUtils.MINUTE_IN_MILLIS);
            usageByUid.put(uid, usage);
        } else {
            usage.addUsage(now, bytes);
        }
        // Keeps at most ten minutes between the first and last bucket, so the threshold applies to
        // a short burst rather than the whole day.
        usage.trimTo(10 * DateUtils.MINUTE_IN_MILLIS);

        // post an alert once enough traffic has accumulated
        if (usage.getTotalBytes() >= getMinTotalBytes()) {
            // An app with no entry or a blocked entry loses its counter and must build up bytes
            // from zero again.
            if (!isAppEligible(uid)) {
                usageByUid.remove(uid);
                return;
            }

            // When access was revoked, checkUsageAccess has already turned monitoring off, and
            // that clears usageByUid.
            if (!checkUsageAccess()) {
                return;
            }

            // no alert while the screen helper reports a compact screen
            if (ScreenHelper.getInstance().isCompact()) {
                return;
            }

            // Removed before alerting so the same bytes cannot fire a second alert; the next alert
            // needs fresh bytes from zero.
            usageByUid.remove(uid);

            // Show the alert activity when the user is present and either the app
            // is not in the foreground or the activity is already visible;
            // otherwise post a notification.
            if (ForegroundAppMonitor.getInstance(context).isUserPresent()
                    && (!ForegroundTracker.getInstance().isInForeground() || BackgroundUsageAlertActivity
                            .isVisible())) {
                BackgroundUsageAlertActivity.start(this.context, TimelineDataMode.Mobile, uid,
                        usage.getTotalBytes());
            } else {
                showSingleAppAlert(uid, usage.getTotalBytes(), TimelineDataMode.Mobile);
            }
        }

        if (lastPruneTime != 0 && now - lastPruneTime > 10 * 60 * 1000) {
            pruneOldSamples(now);
        }
    }

    /**
     * Looser than getFilteredUsages: it does not require AppBlockManager.isRestrictable.
     */
    private boolean isAppEligible(int uid) {
        ApplicationManager am = ApplicationManager.getInstance(context);
        AppEntry entry = am.getEntry(uid);
        return entry != null && !entry.isBlocked(true);
    }

    /**
     * Removes the uids whose last bucket started less than ten minutes before now. Uids are
     * collected first and removed afterwards, because removing while indexing the SparseArray
     * would shift the indices being walked.
     */
    private void pruneOldSamples(long now) {
        this.lastPruneTime = now;

        // collect uids whose last sample is less than ten minutes old
        List<Integer> uids = new ArrayList<Integer>();
        for (int i = 0; i < usageByUid.size(); i++) {
            if (now - usageByUid.valueAt(i).getLastTime() < 10 * 60 * 1000) {
                uids.add(usageByUid.keyAt(i));
            }
        }

        // remove them
        for (int uid : uids) {
            usageByUid.remove(uid);
        }
    }

    /**
     * The windowed path runs only when enabled, when usage access is granted and when
     * isWithinFirstWeek returns true.
     */
    private void updateTracking() {
        boolean enableTracking = this.enabled && usageAccessEnabled && isWithinFirstWeek();
        if (enableTracking) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    // false while the card wait period is running; a wait outside that period is cleared
    private boolean isWithinFirstWeek() {
        // With until three days ahead, the check returns false and keeps the value. With until two
        // days past, or more than seven days ahead, the value is reset to 0 and the check returns
        // true.
        long until = Settings2.getInstance(context).bgumCardWait.getValue();

        if (until != 0L) {
            long now = System.currentTimeMillis();
            if (now <= until && now >= until - FIRST_WEEK_LONG) {
                return false;
            }
            Settings2.getInstance(context).bgumCardWait.setValue(0L);
        }
        return true;
    }

    /**
     * start = min(max(firstUsageTime, now-6d), now-15min). With firstUsageTime 0 the window starts
     * six days ago. With firstUsageTime five minutes ago it starts fifteen minutes ago, so the
     * window always reaches at least fifteen minutes back. Both trackers then fetch, and one
     * immediate check fills their lists.
     */
    private void startTracking() {
        long now = TimeRange.now();
        long start = Math.min(Math.max(firstUsageTime, now - 6 * DateUtils.DAY_IN_MILLIS), now
                - 15 * DateUtils.MINUTE_IN_MILLIS);
        // NOTIFICATION_INTERVAL * 7, seven days, is passed as the second TimeRange argument.
        this.timeWindow = new TimeRange(start, NOTIFICATION_INTERVAL * 7L);
        this.mobileTracker.startTracking();
        this.wifiTracker.startTracking();
        checkAndNotify(TimelineDataMode.Both);
    }

    /**
     * Empties both stored lists and withdraws the many-apps notification. Listeners are notified
     * so displays show the empty state instead of stale data.
     */
    private void stopTracking() {
        this.mobileTracker.stopTracking();
        this.mobileTracker.setUsages(new ArrayList<UidTraffic>());
        dismissNotification(Notifications.TOO_MANY_BG_APPS);

        this.wifiTracker.stopTracking();
        this.wifiTracker.setUsages(new ArrayList<UidTraffic>());

        this.timeWindow = null;
        notifyListeners();
    }

    /**
     * The timeline chooses which trackers are re-read: Wifi skips mobile, Mobile skips Wi-Fi, Both
     * reads both. A null fresh list means that side is not compared. Nothing is stored if usage
     * access was lost, because checkUsageAccess has then shut tracking down.
     */
    private void checkAndNotify(TimelineDataMode timeline) {
        ArrayList<UidTraffic> mobileUsage = timeline == TimelineDataMode.Wifi ? null
                : this.mobileTracker.getFilteredUsages();
        ArrayList<UidTraffic> wifiUsage = timeline == TimelineDataMode.Mobile ? null
                : this.wifiTracker.getFilteredUsages();

        boolean hasMobileChanges = mobileUsage != null
                && hasChanges(this.mobileTracker.getUsages(), mobileUsage);
        boolean hasWifiChanges = wifiUsage != null
                && hasChanges(this.wifiTracker.getUsages(), wifiUsage);

        if (hasMobileChanges || hasWifiChanges) {
            if (checkUsageAccess()) {
                // The swap happens under the monitor's lock, the same lock as getUsage and
                // getUsageTime, so a reader never sees one list updated and the other not.
                synchronized (this) {
                    if (hasMobileChanges) {
                        this.mobileTracker.setUsages(mobileUsage);
                    }
                    if (hasWifiChanges) {
                        this.wifiTracker.setUsages(wifiUsage);
                    }
                }
                // Only mobile changes can lead to a many-apps notification. Listeners are notified
                // once, whichever side changed.
                if (hasMobileChanges) {
                    maybeShowManyAppsAlert();
                }
                if (hasWifiChanges) {
                    onAppAlertsChanged();
                }
                notifyListeners();
            }
        }
    }

    /**
     * Requires enabled, no ConnectionBlocker block, and a connection. showAlert runs if the
     * notification is already shown, or if the main screen was last viewed at least
     * getTrackingWindow ago. In normal mode (two days), a last view three days ago qualifies,
     * yesterday does not, and 0 (never viewed) does not.
     */
    private void maybeShowManyAppsAlert() {
        if (!isBackgroundEnabled() || !ConnectivityMonitor.getInstance(this.context).isConnected()) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastPackageUpdateTime = ViewTracker.getInstance().getLastViewTime(
                ViewTracker.TrackedScreen.MAIN_SCREEN);

        boolean isNewInstall = lastPackageUpdateTime != 0 && now - lastPackageUpdateTime >= getTrackingWindow();

        if (manyAppsAlertShown || isNewInstall) {
            mobileTracker.showAlert();
        }
    }

    private void onAppAlertsChanged() {
    }

    /**
     * Same gate as updateMonitoring for the blocker and enabled flag, without the usage-access or
     * network checks.
     */
    private boolean isBackgroundEnabled() {
        return !ConnectionBlocker.getInstance(this.context).isBlocked() && this.enabled;
    }

    /**
     * The app observer and the application change observer both route here; reposting the one
     * refreshTask merges bursts into one check of both trackers.
     */
    private void scheduleRefresh() {
        repost(this.refreshTask);
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            checkAndNotify(TimelineDataMode.Both);
        }
    };

    /**
     * Created in initMonitoring; registered and unregistered by setEnabled.
     */
    private ManagerObserver appObserver;

    /**
     * Volatile because onRecord and the posted runnables may read it on different threads.
     */
    private volatile boolean enabled;

    private boolean appListenerRegistered;

    /**
     * Volatile because onRecord reads it on the caller's thread before posting.
     */
    private volatile boolean trafficListening;

    private boolean connectivityListening;

    /**
     * Holds ListenerTask wrappers; notifyListeners calls each one's onChanged.
     */
    private CallbackList<AlertListener> listeners = new CallbackList<AlertListener>();

    /**
     * The tracker alarm may fire on another thread; posting keeps startTracking on the worker.
     */
    private void restartTracking() {
        post(new Runnable() {
            @Override
            public void run() {
                startTracking();
            }
        });
    }

    /**
     * Any ConnectionBlocker change withdraws both notifications and checks again whether the live
     * path should listen.
     */
    private final ConnectionBlocker.Listener screenListener = new ConnectionBlocker.Listener() {
        @Override
        public void onChanged() {
            dismissNotification(Notifications.TOO_MANY_BG_APPS);
            dismissNotification(Notifications.BG_ACTIVITY);
            updateMonitoring();
        }
    };

    /**
     * Last known connection state. registerConnectivity sets it, and the listener uses it to act
     * only on real transitions.
     */
    private boolean connected;

    /**
     * Repeated connected or disconnected events are ignored. Reconnecting withdraws only the
     * many-apps notification; losing the connection withdraws both.
     */
    private final ConnectivityListener connectivityListener = new ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            if (!connected && ConnectivityMonitor.isConnectedState(networkInfo)) {
                // Connection is restored
                connected = true;
                dismissNotification(Notifications.TOO_MANY_BG_APPS);
                updateMonitoring();

            } else if (connected && ConnectivityMonitor.isDisconnectedState(networkInfo)) {
                // Connection is lost
                connected = false;
                dismissNotification(Notifications.TOO_MANY_BG_APPS);
                dismissNotification(Notifications.BG_ACTIVITY);
                updateMonitoring();
            }
        }
    };

    /**
     * True while the matching notification is posted. Clicks, cancels and dismissNotification
     * clear it, and dismissNotification cancels only when it is set.
     */
    private boolean singleAppAlertShown;
    private boolean manyAppsAlertShown;

    /**
     * Does nothing when the value is unchanged. Both update calls run in either direction, so
     * disabling also clears the live counters and stops the trackers. Enabling re-reads the
     * permission before those calls so they see its current state.
     */
    private void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                registerConnectivity();
                registerScreen();

                registerAppChanges();
                startUsageObserver();
                ConnectionBlocker.getInstance(this.context).addListener(screenListener);

                this.usageAccessEnabled = !UsageAccess.getInstance().isPermissionRequired();
            } else {
                unregisterConnectivity();
                unregisterScreen();

                unregisterAppChanges();
                stopUsageObserver();
            }
            updateMonitoring();
            updateTracking();
        }
    }

    /**
     * Re-reads the permission on every call. On loss both paths are shut down at once;
     * updateTracking then runs stopTracking and notifies listeners.
     */
    private boolean checkUsageAccess() {
        this.usageAccessEnabled = !UsageAccess.getInstance().isPermissionRequired();
        if (!usageAccessEnabled) {
            updateMonitoring();
            updateTracking();
        }
        return usageAccessEnabled;
    }

    /**
     * Public entry point, posted to the worker. The restart and first-usage stamp happen only when
     * access was off and is now granted. The card-wait check follows so an expired wait is cleared
     * through isWithinFirstWeek and tracking can start.
     */
    public void recheckUsageAccess() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!usageAccessEnabled) {
                    usageAccessEnabled = !UsageAccess.getInstance().isPermissionRequired();
                    if (usageAccessEnabled) {
                        saveFirstUsageTime();
                        updateMonitoring();
                        updateTracking();
                    }
                }

                if (Settings2.getInstance(context).bgumCardWait.getValue() != 0L) {
                    updateTracking();
                }
            }
        });
    }

    /**
     * Runs only on API 22 and later, so on older releases firstUsageTime stays 0. The stored key
     * survives clearAlertHistory.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void saveFirstUsageTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            firstUsageTime = System.currentTimeMillis();
            alertPrefsEditor.putLong(AlertPrefs.PREF_FIRST_USAGE_TIME, firstUsageTime);
            alertPrefsEditor.apply();
        }
    }

    public void addListener(AlertListener listener) {
        this.listeners.add(new ListenerTask(listener));
    }

    public void removeListener(AlertListener listener) {
        this.listeners.remove(listener);
    }

    private class AlertPrefs {
        public static final String PREF_FIRST_USAGE_TIME = "first.usage.access.feature.enabled.time";

        private AlertPrefs() {
        }
    }

    private void notifyListeners() {
        listeners.notifyCallbacks();
    }

    private void sortByUsage(ArrayList<UidTraffic> usages) {
        Collections.sort(usages, this.comparator);
    }

    /**
     * Callers pass the stored list first and the fresh one second. The result is true when exactly
     * one is null, when the sizes differ, or when a uid of the first list is missing from the
     * second or has a different total. Order is ignored: the same uids and totals in another order
     * count as unchanged.
     */
    private boolean hasChanges(ArrayList<UidTraffic> newUsages, ArrayList<UidTraffic> oldUsages) {
        if (newUsages == null || oldUsages == null) {
            return newUsages != oldUsages;
        }
        if (newUsages.size() != oldUsages.size()) {
            return true;
        }
        for (UidTraffic entry : newUsages) {
            UidTraffic oldEntry = findByUid(oldUsages, entry.getUid());
            if (oldEntry == null) {
                return true;
            }
            if (entry.getTotalBytes() != oldEntry.getTotalBytes()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan that returns the first entry with the uid.
     */
    private UidTraffic findByUid(List<UidTraffic> usages, int uid) {
        for (UidTraffic usage : usages) {
            if (usage.getUid() == uid) {
                return usage;
            }
        }
        return null;
    }

    /**
     * Mobile and Wifi give read-only views of the stored lists. Any other timeline gives a freshly
     * built merged list. Because lists are replaced rather than mutated, a returned view keeps
     * showing the list that was current when it was returned.
     */
    public synchronized List<UidTraffic> getUsage(TimelineDataMode timeline) {
        return timeline == TimelineDataMode.Mobile ? Collections
                .unmodifiableList(this.mobileTracker.getUsages())
                : timeline == TimelineDataMode.Wifi ? Collections
                        .unmodifiableList(this.wifiTracker.getUsages()) : Collections
                        .unmodifiableList(mergeUsage(
                                this.mobileTracker.getUsages(),
                                this.wifiTracker.getUsages()));
    }

    /**
     * Each entry is copied with the UidTraffic copy constructor before addTotals runs, so the
     * trackers' stored entries are never changed. A uid found on both bearers ends up as one
     * combined entry, and the result is sorted.
     */
    private ArrayList<UidTraffic> mergeUsage(ArrayList<UidTraffic> usages1,
            ArrayList<UidTraffic> usages2) {
        ArrayList<UidTraffic> result = new ArrayList<UidTraffic>();
        for (UidTraffic u : usages1) {
            result.add(new UidTraffic(u));
        }
        for (UidTraffic u : usages2) {
            UidTraffic mu = findByUid(result, u.getUid());
            if (mu != null) {
                mu.addTotals(u);
            } else {
                result.add(new UidTraffic(u));
            }
        }
        sortByUsage(result);
        return result;
    }

    /**
     * Returns a byte total, not a time. For Mobile or Wifi it looks in that list only. Any other
     * timeline combines both lists, working on a copy so the stored mobile entry is untouched. It
     * gives -1 when the uid is in none of the lists searched.
     */
    public synchronized long getUsageTime(int uid, TimelineDataMode timeline) {
        UidTraffic usage;
        switch (timeline) {
            case Mobile:
                usage = findByUid(this.mobileTracker.getUsages(), uid);
                break;
            case Wifi:
                usage = findByUid(this.wifiTracker.getUsages(), uid);
                break;
            default:
                usage = findByUid(this.mobileTracker.getUsages(), uid);
                UidTraffic usage1 = findByUid(this.wifiTracker.getUsages(), uid);
                if (usage != null) {
                    if (usage1 != null) {
                        usage = new UidTraffic(usage);
                        usage.addTotals(usage1);
                    }
                } else {
                    if (usage1 != null) {
                        usage = usage1;
                    }
                }
                break;
        }
        return usage != null ?
                usage.getTotalBytes() : -1;
    }

    /**
     * The connection state is captured at registration, so the first callback is compared against
     * the real current state.
     */
    private void registerConnectivity() {
        if (!this.connectivityListening) {
            ConnectivityMonitor.getInstance(this.context).addListener(connectivityListener);
            connected = ConnectivityMonitor.getInstance(this.context).isConnected();
            this.connectivityListening = true;
        }
    }

    private void unregisterConnectivity() {
        if (this.connectivityListening) {
            ConnectivityMonitor.getInstance(this.context).removeListener(connectivityListener);
            this.connectivityListening = false;
        }
    }

    private boolean screenListening;

    /**
     * Guarded by screenListening, so it registers only once.
     */
    private void registerScreen() {
        if (!this.screenListening) {
            ConnectionBlocker.getInstance(this.context).addListener(screenListener);
            this.screenListening = true;
        }
    }

    private void unregisterScreen() {
        if (this.screenListening) {
            ConnectionBlocker.getInstance(this.context).removeListener(screenListener);
            this.screenListening = false;
        }
    }

    /**
     * Observes ApplicationManager through java.util.Observer; each update schedules a refresh of
     * both trackers.
     */
    private void registerAppChanges() {
        if (!this.appListenerRegistered) {
            ApplicationManager.getInstance(this.context).addObserver(appChangeListener);
            this.appListenerRegistered = true;
        }
    }

    private void unregisterAppChanges() {
        if (this.appListenerRegistered) {
            ApplicationManager.getInstance(this.context).removeObserver(appChangeListener);
            this.appListenerRegistered = false;
        }
    }

    private final Observer appChangeListener = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            scheduleRefresh();
        }
    };

    private void startUsageObserver() {
        this.appObserver.register();
    }

    private void stopUsageObserver() {
        this.appObserver.unregister();
    }

    /**
     * Each long/short pair is chosen by settings.bgUsageAlertsDebug; the short values let alerts
     * fire within minutes and after about 1 MiB.
     */
    private static final long SINGLE_APP_NOTIFICATION_INTERVAL_LONG = DateUtils.DAY_IN_MILLIS;
    private static final long SINGLE_APP_NOTIFICATION_INTERVAL_SHORT = DateUtils.MINUTE_IN_MILLIS;

    private static final long MANY_APPS_NOTIFICATION_TIME_WINDOW_LONG = DateUtils.DAY_IN_MILLIS * 2L;
    private static final long MANY_APPS_NOTIFICATION_TIME_WINDOW_SHORT = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Per-app minimum, strictly exceeded, for the windowed lists: 10 MiB normally, 1 MiB in the
     * short mode.
     */
    private static final long MIN_APP_BYTES_LONG = 10L * 1024 * 1024;
    private static final long MIN_APP_BYTES_SHORT = 1L * 1024 * 1024;

    /**
     * Live-path burst threshold, compared with >=: 20 MiB normally, 1 MiB in the short mode.
     */
    private static final long MIN_TOTAL_BYTES_LONG = 20L * 1024 * 1024;
    private static final long MIN_TOTAL_BYTES_SHORT = 1L * 1024 * 1024;

    /**
     * The count is stored under the uid's decimal string. The second dismiss (1 to 2) triggers the
     * posted cleanup: the uid's live counter is dropped and both lists are rebuilt without it.
     * From then on both paths skip the uid.
     */
    public void incrementDismissCount(final int uid) {
        int count = getDismissCount(uid);
        alertPrefsEditor.putInt(Integer.toString(uid), count + 1);
        alertPrefsEditor.apply();
        if (count + 1 >= 2) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (trafficListening) {
                        usageByUid.remove(uid);
                        checkAndNotify(TimelineDataMode.Both);
                    }
                }
            });

        }
    }

    /**
     * Removes every dismiss count but keeps the first-usage timestamp. commit writes
     * synchronously. No refresh is run, so re-admitted apps reappear at the next check.
     */
    public void clearAlertHistory() {
        Map<String, ?> all = this.alertPrefs.getAll();
        java.util.Set<String> keys = all.keySet();
        for (String key : keys) {
            if (!key.equals(AlertPrefs.PREF_FIRST_USAGE_TIME)) {
                alertPrefsEditor.remove(key);
            }
        }
        alertPrefsEditor.commit();
    }

    private int getDismissCount(int uid) {
        return this.alertPrefs.getInt(Integer.toString(uid), 0);
    }

    private boolean isDismissedTooOften(int uid) {
        return getDismissCount(uid) >= 2;
    }

    /**
     * Posts right away, without the two-app minimum or the alert interval used by showAlert.
     */
    public void showManyAppsAlert(int howMany, long bytes, TimelineDataMode timeline) {
        CharSequence text = AlertMessages.buildTotalText(context, howMany, bytes, timeline, false);
        postNotification(text, Notifications.TOO_MANY_BG_APPS);
        manyAppsAlertShown = true;
    }

    public void showAlertActivity(int uid, long bytes, TimelineDataMode timeline) {
        BackgroundUsageAlertActivity.start(context, timeline, uid, bytes);
    }

    /**
     * The display event is recorded only when the uid still has an app entry.
     */
    private void showSingleAppAlert(int uid, long bytes, TimelineDataMode timeline) {
        CharSequence text = AlertMessages.buildTodayAppText(context, uid, bytes, timeline, false);
        postNotification(text, Notifications.BG_ACTIVITY);
        singleAppAlertShown = true;
        ApplicationManager am = ApplicationManager.getInstance(context);
        AppEntry entry = am.getEntry(uid);
        if (entry != null) {
            Map<DimensionKey, String> dimens = new HashMap<DimensionKey, String>();
            dimens.put(DimensionKey.APP_NAME, entry.resolveEffective().getLabel());
            dimens.put(DimensionKey.APP_PACKAGE_NAME, entry.resolveEffective().getDisplayPackage());
            DrarinoStatsReporter.getInstance().recordEvent(new NotifReminderEvent(NotifType.DATA_ALERT_NOTIF,
                    NotifAction.DISPLAY));
        }
    }

    /**
     * Posting with an id already in use replaces that notification. setWhen(0) together with
     * setShowWhen(false) hides the timestamp, and auto-cancel removes the notification on tap. Tap
     * and swipe-away both reach NotificationReceiver as broadcasts.
     */
    private void postNotification(CharSequence text, int notificationId) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);

        builder.setContentTitle(context.getResources().getText(R.string.v2_background_data_alert));
        builder.setContentText(text);
        builder.setWhen(0L);
        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.v2_sb_savings_on);
        builder.setColor(context.getResources().getColor(R.color.v2_master_notification_circle));
        builder.setTicker(context.getText(R.string.v2_background_data_alert));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);

        builder.setContentIntent(getClickIntent(notificationId));
        builder.setDeleteIntent(getCancelIntent(notificationId));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Created lazily per notification kind and reused; nulled after cancel so the next post builds
     * fresh ones.
     */
    private PendingIntent manyAppsClickIntent;
    private PendingIntent singleAppClickIntent;
    private PendingIntent manyAppsCancelIntent;
    private PendingIntent singleAppCancelIntent;

    /**
     * All four broadcasts use request code 0 and flags 0, but their actions differ, so
     * PendingIntent matching keeps them separate. An unknown id gives null, and the notification
     * then has no content intent.
     */
    private PendingIntent getClickIntent(int notificationId) {
        if (notificationId == Notifications.TOO_MANY_BG_APPS) {
            if (manyAppsClickIntent == null) {
                Intent intent = new Intent(this.context, NotificationReceiver.class);
                intent.setAction(NotificationReceiver.MANY_APPS_CLICKED);

                manyAppsClickIntent = PendingIntent.getBroadcast(this.context,
                        0, intent, 0);
            }
            return manyAppsClickIntent;
        } else if (notificationId == Notifications.BG_ACTIVITY) {
            if (singleAppClickIntent == null) {
                Intent intent = new Intent(this.context, NotificationReceiver.class);
                intent.setAction(NotificationReceiver.APP_ALERT_CLICKED);

                singleAppClickIntent = PendingIntent.getBroadcast(this.context,
                        0, intent, 0);
            }
            return singleAppClickIntent;
        }
        return null;
    }

    private PendingIntent getCancelIntent(int notificationId) {
        if (notificationId == Notifications.TOO_MANY_BG_APPS) {
            if (manyAppsCancelIntent == null) {
                Intent intent = new Intent(this.context, NotificationReceiver.class);
                intent.setAction(NotificationReceiver.MANY_APPS_CANCELLED);

                manyAppsCancelIntent = PendingIntent.getBroadcast(this.context,
                        0, intent, 0);
            }
            return manyAppsCancelIntent;
        } else if (notificationId == Notifications.BG_ACTIVITY) {
            if (singleAppCancelIntent == null) {
                Intent intent = new Intent(this.context, NotificationReceiver.class);
                intent.setAction(NotificationReceiver.APP_ALERT_CANCELLED);

                singleAppCancelIntent = PendingIntent.getBroadcast(this.context,
                        0, intent, 0);
            }
            return singleAppCancelIntent;
        }
        return null;
    }

    /**
     * A many-apps click starts the alert interval by stamping lastSingleAlertTime. Either kind
     * opens the background usage screen.
     */
    private void onNotificationClicked(int notificationId) {
        if (notificationId == Notifications.TOO_MANY_BG_APPS) {
            lastSingleAlertTime = System.currentTimeMillis();
            manyAppsAlertShown = false;
        }

        if (notificationId == Notifications.BG_ACTIVITY) {
            singleAppAlertShown = false;
        }

        Intent intent = AppIntents.buildBackgroundUsageIntent(context);
        context.startActivity(intent);
    }

    /**
     * Reached from the swipe-away broadcast and from dismissNotification. It stamps the interval
     * time and clears the shown flag, then cancels the cached PendingIntents.
     */
    private void onNotificationCancelled(int notificationId) {
        if (notificationId == Notifications.TOO_MANY_BG_APPS) {
            lastSingleAlertTime = System.currentTimeMillis();
            manyAppsAlertShown = false;
            cancelManyAppsIntents();
        } else if (notificationId == Notifications.BG_ACTIVITY) {
            singleAppAlertShown = false;
            cancelSingleAppIntents();
        }
    }

    /**
     * Maps each of the four notification actions to the monitor's click or cancel handling and
     * records the matching stats event.
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        public static final String MANY_APPS_CANCELLED =
                "com.opera.max.web.BackgroundUsageMonitor_notification_tmba_cancelled";
        public static final String APP_ALERT_CANCELLED =
                "com.opera.max.web.BackgroundUsageMonitor_notification_fu_cancelled";
        public static final String MANY_APPS_CLICKED =
                "com.opera.max.web.BackgroundUsageMonitor_notification_tmba_clicked";
        public static final String APP_ALERT_CLICKED =
                "com.opera.max.web.BackgroundUsageMonitor_notification_fu_clicked";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BackgroundUsageMonitor am = BackgroundUsageMonitor.getInstance(context);
            if (action.equals(MANY_APPS_CANCELLED)) {
                am.onNotificationCancelled(Notifications.TOO_MANY_BG_APPS);
                DrarinoStatsReporter.getInstance().recordEvent(
                        new NotifReminderEvent(NotifType.DATA_ALERT_MANY_APPS_NOTIF,
                                NotifAction.CANCELED));
            } else if (action.equals(APP_ALERT_CANCELLED)) {
                am.onNotificationCancelled(Notifications.BG_ACTIVITY);
                DrarinoStatsReporter.getInstance().recordEvent(
                        new NotifReminderEvent(NotifType.DATA_ALERT_NOTIF,
                                NotifAction.CANCELED));
            } else if (action.equals(MANY_APPS_CLICKED)) {
                am.onNotificationClicked(Notifications.TOO_MANY_BG_APPS);
                DrarinoStatsReporter.getInstance().recordEvent(
                        new NotifReminderEvent(NotifType.DATA_ALERT_MANY_APPS_NOTIF,
                                NotifAction.CLICKED));
            } else if (action.equals(APP_ALERT_CLICKED)) {
                am.onNotificationClicked(Notifications.BG_ACTIVITY);
                DrarinoStatsReporter.getInstance().recordEvent(
                        new NotifReminderEvent(NotifType.DATA_ALERT_NOTIF,
                                NotifAction.CLICKED));
            }
        }
    }

    /**
     * Cancels only a notification this monitor believes is shown, then runs the same bookkeeping
     * as a user cancel; for many-apps that restarts the alert interval.
     */
    private void dismissNotification(int notificationId) {
        boolean notificationShown =
                (notificationId == Notifications.TOO_MANY_BG_APPS && manyAppsAlertShown)
                        || (notificationId == Notifications.BG_ACTIVITY && singleAppAlertShown);

        if (notificationShown) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            onNotificationCancelled(notificationId);
        }
    }

    /**
     * cancel() invalidates the PendingIntent. Nulling the field makes getCancelIntent and
     * getClickIntent build new ones.
     */
    private void cancelManyAppsIntents() {
        if (manyAppsCancelIntent != null) {
            manyAppsCancelIntent.cancel();
            manyAppsCancelIntent = null;
        }
        if (manyAppsClickIntent != null) {
            manyAppsClickIntent.cancel();
            manyAppsClickIntent = null;
        }
    }

    private void cancelSingleAppIntents() {
        if (singleAppCancelIntent != null) {
            singleAppCancelIntent.cancel();
            singleAppCancelIntent = null;
        }
        if (singleAppClickIntent != null) {
            singleAppClickIntent.cancel();
            singleAppClickIntent = null;
        }
    }

    /**
     * Every threshold getter reads the setting on each call, so switching modes takes effect at
     * the next check without a restart.
     */
    private long getMinAppBytes() {
        return this.settings.bgUsageAlertsDebug.get() ? MIN_APP_BYTES_SHORT : MIN_APP_BYTES_LONG;
    }

    private long getMinTotalBytes() {
        return this.settings.bgUsageAlertsDebug.get() ? MIN_TOTAL_BYTES_SHORT
                : MIN_TOTAL_BYTES_LONG;
    }

    private long getTrackingWindow() {
        return this.settings.bgUsageAlertsDebug.get() ? MANY_APPS_NOTIFICATION_TIME_WINDOW_SHORT
                : MANY_APPS_NOTIFICATION_TIME_WINDOW_LONG;
    }

    private long getAlertInterval() {
        return this.settings.bgUsageAlertsDebug.get() ? SINGLE_APP_NOTIFICATION_INTERVAL_SHORT
                : SINGLE_APP_NOTIFICATION_INTERVAL_LONG;
    }

}
