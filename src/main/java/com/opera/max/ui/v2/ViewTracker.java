/*
 * Records, for each tracked screen, when it was last viewed and how many times, in the
 * "ui.tracker" preferences. Entries load into an in-memory map on first access and are reused
 * after that. Each recordView updates the cached entry and writes its "time;count" string back.
 */
package com.opera.max.ui.v2;

import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewTracker {
    private static ViewTracker instance;

    public static ViewTracker getInstance() {
        if (instance == null)
            instance = new ViewTracker();
        return instance;
    }

    private static class TrackerEntry {
        private final TrackedScreen screen;
        private long lastTime;
        private int count;

        /**
         * A missing value, a wrong field count or an unparsable number gives a zero entry, so
         * getLastViewTime returns 0 for a screen with no valid record. Example: "5000;3" loads
         * time 5000 and count 3.
         */
        public static TrackerEntry load(TrackedScreen screen, SharedPreferences prefs) {
            String saved = prefs.getString(screen.name(), null);
            if (saved != null) {
                List<String> values = StringUtils.split(saved, ';', false);
                if (values.size() == 2) {
                    try {
                        long time = Long.valueOf(values.get(0));
                        int count = Integer.valueOf(values.get(1));
                        return new TrackerEntry(screen, time, count);
                    } catch (NumberFormatException e) {
                        // Noop
                    }
                }
            }

            return new TrackerEntry(screen, 0, 0);
        }

        private TrackerEntry(TrackedScreen screen, long lastTime, int count) {
            this.screen = screen;
            this.lastTime = lastTime;
            this.count = count;
        }

        public TrackedScreen getScreen() {
            return screen;
        }

        public long getLastTime() {
            return lastTime;
        }

        /**
         * Stamps the current time and increments the count before writing, so the stored string
         * matches the cached entry; apply writes asynchronously.
         */
        public void save(SharedPreferences prefs) {
            lastTime = TimeRange.now();
            count++;
            String value = Long.toString(lastTime) + ';' + Integer.toString(count);
            prefs.edit().putString(screen.name(), value).apply();
        }
    }

    public enum TrackedScreen {
        MAIN_SCREEN,
        SAVING_DETAIL_SCREEN,
        SETTINGS_SCREEN,
        RATE_US_DIALOG,

        // Cards
        DRARINO_AD_CARD,
        BG_DATA_ALERT_OPT_IN_CARD,
        HURRAY_CARD, INCREASE_SAVINGS_CARD,
        LAUNCHER_CARD,
        ADBLOCK_LAUNCHER_CARD,
        NOTIFICATION_OPT_IN_CARD,
        PROTECT_WIFI_CARD,
        RATE_US_CARD,
        RECOMMENDED_APPS_CARD,
        SEE_TIMELINE_CARD, SEE_TIMELINE_BIG_CARD,
        SHARE_CARD,
        TOP_SAVERS_CARD,
        USAGE_ACCESS_CARD,
        BOOSTED_APPS_CARD,
        GDT_AD_CARD,
        FLOAT_WINDOW_CARD,
        ADBLOCK_UPGRADE_CARD,
        BLOCK_STEALTHY_APPS_CARD,
        RECHARGE_CARD,
        BOOST_SAVING_APPS_CARD,
        BOOST_ADBLOCK_APPS_CARD,

        RECOMMEND_ADBLOCK_CARD,
        JX_AD_CARD,
        JH_AD_CARD,
        FIND_NEW_VERSION_CARD,
    };

    /**
     * Cache of loaded entries keyed by screen, filled by getEntry.
     */
    private final Map<TrackedScreen, TrackerEntry> trackers = new HashMap<TrackedScreen, TrackerEntry>();

    private SharedPreferences prefs;

    private ViewTracker() {
        prefs = BoostApplication.getAppContext().getSharedPreferences("ui.tracker", 0);
    }

    public void recordView(TrackedScreen screen) {
        getEntry(screen).save(prefs);
    }

    public long getLastViewTime(TrackedScreen screen) {
        return getEntry(screen).getLastTime();
    }

    /**
     * Preferences are read only on the first access for a screen; later calls use the cached
     * entry, which save keeps in step with storage.
     */
    private TrackerEntry getEntry(TrackedScreen screen) {
        TrackerEntry entry = trackers.get(screen);
        if (entry == null) {
            entry = TrackerEntry.load(screen, prefs);
            trackers.put(entry.getScreen(), entry);
        }

        return entry;
    }
}
