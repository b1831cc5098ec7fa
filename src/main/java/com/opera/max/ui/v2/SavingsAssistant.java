/*
 * Watches per-app traffic on the mobile and Wi-Fi bearers, picks one app that passes a byte and a
 * percentage threshold, and posts one notification inviting the user to see its savings. start()
 * builds one tracker per bearer, and each tracker's readiness feeds onTrackerReady. That method
 * can defer itself on the main handler when lastNotifiedAt is set, then runs findBestApp. On a hit
 * it stops the trackers, stores the app and mode, notifies and logs statistics. The notification's
 * buttons broadcast to NotificationReceiver, which calls back into the singleton to open the
 * savings screen or dismiss the notification.
 */
package com.opera.max.ui.v2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.opera.max.BoostApplication;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppEntry;
import com.opera.max.web.AppIntents;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebMonitors.Monitor;
import com.opera.max.web.WebMonitors.Notifier;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.UidTraffic;
import com.opera.max.web.WebMonitors.UidTrafficMonitor;
import com.opera.max.web.WebUsageManager;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.drarino.safedata.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SavingsAssistant {
    private static SavingsAssistant instance;
    private Context context;

    /**
     * Lazily builds the single instance from the application context. The method is synchronized,
     * so concurrent first calls create only one instance.
     */
    public static synchronized SavingsAssistant getInstance() {
        if (instance == null)
            instance = new SavingsAssistant(BoostApplication.getAppContext());
        return instance;
    }

    private SavingsAssistant(Context context) {
        // Keeps the application context rather than the passed one, so the long-lived singleton
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    private final long minTrafficBytes = 512L * 1024L;
    /**
     * Used in findBestApp as a threshold on getTxPercent(), not as a number of apps.
     */
    private final int minAppCount = 15;
    /**
     * Minimum gap in milliseconds that onTrackerReady enforces between checks, measured against
     * lastNotifiedAt.
     */
    private final long delayMillis = 30 * 1000L;

    private UidTrafficMonitor mobileTracker;
    private UidTrafficMonitor wifiTracker;
    /**
     * Becomes non-null once an app is chosen. The deferred retry checks it, so no second selection
     * runs after a pick.
     */
    private UidTraffic selectedApp;
    private TimelineDataMode dataMode;
    /**
     * Time in elapsedRealtime milliseconds. Zero means onTrackerReady skips the throttle entirely.
     */
    private long lastNotifiedAt;

    /**
     * Persists the switch-off so later start() calls return early, and releases both trackers. A
     * notification that is already posted stays visible.
     */
    public void disable() {
        Settings2 settings2 = Settings2.getInstance(context);
        settings2.savingsAssistantEnabled.set(false);
        stopTrackers();
    }

    /**
     * Once set, the flag is never cleared, so start() creates trackers at most once per instance,
     * even after stopTrackers has dropped them.
     */
    private boolean started;
    public void start() {
        if (started || !Settings2.getInstance(context).savingsAssistantEnabled.get()) {
            return;
        }

        createTrackers();
        started = true;
    }

    private void createTrackers() {
        mobileTracker = createTracker(TimelineDataMode.Mobile);
        wifiTracker = createTracker(TimelineDataMode.Wifi);
    }

    private UidTrafficMonitor createTracker(final TimelineDataMode mode) {
        // The window starts at the beginning of today and spans three days: 3 × 24 × 60 × 60 ×
        // 1000 = 259,200,000 ms.
        TimeRange timeRange = new TimeRange(TimeRange.startOfToday(), 3 * 24 * 60 * 60 * 1000L);
        TrafficFilter trafficFilter = TrafficFilter.forBearers(mode.getCarriers());
        final Notifier notifier = new Notifier() {
            @Override
            public void onMonitorChanged(final Monitor monitor) {
                // Every change the monitor reports re-runs the selection for this bearer.
                onTrackerReady((UidTrafficMonitor) monitor, mode);
            }
        };
        UidTrafficMonitor tracker =
                WebUsageManager.getInstance(context).fetchAppStats(timeRange, trafficFilter, notifier);
        tracker.setEnabled(true);
        // When this tracker's alarm fires, both trackers are stopped, not just this one.
        tracker.setAlarm(new TimeManager.TimeCallback() {
            @Override
            public void onFire() {
                SavingsAssistant.this.stopTrackers();
            }
        });
        // Data that is already available is checked at once instead of waiting for the notifier.
        // At this point the field for this tracker is not yet assigned.
        if (tracker.isReady()) {
            onTrackerReady(tracker, mode);
        }
        return tracker;
    }

    private void onTrackerReady(final UidTrafficMonitor tracker, final TimelineDataMode mode) {
        // Throttle the calls with a fixed delay
        if (lastNotifiedAt != 0) {
            // Example: 10,000 ms after the last check, duration is below 30,000, so the check is
            // re-posted to run after the remaining 20,000 ms.
            long duration = SystemClock.elapsedRealtime() - lastNotifiedAt;
            if (duration < delayMillis) {
                MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Settings2.getInstance(context).savingsAssistantEnabled.get() && selectedApp == null) { // Check settings every time
                            onTrackerReady(tracker, mode);
                        }
                    }
                }, delayMillis - duration);
                return;
            }
        }

        UidTraffic best = findBestApp(tracker.listUids(false));
        if (best != null) {
            stopTrackers();
            // The explicit stop is needed because, when selection succeeds inside createTracker,
            // the field is still unassigned and stopTrackers cannot reach this tracker.
            tracker.stop();
            selectedApp = best;
            dataMode = mode;
            notifyBestApp();
        }
    }

    /**
     * Returns the qualifying app with the most total bytes, or null. Example: A has 600 KiB at 20
     * percent and B has 2 MiB at 10 percent. B fails the percentage test, so A is returned.
     */
    private UidTraffic findBestApp(List<UidTraffic> stats) {
        ApplicationManager appManager = ApplicationManager.getInstance(context);
        UidTraffic selected = null;
        for (UidTraffic stat : stats) {
            // Thresholds are strict: an app needs more than 512 KiB (524,288 bytes) and more than
            // 15 percent saved, and it replaces the current pick only with strictly more bytes,
            // so the first of two equal totals wins.
            if (stat.getTotalBytes() > minTrafficBytes &&
                    stat.getTxPercent() > minAppCount &&
                    (selected == null || stat.getTotalBytes() > selected.getTotalBytes())) {
                // A larger app is only taken when it resolves to an entry with a uid. Otherwise
                // the earlier pick stays.
                AppEntry appEntry = appManager.getEntry(stat.getUid());
                if (appEntry != null && appEntry.hasUid()) {
                    selected = stat;
                }
            }
        }
        return selected;
    }

    private void notifyBestApp() {
        int appId = selectedApp.getUid();
        AppEntry appEntry = ApplicationManager.getInstance(context).getEntry(appId);
        // If the entry has vanished by now, the whole assistant is turned off instead of posting.
        if (appEntry != null) {
            postNotification(appEntry, selectedApp.getRxWithOverhead(), dataMode);
            Settings2.getInstance(context).highlightEnabled.set(true);
            reportFirstSavings(appEntry, dataMode);
        } else {
            disable();
        }
    }

    /**
     * The notification body and the "see savings" action share one PendingIntent, while "not now"
     * routes to the cancel broadcast. The fixed id 17 lets a later notify replace this
     * notification and lets openApp and cancelNotification remove it.
     */
    private void postNotification(AppEntry appEntry, long trafficSize, TimelineDataMode mode) {
        PendingIntent pendingIntent = createOpenIntent(appEntry, mode);
        String trafficSizeString = DataSizeFormatter.formatBytesWithUnit(trafficSize);
        Resources res = context.getResources();
        String messageSummary = res.getString(R.string.v2_used_in_app_see_your_savings,
                trafficSizeString, appEntry.getLabel());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.v2_sb_savings_on)
                .setContentTitle(res.getString(R.string.v2_label_see_savings))
                .setContentText(messageSummary)
                .setColor(res.getColor(R.color.v2_master_notification_circle))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.v2_icon_close_16, res.getString(R.string.v2_label_not_now),
                        createCancelIntent())
                .addAction(R.drawable.v2_savings_small, res.getString(R.string.v2_label_see_savings),
                        pendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(new long[] { 200,0 });

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(17, builder.build());
    }

    /**
     * Both broadcast intents use request code 0 but carry different actions, so they stay distinct
     * PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    PendingIntent createOpenIntent(AppEntry appEntry, TimelineDataMode mode) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("SavingsAssistant.NotificationReceiver.open");
        // onReceive reads this back with getIntExtra, defaulting to 0.
        intent.putExtra("SavingsAssistant.NotificationReceiver.app_id", appEntry.getId());
        mode.putInIntent(intent);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    PendingIntent createCancelIntent() {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("SavingsAssistant.NotificationReceiver.cancel");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void openApp(int appId, TimelineDataMode mode) {
        // Wi-Fi maps to coded action 12 and every other mode, including null, to 11.
        int action = mode == TimelineDataMode.Wifi ? 12 : 11;
        Intent intent = AppIntents.buildCodedIntent(context, action);
        context.startActivity(intent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(17);
        // Closing system dialogs collapses the notification shade, so the started screen is
        // visible.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        StatisticsTracker.logVpnAction(context, StatisticsTracker.EventName.SAVINGS_ASSISTANT_NOTIF_OPENED);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(17);
        StatisticsTracker.logVpnAction(context, StatisticsTracker.EventName.SAVINGS_ASSISTANT_NOTIF_CANCELLED);
    }

    /**
     * The null checks make repeated calls a no-op, and clearing the fields lets later checks see
     * that no tracker is running.
     */
    private void stopTrackers() {
        if (mobileTracker != null) {
            mobileTracker.stop();
            mobileTracker = null;
        }
        if (wifiTracker != null) {
            wifiTracker.stop();
            wifiTracker = null;
        }
    }

    public void showUseDataToast(AppEntry appEntry) {
        Resources res = context.getResources();
        String message = res.getString(R.string.v2_use_some_data_in_app, appEntry.getLabel());
        UiUtils.showToast(context, message, 3000);
    }

    /**
     * Picks an entry uniformly at random from getPackagesByFlags(0). An empty result makes nextInt
     * throw IllegalArgumentException.
     */
    public void showRandomAppToast() {
        AppEntry[] apps = (AppEntry[]) ApplicationManager.getInstance(context).getPackagesByFlags(0)
                .toArray(new AppEntry[0]);
        showUseDataToast(apps[new Random().nextInt(apps.length)]);
    }

    private void reportFirstSavings(AppEntry appEntry, TimelineDataMode mode) {
        Map<StatisticsTracker.DimensionKey, String> map = new HashMap<>();
        map.put(StatisticsTracker.DimensionKey.APP_NAME, appEntry.getLabel());
        map.put(StatisticsTracker.DimensionKey.APP_PACKAGE_NAME, appEntry.getDisplayPackage());
        map.put(StatisticsTracker.DimensionKey.MODE, mode.toString());
        StatisticsTracker.logVpnActionWithParams(context, StatisticsTracker.EventName.SAVINGS_ASSISTANT_FIRST_SAVINGS, map, StatisticsTracker.vpnParams);
    }

    /**
     * Goes through getInstance, which builds the singleton if this process has none yet. Actions
     * other than open and cancel are ignored.
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SavingsAssistant.NotificationReceiver.open".equals(intent.getAction())) {
                int appId = intent.getIntExtra("SavingsAssistant.NotificationReceiver.app_id", 0);
                // With null as the default, a missing mode arrives as null, and openApp then uses
                // action 11.
                TimelineDataMode mode = TimelineDataMode.fromIntent(intent, null);
                SavingsAssistant.getInstance().openApp(appId, mode);
            } else if ("SavingsAssistant.NotificationReceiver.cancel".equals(intent.getAction())) {
                SavingsAssistant.getInstance().cancelNotification();
            }
        }
    }
}
