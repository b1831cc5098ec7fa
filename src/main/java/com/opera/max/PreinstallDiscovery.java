/*
 * Tracks mobile data use and service uptime across restarts and, once enough mobile traffic has
 * been seen, reminds the user about the app, first with notifications and later with a dialog. The
 * static helpers turn discovery off through a preference flag, and startDiscovery launches
 * DiscoveryService only while that flag is clear. DiscoveryService keeps its counters in the same
 * preference file, polls traffic with a timer while isMobileConnected holds and the usage is below
 * the threshold, and checks on connectivity and screen broadcasts whether a reminder is due. After
 * six reminders it turns discovery off by itself.
 */
package com.opera.max;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.opera.max.ui.v2.dialogs.DialogPreinstallDiscovery;
import com.opera.max.util.RepeatableTask;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.opera.max.web.AppIntents;
import com.drarino.safedata.R;

public class PreinstallDiscovery {
    // 5 MB
    private static final long MOBILE_USAGE_THRESHOLD = 5L * 1024L * 1024L;
    // 3 days between notifications
    private static final long EXTRA_NOTIFICATION_INTERVAL = 3L * 24L * 60L * 60L * 1000L;
    /**
     * One preference file for the disabled flag and the service's keys nn, ltn, ut and u. The 5 MB
     * threshold above is 5242880 bytes.
     */
    private static final String PREF_NAME = "preinstall.discovery";

    private static boolean isDisabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("disabled", false);
    }

    /**
     * Nothing in this class clears the flag, so a second call does nothing. commit writes
     * synchronously before the service is stopped, and id 7 is the id that
     * showDiscoveryNotification uses.
     */
    private static void disableDiscovery(Context context, boolean removeAlerts) {
        if (!isDisabled(context)) {
            if (removeAlerts) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(7);
            }
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("disabled", true)
                    .commit();
            context.stopService(new Intent(context, DiscoveryService.class));
        }
    }

    /**
     * The public entry also removes a reminder that is still showing; the service's own shutdown
     * after six reminders leaves the last one in place.
     */
    public static void disablePreinstallDiscovery(Context context) {
        disableDiscovery(context, true);
    }

    public static void startDiscovery(Context context) {
        if (!isDisabled(context)) {
            context.startService(new Intent(context, DiscoveryService.class));
        }
    }

    /**
     * Posting under the fixed id 7 replaces any earlier reminder, and auto-cancel removes it when
     * it is tapped.
     */
    public static void showDiscoveryNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.v2_sb_savings_off);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.v2_icon));
        builder.setContentTitle(context.getString(R.string.v2_preinstall_discovery_notification_title));
        builder.setContentText(context.getString(R.string.v2_preinstall_discovery_notification_message));
        builder.setSubText(context.getString(R.string.v2_preinstall_discovery_notification_sub_text));
        builder.setTicker(context.getString(R.string.v2_preinstall_discovery_notification_message));

        // Tapping the notification opens the app's launcher entry.
        builder.setContentIntent(AppIntents.buildPendingLauncherIntent(context, false));

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setCategory(NotificationCompat.CATEGORY_PROMO);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(7, builder.build());
    }

    public static class DiscoveryService extends Service {
        private ConnectivityManager connectivityManager;
        private PowerManager powerManager;
        private KeyguardManager keyguardManager;
        private SharedPreferences prefs;
        private SharedPreferences.Editor prefsEditor;
        /**
         * Survives restarts under key nn; it selects notification or dialog and ends discovery at
         * 6.
         */
        private int notificationCount;
        private long lastNotificationTime;
        /**
         * Uptime added up across service restarts; lastElapsedRealtime marks where the stretch not
         * yet added began.
         */
        private long totalUptime;
        private long lastElapsedRealtime;
        private boolean checkScheduled;
        /**
         * Stays -1 until a mobile byte count has been stored under key u.
         */
        private long mobileBytesUsed;
        /**
         * Baseline of the TrafficStats counters; each sample adds only the growth above it.
         */
        private long lastMobileTxBytes;
        private long lastMobileRxBytes;

        /**
         * Runs every 300000 ms (5 min) for the life of the service. updateUptime(false) adds time
         * only after 900000 ms (15 min), so the uptime is saved about every 15 to 20 minutes.
         */
        private final RepeatableTask checkTimer = new RepeatableTask() {
            @Override
            protected void execute2() {
                updateUptime(false);
                postDelayed2(300000L);
            }
        };

        /**
         * Samples traffic every 5 min while eligible. Once the threshold is reached or the network
         * is gone, it stops posting itself again and clears checkScheduled, so scheduleCheck can
         * start it once more.
         */
        private final RepeatableTask reminderTimer = new RepeatableTask() {
            @Override
            protected void execute2() {
                updateMobileTraffic();
                if (isEligibleForDiscovery()) {
                    postDelayed2(300000L);
                } else {
                    checkScheduled = false;
                }
            }
        };

        /**
         * Starts or stops traffic polling on each connectivity change, then checks whether a
         * reminder is due.
         */
        private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isEligibleForDiscovery()) {
                    scheduleCheck();
                } else {
                    cancelCheck();
                }
                maybeShowNotification();
            }
        };

        private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // USER_PRESENT is registered but does not add uptime; it only leads to the
                // reminder check below.
                if (intent != null
                        && (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction()
                        .equals(Intent.ACTION_SCREEN_OFF))) {
                    updateUptime(true);
                }
                maybeShowNotification();
            }
        };

        @Override
        public void onCreate() {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            // The counters are restored so the reminder schedule survives service and process
            // restarts.
            notificationCount = prefs.getInt("nn", 0);
            assert (notificationCount < 6);
            lastNotificationTime = prefs.getLong("ltn", 0);
            totalUptime = prefs.getLong("ut", 0);
            // Counting starts again from now, so time when the service was not running is never
            // added.
            lastElapsedRealtime = elapsedRealtime();
            mobileBytesUsed = prefs.getLong("u", -1);
            // TrafficStats returns a negative value when it is unsupported, so only a positive
            // reading becomes the baseline.
            long rxBytes = TrafficStats.getMobileRxBytes();
            if (rxBytes > 0)
                lastMobileRxBytes = rxBytes;
            long txBytes = TrafficStats.getMobileTxBytes();
            if (txBytes > 0)
                lastMobileTxBytes = txBytes;

            if (isEligibleForDiscovery()) {
                scheduleCheck();
            }
            // The uptime timer runs whether or not traffic polling is scheduled.
            checkTimer.postDelayed2(300000L);

            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            IntentFilter screenIntentFilter = new IntentFilter();
            screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, screenIntentFilter);
        }

        @Override
        public void onDestroy() {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(connectivityReceiver);
            checkTimer.cancel2();
            cancelCheck();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Restarted by the system after a kill, which resumes tracking from the saved
            // counters.
            return START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The service cannot be bound.
            return null;
        }

        private boolean isMobileConnected() {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && NetworkChangeReceiver.isConnectedType(networkInfo.getType())
                    && networkInfo.isConnected();
        }

        /**
         * Polling is only useful below 5242880 bytes; at or above that, the usage condition for a
         * reminder is already met.
         */
        private boolean isEligibleForDiscovery() {
            return mobileBytesUsed < MOBILE_USAGE_THRESHOLD && isMobileConnected();
        }

        /**
         * The flag prevents posting reminderTimer twice.
         */
        private void scheduleCheck() {
            if (!checkScheduled) {
                reminderTimer.postDelayed2(300000L);
                checkScheduled = true;
            }
        }

        private void cancelCheck() {
            if (checkScheduled) {
                // Final traffic check
                updateMobileTraffic();
                reminderTimer.cancel2();
                checkScheduled = false;
            }
        }

        /**
         * A reading that is not above the last one is ignored and leaves the baseline unchanged.
         * For example, a baseline of 1000 and a reading of 4000 add 3000.
         */
        private void updateMobileTraffic() {
            boolean updated = false;
            long rxBytes = TrafficStats.getMobileRxBytes();
            if (rxBytes > lastMobileRxBytes) {
                updated |= addMobileBytes(rxBytes - lastMobileRxBytes);
                lastMobileRxBytes = rxBytes;
            }
            long txBytes = TrafficStats.getMobileTxBytes();
            if (txBytes > lastMobileTxBytes) {
                updated |= addMobileBytes(txBytes - lastMobileTxBytes);
                lastMobileTxBytes = txBytes;
            }
            if (updated) {
                // apply writes asynchronously; the value is saved only when one of the counters
                // grew.
                prefsEditor.putLong("u", mobileBytesUsed).apply();
            }
        }

        /**
         * -1 means nothing was stored yet, so the first positive delta replaces it instead of
         * being added to it: -1 and 4096 gives 4096, not 4095.
         */
        private boolean addMobileBytes(long bytes) {
            boolean updated = false;
            if (bytes > 0) {
                if (mobileBytesUsed > 0) {
                    mobileBytesUsed += bytes;
                } else {
                    mobileBytesUsed = bytes;
                }
                updated = true;
            }
            return updated;
        }

        private void maybeShowNotification() {
            long elapsedUptime = getElapsedUptime();
            // Both values are on the uptime scale, so the three-day gap counts only time the
            // service was running, not wall-clock time.
            long intervalFromLastNotification = elapsedUptime - lastNotificationTime;
            if (notificationCount == 0) {
            }
            // A reminder needs all of these: three days since the last one, usage at or over the
            // threshold, the network check passing, and the screen on and unlocked.
            if (intervalFromLastNotification >= EXTRA_NOTIFICATION_INTERVAL
                    && mobileBytesUsed >= MOBILE_USAGE_THRESHOLD && isMobileConnected()
                    && powerManager.isScreenOn() && isScreenUnlocked()) {
                // The first three reminders are notifications, later ones are dialogs
                if (notificationCount < 3) {
                    PreinstallDiscovery.showDiscoveryNotification(this);
                } else {
                    DialogPreinstallDiscovery.launch(this);
                }
                // commit saves the count and time synchronously, so a crash right after a reminder
                // cannot repeat it.
                notificationCount++;
                prefsEditor.putInt("nn", notificationCount);
                lastNotificationTime = elapsedUptime;
                prefsEditor.putLong("ltn", lastNotificationTime);
                prefsEditor.commit();

                // Saves the uptime right away, so the total on disk matches the new
                // lastNotificationTime.
                updateUptime(true);

                // Six reminders in all: notifications at counts 0 to 2 and dialogs at counts 3 to
                // 5.
                if (notificationCount >= 6) {
                    disableDiscovery(this, false);
                }
            }
        }

        /**
         * The saved total plus the stretch not yet added: a totalUptime of 10000 with 2500 ms
         * since lastElapsedRealtime gives 12500.
         */
        private long getElapsedUptime() {
            return elapsedRealtime() - lastElapsedRealtime + totalUptime;
        }

        /**
         * Moves the stretch into totalUptime and resets the marker, so getElapsedUptime returns
         * the same value just before and just after; without updateNow it waits until 900000 ms
         * have passed.
         */
        private void updateUptime(boolean updateNow) {
            long curElapsedRealtime = elapsedRealtime();
            long intervalFromLastUpdate = curElapsedRealtime - lastElapsedRealtime;
            if (updateNow || intervalFromLastUpdate >= 900000L) {
                totalUptime += intervalFromLastUpdate;
                lastElapsedRealtime = curElapsedRealtime;
                prefsEditor.putLong("ut", totalUptime).apply();
            }
        }

        /**
         * SystemClock.elapsedRealtime restarts at zero after a reboot; onCreate takes a fresh
         * marker, so a stretch never spans a reboot.
         */
        private long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }

        /**
         * inKeyguardRestrictedInputMode decides first. From API 16, isKeyguardLocked also counts,
         * and older versions treat a keyguard without restricted input as unlocked.
         */
        @SuppressLint("NewApi")
        private boolean isScreenUnlocked() {
            boolean screenUnlocked = true;
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                screenUnlocked = false;
            } else if (Build.VERSION.SDK_INT >= 16) {
                screenUnlocked = !keyguardManager.isKeyguardLocked();
            }
            return screenUnlocked;
        }
    }
}
